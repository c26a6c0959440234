@file:JvmName("LocationExtensionsKt")
package app.extensions

import android.content.Context
import android.location.Location
import com.zendelix.sdk.objects.ApiLocation

/* Java names of the location extensions in LocationExtensionsKt2. */

@JvmName("toApiLocation") fun locationAsApiLocation(location: Location): ApiLocation = location.toApiLocation()
@JvmName("toDmsText") fun apiLocationDmsText(location: ApiLocation, context: Context): String = location.toDmsText(context)
@JvmName("toTimeZoneString") fun apiLocationTimeZone(location: ApiLocation): String = location.toTimeZoneString()

object LocationExtensions {
    @JvmStatic fun toLocation(location: ApiLocation): Location = location.toLocation()
}
