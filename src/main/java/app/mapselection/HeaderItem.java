/*
 * Models a section heading of the layer list and renders it as a plain title row.
 */
package app.mapselection;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendelix.sdk.GlideRequests;

import ui.header.ItemRenderer;

/**
 * A section title of the layer list.
 */
public class HeaderItem extends LayerItem {

    public final int titleRes;

    public HeaderItem(int titleRes) {
        // The key is derived from the string resource, e.g. a title resource of 5 gives the key
        // header_5, so headers with different titles stay distinct in equals.
        super("header_" + titleRes);
        this.titleRes = titleRes;
    }

    @Override
    public LayerType getType() {
        return LayerType.HEADER;
    }

    public static ItemRenderer<LayerItem> create(Context context, GlideRequests glide, ViewGroup parent) {
        return new ItemRenderer<LayerItem>(de.geomobile.tourinfo.R.layout.list_item_map_layer_header, context, glide, parent) {
            // Headers have no selected look, so selection state is ignored here.
            @Override
            public void bindState(LayerItem value, boolean selected) {
            }

            // Casts to HeaderItem, so this renderer must only receive header items; any other
            // LayerItem throws a ClassCastException.
            @Override
            public void bindItem(LayerItem value) {
                ((TextView) getBinding().findView(de.geomobile.tourinfo.R.id.title)).setText(((HeaderItem) value).titleRes);
            }
        };
    }
}
