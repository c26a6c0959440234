/*
 * Abstract map-module fragment that switches between a single-pane layout with a start app bar and
 * a split-screen (tablet) layout with an end app bar beside a side pane, and tracks the selected
 * navigation item. onViewCreated restores the tag and bar offsets, finds the views, creates the
 * subclass's NavItemController and calls refreshNavigation, which applies the selection and shows
 * one of the two layouts. The inner controllers write the fragment's selectedTag and call its
 * listener and insets provider. createMapConfig stacks the bar, banners, filter bar and elevation
 * profile into top insets and offsets, and positions those views.
 */
package com.zendelix.showcase.modules;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView;
import com.zendelix.showcase.framework.MapModuleFragment.InsetsProvider;
import com.zendelix.showcase.framework.MapModuleFragment.MapHost;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.SpeedDialOptions;

import de.geomobile.tourinfo.R;

import ui.LayoutChangeListener;
import app.log.ViewHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class MapNavigationFragment extends MapSnippetModuleFragment {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewCreated.
     */
    private static final String PARAM_STATE_SELECTED_NAVIGATION_ITEM_TAG = "state_selected_navigation_item_tag";
    private static final String PARAM_STATE_APP_BAR_START_OFFSET = "state_app_bar_start_offset";
    private static final String PARAM_STATE_APP_BAR_END_OFFSET = "state_app_bar_end_offset";
    /**
     * Tag checked in releaseMap, and forced as the selection in onViewCreated when the map is
     * ready.
     */
    private static final String NAVIGATION_ITEM_MAP = "navigation_item_map";

    public NavigationItemListener navigationItemListener;
    public NavItemController navController;
    public String selectedTag;

    public AppBarLayout startAppBar;
    public AppBarLayout endAppBar;
    public View startSplitLayout;
    public View endSplitLayout;
    /**
     * Collapse distance of each bar as a positive pixel count, where 0 means fully expanded; it is
     * saved across recreation and decides whether showStartLayout or showEndLayout expands or
     * collapses the bar.
     */
    public int startAppBarOffset;
    public int endAppBarOffset;

    /**
     * Kept as fields so the same listener instance can be removed and re-added by showStartLayout
     * and showEndLayout without being registered twice.
     */
    private final AppBarLayout.OnOffsetChangedListener startOffsetListener = this::onStartAppBarOffsetChanged;
    private final AppBarLayout.OnOffsetChangedListener endOffsetListener = this::onEndAppBarOffsetChanged;

    /**
     * On each layout change of the start bar: with the map ready, the bar is moved up by its full
     * height, so it stays hidden above its position after every relayout; otherwise update() is
     * called on the insets provider, because the bar's measured height feeds the top inset in
     * createMapConfig.
     */
    private final LayoutChangeListener startLayoutListener = new LayoutChangeListener() {
        @Override
        public void onLayoutChanged() {
            MapHost mapHost = getMapHost();
            InsetsProvider insetsProvider = getInsetsProvider();
            if (mapHost != null && mapHost.isMapReady()) {
                startAppBar.setTranslationY(-startAppBar.getHeight());
            } else if (insetsProvider != null) {
                insetsProvider.update();
            }
        }
    };

    /**
     * Same handling as startLayoutListener, for the end bar used in split screen.
     */
    private final LayoutChangeListener endLayoutListener = new LayoutChangeListener() {
        @Override
        public void onLayoutChanged() {
            MapHost mapHost = getMapHost();
            InsetsProvider insetsProvider = getInsetsProvider();
            if (mapHost != null && mapHost.isMapReady()) {
                endAppBar.setTranslationY(-endAppBar.getHeight());
            } else if (insetsProvider != null) {
                insetsProvider.update();
            }
        }
    };

    /**
     * Stores the collapse distance as a positive number. Insets are recomputed only when the bar
     * is fully expanded or fully collapsed, meaning the offset equals 0 or the total scroll range. A repeated offset
     * returns early.
     */
    private void onStartAppBarOffsetChanged(AppBarLayout layout, int verticalOffset) {
        if (startAppBarOffset == Math.abs(verticalOffset)) {
            return;
        }

        startAppBarOffset = Math.abs(verticalOffset);

        InsetsProvider insetsProvider = getInsetsProvider();
        if (insetsProvider != null) {
            if (startAppBarOffset == 0 || startAppBarOffset == startAppBar.getTotalScrollRange()) {
                insetsProvider.update();
            }
        }
    }

    /**
     * Mirrors onStartAppBarOffsetChanged for the end bar. With a scroll range of 120, offsets of
     * -40 and -80 only store the value, while 0 and -120 also call update().
     */
    private void onEndAppBarOffsetChanged(AppBarLayout layout, int verticalOffset) {
        if (endAppBarOffset == Math.abs(verticalOffset)) {
            return;
        }

        endAppBarOffset = Math.abs(verticalOffset);

        InsetsProvider insetsProvider = getInsetsProvider();
        if (insetsProvider != null) {
            if (endAppBarOffset == 0 || endAppBarOffset == endAppBar.getTotalScrollRange()) {
                insetsProvider.update();
            }
        }
    }

    /**
     * Re-applies selectedTag as a non-user action, always updating the view and updating insets
     * only when updateInsets is set; an unknown tag changes nothing and notifies no listener.
     * Clicks are then enabled. In split screen the navigation control is hidden and the end layout
     * is shown; otherwise the start layout is shown and releaseMap runs. Nothing happens while
     * navController is null; onViewCreated creates it just before its own call.
     */
    public final void refreshNavigation(boolean updateInsets) {
        if (navController != null) {
            navController.applySelection(selectedTag, false, true, updateInsets);
            navController.setClickEnabled(true);

            if (isSplitScreenActive()) {
                navController.hideNavigation();
                showEndLayout();
            } else {
                showStartLayout();
                releaseMap();
            }
        }
    }

    /**
     * Depends only on the tablet-layout check of the activity; it is false while no activity is
     * attached.
     */
    public boolean isSplitScreenActive() {
        FragmentActivity activity = getActivity();
        return activity != null
                && ViewHelpers.isTabletLayout(activity);
    }

    @Override
    public SpeedDialOptions createMapConfig() {
        SpeedDialOptions config = super.createMapConfig();
        SpeedDialOptions.Builder builder = config.toBuilder();

        Context context = getContext();
        MapHost mapHost = getMapHost();

        // Without a context or a map host, the base config comes back unchanged.
        if (context == null || mapHost == null) {
            return builder.build();
        }

        boolean isSplitScreen = isSplitScreenActive();
        // The start inset reserves room for the side pane only in split screen while the map is
        // not ready; otherwise it is 0.
        builder.setInsetStart(isSplitScreen && !mapHost.isMapReady() ? ViewHelpers.getPaneWidth(context) : 0);

        OoiElevationProfileView profileView = getElevationProfileView();
        HorizontalScrollView filterBar = getFilterBar();

        int totalInsetHeight = 0;

        boolean isFullscreen = mapHost.isMapReady() || !isSplitScreenActive();
        ViewHelpers.applyPanePadding(getActivity(), profileView, isFullscreen);

        // The top inset starts as the visible part of the active bar plus the current top offset,
        // and the scroll offset counts only when the bar can scroll. Example: a 200 px bar with a
        // 120 px scroll range, fully collapsed (offset 120), and a 60 px top offset gives 200 -
        // 120 + 60 = 140.
        if (isSplitScreenActive() && endAppBar != null) {
            int offset = endAppBar.getTotalScrollRange() > 0 ? endAppBarOffset : 0;
            totalInsetHeight += (endAppBar.getMeasuredHeight() - offset + builder.getOffsetTop());
            builder.setInsetTop(totalInsetHeight);
        } else if (startAppBar != null) {
            int offset = startAppBar.getTotalScrollRange() > 0 ? startAppBarOffset : 0;
            totalInsetHeight += (startAppBar.getMeasuredHeight() - offset + builder.getOffsetTop());
            builder.setInsetTop(totalInsetHeight);
        }

        // Height of the last visible banner, used as the filter bar translation when the map is ready
        int bannerHeight = 0;

        // Status banner
        LinearLayout statusBannerLayout = getStatusBanner();
        // Each visible view from here on is stacked under the ones before it, and its height is
        // added to both the top inset and the top offset. While the map is not ready, each view is
        // translated by remainingHeight, which is the top inset so far minus the status bar. With
        // an inset of 140 and a 60 px status bar, the status banner moves down 80, and a 50 px
        // banner then puts the next view at 130.
        if (statusBannerLayout != null && statusBannerLayout.getVisibility() == View.VISIBLE) {
            // Cancelling first stops an earlier translation before the new target starts.
            statusBannerLayout.animate().cancel();
            float statusBannerTA = getMapHost().isMapReady() ? 0f : builder.remainingHeight(getActivity());
            statusBannerLayout.animate().translationY(statusBannerTA).start();

            int statusBannerH = statusBannerLayout.getMeasuredHeight();
            bannerHeight = statusBannerH;
            builder.setInsetTop(builder.getInsetTop() + statusBannerH);
            builder.setOffsetTop(builder.getOffsetTop() + statusBannerH);
        }

        // Spot heights banner
        LinearLayout spotHeightsBannerLayout = getSpotHeightsBanner();
        if (spotHeightsBannerLayout != null && spotHeightsBannerLayout.getVisibility() == View.VISIBLE) {
            spotHeightsBannerLayout.animate().cancel();
            float ta = getMapHost().isMapReady() ? 0f : builder.remainingHeight(getActivity());
            spotHeightsBannerLayout.animate().translationY(ta).start();

            int bannerH = spotHeightsBannerLayout.getMeasuredHeight();
            bannerHeight = bannerH;
            builder.setInsetTop(builder.getInsetTop() + bannerH);
            builder.setOffsetTop(builder.getOffsetTop() + bannerH);
        }

        // Height of the filter bar, used as the profile translation when the map is ready
        int filterBarHeight = 0;

        // Filter bar
        if (filterBar != null && filterBar.getVisibility() == View.VISIBLE) {
            filterBar.animate().cancel();
            float filterBarTA = getMapHost().isMapReady() ? bannerHeight : builder.remainingHeight(getActivity());
            filterBar.animate().translationY(filterBarTA).start();

            int filterBarH = filterBar.getMeasuredHeight();
            filterBarHeight = filterBarH;
            builder.setInsetTop(builder.getInsetTop() + filterBarH);
            builder.setOffsetTop(builder.getOffsetTop() + filterBarH);
        }

        // Elevation profile
        if (profileView != null && profileView.getVisibility() == View.VISIBLE) {
            profileView.animate().cancel();
            float profileTA = getMapHost().isMapReady() ? filterBarHeight : builder.remainingHeight(getActivity());
            profileView.animate().translationY(profileTA).start();

            // With the drawer open, the profile's drawer, handle and pager heights are counted;
            // when it is closed, only its header is.
            int profileH = profileView.isDrawerOpen()
                    ? profileView.getDrawerHeight() + profileView.getHandlerHeight() + profileView.getPagerHeight()
                    : profileView.getHeaderHeight();
            builder.setInsetTop(builder.getInsetTop() + profileH);
            builder.setOffsetTop(builder.getOffsetTop() + profileH);
        }

        // Interactivity stays on only if it was already true (null counts as false) and no
        // elevation profile should be shown.
        builder.setInteractive(builder.isInteractive() && !shouldShowElevationProfile());

        return builder.build();
    }


    @Override
    public void releaseMap() {
        // The superclass releases the map only in split screen, before a controller exists, or
        // while the map item is selected; in the single-pane layout with another item selected,
        // the bottom bar is hidden instead.
        if ((isSplitScreenActive() || getNavController() == null || getNavController().isSelected(NAVIGATION_ITEM_MAP))) {
            super.releaseMap();
        } else {
            setBottomBarVisible(false);
        }
    }

    @Override
    public void onMapEvent(MapFragment map, MapFragment.MapEvent event) {
        super.onMapEvent(map, event);

        // Fullscreen and download events slide the surrounding views out and back. In split screen
        // the start pane moves left by its width, the end bar moves up by its height and the end
        // layout widens to full width, and the reverse events restore width minus pane. In the
        // single-pane layout only the start bar moves. Other events do nothing here.
        switch (event) {
            case FULLSCREEN_ENABLED:
            case DOWNLOAD_SHOW:
                if (isSplitScreenActive()) {
                    startSplitLayout.animate().translationX(-startSplitLayout.getMeasuredWidth()).start();
                    endAppBar.animate().translationY(-endAppBar.getHeight()).start();
                    ViewHelpers.setMatchParentWidth(endSplitLayout, 1);
                } else {
                    startAppBar.animate().translationY(-startAppBar.getHeight()).start();
                }
                break;
            case FULLSCREEN_DISABLED:
            case DOWNLOAD_HIDE:
                if (isSplitScreenActive()) {
                    startSplitLayout.animate().translationX(0).start();
                    endAppBar.animate().translationY(0).start();
                    ViewHelpers.setWidthMinusPane(endSplitLayout, Gravity.END);
                } else {
                    startAppBar.animate().translationY(0).start();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onViewCreated, so the selection and each bar's collapse state survive
        // recreation.
        outState.putString(PARAM_STATE_SELECTED_NAVIGATION_ITEM_TAG, selectedTag);
        outState.putInt(PARAM_STATE_APP_BAR_START_OFFSET, startAppBarOffset);
        outState.putInt(PARAM_STATE_APP_BAR_END_OFFSET, endAppBarOffset);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Offsets are restored before refreshNavigation runs below, because showStartLayout and
        // showEndLayout expand or collapse the bars from them.
        if (savedInstanceState != null) {
            startAppBarOffset = savedInstanceState.getInt(PARAM_STATE_APP_BAR_START_OFFSET, 0);
            endAppBarOffset = savedInstanceState.getInt(PARAM_STATE_APP_BAR_END_OFFSET, 0);
        }

        // A tag already set on the field wins over saved state; an absent saved tag falls back to
        // getDefaultTag.
        if (this.selectedTag == null) {
            if (savedInstanceState != null) {
                this.selectedTag = savedInstanceState.getString(PARAM_STATE_SELECTED_NAVIGATION_ITEM_TAG, getDefaultTag());
            } else {
                this.selectedTag = getDefaultTag();
            }
        }

        MapHost mapHost = getMapHost();
        if (mapHost.isMapReady()) {
            // reset selection if the map is active
            if (!NAVIGATION_ITEM_MAP.equals(this.selectedTag)) {
                this.selectedTag = NAVIGATION_ITEM_MAP;
            }
        }

        // These lookups must come before createNavController and refreshNavigation, since the
        // layouts that refreshNavigation shows use these views.
        startAppBar = view.findViewById(R.id.app_bar_start);
        endAppBar = view.findViewById(R.id.app_bar_end);
        ViewHelpers.setAppBarForceDark(startAppBar);
        ViewHelpers.setAppBarForceDark(endAppBar);

        startSplitLayout = view.findViewById(R.id.split_screen_layout_start);
        endSplitLayout = view.findViewById(R.id.split_screen_layout_end);

        navController = createNavController();
        refreshNavigation(false);
    }

    public void showStartLayout() {
        if (endAppBar != null) {
            endAppBar.setVisibility(View.GONE);
        }
        if (startAppBar != null) {
            // The bar is expanded without animation when the stored offset is 0 and collapsed
            // otherwise. Each listener is removed before it is added, so repeated calls leave
            // exactly one registration.
            startAppBar.setExpanded(startAppBarOffset == 0, false);
            startAppBar.removeOnOffsetChangedListener(startOffsetListener);
            startAppBar.addOnOffsetChangedListener(startOffsetListener);
            startAppBar.removeOnLayoutChangeListener(startLayoutListener);
            startAppBar.addOnLayoutChangeListener(startLayoutListener);
        }
        // Both panes take the full width, and any slide of the start layout is undone.
        if (startSplitLayout != null && endSplitLayout != null) {
            startSplitLayout.setTranslationX(0);
            ViewHelpers.setMatchParentWidth(startSplitLayout, 1);
            ViewHelpers.setMatchParentWidth(endSplitLayout, 1);
        }
    }

    public void showEndLayout() {
        if (endAppBar != null) {
            endAppBar.setVisibility(View.VISIBLE);
            endAppBar.setExpanded(endAppBarOffset == 0, false);
            endAppBar.removeOnOffsetChangedListener(endOffsetListener);
            endAppBar.addOnOffsetChangedListener(endOffsetListener);
            endAppBar.removeOnLayoutChangeListener(endLayoutListener);
            endAppBar.addOnLayoutChangeListener(endLayoutListener);
        }

        if (startSplitLayout != null && endSplitLayout != null) {
            // The start layout gets the pane width. With the map ready it is slid left by that
            // width and the end layout spans the full width; otherwise the end layout fills the
            // width beside the pane.
            ViewHelpers.setWidthToPane(startSplitLayout, Gravity.START);

            MapHost mapHost = getMapHost();
            if (mapHost.isMapReady()) {
                ViewHelpers.setMatchParentWidth(endSplitLayout, 1);
                startSplitLayout.setTranslationX(-ViewHelpers.getPaneWidth(requireContext()));
            } else {
                ViewHelpers.setWidthMinusPane(endSplitLayout, Gravity.END);
                startSplitLayout.setTranslationX(0);
            }

            View snippetsContainer = getSnippetsContainer();
            if (snippetsContainer != null) {
                ViewHelpers.setWidthToPane(snippetsContainer, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    public void refreshNavigationAnimated() {
        refreshNavigation(true);
    }

    /**
     * Subclasses supply the controller, and the tag used when neither the field nor saved state
     * provides one.
     */
    public abstract NavItemController createNavController();

    public abstract String getDefaultTag();

    public NavItemController getNavController() {
        return navController;
    }

    public AppBarLayout getStartAppBar() {
        return startAppBar;
    }

    public AppBarLayout getEndAppBar() {
        return endAppBar;
    }

    public void setNavigationItemListener(NavigationItemListener l) {
        this.navigationItemListener = l;
    }

    /**
     * Called after each applySelection that finds its tag, with the new tag, the previous tag
     * (null on the first selection) and whether a user action caused it; it also fires when the
     * same tag is applied again.
     */
    public interface NavigationItemListener {
        void onItemSelected(String tag, String previousTag, boolean fromUser);
    }

    /**
     * Holds a text resource, an icon resource and the identifying tag. It does not override
     * equals, so the controllers compare items by identity.
     */
    public static class NavItem {
        public final int textRes;
        public final int iconRes;
        public final String tag;

        public NavItem(int textRes, int iconRes, String tag) {
            this.textRes = textRes;
            this.iconRes = iconRes;
            this.tag = tag;
        }

        public static String getTag(NavItem item) {
            return item.tag;
        }

        public static int getTextRes(NavItem item) {
            return item.textRes;
        }

        public static int getIconRes(NavItem item) {
            return item.iconRes;
        }
    }

    /**
     * Inner class so it can write the fragment's selectedTag and reach its listener and insets
     * provider. Subclasses render the items, while this class keeps the selected item and turns a
     * tag into a selection.
     */
    public abstract class NavItemController {
        public boolean initialized;
        public final List<NavItem> items;
        public NavItem selected;
        public boolean hidden;

        public abstract void setClickEnabled(boolean enabled);

        public abstract void updateView(NavItem item);

        public abstract void collapseView();

        public abstract void hideView();

        public void hideNavigation() {
            hidden = true;
            hideView();
        }

        /** True once the navigation was hidden (split screen), so tab switches are skipped. */
        public boolean isHidden() {
            return hidden;
        }

        public NavItemController(List<NavItem> items) {
            // Copies the list, so later changes to the caller's list do not affect the items.
            this.items = new ArrayList<>(items);
        }

        /**
         * Linear search that returns the first item with an equal tag, or null when none matches.
         */
        public final NavItem findItemByTag(String tag) {
            for (NavItem item : items) {
                if (NavItem.getTag(item).equals(tag)) {
                    return item;
                }
            }
            return null;
        }

        public void initialize() {
            collapseView();
            this.initialized = true;
        }

        public String getSelectedTag() {
            return selected != null ? NavItem.getTag(selected) : null;
        }

        /**
         * Order matters: selected is assigned before updateView, so a view callback that asks
         * isSelected already sees the new item. selectedTag is then synced, the insets provider is
         * updated only when updateInsets is set, and the listener is notified last with the old
         * tag. An unknown tag leaves everything untouched.
         */
        public void applySelection(String tag, boolean fromUser, boolean updateView, boolean updateInsets) {
            NavItem newItem = findItemByTag(tag);
            if (newItem != null) {
                String old = selected != null ? NavItem.getTag(selected) : null;
                selected = newItem;
                if (updateView) {
                    updateView(newItem);
                }
                selectedTag = NavItem.getTag(selected);
                InsetsProvider insetsProvider = getInsetsProvider();
                if (insetsProvider != null && updateInsets) {
                    insetsProvider.update();
                }

                if (navigationItemListener != null) {
                    navigationItemListener.onItemSelected(NavItem.getTag(selected), old, fromUser);
                }
            }
        }

        public NavItem getSelectedItem() {
            return selected;
        }

        public boolean isSelected(String tag) {
            return selected != null && NavItem.getTag(selected).equals(tag);
        }

        /** The name MapSearchFragment asks by: whether the item with the tag is the selected one. */
        public boolean isActive(String tag) {
            return isSelected(tag);
        }

        /**
         * Always updates both the view and the insets; fromUser is passed through to the listener.
         */
        public void selectAndNotify(String tag, boolean fromUser) {
            selectAndUpdate(tag, fromUser, true);
        }

        public boolean isInitialized() {
            return initialized;
        }

        public void selectAndUpdate(String tag, boolean fromUser, boolean updateView) {
            applySelection(tag, fromUser, updateView, true);
        }
    }

    public class TabNavItem extends NavItemController implements TabLayout.OnTabSelectedListener {
        public final TabLayout tabLayout;

        /**
         * Uses one text color for selected and unselected tabs. One tab is created per item in
         * list order, tagged with the item's tag so that updateView and onTabSelected can map tabs
         * back to items, and an icon is set only for a non-zero resource. The selection listener
         * is attached in setClickEnabled, not here.
         */
        public TabNavItem(TabLayout tabLayout, List<NavItem> items) {
            super(items);
            this.tabLayout = tabLayout;

            tabLayout.setTabTextColors(getResources().getColor(R.color.customer_colors__app_bar_text), getResources().getColor(R.color.customer_colors__app_bar_text));

            for (NavItem item : items) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(NavItem.getTextRes(item));
                if (NavItem.getIconRes(item) != 0) {
                    tab.setIcon(NavItem.getIconRes(item));
                }
                tab.setTag(NavItem.getTag(item));
                tabLayout.addTab(tab);
            }
        }

        @Override
        public void updateView(NavItem item) {
            if (tabLayout != null) {
                // Stops at the first tab whose tag equals the item's tag.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (NavItem.getTag(item).equals(tab.getTag())) {
                        // Because applySelection assigns selected before calling updateView, the
                        // onTabSelected callback that select() can fire finds the tag already
                        // selected and does not select again.
                        tab.select();
                        break;
                    }
                }
            }
        }

        @Override
        public void hideView() {
            tabLayout.setVisibility(View.GONE);
        }

        @Override
        public void collapseView() {
            tabLayout.setVisibility(View.GONE);
        }

        @Override
        public void setClickEnabled(boolean enabled) {
            tabLayout.setEnabled(enabled);

            // Removing first keeps exactly one registration across repeated calls; disabling keeps
            // the listener but disables the layout.
            if (enabled) {
                tabLayout.removeOnTabSelectedListener(this);
                tabLayout.addOnTabSelectedListener(this);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // No-op
        }

        /**
         * A tab whose tag is non-null and not already the selected item is selected as a user
         * action without updateView. The insets
         * are still recomputed.
         */
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Object tag = tab.getTag();
            if (tag != null && !isSelected((String) tag)) {
                selectAndUpdate((String) tag, true, false);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // No-op
        }
    }

    /**
     * Two-item toggle on a single card: the card shows the item that a click would switch to, and
     * a click selects the other item as a user action.
     */
    public class CardNavItem extends NavItemController {
        public final NavItem firstItem;
        public final NavItem secondItem;
        public final CardTextView card;

        /**
         * Nothing happens until an item is selected; the identity comparison works because
         * findItemByTag returns the same instances this constructor stored.
         */
        private void onItemClicked(View v) {
            NavItem selectedItem = getSelectedItem();
            if (selectedItem != null) {
                if (selectedItem.equals(firstItem)) {
                    selectAndNotify(NavItem.getTag(secondItem), true);
                } else {
                    selectAndNotify(NavItem.getTag(firstItem), true);
                }
            }
        }

        @Override
        public void updateView(NavItem item) {
            // With the first item selected the card offers the second, and otherwise it offers the
            // first.
            if (item.equals(firstItem)) {
                card.setText(NavItem.getTextRes(secondItem));
                card.setImageResource(NavItem.getIconRes(secondItem));
            } else {
                card.setText(NavItem.getTextRes(firstItem));
                card.setImageResource(NavItem.getIconRes(firstItem));
            }
        }

        @Override
        public void hideView() {
            card.setVisibility(View.INVISIBLE);
        }

        @Override
        public void collapseView() {
            card.setVisibility(View.INVISIBLE);
        }

        @Override
        public void setClickEnabled(boolean enabled) {
            card.setEnabled(enabled);
            if (enabled) {
                // Each enabling call replaces the click listener; a disabled card keeps it but is
                // disabled.
                card.setOnClickListener(v -> onItemClicked(v));
            }
        }

        public CardNavItem(CardTextView card, NavItem first, NavItem second) {
            super(Arrays.asList(first, second));
            this.firstItem = first;
            this.secondItem = second;
            this.card = card;
        }
    }

    /**
     * Same two-item toggle as CardNavItem, on a floating action button that shows only the other
     * item's icon and hides with GONE rather than INVISIBLE.
     */
    public class FabNavItem extends NavItemController {
        public final NavItem firstItem;
        public final NavItem secondItem;
        public final FloatingActionButton button;

        private void onItemClicked(View v) {
            NavItem selectedItem = getSelectedItem();
            if (selectedItem != null) {
                if (selectedItem.equals(firstItem)) {
                    selectAndNotify(NavItem.getTag(secondItem), true);
                } else {
                    selectAndNotify(NavItem.getTag(firstItem), true);
                }
            }
        }

        @Override
        public void updateView(NavItem item) {
            if (item.equals(firstItem)) {
                button.setImageResource(NavItem.getIconRes(secondItem));
            } else {
                button.setImageResource(NavItem.getIconRes(firstItem));
            }
        }

        @Override
        public void hideView() {
            button.setVisibility(View.GONE);
        }

        @Override
        public void collapseView() {
            button.setVisibility(View.GONE);
        }

        @Override
        public void setClickEnabled(boolean enabled) {
            button.setEnabled(enabled);
            if (enabled) {
                button.setOnClickListener(v -> onItemClicked(v));
            }
        }

        public FabNavItem(FloatingActionButton button, NavItem first, NavItem second) {
            super(Arrays.asList(first, second));
            this.firstItem = first;
            this.secondItem = second;
            this.button = button;
        }
    }
}
