/*
 * Single-method callback that is told which ProjectPageAction was selected.
 */
package app.project.action

fun interface ProjectPageActionListener {
    fun onActionSelected(projectPageAction: ProjectPageAction)
}
