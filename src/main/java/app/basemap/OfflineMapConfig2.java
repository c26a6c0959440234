/*
 * Holds one map selection (base map, optional style, selected overlays, language and fallback
 * language) and derives from it a local style URL, tile sources, royalty lookups keyed by tile URL
 * regexes and a serialized style. buildLocalUrl and buildQuery write the selection into a URL
 * whose path is hashCode() and whose query fromLocalUrl reads back, resolving names through
 * LocationItems; equals and hashCode compare exactly the values that query carries. getAllSources
 * rebuilds the source list from the fields on every call and feeds the raster, vector and overlay
 * getters, getRoyaltiesByTileUrl and serializeToJson. All fields are final and set only in the
 * constructor.
 */
package app.basemap;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.MapRasterConfiguration;
import com.zendelix.sdk.objects.project.map.MapRoyalty;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.showcase.OAApplication;

import app.common.AppConfig;
import app.livedata.MapContentViewModel;
import app.logging.Logger2;

import de.geomobile.tourinfo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.HttpUrl;

public class OfflineMapConfig2 {
    /**
     * Prefix written by buildLocalUrl and the only prefix fromLocalUrl accepts.
     */
    private static final String MAP_URL = "https://local.mapstyle.example";

    @NonNull
    public final String mProjectId;
    @NonNull
    public final String mMapboxAccessToken;
    @NonNull
    public final BaseMap mBaseMap;
    @Nullable
    public final BaseMapStyle mBaseMapStyle;
    @NonNull
    public final List<BaseMapOverlay> mOverlays;
    @NonNull
    public final String mLanguageCode;
    @NonNull
    public final String mFallbackLanguageCode;

    public OfflineMapConfig2(
        @NonNull Context context,
        @NonNull String languageCode,
        @NonNull String fallbackLanguageCode,
        @NonNull BaseMap baseMap,
        @Nullable BaseMapStyle baseMapStyle,
        @NonNull List<BaseMapOverlay> overlays) {

        // The project id fills the {project} placeholder in raster template URLs; the access token
        // is passed only to the satellite source built in getAllSources.
        mProjectId = context.getString(R.string.app__project_id);
        mMapboxAccessToken = context.getString(R.string.app__mapbox_access_token);
        mBaseMap = baseMap;
        mBaseMapStyle = baseMapStyle;
        mOverlays = CollectionUtils.safeCopy(overlays);
        mLanguageCode = languageCode;
        mFallbackLanguageCode = fallbackLanguageCode;
    }

    /**
     * Reverses buildLocalUrl: returns null for a null URL, a foreign prefix, a missing
     * languageCode, fallbackLanguageCode or baseMapName parameter, or a base map name that
     * LocationItems cannot find.
     */
    @Nullable
    public static OfflineMapConfig2 fromLocalUrl(
        @NonNull Context context,
        @NonNull LocationItems locations,
        @Nullable String uri) {

        if (uri == null) {
            return null;
        }

        if (!uri.startsWith(MAP_URL)) {
            return null;
        }

        Uri parsedUri = Uri.parse(uri);
        String languageCode = parsedUri.getQueryParameter("languageCode");
        String fallbackLanguageCode = parsedUri.getQueryParameter("fallbackLanguageCode");
        String baseMapName = parsedUri.getQueryParameter("baseMapName");

        if (languageCode == null || fallbackLanguageCode == null || baseMapName == null) {
            return null;
        }

        BaseMap baseMap = locations.findBaseMap(baseMapName);

        if (baseMap == null) {
            return null;
        }

        String baseMapStyleName = parsedUri.getQueryParameter("baseMapStyleName");
        String overlays = parsedUri.getQueryParameter("overlays");

        // A missing overlays parameter yields an empty set, so no overlays are selected; names the
        // base map does not know are dropped without notice.
        Set<String> overlayNames = new HashSet<>(Arrays.asList(overlays != null ? overlays.split(",") : new String[0]));

        BaseMapStyle baseMapStyle = baseMap.getStyleWithName(BaseMapStyle.Name.from(baseMapStyleName));
        // Overlays are collected in the base map's own order, not the query order, which matters
        // because equals and hashCode join the overlay names in list order.
        List<BaseMapOverlay> overlayList = new ArrayList<>();
        for (BaseMapOverlay overlay : baseMap.getOverlays()) {
            if (overlayNames.contains(overlay.getOverlayName().mRawValue)) {
                overlayList.add(overlay);
            }
        }

        return new OfflineMapConfig2(context, languageCode, fallbackLanguageCode, baseMap, baseMapStyle, overlayList);
    }

