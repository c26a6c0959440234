@file:JvmName("ExtensionAliasesKt")
package app.extensions

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.category.CategoryTree

/* The names under which the screens call the extensions of this package. */

fun User?.getDisplayName(): String? = displayName
@JvmName("displayNameOf") fun getDisplayName(user: User?): String? = user.displayName
fun User.getDisplayTitle(): String? = displayTitle
fun getChildViews(group: ViewGroup): List<View> = ViewUtils.children(group)
fun FeedItem.contentOf(): OoiSnippet? = getContentOf()
val ImageSnippet.creditText: Int get() = getCreditText()
@JvmName("creditTextOf") fun creditText(image: ImageSnippet): Int = image.getCreditText()

fun TrackSnippet.isTrackSyncAllowed() = isAllowedToSync()
val TourSnippet.isTourSyncAllowed: Boolean get() = isAllowedToSync()
fun Track.Builder.allowTrackSync(allowed: Boolean): Track.Builder = allowSync(allowed)
fun Tour.Builder.allowTourSync(allowed: Boolean): Tour.Builder = allowSync(allowed)
fun TourPath.indexOfSegment(id: String): Int = indexOfId(id)
val ConditionSnippet.isDefaultConditionCategory: Boolean get() = isDefaultCategory()
val RegionSnippet.isDefaultRegionCategory: Boolean get() = isDefaultCategory()
fun TourPath?.routePath(category: CategoryTree): TourPath = route(category)
fun TourPath?.routePathDefaultSpeed(category: CategoryTree): TourPath = route(category)
fun TourPath.pathMetricsDefault() = pathMetrics()
fun ApiLocation.timeZone(): String = toTimeZoneString()
fun Address.Builder.withTitle(title: String?): Address.Builder = title(title)
fun OoiSnippet.displayTeaser(): String? = (this as? TourSnippet)?.teaserText?.takeIf { it.isNotBlank() }
fun TextView.initLayoutParams() {
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

fun Meta?.safeBuilder(): Meta.Builder = metaBuilder()
fun Segment.Meta?.safeBuilder(): Segment.Meta.Builder = segmentMetaBuilder()
fun Routing?.safeBuilder(): Routing.Builder = routingBuilder()
fun TourPath?.safeBuilder(): TourPath.Builder = tourPathBuilder()
fun TourPath.Meta?.safeBuilder(): TourPath.Meta.Builder = tourPathMetaBuilder()
