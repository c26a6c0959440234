package camera;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * CameraPositionFactory provides an easy API to derive {@link CameraPosition} from the
 * given MapboxMap object.
 */
public interface CameraPositionFactory extends CameraUpdate {
    /**
     * Returns a camera position derived from the given map.
     */
    CameraPosition create(MapboxMap map);

    @Override
    default CameraPosition getCameraPosition(MapboxMap map) {
        return create(map);
    }
}
