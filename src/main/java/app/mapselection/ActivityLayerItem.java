/*
 * A LayerItem whose type is ACTIVITY_LAYER. The constructor fills its display fields through the
 * base class setters, and create supplies the list renderer: a LayerViewHolder on the shared map
 * layer row layout.
 */
package app.mapselection;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.GlideRequests;

import app.dialog2.BaseDialogFragment;
import app.purchase.BillingService;
import ui.header.ItemRenderer;

/**
 * An activity overlay (hiking, cycling, ...); at most one is shown. The key is the overlay's raw name.
 */
public class ActivityLayerItem extends LayerItem {

    /**
     * Only key is required to be non-null. subtitle, helpKey and iconUrl may be null, and
     * proFeature is passed unchanged to setProFeature.
     */
    public ActivityLayerItem(@NonNull String key, String title, @Nullable String subtitle, @Nullable String helpKey, @Nullable String iconUrl, int proFeature) {
        super(key);
        setTitle(title);
        setSubtitle(subtitle);
        setHelpKey(helpKey);
        setIconUrl(iconUrl);
        setProFeature(proFeature);
    }

    @Override
    public LayerType getType() {
        return LayerType.ACTIVITY_LAYER;
    }

    public static ItemRenderer<LayerItem> create(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingService proHandler) {
        // This uses the same layout and holder class as AdditionalLayerItem.create. Rows for the
        // two overlay kinds are therefore built by the same renderer code and can tell the kinds
        // apart only through getType.
        return new LayerViewHolder(de.geomobile.tourinfo.R.layout.list_item_map_layer, context, glide, parent, host, proHandler);
    }
}
