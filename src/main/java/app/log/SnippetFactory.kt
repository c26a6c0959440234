/*
 * Turns waypoints, raw locations, search suggestions, offline maps, route segments and their
 * endpoints, navigation crossing features and PelvaNix messages into OoiSnippet values, each built
 * with OtherSnippet.builder and tagged with an OtherSnippetData type, most with a matching data
 * payload. The object holds no state; the list variants loop over their input and delegate to the
 * single-item builders, assigning positional ids. Titles and teasers fall back step by step to
 * localized strings or coordinate text taken from the Context when source fields are missing. Ids
 * are either taken from the source or freshly generated UUIDs.
 */
package app.log

import android.content.Context

import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.pelvanix.PelvaNix
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.TimestampUtils

import de.geomobile.tourinfo.R

import app.coordinates.CoordinateTitleFormatter
import app.format.FormattedText
import app.format2.FormatterFactory
import app.route.segment.SegmentSplitter
import geo.location.GeoAddress
import app.extensions.county
import app.extensions.formatAddress
import app.extensions.formatAddressOf
import app.extensions.withTitle
import app.extensions.joinCoordinateItems
import app.extensions.toAddress
import app.extensions.toCoordinateItems
import app.extensions.toCoordinatesText
import app.extensions.toDmsText
import app.extensions.toLocation

import app.extensions.capitalize

import java.util.UUID

object SnippetFactory {

    /**
     * Ids follow list position ("waypoint_0", "waypoint_1", ...), so they are unique within one
     * result but repeat between calls; an empty list yields an empty list.
     */
    @JvmStatic
    fun fromWaypoints(context: Context, waypoints: List<Waypoint>): List<OoiSnippet> {
        val snippets = mutableListOf<OoiSnippet>()

        for (index in waypoints.withIndex()) {
            snippets += fromWaypoint(
                context = context,
                id = "waypoint_${index.index}",
                waypoint = index.value
            )
        }

        return snippets
    }

    /**
     * The category id equals the snippet id; when the waypoint has no title, the title falls back
     * to the DMS text of its point, and the description becomes the teaser.
     */
    @JvmStatic
    fun fromWaypoint(context: Context, id: String, waypoint: Waypoint): OoiSnippet {
        val wayPointLocation = waypoint.point

        return OtherSnippet.builder(OtherSnippetData.Type.WAYPOINT)
            .id(id)
            .category(
                Category.builder()
                    .id(id)
                    .ooiType(OoiType.OTHER)
                    .title(context.resources.getString(R.string.manually_waypoint))
                    .build()
            )
            .title(waypoint.title ?: wayPointLocation.toDmsText(context))
            .teaserText(waypoint.description)
            .point(wayPointLocation)
            .data(WaypointSnippetData.builder().waypoint(waypoint).build())
            .build()
    }

    @JvmStatic
    fun fromLocation(context: Context, location: ApiLocation): OoiSnippet {
        return fromLocation(context, location, address = null)
    }

    /**
     * Same as the full overload with reformatCoords left false, giving Java callers a
     * five-argument entry point.
     */
    @JvmStatic
    fun fromLocationWithItems(
        context: Context,
        location: ApiLocation,
        address: GeoAddress?,
        isOwnPosition: Boolean,
        coordinates: List<CoordinatesItem>?
    ): OoiSnippet {
        return fromLocation(context, location, address, isOwnPosition, coordinates)
    }

