/*
 * Adds extension properties and functions that read type-specific fields from the SDK's generic
 * content objects: detailed content, snippets, addresses, tour paths, segments and avalanche
 * reports. Most accessors switch on the object's OoiType, cast to the matching concrete class, and
 * return null, an empty list or a fallback for any type that lacks the field. Address has no typed
 * accessors for state, title and county, so these are read and written as string entries through
 * get and set, and each getter must use the same key as its builder setter. The routing helpers
 * reroute every Segment of a TourPath through SegmentUtils.applyRouting, then write the routing
 * category and speed into the metadata.
 */
@file:JvmName("OoiExtensionsKt")
package app.extensions

import app.action.OoiDetailedExtractors
import app.route.segment.SegmentUtils
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.feed.CommentFeedItem
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.SnippetFeedItem
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.OpenTimes
import com.zendelix.sdk.objects.ooi.PriceInfo
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.snippet.WinterSportsTrackOoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.content.verbose.views.OoiAccessibilityView
import de.geomobile.tourinfo.R
import geo.location.GeoAddress
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Only POI, gastronomy, hut, lodging and facility content carry map content options. A failed safe
 * cast or any other type gives an empty list, never null, so hasMapContentOptions can call
 * isNotEmpty directly.
 */
val OoiDetailed.mapContentOptions: List<MapContentOption>
	get() {
		return when (this.type) {
			OoiType.POI -> (this as? Poi)?.mapContentOptions
			OoiType.GASTRONOMY -> (this as? Gastronomy)?.mapContentOptions
			OoiType.HUT -> (this as? Hut)?.mapContentOptions
			OoiType.LODGING -> (this as? Lodging)?.mapContentOptions
			OoiType.FACILITY -> (this as? Facility)?.mapContentOptions
			else -> null
		} ?: emptyList()
	}

/**
 * Return the notification distance, with 50 as fallback when it is missing or zero.
 */
val OoiDetailed.searchRadius: Double
	get() {
		// NaN needs its own check because NaN == 0.0 is false, and a NaN radius would otherwise be
		// returned unchanged.
		val radius = OoiDetailedExtractors.notificationDistance(this)
		return if (radius.isNaN() || radius == 0.0) (50).toDouble() else radius
	}

/**
 * Unlike the detailed accessors, this uses hard casts, so it relies on the type matching the
 * concrete snippet class; a mismatch throws ClassCastException. Types outside the five listed give
 * 0.0, which then falls back to 50. toLong truncates, so a distance of 120.7 becomes 120.
 */
val OoiSnippet.notificationDistance: Long
	get() {
		val notificationDistance = when (this.type) {
			OoiType.POI -> (this as PoiSnippet).notificationDistance
			OoiType.GASTRONOMY -> (this as GastronomySnippet).notificationDistance
			OoiType.HUT -> (this as HutSnippet).notificationDistance
			OoiType.LODGING -> (this as LodgingSnippet).notificationDistance
			OoiType.FACILITY -> (this as FacilitySnippet).notificationDistance
			else -> 0.0
		}
		return (
			if (notificationDistance.isNaN() || notificationDistance == 0.0) 50
			else notificationDistance
		).toLong()
	}

/**
 * Tours are included here but facilities are not, so a facility snippet always yields null.
 */
val OoiSnippet.openState: OpenState?
	get() = when (this.type) {
		OoiType.POI -> (this as? PoiSnippet)?.openState
		OoiType.GASTRONOMY -> (this as? GastronomySnippet)?.openState
		OoiType.HUT -> (this as? HutSnippet)?.openState
		OoiType.LODGING -> (this as? LodgingSnippet)?.openState
		OoiType.TOUR -> (this as? TourSnippet)?.openState
		else -> null
	}

/**
 * The JVM name makes Java callers see openTimes() instead of getOpenTimes(). Only POI, gastronomy,
 * hut and lodging have open times.
 */
@get:JvmName("openTimes")
val OoiDetailed.openTimes: OpenTimes?
	get() = when (this.type) {
		OoiType.POI -> (this as? Poi)?.openTimes
		OoiType.GASTRONOMY -> (this as? Gastronomy)?.openTimes
		OoiType.HUT -> (this as? Hut)?.openTimes
		OoiType.LODGING -> (this as? Lodging)?.openTimes
		else -> null
	}

