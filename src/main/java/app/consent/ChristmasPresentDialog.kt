/*
 * Shows a full-screen transparent dialog in which a present image slides in, shakes, and slides
 * out, and tapping the present opens a Christmas web page. A counter in a private
 * SharedPreferences file records how often the dialog was shown. Each fresh creation adds one to
 * it, and a tap sets it straight to PRESENT_SHOWN_MAX. The five animations run one after another
 * in a single AnimatorSet. The dialog dismisses itself when that set ends, or on a tap, which
 * first cancels the set. shouldShow returns false whatever context it is given.
 */
package app.consent

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.dialog2.BaseDialogFragment
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.AppNavigation
import de.geomobile.tourinfo.R

class ChristmasPresentDialog : BaseDialogFragment() {

    companion object {

        /**
         *
         * Factory method
         * @return a new instance of ChristmasPresentDialog
         */
        @JvmStatic
        fun newInstance(): ChristmasPresentDialog {
            return ChristmasPresentDialog()
        }
            /**
             * @return true if the dialog can be shown, false otherwise
             */
            @JvmStatic
            fun shouldShow(context: Context): Boolean {
                return false
            }

        /**
         * Key of the shown counter inside CHRISTMAS_PREFERENCES_FILE; tapping the present writes
         * PRESENT_SHOWN_MAX into it.
         */
        private const val PRESENT_SHOWN_COUNTER_PREF: String = "present_shown_counter"
        private const val PRESENT_SHOWN_MAX: Int = 10

            private const val CHRISTMAS_PREFERENCES_FILE: String = "christmas_preferences"

                /**
                 * Returns 0 when the key was never written, so the first increment stores 1.
                 */
                private fun getShownCount(context: Context): Int = context.getSharedPreferences(
                    CHRISTMAS_PREFERENCES_FILE,
                    Context.MODE_PRIVATE
                ).getInt(PRESENT_SHOWN_COUNTER_PREF, 0)

                /**
                 * Read-modify-write through getShownCount, so a stored 3 becomes 4; apply()
                 * updates the in-memory preferences at once and writes to disk in the background.
                 */
                private fun incrementShownCount(context: Context) {
                    context.getSharedPreferences(CHRISTMAS_PREFERENCES_FILE, Context.MODE_PRIVATE)
                        .edit()
                        .putInt(PRESENT_SHOWN_COUNTER_PREF, getShownCount(context) + 1)
                        .apply()
                }

                /**
                 * Overwrites the counter with the cap whatever it held, so a stored 2 jumps to 10.
                 */
                private fun setShownCountMax(context: Context) {
                    context.getSharedPreferences(CHRISTMAS_PREFERENCES_FILE, Context.MODE_PRIVATE)
                        .edit()
                        .putInt(PRESENT_SHOWN_COUNTER_PREF, PRESENT_SHOWN_MAX)
                        .apply()
                }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)
        // Recreation after a configuration change passes a non-null bundle, so a rotation does not
        // count as another showing.
        if (savedInstanceState == null) {
            incrementShownCount(requireContext())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_christmas_present_dialog,
            inflater,
            container,
        )

        // The animation and the click handler are only set up when the layout contains the present
        // image.
        holder.findView<ImageView>(de.geomobile.tourinfo.R.id.image_christmas_present)?.let {
            startPresentAnimation(it)
        }
        return holder.root
    }

    /**
     * The path is the language code that BaseApi derives from the locale of the OAX configuration,
     * followed by christmas.html, on an https host.
     */
    private fun buildChristmasUrl(): String {
        return OAX(requireContext())
            .let {
                UriBuilder()
                    .scheme("https")
                    .authority("www.zendelix.com")
                    .appendPath(BaseApi.getLanguageFromLocale(it.configuration.locale))
                    .appendPath("christmas.html")
                    .build()
                    .toString()
            }
    }

    private fun startPresentAnimation(imagePresent: ImageView) {
        // Values are translationX offsets: start one 64dp image width left of the screen, and
        // centre the image. For example, with 1080px width and 64dp = 168px, yFrom = -168 and
        // yCenter = 540 - 84 = 456.
        val screenWidth: Int = resources.displayMetrics.widthPixels
        val yFrom: Float = (-DimensionUtils.dpToPx(requireContext(), 64f)).toFloat()
        val yCenter: Float = (screenWidth / 2 - DimensionUtils.dpToPx(requireContext(), 64f) / 2).toFloat()

        val set = AnimatorSet()
        // A tap fixes the counter at its cap, stops the animation, closes the dialog and opens the
        // web page built by buildChristmasUrl.
        val onClickListener = View.OnClickListener {
            setShownCountMax(requireContext())
            // Cancel the animation
            set.cancel()
            // Dismiss the dialog
            dismiss()
            // And show the christmas page on website
            startActivity(AppNavigation.createIntent(requireContext(), buildChristmasUrl()))
        }

        imagePresent.setOnClickListener(onClickListener)

        imagePresent.visibility = View.VISIBLE
        // Slide in to the center
        val animSlideIn = ObjectAnimator.ofFloat(imagePresent, "translationX", yFrom, yCenter).apply {
            duration = 800
        }
        // Shake left
        val animShakeLeft = ObjectAnimator.ofFloat(imagePresent, "rotation", 0f, -30f).apply {
            duration = 150
        }
        // Shake right
        val animShakeRight = ObjectAnimator.ofFloat(imagePresent, "rotation", -30f, 30f).apply {
            duration = 200
            repeatCount = 8
            repeatMode = ValueAnimator.REVERSE
        }
        // Shake back to center
        val animShakeBack = ObjectAnimator.ofFloat(imagePresent, "rotation", 30f, 0f).apply {
            duration = 150
        }
        // Slide out of the screen
        val animSlideOut = ObjectAnimator.ofFloat(
            imagePresent,
            "translationX",
            yCenter,
            (screenWidth + DimensionUtils.dpToPx(
                requireContext(),
                64f
            )).toFloat()
        ).apply {
            duration = 800
        }
        // Total run: 800 + 150 + 1800 + 150 + 800 = 3700ms.
        set.playSequentially(
            animSlideIn,
            animShakeLeft,
            animShakeRight,
            animShakeBack,
            animSlideOut,
        )
        set.start()
        // The listener is added after start() but still receives the end callback, which fires
        // only when the sequence finishes or is cancelled.
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // A DialogFragment dismiss commits a transaction, which throws once state is
                // saved, so dismissal is skipped then and when detached.
                if (!isStateSaved && !this@ChristmasPresentDialog.isDetached) {
                    dismiss()
                }
            }
        })
    }


}
