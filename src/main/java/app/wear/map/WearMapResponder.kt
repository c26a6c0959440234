/*
 * Answers requests from the wear link. A tile request is decoded, rendered as a map snapshot
 * through SnapshotScheduler and sent back as a BitmapPayload; if decoding or rendering fails, the
 * reply is null. Rendering is started from the main looper and replies are sent from the snapshot
 * callbacks, so handleTileRequest returns before any reply. The companion object answers
 * map-detail requests with the style URL of the user's offline map configuration, and can send
 * such a request with a given map URL through WearCommunicator.
 */
package app.wear.map

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.basemap.LocationItems
import app.basemap.OfflineMapConfig2
import app.extensions.observeForeverOnce
import app.livedata.UserMapsLiveData
import app.wear.WearCommunicator
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.BitmapPayload
import com.zendelix.wearcommunication.payloads.MapDetails
import com.zendelix.wearcommunication.requests.MapDetailsWearRequest
import com.zendelix.wearcommunication.requests.map.TileRequest
import java.io.File
import java.io.FileOutputStream

class WearMapResponder(val requestHandler: RequestHandler) {

	private val handler = Handler(Looper.getMainLooper())

	fun handleTileRequest(requestPackage: DataPackage, context: Context) {
		// A null result from fromBytes, or any missing field, gets an immediate null response.
		// Only complete requests are posted to the main looper.
		val tileDetails = TileRequest.TileDetails.fromBytes(requestPackage.payload)

		val mapStyle = tileDetails?.mapStyle
		val x = tileDetails?.x
		val y = tileDetails?.y
		val zoomLevel = tileDetails?.step

		if (mapStyle != null && x != null && y != null && zoomLevel != null) {
			handler.post {
				renderTileFromRequest(this, requestPackage, mapStyle, x, y, zoomLevel, context)
			}
		} else {
			requestHandler.sendResponse(requestPackage, null)
		}
	}

	/**
	 * Spans tile (x, y) and the tile below it, (x, y + 1), in a snapshot widthAndHeight wide and
	 * twice as tall. The top half kept later is tile y. For x 3, y 5 and 256px, a 256×512 image of
	 * tiles 5 and 6 is cropped to 256×256 of tile 5.
	 */
	private fun renderTile(dataPackage: DataPackage,
							fileToSave: File?,
							mapStyle: String,
							x: Int,
							y: Int,
							zoomLevel: Int, widthAndHeight: Int,
							context: Context) {
		val fromBounds = LatLngBounds.from(zoomLevel, x, y)
		val toBounds = LatLngBounds.from(zoomLevel, x, y + 1)

		// The north edge comes from tile y and the south edge from tile y + 1. Both tiles are in
		// the same column, so east and west match for either tile.
		val bounds = LatLngBounds.from(
				fromBounds.latNorth,
				fromBounds.lonEast,
				toBounds.latSouth,
				toBounds.lonWest)

		takeSnapshot(dataPackage, fileToSave, mapStyle, bounds, widthAndHeight, widthAndHeight * 2, context, true)
	}

	private fun takeSnapshot(
		dataPackage: DataPackage,
		fileToSave: File?,
		mapStyle: String,
		bounds: LatLngBounds,
		width: Int,
		height: Int,
		context: Context,
		cropToHalf: Boolean
	) {
		// Both callbacks send the reply. The error message is not forwarded, so the requester only
		// gets null.
		SnapshotScheduler.enqueue(
			mapStyle,
			bounds,
			width,
			height,
			context,
			MapSnapshotter.SnapshotReadyCallback { snapshot ->
				sendSnapshotResponse(cropToHalf, this, dataPackage, fileToSave, snapshot)
			},
			MapSnapshotter.ErrorHandler { message ->
				sendNullResponse(this, dataPackage, message)
			}
		)
	}

	private fun sendSnapshotResponse(
		cropToHalf: Boolean,
		context: WearMapResponder,
		dataPackage: DataPackage,
		fileToSave: File?,
		snapshot: MapSnapshot) {
		var bitmap = snapshot.bitmap

		// Cropping happens before both the response and the file write, so both use the same
		// image.
		if (cropToHalf) {
			bitmap = context.cropToTopHalf(bitmap)
		}

		val payload = BitmapPayload(bitmap)
		context.requestHandler.sendResponse(dataPackage, payload)

		// The write happens after the response is sent, as a JPEG at quality 100. Any failure is
		// only printed and does not change the reply.
		fileToSave?.let {
			try {
				val out = FileOutputStream(fileToSave)
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
				out.flush()
				out.close()
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	private fun sendNullResponse(context: WearMapResponder, dataPackage: DataPackage, message: String) {
		context.requestHandler.sendResponse(dataPackage, null)
	}

	private fun renderTileFromRequest(
		context: WearMapResponder,
		dataPackage: DataPackage,
		mapStyle: String,
		x: Int,
		y: Int,
		zoomLevel: Int,
		wearContext: Context
	) {
		// Tile side in pixels; the snapshot is 256 wide and 512 tall before cropping.
		val widthAndHeight = 256
		context.renderTile(dataPackage, null, mapStyle, x, y, zoomLevel, widthAndHeight, wearContext)
	}

	private fun cropToTopHalf(bitmap: Bitmap): Bitmap {
		val height = bitmap.height
		// Uses integer halving, so a height of 513 keeps the top 256 rows.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, height / 2)
	}

	companion object {

		/**
		 * Does nothing for a null URL or while the WearCommunicator is not initialized. Otherwise
		 * it sends the URL wrapped in MapDetails.
		 */
		@JvmStatic
		fun requestMapDetails(context: Context, mapUrl: String?) {
			if (mapUrl == null) {
				return
			}

			if (!WearCommunicator.getInstance(context).isInitialized) {
				return
			}

			sendMapDetailsRequest(context, mapUrl)
		}

		@JvmStatic
		fun respondWithMapDetails(requestPackage: DataPackage, requestHandler: RequestHandler, context: Context) {
			// Answers from the LocationItems passed to the observeForeverOnce callback. A null
			// item list or a missing offline config gives a null response.
			val userMapsLiveData = UserMapsLiveData.getInstance(context.applicationContext as Application)
			userMapsLiveData.observeForeverOnce { locationItems: LocationItems? ->
				sendStyleResponse(context, requestHandler, requestPackage, locationItems)
			}
		}

		private fun sendStyleResponse(context: Context, requestHandler: RequestHandler, dataPackage: DataPackage, mapDetails: LocationItems?) {
			val offlineConfig: OfflineMapConfig2? =  mapDetails?.getOfflineConfig(context)
			if (offlineConfig != null) {
				// The style sent back is the offline config's map URL.
				val style =  offlineConfig.getMapUrl(context)
				requestHandler.sendResponse(dataPackage, MapDetails(style))
			} else {
				requestHandler.sendResponse(dataPackage, null)
			}
		}

		private fun sendMapDetailsRequest(context: Context, mapUrl: String) {
			val mapDetails = MapDetails(mapUrl)
			val request = MapDetailsWearRequest(mapDetails)
			WearCommunicator.getInstance(context).getRequestHandler().sendRequest(request)
		}

	}
}