@get:JvmName("phoneNumber")
val OoiDetailed.phoneNumber: String?
	get() {
		// ORGANIZATION is included here, unlike getContact, which leaves organizations out.
		val contact = when (this.type) {
			OoiType.POI -> (this as? Poi)?.contact
			OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact
			OoiType.HUT -> (this as? Hut)?.contact
			OoiType.LODGING -> (this as? Lodging)?.contact
			OoiType.ORGANIZATION -> (this as? Organization)?.contact
			else -> null
		}
		contact?.let {
			// The landline number wins; cellPhone is used only when phone is null, and an empty
			// phone string is still returned.
			return it.phone ?: it.cellPhone
		}
		return null
	}

/**
 * Only hut and lodging snippets carry price info.
 */
val OoiSnippet.priceInfo: PriceInfo?
	get() = when (type) {
		OoiType.HUT -> (this as? HutSnippet)?.priceInfo
		OoiType.LODGING -> (this as? LodgingSnippet)?.priceInfo
		else -> null
	}

/**
 * A missing key or a non-string value gives null, not an exception.
 */
val Address.state: String?
	get() = get("state") as? String

/**
 * The casts are hard casts, so the type must match the snippet class. Hut, lodging and facility
 * snippets, among others, fall to the else branch and get null.
 */
val OoiSnippet.teaserText: String?
	get() {
		val teaserText = when (this.type) {
			OoiType.POI -> (this as PoiSnippet).teaserText
			OoiType.GASTRONOMY -> (this as GastronomySnippet).teaserText
			OoiType.ORGANIZATION -> (this as OrganizationSnippet).teaserText
			OoiType.TOUR -> (this as TourSnippet).teaserText
			OoiType.WEBCAM -> (this as WebcamSnippet).teaserText
			OoiType.REGION -> (this as RegionSnippet).teaserText
			OoiType.AVALANCHE_REPORT -> (this as AvalancheReportSnippet).teaserText
			OoiType.CONDITION -> (this as ConditionSnippet).teaserText
			OoiType.STORY -> (this as StorySnippet).teaserText
			OoiType.COMMENT -> (this as CommentSnippet).teaserText
			OoiType.USER -> (this as UserSnippet).teaserText
			OoiType.GUIDE -> (this as GuideSnippet).teaserText
			OoiType.CUSTOM_PAGE -> (this as CustomPageSnippet).teaserText
			OoiType.LANDING_PAGE -> (this as LandingPageSnippet).teaserText
			OoiType.KNOWLEDGE_PAGE -> (this as KnowledgePageSnippet).teaserText
			OoiType.OTHER -> (this as OtherSnippet).teaserText
			OoiType.TASK -> (this as TaskSnippet).teaserText
			OoiType.CHALLENGE -> (this as ChallengeSnippet).teaserText
			else -> null
		}
		return teaserText
	}

val Address.title: String?
	get() = get("title") as? String

/**
 * Returns `true` if a hut, lodging, gastronomy, facility or POI snippet has [Label.CLASSIFIED_POI].
 */
