/*
 * Inflates a banner layout into itself and, on bind, fills the title, HTML text, optional icon,
 * optional button and background from a ProfileBanner. The text colour chosen from the banner's
 * light-text flag also sets the shadow and the icon tint. Clicks on the button or anywhere on the
 * view go to a UrlClickListener that is read only at click time, so it can be set before or after
 * bind.
 */
package app.profile.banner

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.log.ColorUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R
import app.units.DensityHelper
import app.util.DimensionUtils

/**
 * Represents the view for a [com.zendelix.sdk.objects.community.incentives.ProfileBanner]
 */
class ProfileBannerView(
    context: Context
) : LinearLayout(context) {

    private lateinit var iconView : ImageView
    private lateinit var titleTextView : TextView
    private lateinit var contentTextView : TextView
    private lateinit var button : StandardButton
    private var listener: UrlClickListener? = null

    init {
        initViews(context)
    }

    /**
     * This runs from init, so the lateinit views are set before bind can touch them. Passing this
     * as the root attaches the inflated layout to the banner itself.
     */
    private fun initViews(context: Context) {
        val root = View.inflate(context, R.layout.view_my_page_profile_banner, this)
        iconView = root.findViewById(R.id.incentive_banner_icon)
        titleTextView = root.findViewById(R.id.incentive_banner_title)
        contentTextView = root.findViewById(R.id.incentive_banner_text)
        button = root.findViewById(R.id.incentive_banner_button)

        // This 16dp is used for all four sides.
        val padding = DimensionUtils.dpToPx(context, 16f)

        setPadding(padding, padding, padding, padding)
        orientation = VERTICAL

        // On Android Q and later, turning off force dark stops the system from recolouring the
        // banner's own colours in a dark theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    /**
     * @param glideRequests Glide.with().
     * @param profileBanner the banner to show.
     */
    fun bind(glideRequests: GlideRequests, profileBanner: ProfileBanner) {
        // Light text is paired with a black shadow and dark text with a white one, which keeps the
        // text readable on either background.
        val textColor = ContextCompat.getColor(context, if (profileBanner.textColorLight) R.color.oa_gray_e7 else R.color.oa_gray_27)
        val shadowColor = ContextCompat.getColor(context, if (profileBanner.textColorLight) R.color.black else R.color.white)

        titleTextView.text = profileBanner.title
        titleTextView.setShadowLayer(1f, 0f, 0f, shadowColor)

        contentTextView.text = Html.fromHtml(profileBanner.text)
        contentTextView.setShadowLayer(1f, 0f, 0f, shadowColor)

        titleTextView.setTextColor(textColor)
        contentTextView.setTextColor(textColor)

        // Use the text color to tint the icon
        val iconFontIcon = profileBanner.icon

        if (iconFontIcon != null) {
            iconView.visibility = VISIBLE
            val url = OAX(context).platformData()
                .iconFontIconUrl(
                    IconFontIconQuery.builder()
                        .name(iconFontIcon.name)
                        .color(textColor)
                        .densityString(DensityHelper.fromResources(resources).densityString())
                        .build()
                )
            glideRequests.load(url).into(iconView)
        } else {
            iconView.visibility = GONE
        }

        // Only add a button if we have buttonText and buttonUrl.
        val buttonUrl = profileBanner.buttonUrl
        // Because isNullOrBlank is used for the text, a whitespace-only label also hides the
        // button, while the URL only has to be non-empty.
        if (buttonUrl.isNullOrEmpty() || profileBanner.buttonText.isNullOrBlank()) {
            button.visibility = GONE
        } else {
            button.visibility = VISIBLE
            button.text = profileBanner.buttonText
            // The same listener goes on the whole view and on the button, so tapping anywhere on
            // the banner triggers the URL.
            val clickListener = OnClickListener { onButtonClick(profileBanner, this) }
            setOnClickListener(clickListener)
            button.setOnClickListener(clickListener)
        }

        // If parseColor yields null, the background stays as it was.
        ColorUtils.parseColor(profileBanner.bgColor)?.let {
            setBackgroundColor(it)
        }
    }

    /**
     * Set the listener which will be used for calling [UrlClickListener.onUrlSelected].
     *
     * @param listener will be called when the button is clicked
     */
    fun setButtonClickListener(listener: UrlClickListener) {
        this.listener = listener
    }

    companion object {
        /**
         * Reads the URL and the listener at click time; a missing URL or an unset listener makes
         * the click do nothing.
         */
        private fun onButtonClick(profileBanner: ProfileBanner, owner: ProfileBannerView) {
            profileBanner.buttonUrl?.let {
                owner.listener?.onUrlSelected(it)
            }
        }
    }
}
