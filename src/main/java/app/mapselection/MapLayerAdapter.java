/*
 * Builds a sectioned list of map choices from a LocationItems state and turns taps on those rows
 * into saved map preferences. rebuildItems reads the current offline configuration and emits a map
 * header with the base maps, then optional style, activity-layer and additional-layer sections,
 * marking the rows that match the configuration as selected. Each row's view type is its LayerType
 * value, which decides renderer creation, selectability and multi-select. Taps pass through the
 * wrapper from toAdapterCallback into handleSelection, which writes MapLayerPreferences, informs
 * the listener and rebuilds from the stored mapState, so rebuildItems must run before any tap is
 * handled.
 */
package app.mapselection;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.PayFeature;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.OAApplication;

import de.geomobile.tourinfo.R;

import app.basemap.LocationItems;
import app.basemap.MapLayerPreferences;
import app.basemap.OfflineMapConfig2;
import app.common.AppConfig;
import app.dialog2.BaseDialogFragment;
import app.purchase.BillingService;
import ui.header.ItemRenderer;
import ui.header.SelectionAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter that renders all entries available in {@link LocationItems}.
 */
public class MapLayerAdapter extends SelectionAdapter<LayerItem> {

    /**
     * Dialog that hosts the list; it is handed to every renderer that can start pro or help flows.
     */
    public final BaseDialogFragment host;
    public final GlideRequests glide;
    public final BillingService proHandler;
    public final AppConfig settings;

    /**
     * Last state passed to rebuildItems; handleSelection reuses it for lookups and rebuilds, so it
     * stays null until the first rebuild.
     */
    public LocationItems mapState;

    /**
     * Image requests are bound to the host dialog, and app settings come from the host's context;
     * the caller's listener is wrapped so that adapter selection events reach handleSelection.
     */
    public MapLayerAdapter(BaseDialogFragment host, BillingService proHandler, SelectionListener listener) {
        super(host.getContext());

        this.host = host;
        glide = OAGlide.with(host);
        this.proHandler = proHandler;
        settings = OAApplication.getServices(host.getContext());

        setSelectionListener(toAdapterCallback(listener));
    }

    @Override
    public ItemRenderer<LayerItem> createItemRenderer(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // viewType is the integer produced by getItemViewType, so it maps back to the LayerType of
        // the row being rendered.
        LayerItem.LayerType layerType = LayerItem.LayerType.fromValue(viewType);
        switch (layerType) {
            case HEADER:
                return HeaderItem.create(context, glide, parent);
            case BASE_MAP:
                return BaseMapItem.create(context, glide, parent, host, proHandler);
            case STYLE:
                return StyleItem.create(context, glide, parent, host, proHandler);
            case ACTIVITY_LAYER:
                return ActivityLayerItem.create(context, glide, parent, host, proHandler);
            case ADDITIONAL_LAYER:
                return AdditionalLayerItem.create(context, glide, parent, host, proHandler);
        }
        return null;
    }

    @Override
    public boolean isSelectable(int viewType) {
        // Whether a row can be selected depends only on its type, not on the individual item.
        return LayerItem.LayerType.fromValue(viewType).isSelectable();
    }

    @Override
    public boolean isMultiSelect(int viewType) {
        return LayerItem.LayerType.fromValue(viewType).isMultiSelect();
    }

