/*
 * A footer row of up to four icon buttons, filled from a menu resource chosen for the detailed
 * object. `bind` hides every button first. `populateMenu` then keeps the menu items whose action
 * is available and that are still visible after being updated for the object, and binds the first
 * four, in menu order, to the buttons in list order. `bind` then counts the visible buttons. That
 * count decides whether the row and both dividers show, and it becomes the row's weight sum. A
 * click turns the item id into an `OoiAction` and passes it to the listener, if one is set.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.framework.views.IconButton;

import de.geomobile.tourinfo.R;

import app.format2.FormatterFactory;

import java.util.ArrayList;

import app.view.inflate.LayoutHolder;

import app.action.OoiAction;
import app.action.VerboseActionListener;

import app.detail.OoiDetailView;

import app.log.OoiMenuKt;

import app.menu.PopupMenuHolder;

@SuppressWarnings("WeakerAccess")
public class ActionFooterView extends LinearLayout implements OoiDetailView {

    @Nullable
    public VerboseActionListener listener;

    public LinearLayout buttonLayout;

    public View dividerTop;

    public View dividerBottom;

    public ArrayList<IconButton> buttons;

    public ActionFooterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    @Override
    public void setListener(@Nullable final VerboseActionListener listener) {
        this.listener = listener;
    }

    /**
     * The listener field is read once into a local. The action may be null when the menu id did
     * not map to an `OoiAction`; null is passed through unchanged. The view is not used.
     */
    private void onActionClicked(@Nullable final OoiAction action, final View view) {
        final VerboseActionListener l = listener;
        if (l != null) {
            l.onActionSelected(action);
        }
    }

    public boolean isLayoutVisible() {
        return buttonLayout.getVisibility() == VISIBLE;
    }

    /**
     * The two dividers and the button row always share one visibility.
     */
    private void setVisible(final boolean visible) {
        final int visibility = visible ? VISIBLE : GONE;
        dividerTop.setVisibility(visibility);
        dividerBottom.setVisibility(visibility);
        buttonLayout.setVisibility(visibility);
    }

    @Override
    public void bind(@NonNull final OAX oax, @NonNull final GlideRequests requests, @NonNull final FormatterFactory formatterFactory, @NonNull final OoiDetailed ooiDetailed) {
        // A result of 0 means no menu. All buttons then stay hidden, so the count below is 0 and
        // the whole footer is hidden.
        final int menuRes = OoiMenuKt.getMenuResource(getContext(), ooiDetailed);

        // Resetting first stops buttons from an earlier bind from staying visible when the new
        // object has fewer actions.
        for (final IconButton button : buttons) {
            button.setVisibility(GONE);
        }

        if (menuRes != 0) {
            populateMenu(menuRes, ooiDetailed);
        }

        int visibleActions = 0;
        for (final IconButton button : buttons) {
            if (button.getVisibility() == VISIBLE) {
                visibleActions++;
            }
        }

        setVisible(visibleActions > 0);

        // The weight sum equals the number of visible buttons, for example 3 when three actions
        // were bound.
        buttonLayout.setWeightSum(visibleActions);
    }

    public final void bindMenuItem(final MenuItem item, final IconButton button) {
        // The action is resolved once, when the item is bound, and is captured by the click
        // lambda.
        final OoiAction action = OoiAction.fromMenuId(item.getItemId());

        button.setVisibility(VISIBLE);
        button.setText(item.getTitle());
        button.setImage(item.getIcon());
        button.setOnClickListener(view -> onActionClicked(action, view));
    }

    public final void inflateLayout(final Context context) {
        final LayoutHolder holder = LayoutHolder.inflateWithContext(R.layout.view_action_footer, context, this);

        buttonLayout = (LinearLayout) holder.findView(R.id.button_layout);

        dividerTop = holder.findView(R.id.divider_top);
        dividerBottom = holder.findView(R.id.divider_bottom);

        // The list order matches the ids `button_1` to `button_4`. `populateMenu` uses this order
        // as its index.
        buttons = new ArrayList<>();
        buttons.add((IconButton) holder.findView(R.id.button_1));
        buttons.add((IconButton) holder.findView(R.id.button_2));
        buttons.add((IconButton) holder.findView(R.id.button_3));
        buttons.add((IconButton) holder.findView(R.id.button_4));

        // The footer stays hidden until `bind` finds at least one action. It is left visible in
        // the editor preview.
        if (!isInEditMode()) {
            setVisible(false);
        }
    }

    public final void populateMenu(@MenuRes final int menuRes, final OoiDetailed ooiDetailed) {
        // The popup holder is used only to inflate and read the menu items; nothing is shown here.
        final PopupMenuHolder menuHolder = new PopupMenuHolder(getContext());
        menuHolder.setMenuResource(menuRes);
        final Menu menu = menuHolder.getMenu();

        // We only show 4 items (we have four usable buttons)
        final ArrayList<MenuItem> menuItems = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            final OoiAction action = OoiAction.fromMenuId(item.getItemId());
            // `updateMenuItem` can change an item's visibility, so visibility is checked after the
            // update. Items with an unknown id or an unavailable action are skipped.
            if (action != null && action.isActionAvailable(getContext(), ooiDetailed)) {
                OoiMenuKt.updateMenuItem(getContext(), item, ooiDetailed);
                if (item.isVisible()) {
                    menuItems.add(item);
                }
            }
        }

        final int menuItemsCount = menuItems.size();
        // Surplus items are dropped. For example, six eligible items bind only the first four.
        // With two eligible items, `button_3` and `button_4` stay hidden.
        for (int i = 0; i < menuItemsCount && i < 4; i++) {
            bindMenuItem(menuItems.get(i), buttons.get(i));
        }
    }
}
