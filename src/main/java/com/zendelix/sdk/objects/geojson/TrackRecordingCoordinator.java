package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public final class TrackRecordingCoordinator {

  /**
   * The argument is never read; each call returns its own list instance.
   */
  @JsonIgnore
  public static List emptyListFor(GeoJson geoJson) {
    // Returns a new, empty and mutable list
    return new ArrayList();
  }

}