    @UiThread
    public void rebuildItems(LocationItems mapState) {
        // Stored first because the rest of the method and every later selection read it through
        // this field.
        this.mapState = mapState;

        List<LayerItem> items = new ArrayList<>();
        List<LayerItem> selected = new ArrayList<>();
        // When no offline configuration exists, only the map header and the base maps are listed,
        // and nothing is preselected.
        OfflineMapConfig2 offlineConfig = this.mapState.getOfflineConfig(getContext());

        // layer heading
        items.add(new HeaderItem(R.string.map));

        // layer items
        for (BaseMap baseMap: this.mapState.getBaseMaps()) {
            BaseMapItem item = new BaseMapItem(this.mapState, baseMap);
            int feature = baseMap.getProFeature();
            item.setEnabled(true);
            // Base maps pass both the pro feature and the pay feature to getProBadge, while the
            // other row kinds pass only the feature number.
            item.setProBadge(this.mapState.getProBadge(feature, baseMap.getPayFeature()));
            items.add(item);
            // A base map counts as selected when its name equals the name of the configuration's
            // base map.
            if (offlineConfig != null && baseMap.getName().equals(offlineConfig.getBaseMap().getName())) {
                selected.add(item);
            }
        }

        // map layer local styles e.g. topo map
        if (offlineConfig != null) {
            List<LayerItem> styles = new ArrayList<>();
            List<LayerItem> selectedStyles = new ArrayList<>();
            for (BaseMapStyle mapStyle: offlineConfig.getBaseMap().getStyles()) {
                String name = mapStyle.getTitle();
                String description = mapStyle.getSubtitle();
                String helpKey = mapStyle.getHelpKey();
                String tileIconUrl = mapStyle.getIconUrl();
                int feature = mapStyle.getProFeature();
                LayerItem styleItem = new StyleItem(
                      mapStyle.getStyleName().mRawValue,
                      name,
                      description,
                      helpKey,
                      tileIconUrl,
                      feature);
                styleItem.setEnabled(true);
                styleItem.setProBadge(this.mapState.getProBadge(feature));
                styles.add(styleItem);
                // Styles are matched against the configured style name with ==, so the configured
                // value and the style's name must be the same object for the row to be
                // preselected.
                if (offlineConfig.getStyleName() == mapStyle.getStyleName()) {
                    selectedStyles.add(styleItem);
                }
            }
            // With one style or none there is nothing to choose, so the header, the style rows and
            // their selection are all dropped; a base map with two styles shows the section.
            if (styles.size() > 1) {
                items.add(new HeaderItem(R.string.map_mcp_style));
                items.addAll(styles);
                selected.addAll(selectedStyles);
            }
        }

        // map layer activity layers e.g. ski trails.

        List<LayerItem> activities = new ArrayList<>();
        List<LayerItem> selectedActivities = new ArrayList<>();

        if (offlineConfig != null) {
            BaseMapStyle.Name mapStyle = offlineConfig.getStyleName(); // can be null

            for (BaseMapOverlay mapLayer : offlineConfig.getBaseMap().getOverlays()) {
                // do not render unsupported layers
                if (mapLayer.isActivity() && mapLayer.isAvailableOnMapStyle(mapStyle != null ? mapStyle : BaseMapStyle.Name.RASTER)) {
                    // Overlays that are not changeable are hidden unless layer editing is enabled
                    // in the app settings.
                    if (!mapLayer.isChangeable() && !settings.isLayerEditingEnabled()) continue;
                    String title = mapLayer.getTitle();
                    String subtitle = mapLayer.getSubtitle();
                    String helpKey = mapLayer.getHelpKey();
                    String iconUrl = mapLayer.getIconUrl();
                    int feature = mapLayer.getProFeature();
                    ActivityLayerItem layerItem = new ActivityLayerItem(
                       mapLayer.getOverlayName().mRawValue,
                       title,
                       subtitle,
                       helpKey,
                       iconUrl,
                       feature);
                    layerItem.setEnabled(true);
                    layerItem.setProBadge(this.mapState.getProBadge(feature));
                    activities.add(layerItem);
                    // Preselection relies on the configuration's overlay list containing an equal
                    // overlay object.
                    if (offlineConfig.getOverlays().contains(mapLayer)) {
                        selectedActivities.add(layerItem);
                    }
                }
            }
        }
        // The layers header appears only when at least one activity row survived the filters.
        if (!activities.isEmpty()) {
            items.add(new HeaderItem(R.string.map_selection_section_title_layers));
            items.addAll(activities);
            selected.addAll(selectedActivities);
        }

        // map layer additional layers

        if (offlineConfig != null) {
            List<LayerItem> additionals = new ArrayList<>();
            List<LayerItem> selectedAdditionals = new ArrayList<>();

            BaseMapStyle.Name mapStyle = offlineConfig.getStyleName(); // can be null

            for (BaseMapOverlay mapLayer : offlineConfig.getBaseMap().getOverlays()) {
                // do not render unsupported layers
                if (!mapLayer.isActivity() && mapLayer.isAvailableOnMapStyle(mapStyle != null ? mapStyle : BaseMapStyle.Name.RASTER)) {
                    if (!mapLayer.isChangeable() && !settings.isLayerEditingEnabled()) continue;
                    // The buddy beacon overlay is never listed, compared by constant name rather
                    // than by object.
                    if (mapLayer.getOverlayName().name().equals(BaseMapOverlay.Name.BUDDY_BEACON.name())) {
                        continue;
                    }
                    String title = mapLayer.getTitle();
                    String subtitle = mapLayer.getSubtitle();
                    String helpKey = mapLayer.getHelpKey();
                    String iconUrl = mapLayer.getIconUrl();
                    int feature = mapLayer.getProFeature();
                    AdditionalLayerItem additionalLayerItem = new AdditionalLayerItem(
                            mapLayer.getOverlayName().mRawValue,
                            title,
                            subtitle,
                            helpKey,
                            iconUrl,
                            feature);
                  additionalLayerItem.setEnabled(true);
                  additionalLayerItem.setProBadge(this.mapState.getProBadge(feature));
                  additionals.add(additionalLayerItem);
                    if (offlineConfig.getOverlays().contains(mapLayer)) {
                        selectedAdditionals.add(additionalLayerItem);
                    }
                }
            }

            // As with activities, an empty section gets no header.
            if (!additionals.isEmpty()) {
                items.add(new HeaderItem(R.string.map_selection_section_title_additional_layers));
                items.addAll(additionals);
                selected.addAll(selectedAdditionals);
            }
        }


        // Hands over all rows together with the subset that should appear selected.
        setItems(items, selected);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the LayerType value of the row; the fragment's span lookup also relies on this
        // to size rows.
        return getItems().get(position).getType().getValue();
    }