    /**
     * Builds a single raster MapSource holding one TileSource per usable configuration; it is
     * returned even when every configuration was skipped. Configurations with a parseable tile
     * list URL are registered with TileListRegistry, and this happens again on every call.
     */
    @NonNull
    public static List<MapSource> createRasterSources(String projectId, List<MapRasterConfiguration> configurations, RasterSource.LayerPosition layerPosition, @NonNull BaseMap baseMap) {
        // These bounds narrow cumulatively, so each TileSource gets the range narrowed by itself
        // and all earlier configurations: with a base map of 0..20, A at 5..18 and then B at
        // 2..20, both A and B get 5..18.
        int maxConfigMinZoom = baseMap.getMinZoom();
        int minConfigMaxZoom = baseMap.getMaxZoom();

        List<RasterSource.TileSource> sources = new ArrayList<>();
        List<MapSource> result = new ArrayList<>();

        for (MapRasterConfiguration rasterConfig : configurations) {
            HttpUrl tileListUrl = null;
            final String tileListUrlString = rasterConfig.getTilelistUrl();
            if (tileListUrlString != null) {
                tileListUrl = HttpUrl.parse(tileListUrlString);
            }

            if (tileListUrl != null) {
                TileListRegistry.addTileList(tileListUrl, rasterConfig.getName(), rasterConfig.getBounds());
            }

            List<String> tileUrls = new ArrayList<>();

            // split("") yields one entry per character, so "abc" gives subdomains a, b and c; the
            // loop drops empty entries split may produce, and a null or blank value ends up as the
            // single subdomain "0".
            String subdomainString = rasterConfig.getSubdomains() != null ? rasterConfig.getSubdomains().trim() : "0";
            List<String> subdomains = new ArrayList<>(Arrays.asList(subdomainString.split("")));
            for (Iterator<String> iterator = subdomains.iterator(); iterator.hasNext(); ) {
                if (iterator.next().isEmpty()) {
                    iterator.remove();
                }
            }

            CollectionUtils.removeNulls(subdomains);
            if (subdomains.isEmpty()) {
                subdomains.add("0");
            }

            // Produces every subdomain with every template, e.g. two subdomains and one template
            // give two tile URLs.
            for (String subdomain : subdomains) {
                for (String templateUrl : rasterConfig.getTemplateUrls()) {
                    String tileUrl = templateUrl.replace("{project}", projectId).replace("{s}", subdomain);
                    // Runs after {project} and {s} are substituted, so only the remaining
                    // placeholders other than {x}, {y} and {z} are removed.
                    tileUrl = stripTemplateParams(tileUrl);

                    // The configuration name is appended as a tileList parameter, joined with &
                    // when a query already exists: "t.png?a=1" becomes "t.png?a=1&tileList=name".
                    if (tileListUrl != null) {
                        tileUrl += tileUrl.contains("?") ? "&" : "?";
                        tileUrl += "tileList=" + rasterConfig.getName();
                    }

                    tileUrls.add(tileUrl);
                }
            }

            // This is empty only when the configuration has no template URLs, because subdomains
            // always holds at least one entry.
            if (tileUrls.isEmpty()) {
                Logger2.log("BaseMap", "parseMapConfiguration: invalid raster map configuration in " + baseMap.getTitle());
                continue;
            }


            final int configMinZoom = rasterConfig.getMinZoom();
            final int configMaxZoom = rasterConfig.getMaxZoom();

            if (configMinZoom > maxConfigMinZoom) {
                maxConfigMinZoom = configMinZoom;
            }

            if (configMaxZoom < minConfigMaxZoom) {
                minConfigMaxZoom = configMaxZoom;
            }

            sources.add(MapSource.createTileSource(rasterConfig.getName(), maxConfigMinZoom, minConfigMaxZoom, tileUrls, tileListUrlString));
        }

        result.add(MapSource.createRaster(
            layerPosition,
            sources));

        return result;
    }

