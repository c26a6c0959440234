/*
 * Renders a menu resource as a vertical list of text rows, one per menu item, and reports taps
 * through a NavigationView item-selected listener. The menu resource and checkable flag come from
 * XML attributes at construction. inflateMenu builds the rows, and updateItemViews fills in
 * titles, icons, visibility and the checked highlight. Rows are tied back to their items only by
 * reusing the item id as the view id, which findMenuItem relies on.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import de.geomobile.tourinfo.R;

import app.util.DimensionUtils;

import app.compat.ContextColors;

import app.menu.PopupMenuHolder;

public class MenuLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Set by inflateMenu and null until a nonzero menu resource is inflated; while null, every
     * item lookup returns null.
     */
    public Menu menu;

    public NavigationView.OnNavigationItemSelectedListener listener;

    /**
     * When true, selecting an item checks it and unchecks all the others.
     */
    public boolean checkable;


    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public void inflateMenu(int menuRes) {
        // Old rows are dropped first so that inflating again replaces the list rather than
        // appending to it.
        removeAllViews();

        if (menuRes != 0) {
            menu = new PopupMenuHolder(getContext())
                    .setMenuResource(menuRes)
                    .getMenu();

            // Sizes are converted once and shared by every row: 24 for icons, 16 for horizontal
            // padding, 12 for vertical padding, and 32 between icon and text.
            final int iconSize = DimensionUtils.toPixels(getContext(), 24f);
            final int spacing = DimensionUtils.toPixels(getContext(), 16f);
            final int padding = DimensionUtils.toPixels(getContext(), 12f);
            final int compoundPadding = DimensionUtils.toPixels(getContext(), 32f);

            for (int i = 0; i < menu.size(); i++) {
                final MenuItem menuItem = menu.getItem(i);

                final TextView textView = new TextView(getContext());
                // Using the item id as the view id is what lets findMenuItem map a tapped row back
                // to its item.
                textView.setId(menuItem.getItemId());
                textView.setTextColor(ContextColors.getColor(getContext(), R.color.oa_black));
                textView.setBackgroundResource(R.drawable.menu_item_background_ripple);
                textView.setCompoundDrawablePadding(compoundPadding);
                textView.setPaddingRelative(spacing, padding, spacing, padding);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                // Set font
                final Typeface tf = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                if (tf != null) {
                    textView.setTypeface(tf, Typeface.NORMAL);
                }

                // Apply menu icon
                final Drawable icon = menuItem.getIcon();
                if (icon != null) {
                    icon.setBounds(0, 0, iconSize, iconSize);
                    textView.setCompoundDrawablesRelative(icon, null, null, null);
                }

                textView.setOnClickListener(this);

                final LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DimensionUtils.toPixels(getContext(), 48f));

                addView(textView, lp);
            }
        }
    }

    /**
     * Indexes 0 and 1 follow the order of the requested attribute array: the menu resource, then
     * checkable. Without attributes nothing is inflated.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    new int[]{
                            com.google.android.material.R.attr.menu,
                            android.R.attr.checkable
                    });

            int menuRes = ta.getResourceId(0, 0);
            checkable = ta.getBoolean(1, false);

            ta.recycle();

            inflateMenu(menuRes);
        }
    }

    public final void updateItemViews() {
        final int iconSize = DimensionUtils.toPixels(getContext(), 24f);

        for (int i = 0; i < getChildCount(); i++) {
            // Every child is cast to TextView, so only rows made by inflateMenu may be added to
            // this layout.
            final TextView textView = (TextView) getChildAt(i);
            if (textView == null) {
                continue;
            }

            final MenuItem menuItem = findMenuItem(textView);

            // Rows whose item is missing, hidden or disabled are collapsed, so disabled items
            // disappear rather than appearing greyed out.
            if (menuItem == null || !menuItem.isVisible() || !menuItem.isEnabled()) {
                textView.setVisibility(View.GONE);
                continue;
            }
            if (menuItem.isChecked()) {
                textView.setForeground(ContextColors.getDrawable(getContext(), R.color.oa_text_shadow));
            } else {
                textView.setForeground(null);
            }

            textView.setVisibility(View.VISIBLE);
            // Titles are set only here, not during inflation, so rows stay blank until this method
            // runs on attach, on invalidate, or after a checkable selection.
            textView.setText(menuItem.getTitle());

            // Apply menu icon
            final Drawable icon = menuItem.getIcon();
            if (icon != null) {
                icon.setBounds(0, 0, iconSize, iconSize);
                textView.setCompoundDrawablesRelative(icon, null, null, null);
            }

            textView.invalidate();
        }
    }

    /**
     * Updates the item views to reflect the current menu item state.
     */
    @Override
    public void invalidate() {
        updateItemViews();

        super.invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        updateItemViews();
    }

// ----------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Without a listener, taps do nothing, not even update the checked state.
        if (listener != null) {
            setSelectedItem(findMenuItem(view));
        }
    }

    public void setSelectedItem(MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }

        if (checkable && menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (item != null) {
                    // Comparing ids checks exactly the selected item; for example, selecting id 7
                    // in a menu with ids 5, 7 and 9 leaves only 7 checked.
                    item.setChecked(item.getItemId() == menuItem.getItemId());
                }
            }

            updateItemViews();
        }

        if (listener != null) {
            listener.onNavigationItemSelected(menuItem);
        }
    }

    public void setOnNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedItemId(int id) {
        // An id missing from the menu, or no menu at all, gives null, and setSelectedItem then
        // ignores the call.
        final MenuItem menuItem = menu != null ? menu.findItem(id) : null;

        setSelectedItem(menuItem);
    }

    public Menu getMenu() {
        return menu;
    }

// ----------------------------------------------------------

    public final MenuItem findMenuItem(View view) {
        return menu != null ? menu.findItem(view.getId()) : null;
    }
}
