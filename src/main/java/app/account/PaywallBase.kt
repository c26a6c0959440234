/*
 * Builds a full-screen paywall dialog in code from one Config. The image, optional title, both
 * sections and two buttons are stacked in a vertical LinearLayout inside a ScrollView. Each
 * impression type in the Config is tracked as viewed when the dialog is first created and tracked
 * again when the purchase button is tapped, just before the purchase screen opens.
 */
package app.account

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.dialog2.BaseDialogFragment
import app.menu.OoiNavigation
import app.util.DimensionUtils
import com.zendelix.showcase.AnalyticsFacade
import de.geomobile.tourinfo.R

/**
 * A paywall for one feature: an image, an optional title, two sections of a heading with bullet
 * texts, and a button to the membership purchase. Subclasses only pass their [Config].
 */
open class PaywallBase(private val config: Config) : BaseDialogFragment() {

    /** Which memberships unlock the feature. */
    enum class Tier(@StringRes val labelResId: Int) {
        /**
         * The label id ends the purchase button text, after the "try now" string.
         */
        PRO(R.string.pro), PRO_PLUS(R.string.pro_plus), PRO_AND_PRO_PLUS(R.string.pro)
    }

    /**
     * One heading followed by one bullet line for each string id, in list order.
     */
    class Section(@StringRes val headingResId: Int, val bulletResIds: List<Int>)

    /**
     * titleResId may be null, in which case the title line is left out; impressionTypes may be
     * empty, in which case nothing is tracked.
     */
    class Config(
        val tier: Tier,
        @DrawableRes val imageResId: Int,
        @StringRes val titleResId: Int?,
        val first: Section,
        val second: Section,
        val impressionTypes: List<AnalyticsFacade.ImpressionType>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Uses the app theme with STYLE_NORMAL rather than a dialog frame, so the paywall fills
         * the screen.
         */
        setStyle(STYLE_NORMAL, R.style.AppTheme)
        /**
         * The saved state is null only on first creation, so a paywall recreated after a rotation
         * is not counted as a second view.
         */
        if (savedInstanceState == null) {
            config.impressionTypes.forEach { AnalyticsFacade.trackImpressionTypeView(it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = DimensionUtils.dpToPx(context, 16f)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ImageView(context).apply { setImageResource(config.imageResId); adjustViewBounds = true })
            config.titleResId?.let { addView(text(it, true)) }
            for (section in listOf(config.first, config.second)) {
                addView(text(section.headingResId, true))
                // Each bullet line is "• " followed by the resolved string; bullet lines have no
                // extra padding.
                section.bulletResIds.forEach { addView(TextView(context).apply { text = "\u2022 " + getString(it) }) }
            }
            addView(Button(context).apply {
                // Joins two resolved strings with a space; with PRO_PLUS this gives the "try now"
                // text, a space, then the Pro+ label.
                text = getString(R.string.trynow) + " " + getString(config.tier.labelResId)
                setOnClickListener { onPurchaseClick() }
            })
            addView(Button(context).apply {
                setText(R.string.cancel)
                setOnClickListener { dismiss() }
            })
        }
        // The ScrollView keeps the buttons reachable when the content is taller than the screen.
        return ScrollView(context).apply { addView(content) }
    }

    /**
     * Every text line gets 12dp of top padding; with heading set it also uses the medium text
     * appearance.
     */
    private fun text(@StringRes resId: Int, heading: Boolean) = TextView(requireContext()).apply {
        setText(resId)
        gravity = Gravity.START
        if (heading) setTextAppearance(android.R.style.TextAppearance_Medium)
        setPadding(0, DimensionUtils.dpToPx(context, 12f), 0, 0)
    }

    /**
     * Tracks each impression type and opens the purchase screen; the paywall is not dismissed
     * here.
     */
    private fun onPurchaseClick() {
        config.impressionTypes.forEach { AnalyticsFacade.trackImpressionType(it) }
        OoiNavigation.showMenuPurchaseScreen(this)
    }
}
