/*
 * Names ten tour sections, from SHORT through ADDITIONAL_INFO.
 */
package app.edit

enum class TourSection {
    SHORT, LONG, DIRECTIONS, STARTING_POINT, DESTINATION, TERMS, TIP, SAFETY_GUIDELINES, EQUIPMENT, ADDITIONAL_INFO
}
