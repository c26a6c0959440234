/*
 * Adapts a RouteCourseManager to the map's location source by wrapping it in one location
 * LiveData.
 */
package routenavigation

import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.navigation.DataCollectorLocationLiveData
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.showcase.map.MapBoxFragment

class RouteLocationProvider(routeCourseManager: RouteCourseManager) :
    MapBoxFragment.LocationSource {

    /**
     * Both overrides use this same instance, so isActive reports on the LiveData that observers
     * receive.
     */
    private val liveLocation = DataCollectorLocationLiveData(routeCourseManager)

    override fun isActive(): Boolean = liveLocation.isStarted

    override fun getLocationLiveData(): LiveData<Location> = liveLocation
}
