/*
 * Shares phone settings with the watch (whether the unit system is imperial, and whether
 * navigation speech is audible) and applies the watch's speech toggle. getSettings creates the
 * settings object once and registers this object for preference changes, after which any change
 * calls notifyDataChanged. handleTtsRequest turns the watch's string into a speaker mode, stores
 * it and echoes the value that was set.
 */
package app.wear.sync

import android.content.Context
import android.content.SharedPreferences
import app.format2.FormatterFactory
import app.navigation2.SpeakerMode
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import org.json.JSONException
import org.json.JSONObject
import units2.UnitSystem

class PhoneSettingsModel : BaseWearHandler("phone_settings"),
	SharedPreferences.OnSharedPreferenceChangeListener {

	private var settings: TrackRecorderSettings? = null

	/**
	 * Lazy and cached, so the preference listener is registered only on the first call.
	 */
	fun getSettings(context: Context): TrackRecorderSettings {
		var settings = this.settings
		if (settings == null) {
			settings = TrackRecorderSettings(context)
			this.settings = settings
			TrackRecorderSettings.registerPreferenceListener(context, this)
		}
		return settings
	}

	override fun buildPayload(context: Context): ByteArray? {
		val settings = getSettings(context)
		try {
			val payload = JSONObject()
			payload.put("modelId", this.modelId)
			payload.put(
				"imperial_units",
				FormatterFactory
					.create(context)
					.resolveUnitSystem() == UnitSystem.IMPERIAL
			)
			// Sent as the string "1" or "0", the same form handleTtsRequest accepts and returns.
			payload.put(
				"tts",
				if (settings.navigationTtsMode.isAudible()) "1" else "0"
			)
			return payload.toString().toByteArray()
		} catch (e: JSONException) {
			e.printStackTrace()
		}
		return null
	}

	fun handleTtsRequest(
		dataPackage: DataPackage,
		context: Context,
		requestHandler: RequestHandler,
	) {
		val ttsValue = StringPayload(dataPackage.payload)
		// Any value other than exactly "1", including an empty string, turns speech off
		// (SpeakerMode.NONE).
		val isTtsEnabled = ttsValue.string == "1"
		val speakerMode = if (isTtsEnabled) SpeakerMode.MORE else SpeakerMode.NONE
		getSettings(context).navigationTtsMode = speakerMode
		requestHandler.sendResponse(
			dataPackage,
			StringPayload(if (isTtsEnabled) "1" else "0")
		)
	}

	/**
	 * Ignores which key changed and treats any preference change as a data change.
	 */
	override fun onSharedPreferenceChanged(
		sharedPreferences: SharedPreferences?,
		s: String?
	) {
		notifyDataChanged()
	}
}
