package app.pages;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.geomobile.tourinfo.R;

/**
 * Defaults per snippet list mode (the OoiSnippetView modes 1 to 16): item size and paddings.
 */
public final class ListDefaults {

    private ListDefaults() {
    }

    /** Known view modes stay as they are; anything else becomes the large list (2). */
    public static int toLayoutMode(int mode) {
        return (mode >= 1 && mode <= 16) ? mode : 2;
    }

    /** The item size of a mode: tiles and galleries have a fixed width, lists fill the row. */
    public static ViewGroup.LayoutParams itemLayoutParams(Context context, int mode) {
        Resources res = context.getResources();
        int width;
        switch (toLayoutMode(mode)) {
            case 3: case 4: width = res.getDimensionPixelSize(R.dimen.snippet_mode_tile_width); break;
            case 5: case 16: width = res.getDimensionPixelSize(R.dimen.snippet_mode_tile_small_width); break;
            case 6: width = res.getDimensionPixelSize(R.dimen.snippet_mode_gallery_large_image_width); break;
            default: width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Start, top, end, bottom padding of one item. */
    public static int[] defaultItemPadding(Context context, int mode) {
        int p = context.getResources().getDimensionPixelSize(R.dimen.snippet_list_item_spacing);
        switch (toLayoutMode(mode)) {
            case 3: case 4: case 5: case 6: case 16: return new int[] { p / 2, p / 2, p / 2, p / 2 };
            default: return new int[] { 0, 0, 0, 0 };
        }
    }

    /** Start, top, end, bottom padding of the list around the items. */
    public static int[] defaultRecyclerPadding(Context context, int mode) {
        int p = context.getResources().getDimensionPixelSize(R.dimen.snippet_list_item_spacing);
        switch (toLayoutMode(mode)) {
            case 3: case 4: case 5: case 6: case 16: return new int[] { p / 2, p / 2, p / 2, p / 2 };
            default: return new int[] { 0, 0, 0, 0 };
        }
    }
}
