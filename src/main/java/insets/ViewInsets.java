/*
 * Static helpers that set all four insets of a view relative to layout direction, so start and end
 * swap sides in right-to-left layouts.
 */
package insets;

import android.view.View;
import android.view.ViewGroup;

/** Applies insets to a view as relative margins or padding. */
public final class ViewInsets {

    private ViewInsets() {
    }

    public static void applyMargins(View view, int start, int top, int end, int bottom) {
        // Skipped for a null view and for layout params without margins, such as plain
        // ViewGroup.LayoutParams.
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMarginStart(start);
            params.topMargin = top;
            params.setMarginEnd(end);
            params.bottomMargin = bottom;
            // Setting the params back requests a new layout, so the changed margins take effect.
            view.setLayoutParams(params);
        }
    }

    public static void applyPadding(View view, int start, int top, int end, int bottom) {
        if (view != null) {
            view.setPaddingRelative(start, top, end, bottom);
        }
    }
}
