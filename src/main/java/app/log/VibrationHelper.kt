/*
 * Plays a short one-shot vibration unless a null context, the app's vibration preference or a
 * missing vibrator stops it. The three presets pass a duration in milliseconds and an amplitude to
 * vibrate, which checks each condition in turn and returns silently at the first that fails.
 */
package app.log

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.preference.PreferenceManager
import de.geomobile.tourinfo.R

object VibrationHelper {
    @JvmStatic
    fun vibrateLong(context: Context) {
        vibrate(context, 200, 50)
    }

    @JvmStatic
    fun vibrateStrong(context: Context) {
        vibrate(context, 100, 100)
    }

    @JvmStatic
    fun vibrateLight(context: Context) {
        vibrate(context, 100, 50)
    }

    fun vibrate(context: Context?, duration: Long, amplitude: Int?) {
        if (context == null) {
            return
        }

        val doVibrationPreferenceKey = context.getString(
            R.string.preference_key_app_general_enable_vibration
        )

        // The preference defaults to true, so vibration stays on until the user turns it off.
        val isVibrationEnabled = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(doVibrationPreferenceKey, true)

        if (!isVibrationEnabled) {
            return
        }

        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

        if (vibrator == null || !vibrator.hasVibrator()) {
            return
        }

        // A null amplitude falls back to the device default; below API 26 the amplitude is dropped
        // and only the duration is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude ?: VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(duration)
        }
    }
}