    @NonNull
    public static List<MapSource> createVectorSources(List<BaseMap.Source> sources) {
        List<MapSource> result = new ArrayList<>();
        result.add(MapSource.createVector(MapSource.toStyleSourceKeys(sources)));

        return result;
    }

    /**
     * Raw overlay names in selection order; used both in the URL query and in equals and hashCode.
     */
    @NonNull
    public final Set<String> getOverlayRawNames() {
        Set<String> overlayNames = new LinkedHashSet<>();

        for (BaseMapOverlay.Name name : getOverlayNames()) {
            overlayNames.add(name.mRawValue);
        }

        return overlayNames;
    }

    /**
     * Returns whether the base map and its style are available offline,
     * or whether an offline download is allowed by override.
     */
    public boolean isAvailableForOffline2() {
        BaseMap map = getBaseMap();
        BaseMapStyle style = getBaseMapStyle();
        // The override branch also requires a non-null map, and a missing style counts as
        // available in both branches.
        return (map != null && map.isAvailableForOffline() && (style == null || style.isAvailableForOffline())
            || isOfflineDownloadOverride());
    }

    /**
     * Returns whether the base map and its style allow overriding the
     * offline download restriction.
     */
    public boolean isOfflineDownloadOverride() {
        BaseMap map = getBaseMap();
        BaseMapStyle style = getBaseMapStyle();

        return (map != null && map.allowOfflineDownloadOverride() &&
            (style == null || style.allowOfflineDownloadOverride()));
    }