    @JvmStatic
    fun fromLocation(
        context: Context,
        location: ApiLocation,
        address: GeoAddress? = null,
        isOwnPosition: Boolean = false,
        coordinates: List<CoordinatesItem>? = null,
        reformatCoords: Boolean = false
    ): OoiSnippet {
        // The address name wins; without one the address is formatted with a comma separator. A
        // null address, or an empty result, falls back to the localized manual-waypoint string.
        var title = address?.run {
            name ?: formatAddressOf(", ", true)
        }
        if (title.isNullOrEmpty()) {
            title = context.getString(R.string.manually_waypoint)
        }

        // The location's own altitude is kept unless it has none and the address has one. Example:
        // a location without altitude and an address altitude of 312.0 give 312.0 and a rebuilt
        // copy of the location carrying it; a null address counts as having no altitude.
        val currentAltitude =
            if (location.hasAltitude() || address?.hasAltitude() != true) location.altitude else address?.altitude
        val locationForSnippet = if (location.hasAltitude() || address?.hasAltitude() != true) {
            location
        } else {
            location.newBuilder().altitude(currentAltitude ?: Double.NaN).build()
        }
        // Caller-supplied coordinate items take precedence over ones derived from the location;
        // reformatting, when asked for, uses the possibly altitude-adjusted location.
        var locationCoordinateItems = coordinates ?: location.toCoordinateItems(context)
        if (reformatCoords) {
            locationCoordinateItems = CoordinateTitleFormatter.formatCoordinateItems(context, locationCoordinateItems, locationForSnippet)!!
        }

        // A fresh UUID per call keeps each location snippet distinct; the same value is reused as
        // the category id.
        val signId = UUID.randomUUID().toString()
        // The teaser joins the coordinate items with "<br>" separators; the same items are also
        // stored in the location data alongside the converted address.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(signId)
            .point(locationForSnippet)
            .category(
                Category.builder()
                    .id(signId)
                    .ooiType(OoiType.OTHER)
                    .build()
            )
            .title(title)
            .teaserText(locationCoordinateItems.joinCoordinateItems(context, "<br>"))
            .data(
                LocationSnippetData.builder()
                    .address(address?.toAddress())
                    .isOwnPosition(isOwnPosition)
                    .coordinateItems(locationCoordinateItems)
                    .build()
            )
            .meta(
                Meta.builder()
                    .timestamp(
                        Timestamp.builder()
                            .lastModifiedAt(TimestampUtils.iso8601Timestamp(true))
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Minimal location snippet with a random id, carrying only the suggestion's point, bounding
     * box and title, with no category or data payload.
     */
    @JvmStatic
    fun fromLocationSuggestion(locationSuggestion: LocationSuggestion): OoiSnippet {
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(UUID.randomUUID().toString())
            .point(locationSuggestion.point)
            .bbox(locationSuggestion.bbox)
            .title(locationSuggestion.title)
            .build()
    }

    /**
     * Unlike the other suggestion builders, this keeps the suggestion's own id, so repeated calls
     * for one suggestion give snippets with equal ids.
     */
    @JvmStatic
    fun fromOoiSuggestion(ooiSuggestion: OoiSuggestion): OoiSnippet {
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(ooiSuggestion.id)
            .point(ooiSuggestion.point)
            .bbox(ooiSuggestion.bbox)
            .title(ooiSuggestion.title)
            .build()
    }

    /**
     * Adds location data whose address holds only the suggestion title, so code reading the
     * address finds the same title as the snippet.
     */
    @JvmStatic
    fun fromCoordinateSuggestion(coordinateSuggestion: CoordinateSuggestion): OoiSnippet {
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(UUID.randomUUID().toString())
            .point(coordinateSuggestion.point)
            .bbox(coordinateSuggestion.bbox)
            .title(coordinateSuggestion.title)
            .data(
                LocationSnippetData.builder()
                    .address(Address.builder()
                                 .withTitle(coordinateSuggestion.title)
                                 .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Bounding boxes are flattened into their north-east and south-west corners, so two boxes give
     * four points for one enclosing box, whose center becomes the snippet point; if the builder
     * yields null the method returns null.
     */
    @JvmStatic
    fun fromOfflineMap(
        context: Context,
        offlineMap: OfflineMap,
        downloadInfo: Pair<OfflineRegion, Set<String>>?
    ): OoiSnippet? {
        val formattedLastUpdateInfo = FormatterFactory.create(context).createTextFormatter()
        var offlineMapBoundingBox = BoundingBox.builder().points(
            offlineMap.boundingBoxes.map {
                listOf(
                    it.northEast,
                    it.southWest,
                )
            }.flatten()
        ).build() ?: return null

        // Without download info, both the local region id and the source expressions stay null in
        // the data payload.
        val offlineRegionId = downloadInfo?.first?.id?.toString()
        val localOfflineMapSourcesRegularExpressions = downloadInfo?.second

        // The teaser is the map's last-modified timestamp, or an empty string when the map has no
        // meta or timestamp, run through the text formatter from FormatterFactory.
        return OtherSnippet.builder(OtherSnippetData.Type.OFFLINE_MAP)
            .title(offlineMap.title)
            .teaserText(
                formattedLastUpdateInfo.formatText(
                    offlineMap.meta?.timestamp?.lastModifiedAt ?: ""
                ).formatWithFlags(131093)
            )
            .id(offlineMap.id)
            .data(
                OfflineMapSnippetData.builder()
                    .offlineMap(offlineMap)
                    .localOfflineMapId(offlineRegionId)
                    .localOfflineMapSourcesRegularExpressions(localOfflineMapSourcesRegularExpressions)
                    .build()
            )
            .point(offlineMapBoundingBox.center)
            .meta(offlineMap.meta)
            .bbox(offlineMapBoundingBox)
            .build()
    }

    /**
     * The snippet point is whatever nearestEndpoint returns, titled by its DMS text; exists takes
     * the splitter's isAtEndpoint result, and the tolerance is passed through unchanged with a
     * random id for the snippet.
     */
    @JvmStatic
    fun fromSegmentPoint(context: Context, segmentPointMapping: SegmentSplitter): OoiSnippet {
        val segmentPointLocation = segmentPointMapping.nearestEndpoint()
        val regionId = UUID.randomUUID().toString()
        return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT_POINT)
            .id(regionId)
            .title(segmentPointLocation.toDmsText(context))
            .point(segmentPointLocation)
            .data(
                SegmentPointSnippetData.builder()
                    .segmentId(segmentPointMapping.segment.id)
                    .segmentInputType(segmentPointMapping.segment.meta?.inputType)
                    .tolerance(segmentPointMapping.tolerance)
                    .exists(segmentPointMapping.isAtEndpoint())
                    .build()
            )
            .build()
    }

    @JvmStatic
    fun fromSegment(context: Context, segmentIndex: Int, segment: Segment): OoiSnippet? {
        // Segments without a point produce no snippet.
        val segmentLocation = segment.point ?: return null
        val segmentMetaAddress = segment.meta?.address
        var segmentMetaName = segment.meta?.title
        var title: String?
        var subTitle: String? = null

        // Title and subtitle are chosen in order: the meta title with the formatted address as
        // subtitle; else the formatted address as title; a missing subtitle then becomes the DMS
        // text. Example: no meta title and an address formatting to "Main St, Town" give that
        // title and a DMS subtitle.
        if (segmentMetaAddress != null) {
            subTitle = segmentMetaAddress.formatAddress(", ", true)

            if (segmentMetaName == null) {
                segmentMetaName = subTitle
                subTitle = null
            }
        }

        // If neither source gives a non-empty name, the DMS text becomes the title and the
        // subtitle is empty rather than null.
        if (segmentMetaName.isNullOrEmpty()) {
            title = segmentLocation.toDmsText(context)
            subTitle = ""
        } else {
            title = segmentMetaName
            if (subTitle == null) {
                subTitle = segmentLocation.toDmsText(context)
            }
        }

        // The teaser prefers the waypoint description over the subtitle, and the primary region
        // title takes the address county, then its town, or stays null without an address.
        return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT)
            .id(segment.id)
            .title(title)
            .category(
                Category.builder()
                    .id(segment.id)
                    .ooiType(OoiType.OTHER)
                    .title(context.resources.getString(R.string.manually_waypoint))
                    .build()
            )
            .primaryRegion(
                RelatedRegion.builder()
                    .id(segment.id)
                    .type(RelatedRegion.Type.CUSTOMAREA)
                    .title(segmentMetaAddress?.let { it.county ?: it.town })
                    .build()
            )
            .teaserText(segment.meta?.waypointDescription ?: subTitle)
            .point(segmentLocation)
            .data(
                SegmentSnippetData.builder()
                    .index(segmentIndex)
                    .segmentId(segment.id)
                    .segmentInputType(segment.meta?.inputType)
                    .waypointTitle(title)
                    .waypointDescription(segment.meta?.waypointDescription)
                    .waypointIconName(segment.meta?.waypointIcon)
                    .build()
            )
            .build()
    }

    /**
     * Ids follow list position as "crossing_0", "crossing_1" and so on, unique only within one
     * result.
     */
    @JvmStatic
    fun fromCrossings(context: Context, crossingFeatures: List<GeoJsonFeature>): List<OoiSnippet> {
        val snippets = mutableListOf<OoiSnippet>()

        for (index in crossingFeatures.withIndex()) {
            snippets += fromCrossing(
                context = context,
                crossingId = "crossing_${index.index}",
                element = index.value
            )
        }

        return snippets
    }

    @JvmStatic
    fun fromCrossing(context: Context, crossingId: String, element: GeoJsonFeature): OoiSnippet {
        // Feature properties are mapped onto Crossing with the shared validating mapper; with no
        // properties crossing is null, so the point falls back to the feature's own point and the
        // sign to null.
        val crossing = element.properties?.let {
            ObjectMappers.getSharedValidatingMapper().convertValue(element.properties, Crossing::class.java)
        }
        val crossingLocation = crossing?.announcement?.point ?: element.point
        val sign = crossing?.announcement?.sign
        // A result of 0 means no string resource, so nav_start_short is used instead.
        var title = NavigationUtils.stringResForSign(sign)
        if (title == 0) {
            title = R.string.nav_start_short
        }

        var teaserText: String? = null
        // With speech at the crossing, the teaser combines it with the after-crossing speech
        // through the nav_clause_linkage_full template; for mountain-pass sign codes or missing
        // after-crossing speech the at-crossing speech stands alone, and without it the teaser is
        // the coordinates text joined by "<br>".
        if (crossing?.announcement?.speech?.atCrossing != null) {
            if (crossing.announcement?.speech?.afterCrossing != null
                && !Sign.Code.MOUNTAINPASS_CODES.contains(crossing.announcement.sign.code)
            ) {
                teaserText = FormattedText.createFromResource(context, R.string.nav_clause_linkage_full)
                    .setFirst(crossing.announcement?.speech?.atCrossing ?: "")
                    .setSecondValue(crossing.announcement?.speech?.afterCrossing ?: "")
                    .build()
            } else {
                teaserText = crossing.announcement?.speech?.atCrossing
            }
        } else {
            teaserText = crossingLocation.toLocation().toCoordinatesText(context, "<br>")
        }

        // The title is the resolved string resource with its first letter capitalized, and the
        // category reuses the crossing id.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(crossingId)
            .point(crossingLocation)
            .title(context.getString(title).capitalize())
            .teaserText(teaserText)
            .data(CrossingSnippetData.builder().crossing(crossing).build())
            .meta(
                Meta.builder()
                    .timestamp(
                        Timestamp.builder()
                            .lastModifiedAt(TimestampUtils.iso8601Timestamp(true))
                            .build()
                    )
                    .build()
            )
            .category(
                Category.builder()
                    .id(crossingId)
                    .ooiType(OoiType.OTHER)
                    .build()
            )
            .build()
    }

    /**
     * A missing buddy leaves the title empty and the primary image null; one time string, the
     * message date or else TimestampUtils.iso8601Timestamp(), fills created, changed-by-client and
     * last-modified alike.
     */
    @JvmStatic
    fun fromPelvaNix(pelvaNix: PelvaNix): OoiSnippet {
        val buddy = pelvaNix.message.buddy
        val title = buddy?.title.orEmpty()
        val pelvaNixTimeString = pelvaNix.message.messageDateTime ?: TimestampUtils.iso8601Timestamp()

        return OtherSnippet.builder(OtherSnippetData.Type.BUDDY_BEACON)
            .title(title)
            .id(pelvaNix.id)
            .data(
                PelvaNixSnippetData.builder()
                    .pelvaNix(pelvaNix)
                    .build()
            )
            .point(pelvaNix.message.point)
            .primaryImage(buddy?.primaryImage)
            .meta(
                Meta.builder()
                    .timestamp(
                        Timestamp.builder()
                            .createdAt(pelvaNixTimeString)
                            .changedByClientAt(pelvaNixTimeString)
                            .lastModifiedAt(pelvaNixTimeString)
                            .build()
                    )
                    .build()
            )
            .build()
    }
}