    /**
     * Non-selectable rows open pro, link or error handling and are then redrawn; selectable rows
     * update preferences by type, and then the listener is told and the list is rebuilt.
     */
    private void handleSelection(@Nullable SelectionListener listener, LayerItem item, boolean selected) {
        if (!item.isSelectable()) {
            // A row with a pro feature asks for an upgrade; otherwise a link is used only when a
            // URL exists and the error code is positive, so a URL with error code 0 still goes to
            // onErrorCode(0).
            if (item.getProFeature() != null) {
                if (listener != null) {
                    listener.onProFeatureClick(item.getProFeature());
                }
            } else {
                if (listener != null) {
                    if (item.getUrl() != null && item.getErrorCode() > 0) {
                        listener.onUrlClick(item.getUrl());
                    } else {
                        listener.onErrorCode(item.getErrorCode());
                    }
                }
            }
            // force item refresh
            rebuildItems(mapState);
            return;
        }

        LayerItem.LayerType type = item.getType();
        MapLayerPreferences pref = MapLayerPreferences.create(getContext());
        // Read before any preference is written, so it still describes the previous choice.
        OfflineMapConfig2 offlineConfig = mapState.getOfflineConfig(getContext());

        if (item.getKey() != null) {
            AnalyticsFacade.trackPageTitle(item.getKey(), selected);
        }

        switch (type) {
            case BASE_MAP: {
                // Deselecting a base map saves nothing; only a newly selected, known base map is
                // stored.
                if (selected && item.getKey() != null) {
                    BaseMap newBaseMap = mapState.findBaseMap(item.getKey());
                    if (newBaseMap != null) {
                        pref.saveBaseMap(newBaseMap);

                        // Check if current style exists with the new base-map.

                        if (offlineConfig != null && offlineConfig.getBaseMapStyle() != null && !newBaseMap.getStyles().isEmpty()) {
                            BaseMapStyle newStyle = newBaseMap.getStyleWithName(offlineConfig.getBaseMapStyle().getStyleName());
                            if (newStyle != null) {
                                pref.saveBaseMapStyle(newBaseMap, newStyle);
                            }
                        }
                    }
                }
                break;
            }
            case STYLE: {
                if (selected && offlineConfig != null) {
                    // The row key was built from the style name's raw value, so Name.from turns it
                    // back into the style to save.
                    pref.saveBaseMapStyle(offlineConfig.getBaseMap(),
                    offlineConfig.getBaseMap().getStyleWithName(BaseMapStyle.Name.from(item.getKey())));
                }
                break;
            }
            case ACTIVITY_LAYER: {
                if (offlineConfig != null) {
                    BaseMapOverlay overlay = offlineConfig.getBaseMap().getOverlayWithName(BaseMapOverlay.Name.from(item.getKey()));

                    // remove all other activity layer

                    List<BaseMapOverlay> overlays = CollectionUtils.safeCopy(offlineConfig.getOverlays());
                    // Selecting an activity first drops every activity overlay and then adds the
                    // chosen one, so activities behave as a single choice while other overlays are
                    // kept; deselecting removes only this overlay.
                    if (selected) {
                        Iterator<BaseMapOverlay> iterator = overlays.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().isActivity()) iterator.remove();
                        }
                        if (overlay != null) {
                            overlays.add(overlay);
                        }
                    } else {
                        overlays.remove(overlay);
                    }
                    pref.saveSelectedOverlays(overlays);
                }
                break;
            }
            case ADDITIONAL_LAYER: {
                if (offlineConfig != null) {
                    BaseMapOverlay overlay = offlineConfig.getBaseMap().getOverlayWithName(BaseMapOverlay.Name.from(item.getKey()));
                    List<BaseMapOverlay> overlays = CollectionUtils.safeCopy(offlineConfig.getOverlays());
                    // An overlay name unknown to the base map leaves the saved overlays untouched.
                    if (overlay != null) {
                        if (selected) {
                            overlays.add(overlay);
                        } else {
                            overlays.remove(overlay);
                        }
                        pref.saveSelectedOverlays(overlays);
                    }
                }
                break;
            }
            case HEADER:
            default:
                break;
        }

        // Every selectable type reports the change with fromCallback false, so the host keeps the
        // dialog open, then rebuilds to show the new preferences; without a listener no rebuild
        // happens.
        switch (type) {
            case BASE_MAP:
            case STYLE:
            case ACTIVITY_LAYER:
            case ADDITIONAL_LAYER: {
                if (listener != null) {
                    listener.onChangeApplied(false);

                    rebuildItems(mapState);
                }
                break;
            }
        }
    }

    /**
     * Wraps the caller's listener so that adapter selection events go through handleSelection; the
     * listener may be null, and each callback is then skipped.
     */
    public final SelectionAdapter.SelectionListener<LayerItem> toAdapterCallback(final @Nullable SelectionListener listener) {
        return new SelectionAdapter.SelectionListener<LayerItem>() {
            @Override
            public void onItemSelected(@NonNull LayerItem item, boolean selected) {
                handleSelection(listener, item, selected);
            }
        };
    }

    /**
     * Callbacks the host implements to react to pro, link and error taps and to applied changes.
     */
    public interface SelectionListener {

        void onErrorCode(int errorCode);

        void onUrlClick(@NonNull String url);

        void onProFeatureClick(@NonNull PayFeature proFeature);

        /**
         * True asks the host to close; this adapter always passes false.
         */
        void onChangeApplied(boolean fromCallback);
    }
}
