/*
 * Runs Mapbox map snapshots one at a time on the main looper and reuses a single MapSnapshotter.
 * enqueue adds a request to a locked list and posts a handler message, and every message runs
 * processQueue. processQueue expires requests running longer than 30 seconds and starts a pending
 * one only when none is running. A request stays in the list until its ready, error or timeout
 * path removes it, and each of those paths schedules another pass so the queue keeps draining.
 */
package app.wear.map

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter
import java.util.LinkedList
import java.util.concurrent.TimeUnit

@SuppressLint("StaticFieldLeak")
object SnapshotScheduler {
    /**
     * Guarded by synchronizing on itself. Scans in processQueue and removals from the snapshot
     * callbacks both take this lock.
     */
    private val requests: LinkedList<SnapshotRequest> = LinkedList<SnapshotRequest>()
    private var snapshotter: MapSnapshotter? = null
    /**
     * Holds the application context from the first enqueue; contexts passed later are ignored. The
     * handler does nothing until this is set.
     */
    private var context: Context? = null
    /**
     * Every message, whatever its what value, triggers a queue pass. Extra messages just cause
     * passes that find a running request and start nothing.
     */
    private val handler = Handler(Looper.getMainLooper()) {
        context?.let { processQueue(it) }
        true
    }

    fun enqueue(style: String, bounds: LatLngBounds, width: Int, height: Int, context: Context, callback: MapSnapshotter.SnapshotReadyCallback, errorCallback: MapSnapshotter.ErrorHandler) {
        if (this.context == null) {
            this.context = context.applicationContext
        }

        val snapshotRequest = SnapshotRequest(style, bounds, width, height, callback, errorCallback)
        synchronized(requests) {
            requests.add(snapshotRequest)
        }
        handler.sendEmptyMessage(42)
    }

    private fun processQueue(context: Context) {
        synchronized(requests) {

            var isRunning = false
            var next: SnapshotRequest? = null

            val it = requests.iterator()

            // next ends on the last pending request in the list, so the newest waiting request
            // starts first. With A, B and C pending, C runs next.
            while (it.hasNext()) {
                val snapshotRequest: SnapshotRequest = it.next()

                if (snapshotRequest.startedAt > 0) {
                    // Check if a timeout has occurred
                    if (System.nanoTime() - snapshotRequest.startedAt > TimeUnit.SECONDS.toNanos(30)) {
                        snapshotRequest.errorCallback.onError("timeout")
                        snapshotter?.cancel()
                        snapshotter = null
                        it.remove()
                    } else {
                        isRunning = true
                    }
                } else {
                    next = snapshotRequest
                }
            }

            if (!isRunning && next != null) {
                startSnapshot(next, context)
            }
        }
    }

    private fun startSnapshot(request: SnapshotRequest, context: Context) {
        var snapshotter = this.snapshotter
        if (snapshotter == null) {
            // Width and height are set only here. A reused snapshotter gets the new region and
            // style but keeps the size it was built with.
            val options = MapSnapshotter.Options(request.width, request.height)
                .withRegion(request.bounds)
                .withLogo(false)
                .withStyleBuilder(Style
                    .Builder()
                    .fromUri(request.style)
                )

            snapshotter = MapSnapshotter(context, options)
            this.snapshotter = snapshotter
        } else {
            snapshotter.setRegion(request.bounds)
            snapshotter.setStyleUrl(request.style)
        }

        // Keep track of when the snapshot was started
        request.startedAt = System.nanoTime()

        // The callbacks close over this request, so a late callback removes its own request and
        // not whichever one is current.
        snapshotter.start(
            MapSnapshotter.SnapshotReadyCallback { snapshot: MapSnapshot ->
                onSnapshotReady(request, snapshot)
            },
            MapSnapshotter.ErrorHandler { error: String ->
                onSnapshotError(request, error)
            }
        )

        // Check the queue again once the timeout has passed, in case no callback arrives
        handler.sendEmptyMessageDelayed(42, 30100)
    }

    private class SnapshotRequest(
        val style: String,
        val bounds: LatLngBounds,
        val width: Int,
        val height: Int,
        val callback: MapSnapshotter.SnapshotReadyCallback,
        val errorCallback: MapSnapshotter.ErrorHandler
    ) {
        /**
         * Zero means not started. Once set, it holds a System.nanoTime reading that processQueue
         * compares against 30 seconds.
         */
        var startedAt: Long = 0
    }

    /**
     * The requester hears the error before the request leaves the queue. The next pass waits
     * 1000ms, compared with 10ms after a success.
     */
    private fun onSnapshotError(request: SnapshotRequest, error: String) {
        request.errorCallback.onError(error)
        synchronized(requests) { requests.remove(request) }
        handler.sendEmptyMessageDelayed(42, 1000)
    }

    /**
     * Hands the snapshot to the request's callback, then frees the queue slot and schedules the
     * next pass 10ms later.
     */
    private fun onSnapshotReady(request: SnapshotRequest, snapshot: MapSnapshot) {
        request.callback.onSnapshotReady(snapshot)
        synchronized(requests) { requests.remove(request) }
        handler.sendEmptyMessageDelayed(42, 10)
    }
}