    /**
     * Maps each tile URL regex derived from getAllSources to its royalties, or returns an empty
     * map without a base map. Non-empty style royalties win over base map royalties, and a raster
     * configuration's own non-empty royalties win over both; a later source with the same pattern
     * overwrites the earlier entry.
     */
    public Map<String, List<MapRoyalty>> getRoyaltiesByTileUrl() {
        Map<String, List<MapRoyalty>> result = new HashMap<>();
        BaseMap map = getBaseMap();

        if (map == null) {
            return result;
        }

        for (MapSource source : getAllSources()) {
            if (source.getType() == MapSource.SourceType.VECTOR) {
                List<MapRoyalty> royalties = new ArrayList<>();
                if (mBaseMapStyle != null && mBaseMapStyle.getMapRoyalties() != null && !mBaseMapStyle.getMapRoyalties().isEmpty()) {
                    royalties.addAll(mBaseMapStyle.getMapRoyalties());
                } else if (map.getMapRoyalties() != null && !mBaseMap.getMapRoyalties().isEmpty()) {
                    royalties.addAll(mBaseMap.getMapRoyalties());
                }
                // Sorted vector source names joined by "_", e.g. oac and osm give oac_osm, which
                // becomes the path segment of the pattern; a source with no names adds no entry.
                String sourceNames = UriBuilder.joinTokens("_", ((VectorSource) source).getSourceNames());
                if (sourceNames.isEmpty()) {
                    continue;
                }
                String urlPattern = String.format(Locale.ENGLISH, "http://tileserver/map/v1/pbf/%s/{z}/{x}/{y}/t.pbf",
                    sourceNames);
                result.put(toTileUrlPattern(urlPattern), royalties);
            } else if (source.getType() == MapSource.SourceType.RASTER) {
                RasterSource raster = (RasterSource) source;
                // These template URLs are the already expanded tile URLs from createRasterSources,
                // so each subdomain variant gets its own key.
                for (RasterSource.TileSource tileSource : raster.getSources()) {
                    if (tileSource.getTemplateUrls() == null || tileSource.getTemplateUrls().isEmpty()) {
                        continue;
                    }

                    // Configurations come from the same place getAllSources takes them: the
                    // style's raster when a style is set, otherwise the base map's.
                    List<MapRasterConfiguration> configurations = null;
                    if (mBaseMapStyle != null) {
                        configurations = mBaseMapStyle.getRaster();
                    } else {
                        configurations = map.getRaster();
                    }

                    List<MapRoyalty> customRoyalties = null;
                    if (tileSource.getName() != null && configurations != null) {
                        // Matched by name against the tile source; if several configurations share
                        // that name, the last one with non-empty royalties wins.
                        for (MapRasterConfiguration c : configurations) {
                            if (c == null || c.getName() == null) {
                                continue;
                            }
                            if (c.getName().equals(tileSource.getName())) {
                                if (c.getMapRoyalties() != null && !c.getMapRoyalties().isEmpty()) {
                                    customRoyalties = c.getMapRoyalties();
                                }
                            }
                        }
                    }

                    List<MapRoyalty> royalties = new ArrayList<>();

                    if (customRoyalties != null && !customRoyalties.isEmpty()) {
                        royalties.addAll(customRoyalties);
                    } else {
                        if (mBaseMapStyle != null && mBaseMapStyle.getMapRoyalties() != null && !mBaseMapStyle.getMapRoyalties().isEmpty()) {
                            royalties.addAll(mBaseMapStyle.getMapRoyalties());
                        } else if (map.getMapRoyalties() != null && !mBaseMap.getMapRoyalties().isEmpty()) {
                            royalties.addAll(mBaseMap.getMapRoyalties());
                        }
                    }

                    for (String templateUrl : tileSource.getTemplateUrls()) {
                        result.put(toTileUrlPattern(templateUrl), royalties);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Two passes, both case-insensitive: "t/{z}/{x}/{y}.png?key={k}" loses its placeholder
     * parameter and becomes "t/{z}/{x}/{y}.png", and "t/{style}/{z}" loses the whole placeholder
     * segment and becomes "t/{z}".
     */
    public static String stripTemplateParams(String templateUrl) {
        String result = templateUrl;
        // remove {xxx} in query string parameter
        result = result.replaceAll("(?i)[?&]?\\w+=\\{\\w+\\}", "");
        // remove {xxx} except for {x}, {y} and {z}
        result = result.replaceAll("(?i)/(?!\\{[xyz]\\})\\{\\w+\\}", "");

        return result;
    }

    public static String toTileUrlPattern(String templateUrl) {
        String result = stripTemplateParams(templateUrl);
        // replace {x}, {y} and {z} with regex pattern to match tiles from given template_url
        result = result.replaceAll("\\{[xyz]\\}", "\\\\d+");

        return result;
    }

    /**
     * True for every raster base map, since createRasterSources always returns a source, for any
     * selected overlay with raster configurations, and under hybrid rendering.
     */
    public boolean hasCustomSources() {
        return (!getRasterSources().isEmpty() || !getOverlaySources().isEmpty());
    }

    /**
     * For each programmatic overlay of the base map, switches the matching feature on the
     * application's MapContentViewModel on or off depending on whether it is selected; other
     * overlay names are ignored and nothing happens when mapView is null.
     */
    public void applyOverlayPreferences(Application application, @Nullable com.mapbox.mapboxsdk.maps.MapboxMap mapView) {
        BaseMap baseMap = getBaseMap();

        if (mapView != null) {

            final List<BaseMapOverlay> overlays = baseMap.getOverlays();
            for (BaseMapOverlay overlay : overlays) {
                if (overlay.getOverlayType() != BaseMapOverlay.Type.PROGRAMMATIC) {
                    continue;
                }

                final boolean enabled = getOverlays().contains(overlay);

                switch (overlay.getOverlayName()) {
                    case AVALANCHE_INFO:
                        MapContentViewModel.Companion.getInstance(application).setAvalancheReportEnabled(enabled);
                        break;
                    case ALERTS:
                        MapContentViewModel.Companion.getInstance(application).setAlertsEnabled(enabled);
                        break;
                    case IMAGES:
                        MapContentViewModel.Companion.getInstance(application).setImagesEnabled(enabled);
                        break;
                    case WEBCAM:
                        MapContentViewModel.Companion.getInstance(application).setWebcamsEnabled(enabled);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void prepareMap(com.mapbox.mapboxsdk.maps.MapboxMap mapView, Context context) {
    }

    /**
     * Returns the regex patterns from getRoyaltiesByTileUrl rather than raw URLs, and rebuilds all
     * sources each time.
     */
    public Set<String> getTileUrls() {
        return getRoyaltiesByTileUrl().keySet();
    }

    public BaseMap getBaseMap() {
        return mBaseMap;
    }

    @Nullable
    public BaseMapStyle getBaseMapStyle() {
        return mBaseMapStyle;
    }

    @Nullable
    public BaseMapStyle.Name getStyleName() {
        BaseMapStyle baseMapStyle = mBaseMapStyle;
        return baseMapStyle != null ? baseMapStyle.getStyleName() : null;
    }

    /**
     * True only for a summer or winter style when the app configuration reports dark mode both
     * supported and active; false without a style or without a configuration.
     */
    public final boolean isSeasonalStyleAvailable(Context context) {
        if (getStyleName() == BaseMapStyle.Name.SUMMER || getStyleName() == BaseMapStyle.Name.WINTER) {
            AppConfig appConfig = OAApplication.getServices(context);
            return appConfig != null && appConfig.isDarkModeSupported() && appConfig.isDarkModeActive();
        }
        return false;
    }

    /**
     * A hybrid style counts regardless of the app configuration.
     */
    public boolean isDarkModeEnabled(Context context) {
        return isSeasonalStyleAvailable(context)
            || getStyleName() == BaseMapStyle.Name.HYBRID;
    }

    /**
     * Null when neither availability nor the override allows offline use; otherwise the URL
     * carries offlineStyle=true and darkStyle=false.
     */
    public String getOfflineUrl() {
        return isAvailableForOffline2() ? buildLocalUrl(true, false) : null;
    }

    public List<BaseMapOverlay> getOverlays() {
        return mOverlays;
    }

    public MapStyleFile getStyleDefinition() {
        return MapStyleFile.parse(mBaseMap.getStyleFile());
    }

    public String getMapUrl(Context context) {
        return buildLocalUrl(false, isSeasonalStyleAvailable(context));
    }

    /**
     * Joins MAP_URL, "/", hashCode() and "?" with buildQuery's output, so equal configurations
     * produce equal URLs that fromLocalUrl can parse back.
     */
    public final String buildLocalUrl(boolean forOffline, boolean forDarkStyle) {
        StringBuilder builder = new StringBuilder(MAP_URL);
        builder.append("/");
        builder.append(Integer.toString(hashCode()));
        builder.append("?");
        builder.append(buildQuery(forOffline, forDarkStyle));
        return builder.toString();
    }

    /**
     * A missing style is written as an empty baseMapStyleName; offlineStyle and darkStyle are
     * written, but fromLocalUrl does not read them.
     */
    public final String buildQuery(boolean forOffline, boolean forDarkStyle) {
        UriBuilder uriBuilder = new UriBuilder();

        uriBuilder.appendPath(Integer.toString(hashCode()))
            .appendQueryParameter("languageCode", mLanguageCode)
            .appendQueryParameter("fallbackLanguageCode", mFallbackLanguageCode)
            .appendQueryParameter("baseMapName", mBaseMap.getName())
            .appendQueryParameter("baseMapStyleName", mBaseMapStyle != null ? mBaseMapStyle.getStyleName().mRawValue : "")
            .appendQueryParameter("overlays", UriBuilder.joinTokens(",", getOverlayRawNames()))
            .appendQueryParameter("offlineStyle", Boolean.toString(forOffline))
            .appendQueryParameter("darkStyle", Boolean.toString(forDarkStyle));

        return uriBuilder.createQuery();
    }

    /**
     * Union of base map, style and selected overlay attributions; duplicates collapse by
     * AttributionEntry equality and no order is kept.
     */
    public Set<AttributionEntry> getAttributions() {
        Set<AttributionEntry> result = new HashSet<>();
        result.addAll(mBaseMap.getAttributions());
        if (mBaseMapStyle != null) {
            result.addAll(mBaseMapStyle.getAttributions());
        }

        for (BaseMapOverlay overlay : getOverlays()) {
            result.addAll(overlay.getAttributions());
        }

        return result;
    }

    public String getTitle() {
        return mBaseMap.getTitle();
    }

    /**
     * Compares by names rather than object identity: both languages, base map name, style raw name
     * ("" when absent) and overlay names joined in selection order, so the same overlays in
     * another order are unequal; project id and access token are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OfflineMapConfig2 that = (OfflineMapConfig2) o;

        String styleName = mBaseMapStyle != null ? mBaseMapStyle.getStyleName().mRawValue : "";
        String otherStyleName = that.mBaseMapStyle != null ? that.mBaseMapStyle.getStyleName().mRawValue : "";

        return (mLanguageCode.equals(that.mLanguageCode) && mFallbackLanguageCode.equals(that.mFallbackLanguageCode) && mBaseMap.getName().equals(that.mBaseMap.getName()) && styleName.equals(otherStyleName) && TextUtils.join(",", getOverlayRawNames()).equals(TextUtils.join(",", that.getOverlayRawNames())));
    }

    @Override
    public int hashCode() {
        // Hashes the same values equals compares, keeping the two consistent; the result is also
        // the URL path segment.
        String styleName = mBaseMapStyle != null ? mBaseMapStyle.getStyleName().mRawValue : "";
        return Objects.hash(mLanguageCode, mFallbackLanguageCode, mBaseMap.getName(), styleName, TextUtils.join(",", getOverlayRawNames()));
    }

    /**
     * Starts from the base map's max zoom, and only when that is 20 or more does the smallest
     * raster max zoom take over: base 22 with rasters at 18 and 19 gives 18, while base 16 ignores
     * rasters. Uses the base map's raster, never the style's.
     */
    public int getMaxZoom() {
        int maxZoom = 20;
        if (mBaseMap != null) {
            maxZoom = getBaseMap().getMaxZoom();
        }

        if (maxZoom >= 20 && mBaseMap != null && !mBaseMap.getRaster().isEmpty()) {
            for (MapRasterConfiguration c : mBaseMap.getRaster()) {
                maxZoom = Math.min(maxZoom, c.getMaxZoom());
            }
        }

        return maxZoom;
    }

    /**
     * Mirrors getMaxZoom: a base min of 0 or less is raised to the largest raster min, so base 0
     * with rasters at 3 and 5 gives 5.
     */
    public int getMinZoom() {
        int minZoom = 0;
        if (mBaseMap != null) {
            minZoom = getBaseMap().getMinZoom();
        }

        if (minZoom <= 0 && mBaseMap != null && !mBaseMap.getRaster().isEmpty()) {
            for (MapRasterConfiguration c : mBaseMap.getRaster()) {
                minZoom = Math.max(minZoom, c.getMinZoom());
            }
        }

        return minZoom;
    }

    /**
     * Skips null overlays and null names; the LinkedHashSet keeps selection order and drops
     * duplicates.
     */
    public Set<BaseMapOverlay.Name> getOverlayNames() {
        Set<BaseMapOverlay.Name> result = new LinkedHashSet<>();
        for (BaseMapOverlay overlay : getOverlays()) {
            if (overlay != null && overlay.getOverlayName() != null) {
                result.add(overlay.getOverlayName());
            }
        }

        return result;
    }

    public final PaintVariant getSeasonType() {
        // Winter gives WINTER, hybrid gives OVERLAY, and anything else, including no style, gives
        // SUMMER.
        return getStyleName() == BaseMapStyle.Name.WINTER ? PaintVariant.WINTER : getStyleName() == BaseMapStyle.Name.HYBRID ? PaintVariant.OVERLAY : PaintVariant.SUMMER;
    }

    /**
     * This getter and the overlay and vector getters each filter a freshly built getAllSources
     * result by class.
     */
    public List<RasterSource> getRasterSources() {
        List<RasterSource> result = new ArrayList<>();
        for (MapSource source : getAllSources()) {
            if (source instanceof RasterSource) {
                result.add((RasterSource) source);
            }
        }

        return result;
    }

    public List<SatelliteSource> getOverlaySources() {
        List<SatelliteSource> result = new ArrayList<>();
        for (MapSource source : getAllSources()) {
            if (source instanceof SatelliteSource) {
                result.add((SatelliteSource) source);
            }
        }

        return result;
    }

    /**
     * Base sources come first: one vector source for a vector map, or for a raster map a BOTTOM
     * raster source from the style's raster (else the base map's) plus a vector source when the
     * base map has sources. Other map types add no base sources.
     */
    @NonNull
    public List<MapSource> getAllSources() {
        BaseMap baseMap = getBaseMap();

        if (baseMap == null) {
            return new ArrayList<>();
        }

        List<BaseMap.Source> sources = baseMap.getSources();
        List<MapSource> result = new ArrayList<>();

        switch (baseMap.getMapType()) {
            case VECTOR:
                result.addAll(createVectorSources(sources));
                break;
            case RASTER:
                if (mBaseMapStyle != null) {
                    result.addAll(createRasterSources(mProjectId, mBaseMapStyle.getRaster(), RasterSource.LayerPosition.BOTTOM, baseMap));
                } else {
                    result.addAll(createRasterSources(mProjectId, baseMap.getRaster(), RasterSource.LayerPosition.BOTTOM, baseMap));
                }
                if (!sources.isEmpty()) {
                    result.addAll(createVectorSources(sources));
                }
                break;
        }

        Set<BaseMapOverlay.Name> overlayNames = getOverlayNames();
        // Walks the base map's overlays rather than the selection, so TOP raster sources follow
        // the base map's order; only selected overlays with non-empty raster configurations
        // contribute.
        for (BaseMapOverlay overlay : baseMap.getOverlays()) {
            if (overlay.getRaster() != null && !overlay.getRaster().isEmpty() && overlayNames.contains(overlay.getOverlayName())) {
                result.addAll(createRasterSources(mProjectId, overlay.getRaster(), RasterSource.LayerPosition.TOP, baseMap));
            }
        }

        // The satellite source is added last and only under HYBRID, which getRenderType never
        // returns for raster maps.
        if (getRenderType() == MapStyleBuilder.StyleGroup.HYBRID) {
            result.add(MapSource.createSatellite(mMapboxAccessToken));
        }

        return result;
    }

    public final MapStyleBuilder.StyleGroup getRenderType() {
        // NONE for a null or raster base map; otherwise HYBRID for a hybrid style and BASE for
        // anything else.
        BaseMap baseMap = getBaseMap();
        if (baseMap != null && baseMap.getMapType() != BaseMap.MapType.RASTER) {
            return getStyleName() == BaseMapStyle.Name.HYBRID ? MapStyleBuilder.StyleGroup.HYBRID : MapStyleBuilder.StyleGroup.BASE;
        } else return MapStyleBuilder.StyleGroup.NONE;
    }

    public List<VectorSource> getVectorSources() {
        List<VectorSource> result = new ArrayList<>();
        for (MapSource source : getAllSources()) {
            if (source instanceof VectorSource) {
                result.add((VectorSource) source);
            }
        }

        return result;
    }

    /**
     * Filters the given style definition in place, then serializes and
     * returns it. Returns null if no style can be built, e.g. when offline
     * filtering is requested and the current style is not available offline.
     */
    @Nullable
    public byte[] serializeToJson(@NonNull Context context, @Nullable ObjectNode style, boolean filterAvailableForOffline, boolean isVisible) {
        if (style == null) {
            return null;
        }

        if (filterAvailableForOffline && !isAvailableForOffline2()) {
            return null;
        }

        BaseMap map = getBaseMap();

        if (map == null) {
            return null;
        }

        MapStyleBuilder.StyleGroup styleGroup = getRenderType();

        if (styleGroup == null) {
            return null;
        }

        List<MapSource> sources = getAllSources();
        // Copies so the offline filtering below never alters the base map's or this
        // configuration's lists.
        List<BaseMapOverlay> baseMapOverlayList = new ArrayList<>(map.getOverlays());
        List<BaseMapOverlay> selectedOverlays = new ArrayList<>(getOverlays());

        if (filterAvailableForOffline) {
            for (Iterator<BaseMapOverlay> iterator = baseMapOverlayList.iterator(); iterator.hasNext(); ) {
                if (!iterator.next().isAvailableForOffline()) {
                    iterator.remove();
                }
            }

            for (Iterator<BaseMapOverlay> iterator = selectedOverlays.iterator(); iterator.hasNext(); ) {
                if (!iterator.next().isAvailableForOffline()) {
                    iterator.remove();
                }
            }
        }

        // These steps modify the same node in order: filter layers by style group and overlays,
        // apply the season paint variant, localize layers to mLanguageCode with
        // mFallbackLanguageCode, then add the sources.
        MapStyleBuilder.filterLayers(style, getStyleName(), baseMapOverlayList, selectedOverlays, styleGroup);
        PaintVariant.applyVariant(style, getSeasonType());

        MapStyleLocalizer.localizeLayers(style, mLanguageCode, mFallbackLanguageCode);
        MapSource.addSources(style, sources);

        // Color normalization applies only to visible, non-offline output, and its result replaces
        // style.
        if (isVisible && !filterAvailableForOffline) {
            style = ColorStyleConverter.normalizeStyleColors(style);
        }

        // A serialization failure prints the stack trace and falls through to return null.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsBytes(style);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
