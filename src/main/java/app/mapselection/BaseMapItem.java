/*
 * Wraps a base map definition as an entry of the map layer list and supplies the row renderer for
 * such entries. The constructor copies the map's display and pro fields into the item, and
 * create() builds the shared layer row with the base-map layout.
 */
package app.mapselection;

import android.content.Context;
import android.view.ViewGroup;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.objects.project.map.BaseMap;

import app.basemap.LocationItems;
import app.dialog2.BaseDialogFragment;
import app.purchase.BillingService;
import ui.header.ItemRenderer;

/**
 * A base map of the layer list, keyed by its name.
 */
public class BaseMapItem extends LayerItem {

    public BaseMapItem(LocationItems mapState, BaseMap baseMap) {
        // The key is the map's name, so items for maps with the same name and title compare equal.
        super(baseMap.getName());
        setTitle(baseMap.getTitle());
        setSubtitle(baseMap.getSubtitle());
        setHelpKey(baseMap.getHelpKey());
        setIconUrl(baseMap.getIconUrl());
        setProFeature(baseMap.getProFeature());
    }

    @Override
    public LayerType getType() {
        return LayerType.BASE_MAP;
    }

    public static ItemRenderer<LayerItem> create(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingService proHandler) {
        return new LayerViewHolder(de.geomobile.tourinfo.R.layout.list_item_map_base_map, context, glide, parent, host, proHandler);
    }
}