val OoiSnippet.isClassifiedPoi: Boolean
	get() = (this as? HutSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
			(this as? LodgingSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
			(this as? GastronomySnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
			(this as? FacilitySnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
			(this as? PoiSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true

/**
 * Returns `true` if a hut, lodging, gastronomy, facility or POI snippet doesn't have [Label.CLASSIFIED_POI].
 */
val OoiSnippet.isUnclassifiedPoi: Boolean
	get() = (this as? HutSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
			(this as? LodgingSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
			(this as? GastronomySnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
			(this as? FacilitySnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
			(this as? PoiSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false

/** [OoiSnippet.isClassifiedPoi] of a detailed content (the detailed types extend their snippets). */
fun isClassifiedPoi(detailed: OoiDetailed): Boolean = (detailed as? OoiSnippet)?.isClassifiedPoi == true

/** [OoiSnippet.isUnclassifiedPoi] of a detailed content. */
fun isUnclassifiedPoi(detailed: OoiDetailed): Boolean = (detailed as? OoiSnippet)?.isUnclassifiedPoi == true

/**
 * Icons are added only for a tag named fullyAccessible or partiallyAccessible; any other name
 * gives an empty list. Walking, hearing and visual impairments add two drawables each and
 * cognitive adds one. Example: partiallyAccessible with VISUALIMPAIRMENT gives [visualimpairment,
 * blindpeople].
 */
fun Tag.getAccessibilityIcons(impairmentType: OoiAccessibilityView.ImpairmentType): List<Int> {
	val results = ArrayList<Int>()
	when (impairmentType) {
		OoiAccessibilityView.ImpairmentType.WALKINGDISABILITY -> {
			if (name == "fullyAccessible" || name == "partiallyAccessible") {
				results.add(R.drawable.mobilityproblems)
				results.add(R.drawable.wheelchairusers)
			}
		}
		OoiAccessibilityView.ImpairmentType.HEARINGIMPAIRMENT -> {
			if (name == "fullyAccessible" || name == "partiallyAccessible") {
				results.add(R.drawable.hearingimpairment)
				results.add(R.drawable.deafpeople)
			}
		}
		OoiAccessibilityView.ImpairmentType.VISUALIMPAIRMENT -> {
			if (name == "fullyAccessible" || name == "partiallyAccessible") {
				results.add(R.drawable.visualimpairment)
				results.add(R.drawable.blindpeople)
			}
		}
		OoiAccessibilityView.ImpairmentType.COGNITIVDISABILITY -> {
			if (name == "fullyAccessible" || name == "partiallyAccessible") {
				results.add(R.drawable.cognitiveimpairment)
			}
		}
		else -> {}
	}

	return results
}

/**
 * Merges all features of the main collection into one GeoJSON, with no features when main is null,
 * and reroutes it at the given speed under the tree's routing settings. The routing category and
 * speed are written into the metadata only for segments whose input type is ROUTING. Other
 * segments take the rerouted geometry but their meta is not modified here.
 */
fun Segment.routeNew(tree: CategoryTree, speed: Double): Segment {
	val routing = SegmentUtils.applyRouting(
		GeoJsonUtils.merge(main?.features ?: listOf()),
		speed,
		tree
	)

	val builder = newBuilder().from(routing)
	return if (meta?.inputType == InputType.ROUTING) {
		// When the tree has no routing configuration, the category name falls back to
		// RoutingModule.DEFAULT_ROUTING.
		val meta = meta.safeBuilder()
			.routing(
				meta?.routing.safeBuilder()
					.categoryName(tree.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName)
					.speed(speed)
					.build()
			)
			.build()

		builder
			.meta(meta)
			.build()
	} else
		builder.build()
}

/**
 * A null receiver gives a path with no segments. Every segment is rerouted with the same category
 * and speed. Unlike routeNew, the path-level routing meta is written every time, whatever the
 * input type. The default speed is the category's default speed, then the module default.
 */
fun TourPath?.route(
	routingCategory: CategoryTree,
	speed: Double = routingCategory.routing?.speed?.default ?: RoutingModule.DEFAULT_ROUTING.speed.default,
): TourPath {
	val updatedSegments = (this?.segments ?: listOf()).map {
		it.routeNew(routingCategory, speed)
	}
	return safeBuilder().segments(updatedSegments)
		.meta(
			this?.meta.safeBuilder()
				.routing(
					this?.meta?.routing.safeBuilder()
						.categoryName(routingCategory.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName)
						.speed(speed)
						.build()
				)
				.build()
		)
		.build()
}

/**
 * Returns a formatted [String] representation of an [Address] with the default options of [formatAddress].
 */
fun Address.formatAddressSimple(separator: String): String {
	return formatAddress(separator)
}

/**
 * Returns a formatted [String] representation of an [Address]. Blank elements are skipped.
 *
 * Format: |Street
 *         |Zip and town
 *         |County
 *         |State
 * 		   |Country
 *
 * @param separator Separator between the elements
 * @param fromSearch Leaves out county and state
 * @param isTextOnMap Leaves out the country
 */
fun Address.formatAddress(
	separator: String,
	fromSearch: Boolean = false,
	isTextOnMap: Boolean = false,
): String {
	// Example: zipcode "12345" with town "Town" gives "12345 Town". A blank or null zipcode gives
	// the town alone. A zipcode with a null town gives "12345 ", which the trim below shortens.
	val townWithZip = zipcode?.takeIf { it.isNotBlank() }?.let { "$it ${this.town ?: ""}" } ?: this.town
	val county = if (!fromSearch) this.county else null
	val state = if (!fromSearch) this.state else null
	val country = if (!isTextOnMap) this.country else null

	// The order is fixed: street, town, county, state, country. Null and blank entries are dropped
	// before trimming. Example with separator ", " and no county or state: "Main St 1, 12345 Town,
	// Country".
	val addressElements = listOf(streetAddress, townWithZip, county, state, country)
	return UriBuilder.joinTokens(
		separator,
		addressElements.filterNot { it.isNullOrBlank() }
			.mapNotNull { it?.trim() }
	)
}

/**
 * searchPoint is passed on as fromSearch, so county and state are left out for search points.
 */
fun GeoAddress.formatAddressOf(
	separator: String,
	searchPoint: Boolean = false,
	isTextOnMap: Boolean = false,
): String = toAddress().formatAddress(
	separator,
	searchPoint,
	isTextOnMap,
)

/**
 * Returns null when the path meta has no summary. drawISO selects trackDistance instead of length.
 * Doubles are rounded to the nearest int, and a missing min or max altitude becomes 0.
 */
fun TourPath.pathMetrics(drawISO: Boolean = false): Metrics? {
	return meta?.summary?.let { summary ->

		Metrics.builder()
			.length((if (drawISO) summary.trackDistance else summary.length).roundToInt())
			.elevation(
				Elevation.builder()
					.ascent(summary.ascent.roundToInt())
					.descent(summary.descent.roundToInt())
					.minAltitude(summary.minAltitude?.roundToInt() ?: 0)
					.maxAltitude(summary.maxAltitude?.roundToInt() ?: 0)
					.build()
			)
			.duration(
				Duration.builder()
					.minimal(summary.duration)
					.build()
			)
			.build()
	}
}

/**
 * Returns true if the group contains a participant with the given [id].
 */
fun SocialGroupSnippet.hasParticipant(id: String) =
	participants.any { it.id == id }

/**
 * Writes the same "county" key that Address.county reads.
 */
fun Address.Builder.county(county: String?): Address.Builder =
	set("county", county)

/**
 * Builds an [Author] out of a [UserSnippet].
 */
fun UserSnippet.toAuthor(): Author =
	Author.builder()
		.id(id)
		.name(title)
		.profileImageId(primaryImage?.id)
		.labels(labels)
		.workflow(meta?.workflow)
		.build()

/**
 * Creates a [RelatedOoi] out of an [OoiSnippet].
 */
fun OoiSnippet.toRelatedOoi(): RelatedOoi {
	return RelatedOoi.builder()
		.id(id)
		.category(category)
		.point(point)
		.title(title)
		.type(type)
		.build()
}

/**
 * Covers only POI, gastronomy, hut and lodging; organizations give null here, although phoneNumber
 * and homepage read their contact.
 */
fun OoiDetailed.getContact(): Contact? {
	return when (this.type) {
		OoiType.POI -> (this as? Poi)?.contact
		OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact
		OoiType.HUT -> (this as? Hut)?.contact
		OoiType.LODGING -> (this as? Lodging)?.contact
		else -> null
	}
}

/**
 * Only snippet and comment feed items expose content; every other feed item gives null.
 */
fun FeedItem.getContentOf(): OoiSnippet? {
	return when (this) {
		is SnippetFeedItem -> this.content
		is CommentFeedItem -> this.content
		else -> null
	}
}

val Address.county: String?
	get() = get("county") as? String

/**
 * Returns a string resource id, not text. The video credit is chosen only when videoInfo exists
 * and reports isValid; otherwise the photo credit is used.
 */
@JvmName("creditText")
fun ImageSnippet.getCreditText(): Int {
	return videoInfo?.takeIf { it.isValid }?.let { R.string.video_credit } ?: R.string.photo_credit
}

/**
 * Only ski runs and cross-country ski runs carry a difficulty label.
 */
@get:JvmName("difficulty")
val WinterSportsTrackOoiSnippet.difficulty: DifficultyLabel?
	get() = when (type) {
		OoiType.SKI_RUN -> (this as? SkiRunSnippet)?.difficulty
		OoiType.CROSS_COUNTRY_SKI_RUN -> (this as? CrossCountrySkiRunSnippet)?.difficulty
		else -> null
	}

/**
 * Sync permission is stored through SyncUtils rather than a builder field, and isAllowedToSync
 * reads it back the same way.
 */
fun Tour.Builder.allowSync(allowed: Boolean): Tour.Builder =
	SyncUtils.setIsAllowedToSync(this, allowed)

fun Track.Builder.allowSync(allowed: Boolean): Track.Builder =
	SyncUtils.setIsAllowedToSync(this, allowed)

/**
 * Matches a segment's own id or the id of the content linked in its meta, and returns the first
 * match. Example: if segment 2 links content "x", indexOfId("x") is 2. Returns -1 when no segment
 * matches.
 */
fun TourPath.indexOfId(id: String): Int {
	segments.forEachIndexed { idx, segment ->
		if (segment.id == id || segment.meta?.ooi?.id == id) {
			return idx
		}
	}
	return -1
}

/**
 * A null report gives false. An empty dangers list counts as no content, while any non-null texts
 * counts as content.
 */
fun AvalancheReportSnippet.hasReportContent(): Boolean {
	return report?.texts != null || report?.dangers?.isEmpty() == false
}

/**
 * An all-day danger wins outright, whatever its levels. Otherwise each danger is scored by the
 * higher of its bottom and top levels, and maxByOrNull takes the first one with the highest score.
 * Example: levels (2,3) and (4,1) score 3 and 4, so the second is chosen. Null or empty dangers
 * give null.
 */
fun Report.mostSevereDanger(): Danger? {
	return dangers?.firstOrNull{ it.daytime == Daytime.ALLDAY } ?: dangers?.let { dangers ->
		dangers.map { it to max(it.dangerLevels.bottom, it.dangerLevels.top) }
			.maxByOrNull { it.second }
			?.first
	}
}

fun TourSnippet.isAllowedToSync() = SyncUtils.isAllowedToSync(this)

fun TrackSnippet.isAllowedToSync() = SyncUtils.isAllowedToSync(this)

fun TaskSnippet.hasInspectionDate(): Boolean {
	return dateOfInspection?.isNotEmpty() == true
}

/**
 * True only when the category id equals this fixed value; a null category gives false.
 */
fun ConditionSnippet.isDefaultCategory() = category?.id == "8504"

fun RegionSnippet.isDefaultCategory() = category?.id == "3125"

/**
 * Both checks are needed: the type must be OTHER and the snippet's data type must match the
 * argument.
 */
@JvmName("isOtherOfType")
fun OoiSnippet.isOfType(type: OtherSnippetData.Type) = this.type == OoiType.OTHER && (this as? OtherSnippet)?.data?.type == type

fun Segment.hasWaypointIcon() = meta?.waypointIcon != null

/**
 * Writes the "state" key that Address.state reads, so the two must keep the same key.
 */
fun Address.Builder.state(state: String?): Address.Builder =
	set("state", state)

fun Address.Builder.title(title: String?): Address.Builder =
	set("title", title)

@get:JvmName("recentDanger")
val AvalancheReportSnippet.recentDanger: Danger?
	get() {
		// A danger is returned only when the report was created no more than 24 hours ago
		// (86,400,000 ms), with the boundary included. The age is the current time minus the
		// creation time parsed from ISO 8601.
		return if (System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(report.valid?.createdAt) <= TimeUnit.HOURS.toMillis(24)) report?.mostSevereDanger() else null
	}

/**
 * Organizations are included, together with POI, gastronomy, hut and lodging; facilities are not.
 */
@get:JvmName("homepage")
val OoiDetailed.homepage: String?
	get() {
		return when (this.type) {
			OoiType.POI -> (this as? Poi)?.contact?.homepage
			OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact?.homepage
			OoiType.HUT -> (this as? Hut)?.contact?.homepage
			OoiType.LODGING -> (this as? Lodging)?.contact?.homepage
			OoiType.ORGANIZATION -> (this as? Organization)?.contact?.homepage
			else -> null
		}
	}

/**
 * Tours and facilities are included here, unlike openTimes and getContact.
 */
val OoiDetailed.logoImage: IdObject?
	get() {
		return when (this.type) {
			OoiType.POI -> (this as? Poi)?.logoImage
			OoiType.GASTRONOMY -> (this as? Gastronomy)?.logoImage
			OoiType.HUT -> (this as? Hut)?.logoImage
			OoiType.LODGING -> (this as? Lodging)?.logoImage
			OoiType.FACILITY -> (this as? Facility)?.logoImage
			OoiType.TOUR -> (this as? Tour)?.logoImage
			else -> null
		}
	}

fun OoiDetailed.hasMapContentOptions(): Boolean = mapContentOptions.isNotEmpty()
