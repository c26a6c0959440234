/*
 * Defines the list row for a map style, storing its title, subtitle, help key, icon and pro
 * feature, together with a renderer that adds a dimmable preview image.
 */
package app.mapselection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;

import de.geomobile.tourinfo.R;

import app.dialog2.BaseDialogFragment;
import app.purchase.BillingService;
import ui.header.ItemRenderer;

/**
 * Style layer item.
 */
public class StyleItem extends LayerItem {

    public StyleItem(@NonNull String key,
                     @NonNull String name,
                     @Nullable String subtitle,
                     @Nullable String helpKey,
                     @Nullable String tileIconUrl,
                     int proFeature) {
        // The key is the style's raw name; the adapter converts it back into a style name when
        // saving.
        super(key);
        setTitle(name);
        setSubtitle(subtitle);
        setHelpKey(helpKey);
        setIconUrl(tileIconUrl);
        setProFeature(proFeature);
    }

    @Override
    public LayerType getType() {
        return LayerItem.LayerType.STYLE;
    }

    public static ItemRenderer<LayerItem> create(Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingService proHandler) {
        return new StyleItem.StyleViewHolder(context, glide, parent, host, proHandler);
    }

    public static class StyleViewHolder extends LayerViewHolder {

        public final ImageView preview;

        public StyleViewHolder(Context context,
                        GlideRequests glide,
                        ViewGroup parent,
                        BaseDialogFragment host,
                        BillingService proHandler) {
            super(R.layout.list_item_map_style, context, glide, parent, host, proHandler);
            preview = getBinding().findView(R.id.preview);
        }

        @Override
        public void bind(LayerItem data) {
            super.bind(data);
            // Preview opacity follows the same rule that LayerViewHolder applies to this item.
            preview.setAlpha(getAlphaFor(data));
            // Rows without an icon URL collapse the preview instead of showing an empty image.
            if (data.getIconUrl() != null) {
                preview.setVisibility(View.VISIBLE);
                getGlide().load(OAImage.builder(data.getIconUrl()).build()).into(preview);
            } else {
                preview.setVisibility(View.GONE);
            }
        }
    }
}
