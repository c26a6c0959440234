/*
 * Declares loaders for platform-wide data. These cover waypoint icons, coordinate conversion and
 * grids, several lists of generic platform data objects, team activity durations, flight video
 * audio choices, resolvable views, tags and knowledge page snippets. iconFontIconUrl builds its
 * URL at once, while every other call returns a request.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.platformdata.CoordinateGrid
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.objects.platformdata.ResolvableView

/** Data of the platform shared by all projects: icons, coordinate systems, value lists. */
public interface PlatformDataModule : BaseModule {
    public fun iconFontIconUrl(query: IconFontIconQuery): String?
    public fun loadWaypointIcons(): BaseRequest<List<WaypointIcon>>
    /**
     * Only some loaders have a caching overload. loadTeamActivityDurations, loadFlightVideoAudios
     * and lookupKnowledgePageSnippet always take caching options, though the value may be null.
     */
    public fun loadWaypointIcons(cachingOptions: CachingOptions?): BaseRequest<List<WaypointIcon>>
    /**
     * Takes one location and answers with a list of coordinate items for it.
     */
    public fun convertCoordinate(location: ApiLocation): BaseRequest<List<CoordinatesItem>>
    public fun loadCoordinateGrids(): BaseRequest<List<CoordinateGrid>>
    /**
     * The image license through reachability loaders all return PlatformDataObject lists, so each
     * list is told apart only by the call that loaded it.
     */
    public fun loadImageLicenses(): BaseRequest<List<PlatformDataObject>>
    public fun loadPoles(): BaseRequest<List<PlatformDataObject>>
    public fun loadMountings(): BaseRequest<List<PlatformDataObject>>
    public fun loadFootings(): BaseRequest<List<PlatformDataObject>>
    public fun loadReachabilities(): BaseRequest<List<PlatformDataObject>>
    public fun loadTeamActivityDurations(cachingOptions: CachingOptions?): BaseRequest<List<TeamActivityDuration>>
    public fun loadFlightVideoAudios(cachingOptions: CachingOptions?): BaseRequest<List<MediaValue>>
    /**
     * The category may be null here and in loadTags.
     */
    public fun loadResolvableViews(category: String?): BaseRequest<List<ResolvableView>>
    public fun loadTags(category: String?): BaseRequest<List<TagGroup>>
    /**
     * The answer type is nullable, so a lookup can finish without a snippet.
     */
    public fun lookupKnowledgePageSnippet(pageName: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePageSnippet?>
}
