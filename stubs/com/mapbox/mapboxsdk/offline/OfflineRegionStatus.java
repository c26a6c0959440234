// Stand-in for MapLibre's OfflineRegionStatus (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk).
package com.mapbox.mapboxsdk.offline;

public final class OfflineRegionStatus {
    private final int downloadState;
    private final long completedResourceCount;
    private final long completedResourceSize;
    private final long completedTileCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedResourceCount, long completedResourceSize, long completedTileCount,
                        long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.completedResourceSize = completedResourceSize;
        this.completedTileCount = completedTileCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getCompletedResourceSize() {
        return completedResourceSize;
    }

    public long getCompletedTileCount() {
        return completedTileCount;
    }

    /**
     * Gives the completed resource size here, unlike MapLibre, which keeps the completed tile size
     * as a separate value.
     */
    public long getCompletedTileSize() {
        return completedResourceSize;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }

    /**
     * This is always true in this stub, unlike MapLibre, which reports whether the required count
     * is still an estimate.
     */
    public boolean isRequiredResourceCountPrecise() {
        return true;
    }

    public boolean isComplete() {
        return completedResourceCount >= requiredResourceCount;
    }
}
