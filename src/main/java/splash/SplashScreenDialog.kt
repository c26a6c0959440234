/*
 * Builds its view in code: a white, centered vertical layout with the image and the app name, in a
 * full-screen theme. The close timer is armed in onResume and removed in onPause. Because of this,
 * it never closes while paused, and it waits the full duration again each time it comes back.
 */
package splash

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog2.BaseDialogFragment
import app.log.ResourceHelper
import de.geomobile.tourinfo.R

/**
 * Full screen splash shown at a fresh start: the flavor's splash__image (or the app icon) and the
 * app name. It closes itself after [DURATION_MS]; its removal is what MainActivity waits for.
 */
class SplashScreenDialog : BaseDialogFragment() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Does nothing when the fragment is gone or its state is saved; the timer is armed again on
     * the next onResume.
     */
    private val close = Runnable { if (isAdded && !isStateSaved) dismissAllowingStateLoss() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
        // Back presses and outside taps do not close it, so here only the timer does.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // A result of 0 is treated as no such drawable, and the app icon is shown instead.
        val image = ResourceHelper.getResourceId(context, "splash__image", "drawable")
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            addView(ImageView(context).apply {
                if (image != 0) setImageResource(image) else setImageDrawable(context.applicationInfo.loadIcon(context.packageManager))
            })
            addView(TextView(context).apply {
                text = getString(R.string.app_name)
                gravity = Gravity.CENTER
                textSize = 24f
            })
        }
    }

    override fun onResume() {
        super.onResume()
        handler.postDelayed(close, DURATION_MS)
    }

    override fun onPause() {
        handler.removeCallbacks(close)
        super.onPause()
    }

    companion object {
        const val DURATION_MS = 1500L

        @JvmStatic
        fun newInstance() = SplashScreenDialog()
    }
}
