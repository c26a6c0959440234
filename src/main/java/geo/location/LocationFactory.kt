/*
 * Creates Android Location objects from latitude and longitude, as GeoBounds needs.
 */
package geo.location

import android.location.Location

interface LocationFactory {

    fun create(latitude: Double, longitude: Double): Location

}
