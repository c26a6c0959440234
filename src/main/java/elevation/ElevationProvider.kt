package elevation

import android.content.Context
import android.location.Location
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation

/** Terrain heights of map spots from the content server's elevation service. */
class ElevationProvider private constructor() {
    private var oax: OAX? = null

    fun init(context: Context) {
        if (oax == null) oax = OAX(context)
    }

    /** The terrain height in meters; NaN when it can't be had, or without [online] (there is no local terrain model). Blocks. */
    fun getElevation(location: Location, online: Boolean): Double {
        val sdk = oax?.takeIf { online } ?: return Double.NaN
        val point = ApiLocation.builder().latitude(location.latitude).longitude(location.longitude).build()
        return sdk.routing().loadElevation(point).sync()?.altitude ?: Double.NaN
    }

    companion object {
        private val instance = ElevationProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
