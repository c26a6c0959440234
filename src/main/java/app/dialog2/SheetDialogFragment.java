/*
 * Builds bottom-sheet dialogs whose size and drag behavior come from the fragment's arguments,
 * applied once the dialog is shown. onCreateDialog creates a BottomSheetDialog and installs a show
 * listener. That listener finds the sheet's frame, sets the window to resize for the soft
 * keyboard, widens the window in landscape and applies an optional height cap. It then stores the
 * frame's BottomSheetBehavior and calls configureBehavior, which subclasses may extend but must
 * call through to. The base class clears this show listener on dismiss, so it never runs for a
 * dismissed dialog.
 */
package app.dialog2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import de.geomobile.tourinfo.R;
import app.log.ViewHelpers;
import app.util.DimensionUtils;

public class SheetDialogFragment extends BaseDialogFragment {

    /**
     * Stays null until the show listener finds the sheet frame, so configureBehavior returns early
     * before the first show.
     */
    public BottomSheetBehavior sheetBehavior;

    @CallSuper
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must carry an R.id.app_bar view of type AppBarLayout, since the cast throws
        // ClassCastException for any other view type.
        ViewHelpers.setAppBarForceDark((AppBarLayout) view.findViewById(R.id.app_bar));
    }

    /**
     * This initializes the default behavior of the sheet and enables automatic handling of some
     * default arguments:
     *
     * <ul>
     * <li>"max_height_portrait" (Integer): the maximum height of the sheet in portrait mode.
     * The height will be reduced by the current status bar height.
     * </li>
     * <li>"max_height_landscape" (Integer): the maximum height of the sheet in landscape mode.</li>
     * <li>"lock_bottom_sheet" (Boolean): locks the sheet.</li>
     * </ul>
     */
    @CallSuper
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // If the design_bottom_sheet frame cannot be found, none of the sizing runs and
        // sheetBehavior stays null.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheetFrameLayout = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheetFrameLayout != null) {

                Window window = bottomSheetDialog.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }

                // In landscape, "full_width" set to true makes the window fill the screen.
                // Otherwise it wraps its width at full height, and the pane-width minimum keeps
                // the wrapped sheet from shrinking below that width.
                if (ViewHelpers.isLandscape(bottomSheetDialog.getContext())) {
                    if (window != null) {
                        if (getArguments() != null && getArguments().getBoolean("full_width", false)) {
                            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        } else {
                            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        }
                    }

                    bottomSheetFrameLayout.setMinimumWidth(ViewHelpers.getPaneWidth(bottomSheetDialog.getContext()));
                }

                // The height cap has the status bar height subtracted, e.g. 2000 with an 80-pixel
                // status bar gives 1920. The MATCH_PARENT default is never used because
                // containsKey was checked first.
                if (!ViewHelpers.isLandscape(bottomSheetDialog.getContext()) && getArguments() != null && getArguments().containsKey("max_height_portrait")) {
                    ViewGroup.LayoutParams layoutParams = bottomSheetFrameLayout.getLayoutParams();
                    layoutParams.height = getArguments().getInt("max_height_portrait", ViewGroup.LayoutParams.MATCH_PARENT) - DimensionUtils.getStatusBarHeight(getActivity());
                    bottomSheetFrameLayout.setLayoutParams(layoutParams);
                }

                // Landscape uses its own key, but the same status bar subtraction applies.
                if (ViewHelpers.isLandscape(bottomSheetDialog.getContext()) && getArguments() != null && getArguments().containsKey("max_height_landscape")) {
                    ViewGroup.LayoutParams layoutParams = bottomSheetFrameLayout.getLayoutParams();
                    layoutParams.height = getArguments().getInt("max_height_landscape", ViewGroup.LayoutParams.MATCH_PARENT) - DimensionUtils.getStatusBarHeight(getActivity());
                    bottomSheetFrameLayout.setLayoutParams(layoutParams);
                }

                // The behavior has to be stored before configureBehavior runs, because that method
                // reads only this field.
                sheetBehavior = BottomSheetBehavior.from(bottomSheetFrameLayout);
                configureBehavior();
            }
        });
        return dialog;
    }

    /**
     * Provides means of configuration.
     */
    @CallSuper
    public void configureBehavior() {
        if (sheetBehavior == null) {
            return;
        }
        // Locking only ever turns dragging off, and it does so only if the sheet is still
        // draggable.
        if (sheetBehavior.isDraggable()) {
            if (getArguments() != null && getArguments().getBoolean("lock_bottom_sheet", false)) {
                sheetBehavior.setDraggable(false);
            }
        }
        // "start_expanded" defaults to true when the key is missing. With no arguments Bundle at
        // all, the sheet is not forced open. When it is forced open, skipping the collapsed state
        // keeps a downward drag from stopping halfway.
        if (getArguments() != null && getArguments().getBoolean("start_expanded", true)) {
            sheetBehavior.setSkipCollapsed(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

}
