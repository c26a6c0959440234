/*
 * Defines the paywall for flight video creation purely through a PaywallBase.Config. The config
 * passes, by position, a tier, a drawable, a null value, two sections that each have a heading and
 * a list of text lines, and the impression types for analytics.
 */
package app.gardavia

import app.account.PaywallBase
import com.zendelix.showcase.AnalyticsFacade.ImpressionType
import de.geomobile.tourinfo.R

class FlightVideoPaywall : PaywallBase(
    PaywallBase.Config(
        PaywallBase.Tier.PRO_AND_PRO_PLUS,
        R.drawable.flight_3d_video_creation,
        null,
        PaywallBase.Section(
            R.string.videocreation_quickly_create_video,
            listOf(R.string.videocreation_publish_youtube_label)
        ),
        PaywallBase.Section(
            R.string.videocreation_create_share_heading,
            listOf(
                R.string.videocreation_share_to_social_media_paywall_text,
                R.string.videocreation_HD_paywall_text,
                R.string.videocreation_one_minute_text,
            )
        ),
        listOf(
            ImpressionType.FLIGHT_VIDEO_PRO_PLUS,
            ImpressionType.FLIGHT_VIDEO_PRO_AND_PRO_PLUS
        )
    )
) {

    companion object {

        /**
         * Exposed as a static method, so Java callers can write FlightVideoPaywall.create().
         */
        @JvmStatic
        fun create(): FlightVideoPaywall {
            return FlightVideoPaywall()
        }
    }
}
