/*
 * Shows a list of object snippets in a RecyclerView whose data source, layout mode, orientation,
 * padding, decorations and click rules come from an arguments Bundle written by the nested
 * builder. onCreate copies those settings, or the saved instance state, into public fields;
 * onCreateView applies them to the adapter and RecyclerView; onSaveInstanceState writes them back
 * under the same keys. The adapter reports clicks, action-mode menu items and social actions back
 * to this fragment. Deletes and restores change the view model's items at once and can be undone
 * from a snackbar until it is dismissed. An optional carousel loop on a main-thread Handler moves
 * snapped items forward every five seconds, and delegate fields receive clicks, action mode
 * events, load results and the item where scrolling stopped.
 */
package app.ui.decoration;

import basket.BasketActions;
import app.action.OoiAction;
import app.compat.ContextColors;
import app.dialog2.AlertDialogFragment;
import app.util.DimensionUtils;
import app.extensions.FragmentUtilsKt;
import app.extensions.OoiExtensionsKt;
import app.format.FormattedText;
import app.image.ImageDownloadDialog;
import app.livedata.PagerLiveData;
import app.membership.MembershipGuards;
import app.menu.OoiNavigation;
import app.pages.BaseOoiListFragment;
import app.pages.EmptyStateBuilder;
import app.pages.ListDefaults;
import app.map.features.PagerData;
import ui.header.DividerDecoration;
import ui.header.GroupDividerDecoration;
import ui.header.PagingRecyclerViewAdapter;
import androidx.appcompat.view.ActionMode;
import app.ui.IconImageProvider;
import app.viewmodel.BaseDetailViewModel;
import app.viewmodel.ChallengeSignupViewModel;
import app.viewmodel.OoiSnippetListViewModel;
import app.log.ViewHelpers;
import app.image.ImageViewHelper;
import app.ooi.source.AdsCampaignLoader;
import app.ooi.source.AvalancheReportLoader;
import app.ooi.source.BasketOoiDataSource;
import app.ooi.source.ContentQueryOoiDataSource;
import app.ooi.source.FilterSearchQuery;
import app.ooi.source.IdDataSource;
import app.ooi.source.ImagesOoiDataSource;
import app.ooi.source.NearbyQueryOoiDataSource;
import app.ooi.source.OfflineMapsOoiDataSource;
import app.ooi.source.OoiDataSource;
import app.ooi.source.ProjectBasketsOoiDataSource;
import app.ooi.source.RelatedOoiDataSource;
import app.ooi.source.RepositoryQueryLoader;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.nearby.NearbyQuery;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.pelvanix.Buddy;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.pelvanix.PelvaNixPreferences;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DividerStyle;
import com.zendelix.showcase.offline.OfflineSnippetFilter;

import de.geomobile.tourinfo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * Fragment for a list of OoiSnippets, created and configured with the {@link SnippetListBuilder}.
 * <p>
 * The orientation defines the scrolling direction of the list.
 */
public class SnippetListFragment extends BaseOoiListFragment<OoiSnippet, OoiSnippetAdapter> implements BasketActions.BasketListener, OoiSnippetAdapter.OnSnippetClickListener, OoiSnippetAdapter.SnippetActionModeListener, IconImageProvider.ImageUrlListener, OoiSnippetAdapter.SnippetClickFilter, SnippetActionListener, AlertDialogFragment.ButtonClickListener {

    /**
     * Social operations an item view can request through onSnippetAction; none of them runs until
     * MembershipGuards reports a user, and the actual work happens in onSocialActionResult.
     */
    public enum SocialAction {
        CHALLENGE_SIGNUP, SOCIAL_GROUP_JOIN, SOCIAL_GROUP_LEAVE, SOCIAL_GROUP_REQUEST, SOCIAL_GROUP_ACCEPT, SOCIAL_FOLLOW, SOCIAL_UNFOLLOW
    }

    /**
     * The argument key and the saved-state key are the same string, so onCreate reads the
     * orientation under one name whether it comes from the arguments or from a saved Bundle.
     */
    private static final String ARG_ORIENTATION = "orientation";
    private static final String STATE_ORIENTATION = ARG_ORIENTATION;

    /**
     * Shared key for the mode; note that onSaveInstanceState stores layoutMode under it, while the
     * builder stores its mode field, and onCreate passes whichever it finds through
     * ListDefaults.toLayoutMode.
     */
    private static final String ARG_MODE = "mode";
    private static final String STATE_MODE = ARG_MODE;

    /**
     * Key for the Parcelable OoiDataSource that createArguments writes; the delete action reads it
     * back to tell an offline maps source apart from every other source.
     */
    private static final String ARG_DATA_SOURCE = "ooi_data_source";

    // Content
    public int orientation;
    /**
     * Holds the value returned by ListDefaults.toLayoutMode, and the numeric checks in
     * createLayoutManager, createAdapter and onCreateView all compare against this converted value
     * rather than the raw mode argument.
     */
    public int layoutMode;
    /**
     * Stored as a colour resource id, not a colour value: onCreateView resolves it through
     * ContextColors, and Color.TRANSPARENT (0) means no background is applied at all.
     */
    public int backgroundColor;
    /**
     * Passed unchanged to the adapter constructor; like backgroundColor it defaults to
     * Color.TRANSPARENT when neither arguments nor saved state supply it.
     */
    public int itemBackgroundColor;

    // List behavior
    public boolean autoHideIfEmpty;
    /**
     * Gate for the carousel as well as snapping: setAutoScroll returns at once while this is
     * false, so carouselItemSnappingEnabled alone never starts the loop.
     */
    public boolean itemSnappingEnabled;
    /**
     * Drives the five-second auto-scroll loop; it is only changed through setAutoScroll once item
     * snapping is on, and the scroll listener reads it to re-arm the timer.
     */
    public boolean carouselItemSnappingEnabled;
    public boolean nestedScrollingEnabled;

    /**
     * Combined with interactionDelegate in canClick, and also pushed to the adapter in
     * onCreateView, so both checks must agree before a click goes through.
     */
    public boolean itemsClickable;
    public boolean itemsLongClickable;
    /**
     * Only the vertical branch of applyOrientation looks at this, and even then the wrapper is
     * added only when the view model says it should load for the current arguments.
     */
    public boolean swipeToRefresh;
    /**
     * Read from the enable_ads argument in every onCreate, even on recreation, because it is not
     * part of the saved state; isAdsEnabled further requires vertical orientation.
     */
    public boolean adsEnabled;

    // Flags for item views
    public boolean showSnippetCopyrights;
    public boolean showSnippetTitles;
    public boolean showDradeZo;

    // RecyclerView properties
    public int[] itemPadding;
    /**
     * Applied as [start, top, end, bottom] through setPaddingRelative; when null, onCreateView
     * uses ListDefaults.defaultRecyclerPadding for the layout mode without storing it here.
     */
    public int[] recyclerPadding;
    public boolean clipToPadding;

    public DividerStyle dividerConfiguration;
    /**
     * Menu resource ids handed to the adapter for its action mode; the builder default is the
     * bookmark menu, and null clears every action menu.
     */
    public int[] actionMenus;
    /**
     * When non-empty in layout mode 2, a CheckmarkDecoration for these ids replaces the usual
     * SnippetDecoration in onCreateView.
     */
    public String[] checkmarkSnippetIds;

    // Scrolling state
    private static final String STATE_RECYCLER_VIEW_HORIZONTAL = "state_recycler_view_horizontal";
    private static final String STATE_RECYCLER_VIEW_VERTICAL = "state_recycler_view_vertical";

    /**
     * Layout manager states are kept per orientation, so a list switched to the other orientation
     * and back restores the scroll position that belongs to that orientation; saveRecyclerState
     * fills only the one for the current orientation.
     */
    public Parcelable horizontalState;
    public Parcelable verticalState;

    /**
     * At most one snackbar is kept; each new one first dismisses the old one, and for the undo
     * snackbars that dismissal is not an action click, so their pending change is committed.
     */
    public Snackbar snackbar;

    /**
     * Main-looper Handler that holds the single pending autoScrollStep; setAutoScroll and
     * onDestroyView clear all of its callbacks before anything new is posted.
     */
    public Handler handler;
    /**
     * Attached to the RecyclerView only while item snapping is on, and detached again by passing
     * null in setItemSnapping.
     */
    public LinearSnapHelper snapHelper;

    /**
     * Assigned in createViewModel and returned there as the base view model, so this field and
     * getViewModel refer to the same instance.
     */
    public OoiSnippetListViewModel snippetViewModel;
    /**
     * Created in onCreate and observed from onActivityCreated; it drives the terms dialog for
     * challenge signups and receives the user's answer in onButtonClick.
     */
    public ChallengeSignupViewModel termsViewModel;

    // Listeners
    @BaseFragment.Delegate
    public SnippetsLoadedListener loadedListener;

    /**
     * May be null; onSnippetClick then drops the click without doing anything else.
     */
    @BaseFragment.Delegate
    public SnippetClickListener clickListener;

    /**
     * Gets the start and end of action mode and the first chance at every action menu item before
     * the built-in handling in onActionItemClicked.
     */
    @BaseFragment.Delegate
    public ActionModeListener actionModeListener;

    /**
     * Only called from scrollListener, which is only attached while item snapping is enabled, so
     * plain lists never notify it.
     */
    @BaseFragment.Delegate
    public VisibleSnippetListener visibleSnippetListener;

    /**
     * When null, only the itemsClickable and itemsLongClickable flags decide; when set, it can
     * veto clicks per snippet but never enable them against those flags.
     */
    @BaseFragment.Delegate
    public InteractionDelegate interactionDelegate;

    /**
     * Change the orientation of the list.
     *
     * @param orientation one of
     *            <ul>
     *            <li>{@link RecyclerView#HORIZONTAL}</li>
     *            <li>{@link RecyclerView#VERTICAL}</li>
     *            </ul>
     */
    public final void applyOrientation(int orientation) {
        // Values other than HORIZONTAL and VERTICAL fall through both branches and leave the
        // field, the layout manager and the view tree untouched.
        if (orientation == RecyclerView.HORIZONTAL) {
            this.orientation = orientation;

            // GridLayoutManager extends LinearLayoutManager, so the grid from createLayoutManager
            // is turned by the first branch as well; any other manager type keeps its orientation.
            RecyclerView.LayoutManager manager = getRecyclerView().getLayoutManager();

            if (manager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) manager).setOrientation(LinearLayoutManager.HORIZONTAL);
            }
            else if (manager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) manager).setOrientation(LinearLayoutManager.HORIZONTAL);
            }

            RecyclerView recyclerView = getRecyclerView();
            ViewGroup.LayoutParams recyclerParams = recyclerView.getLayoutParams();

            // A horizontal list sizes to its tallest item instead of filling the parent, so it can
            // sit inside a taller screen as a single row.
            recyclerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            recyclerView.setLayoutParams(recyclerParams);

            // Horizontal lists never keep the swipe-to-refresh wrapper: the RecyclerView is taken
            // out of it, the wrapper is removed from the content container, and the RecyclerView
            // is put back at index 0 with its own layout params.
            if (recyclerView.getParent() instanceof SwipeRefreshLayout) {
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) recyclerView.getParent();
                swipeRefreshLayout.removeView(recyclerView);

                getContentContainer().removeView(swipeRefreshLayout);
                getContentContainer().addView(recyclerView, 0, recyclerParams);
            }
        }
        else if (orientation == RecyclerView.VERTICAL) {
            this.orientation = orientation;

            RecyclerView.LayoutManager manager = getRecyclerView().getLayoutManager();

            if (manager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) manager).setOrientation(LinearLayoutManager.VERTICAL);
            }
            else if (manager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) manager).setOrientation(LinearLayoutManager.VERTICAL);
            }

            RecyclerView recyclerView = getRecyclerView();
            ViewGroup.LayoutParams recyclerParams = recyclerView.getLayoutParams();

            // A vertical list fills its parent so it can scroll its own content.
            recyclerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            recyclerView.setLayoutParams(recyclerParams);

            // Swipe to refresh needs both the flag and a view model that reports it should load
            // for these arguments; otherwise the RecyclerView stays directly in the content
            // container.
            if (swipeToRefresh && getViewModel().shouldLoad(getArguments())) {
                SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
                // Distance in pixels the user must drag before onRefresh fires.
                swipeRefreshLayout.setDistanceToTriggerSync(600);
                swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

                // A view can have only one parent, so the RecyclerView is removed from the content
                // container before it becomes the wrapper's child; the wrapper then takes index 0
                // of the container with the same layout params.
                getContentContainer().removeView(recyclerView);
                swipeRefreshLayout.addView(recyclerView, recyclerParams);
                getContentContainer().addView(swipeRefreshLayout, 0, recyclerParams);
            }
        }
    }

    /**
     * @return a builder to create a SnippetListFragment
     */
    @NonNull
    public static SnippetListBuilder newBuilder() {
        return new SnippetListBuilder();
    }

    /**
     * @param args filled by the builder
     * @return a builder to create a SnippetListFragment
     */
    @NonNull
    public static SnippetListBuilder builderFrom(@NonNull Bundle args) {
        // Reads every setting back from a Bundle produced by createArguments, so an existing list
        // configuration can be rebuilt and changed before building a new fragment.
        return new SnippetListBuilder(args);
    }

    @Override
    public BaseDetailViewModel<OoiSnippet> createViewModel() {
        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance is
        // returned across configuration changes.
        snippetViewModel = new ViewModelProvider(this).get(OoiSnippetListViewModel.class);
        return snippetViewModel;
    }

    @Override
    public boolean isAdsEnabled() {
        // Ads are never shown in horizontal lists, whatever the enable_ads argument says.
        return adsEnabled && (orientation == RecyclerView.VERTICAL);
    }

    @Override
    public boolean canClick(@NonNull OoiSnippet snippet) {
        // Example: itemsClickable true with a delegate returning false blocks the click;
        // itemsClickable false blocks it without asking the delegate.
        return itemsClickable && (interactionDelegate == null || interactionDelegate.canClick(this, snippet));
    }

    @Override
    public boolean canLongClick(@NonNull OoiSnippet snippet) {
        // Same rule as canClick, but for long clicks that start selection.
        return itemsLongClickable && (interactionDelegate == null || interactionDelegate.canLongClick(this, snippet));
    }

    @Override
    public OoiSnippetAdapter createAdapter() {
        // Works on a local copy so the default padding is not stored in the field, which keeps
        // saved state free of defaults and lets them be recomputed next time.
        int[] itemPadding = this.itemPadding;

        // Default padding if not set as argument
        if (itemPadding == null) {
            itemPadding = ListDefaults.defaultItemPadding(requireContext(), layoutMode);
        }

        // The fragment is the adapter's owner; the click, action and action-mode listeners are set
        // separately in onCreateView.
        OoiSnippetAdapter adapter = new OoiSnippetAdapter(this,
                layoutMode, itemBackgroundColor, showSnippetCopyrights, showSnippetTitles, itemPadding, actionMenus, showDradeZo);

        Bundle argument = getArguments();
        // The builder always writes max_visible_items, -1 by default, so -1 here and there means
        // no limit.
        int limit = -1;

        if (argument != null) {
            limit = getArguments().getInt("max_visible_items", limit);
        }

        // Only non-negative values reach the adapter; -1 leaves its limit untouched, while 0 would
        // pass a limit of zero items.
        if (limit >= 0) {
            adapter.setItemLimit(limit);
        }

        return adapter;
    }

    @NonNull
    @Override
    public RecyclerView.LayoutManager createLayoutManager(@NonNull Context context) {
        // Layout modes 4 and 16 become a grid, but only in vertical lists; every other combination
        // uses the base class manager.
        if ((layoutMode == 4 || layoutMode == 16)
                && (orientation == RecyclerView.VERTICAL)) {

            ViewGroup.LayoutParams params = ListDefaults.itemLayoutParams(context, layoutMode);
            int[] padding = ListDefaults.defaultRecyclerPadding(context, layoutMode);

            // Start plus end padding, used both as the outer margin and as the gap added to every
            // item width.
            int spacing = padding[0] + padding[2];
            int width = getResources().getDisplayMetrics().widthPixels;

            // Example: a screen 1080 px wide, padding 16 on each side (spacing 32) and items 300
            // px wide gives floor(1048 / 332) = floor(3.16) = 3 columns.
            int columns = (int) Math.floor((float)(width - spacing) / (params.width + spacing));

            GridLayoutManager manager = new GridLayoutManager(context, columns);
            // Items whose view type is negative occupy the whole row, all other items one column.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    return (getAdapter().getItemViewType(position) < 0) ? columns : 1;
                }

            });

            return manager;
        }
        else {
            // Other modes, and modes 4 and 16 in horizontal lists, use the base class layout
            // manager.
            return super.createLayoutManager(context);
        }
    }

    // One step of the loop that goes over each snippet
    public final void autoScrollStep() {
        // Runs from the Handler after a delay, so the view or adapter may already be gone; the
        // step then ends without rescheduling.
        RecyclerView recyclerView = getRecyclerView();
        OoiSnippetAdapter adapter = getAdapter();

        if ((recyclerView == null || adapter == null)) {
            return;
        }

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();

        // Needs findFirstVisibleItemPosition, so only linear managers, grids included, can
        // auto-scroll; others end the loop here.
        if (!(manager instanceof LinearLayoutManager)) {
            return;
        }

        // Example with 10 items: first visible 3 gives next 4, which is smoothly scrolled to;
        // first visible 8 gives next 9, which is not below 9, so the list jumps back to position
        // 0.
        int position = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
        int nextPosition = position + 1;

        // NO_POSITION is -1, so this only returns when the first visible position itself is -2.
        if (nextPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // The wrap happens when the next item would be the last one, so the loop restarts one step
        // before the true end of the list.
        if (nextPosition >= adapter.getItemCount() - 1) {
            recyclerView.scrollToPosition(0);
        }
        else {
            recyclerView.smoothScrollToPosition(nextPosition);
        }

        // Schedules the next step in five seconds, which turns this single step into a loop until
        // setAutoScroll(false), disabled snapping or onDestroyView clears the Handler.
        setAutoScroll(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // termsViewModel is created in onCreate, which runs before this callback, so it is always
        // present here.
        termsViewModel.getSignupState().observe(getLifecycleOwner(), this::showTermsDialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A main-looper Handler runs the auto-scroll steps on the UI thread, where RecyclerView
        // calls are allowed.
        handler = new Handler(Looper.getMainLooper());
        snapHelper = new LinearSnapHelper();

        // Initialize defaults
        orientation = RecyclerView.VERTICAL;
        // These defaults hold when there are no arguments and no saved state; the same values
        // appear as fallbacks in the reads below.
        nestedScrollingEnabled = true;
        itemsClickable = true;
        itemsLongClickable = true;
        showSnippetTitles = true;
        showSnippetCopyrights = true;
        showDradeZo = false;
        backgroundColor = Color.TRANSPARENT;
        itemBackgroundColor = Color.TRANSPARENT;

        Bundle arguments = getArguments();
        // Missing arguments or a missing key both enable ads; the builder writes the key
        // explicitly.
        adsEnabled = (arguments == null || arguments.getBoolean("enable_ads", true));
        clipToPadding = false;

        // Raw mode before conversion; 2 is also the builder's default mode.
        int mode = 2;

        // Saved state wins over arguments, so settings changed at run time, such as orientation or
        // snapping, survive recreation.
        if (savedInstanceState != null) {
            // Restore saved values over defaults
            autoHideIfEmpty = savedInstanceState.getBoolean("auto_hide_if_empty", false);
            orientation = savedInstanceState.getInt(STATE_ORIENTATION, RecyclerView.VERTICAL);
            mode = savedInstanceState.getInt(STATE_MODE, 2);

            backgroundColor = savedInstanceState.getInt("background_color", Color.TRANSPARENT);
            itemBackgroundColor = savedInstanceState.getInt("item_background_color", Color.TRANSPARENT);

            itemSnappingEnabled = savedInstanceState.getBoolean("item_snapping_enabled", false);
            carouselItemSnappingEnabled = savedInstanceState.getBoolean("carousel_item_snapping_enabled", false);

            nestedScrollingEnabled = savedInstanceState.getBoolean("nested_scrolling_enabled", true);

            itemsClickable = savedInstanceState.getBoolean("items_clickable", true);
            itemsLongClickable = savedInstanceState.getBoolean("items_long_clickable", true);

            // When the key is absent, swipe to refresh defaults to true, matching the builder
            // default.
            swipeToRefresh = savedInstanceState.getBoolean("swipe_to_refresh", true);

            horizontalState = savedInstanceState.getParcelable(STATE_RECYCLER_VIEW_HORIZONTAL);
            verticalState = savedInstanceState.getParcelable(STATE_RECYCLER_VIEW_VERTICAL);

            itemPadding = savedInstanceState.getIntArray("item_padding");
            recyclerPadding = savedInstanceState.getIntArray("recyclerview_padding");
            clipToPadding = savedInstanceState.getBoolean("recyclerview_clip_to_padding", false);

            dividerConfiguration = savedInstanceState.getParcelable("divider_configuration");
            actionMenus = savedInstanceState.getIntArray("action_menus");

            // These three reads have no explicit default and yield false when the key is absent;
            // onSaveInstanceState always writes them, so a Bundle from this fragment has them.
            showSnippetCopyrights = savedInstanceState.getBoolean("show_snippet_copyrights");
            showSnippetTitles = savedInstanceState.getBoolean("show_snippet_titles");
            showDradeZo = savedInstanceState.getBoolean("show_audio_guide");

            // Null when no ids were saved; onCreateView then falls back to the plain snippet
            // decoration.
            checkmarkSnippetIds = savedInstanceState.getStringArray("snippet_ids_with_checkmark_overlay");
        }
        else {
            // A first start has no scroll positions to restore for either orientation.
            horizontalState = null;
            verticalState = null;

            // Without arguments every field keeps the defaults set above.
            if (arguments != null) {
                autoHideIfEmpty = arguments.getBoolean("auto_hide_if_empty", false);
                orientation = arguments.getInt(ARG_ORIENTATION, RecyclerView.VERTICAL);
                mode = arguments.getInt(ARG_MODE, 2);

                backgroundColor = arguments.getInt("background_color", Color.TRANSPARENT);
                itemBackgroundColor = arguments.getInt("item_background_color", Color.TRANSPARENT);

                itemSnappingEnabled = arguments.getBoolean("item_snapping_enabled", false);
                carouselItemSnappingEnabled = arguments.getBoolean("carousel_item_snapping_enabled", false);

                nestedScrollingEnabled = arguments.getBoolean("nested_scrolling_enabled", true);

                itemsClickable = arguments.getBoolean("items_clickable", true);
                itemsLongClickable = arguments.getBoolean("items_long_clickable", true);

                swipeToRefresh = arguments.getBoolean("swipe_to_refresh", true);

                itemPadding = arguments.getIntArray("item_padding");
                recyclerPadding = arguments.getIntArray("recyclerview_padding");
                clipToPadding = arguments.getBoolean("recyclerview_clip_to_padding", false);

                dividerConfiguration = arguments.getParcelable("divider_configuration");
                actionMenus = arguments.getIntArray("action_menus");

                showSnippetCopyrights = arguments.getBoolean("show_snippet_copyrights", true);
                showSnippetTitles = arguments.getBoolean("show_snippet_titles", true);
                showDradeZo = arguments.getBoolean("show_audio_guide", false);

                checkmarkSnippetIds = arguments.getStringArray("snippet_ids_with_checkmark_overlay");
            }
        }

        // Adjust mode constants
        layoutMode = ListDefaults.toLayoutMode(mode);

        // Must exist before onActivityCreated observes its signup state and before onButtonClick
        // or onSocialActionResult use it.
        termsViewModel = new ViewModelProvider(this).get(ChallengeSignupViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class creates the RecyclerView and adapter here; every getAdapter and
        // getRecyclerView call below depends on that having happened first.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter keeps its own click flags; canClick and canLongClick add the per-snippet
        // check through the click filter.
        getAdapter().setClickable(itemsClickable);
        getAdapter().setLongClickable(itemsLongClickable);
        getAdapter().setClickFilter(this);
        getAdapter().setClickListener(this);
        getAdapter().setActionListener(this);
        getAdapter().setActionModeListener(this);

        // Ad intervals
        if (isAdsEnabled()) {
            // Both intervals are only passed to the adapter when isAdsEnabled holds, that is for
            // vertical lists with ads enabled.
            getAdapter().setAdInterval(6);
            getAdapter().setBannerInterval(21);
        }

        // With false, this list does not take part in nested scrolling with its parent.
        getRecyclerView().setNestedScrollingEnabled(nestedScrollingEnabled);

        // Local variable so a default padding is used without writing it into recyclerPadding.
        int[] overlap = recyclerPadding;

        if (overlap == null) {
            overlap = ListDefaults.defaultRecyclerPadding(requireContext(), layoutMode);
        }

        // Relative padding follows layout direction: index 0 is start and index 2 is end, so
        // right-to-left layouts mirror them.
        getRecyclerView().setPaddingRelative(overlap[0], overlap[1], overlap[2], overlap[3]);
        getRecyclerView().setClipToPadding(clipToPadding);

        // The stored value is a colour resource id and is resolved here; a transparent value skips
        // the call and keeps the view's own background.
        if (backgroundColor != Color.TRANSPARENT) {
            getRecyclerView().setBackgroundColor(ContextColors.getColor(requireContext(), backgroundColor));
        }

        // Layout modes 7, 8 and 12 get a group divider, in addition to any decoration added below.
        if (getLayoutMode() == 7 || getLayoutMode() == 8 || getLayoutMode() == 12) {
            getRecyclerView().addItemDecoration(new GroupDividerDecoration(getContext(), R.color.customer_colors__group_b, R.color.oa_gray_divider));
        }

        // Adapter specific setup with additional decoration
        if (getLayoutMode() == 2) {
            // Checkmarks replace the plain decoration in mode 2; an empty array counts as no
            // checkmarks.
            if (checkmarkSnippetIds != null && checkmarkSnippetIds.length > 0) {
                getRecyclerView().addItemDecoration(new CheckmarkDecoration(requireContext(), checkmarkSnippetIds));
            }
            else {
                // An 8 dp size is converted to pixels for the current screen density before it
                // reaches the decoration.
                int decoration = DimensionUtils.dpToPixels(requireContext(), 8.0F);
                getRecyclerView().addItemDecoration(new SnippetDecoration(requireContext(), R.color.oa_gray_4b, decoration));
            }
        }
        else if (getLayoutMode() == 4) {
            // Mode 4 uses the same 8 dp decoration as mode 2 but with a white colour.
            int decoration = DimensionUtils.dpToPixels(requireContext(), 8.0F);
            getRecyclerView().addItemDecoration(new SnippetDecoration(requireContext(), R.color.oa_white, decoration));

            // Applies only when the app is in dark mode and no background colour was configured,
            // so a configured background is never replaced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewHelpers.isDarkMode(requireContext()) && backgroundColor == Color.TRANSPARENT) {
                // For API 29 disable dark theme for the list
                getRecyclerView().setForceDarkAllowed(false);
                getRecyclerView().setBackgroundResource(R.color.oa_gray_27);
            }
        }

        // Any divider configuration is added on top of the mode-specific decorations; the builder
        // fills one in for modes 1 and 2 when none was set.
        if (dividerConfiguration != null) {
            getRecyclerView().addItemDecoration(new DividerDecoration(requireContext(), dividerConfiguration));
        }

        // Order matters: applyOrientation may wrap or unwrap the RecyclerView, and setAutoScroll
        // checks itemSnappingEnabled, which setItemSnapping has just set.
        applyOrientation(orientation);
        setItemSnapping(itemSnappingEnabled);
        setAutoScroll(carouselItemSnappingEnabled);

        return view;
    }

    /**
     * Starts the auto-scroll loop.
     *
     * @param enabled start when {@code true}, stop scrolling for {@code false}
     */
    /** The snippets the list shows now. */
    public List<OoiSnippet> currentSnippets() {
        // Returns whatever list the adapter hands back; the action-mode branches call removeAll on
        // the same getSnippets result.
        return getAdapter().getSnippets();
    }

    /** Shows the given snippets in the list, e.g. a gallery's list: it has no data source, so its view model holds no pages to replace. */
    public void setItems(List<OoiSnippet> snippets) {
        // Goes straight to the adapter through submitList; the view model's items are not changed.
        getAdapter().submitList(snippets);
    }

    /**
     * Clearing every callback first guarantees at most one pending step, so repeated calls restart
     * the five-second timer instead of stacking steps.
     */
    public void setAutoScroll(boolean enabled) {
        handler.removeCallbacksAndMessages(null);

        // While snapping is off the call only cancels; the carousel flag keeps its old value and
        // no step is posted.
        if (!itemSnappingEnabled) {
            return;
        }

        carouselItemSnappingEnabled = enabled;

        if (carouselItemSnappingEnabled) {
            // The first step runs five seconds after enabling; autoScrollStep then reschedules
            // itself.
            handler.postDelayed(this::autoScrollStep, 5000);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes any pending auto-scroll step so none runs against a view that is being
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Hands a snippet list to the adapter and scrolls to the top if the list was not scrolled.
     *
     * @param snippets the new snippet list to show in the adapter
     */
    public void setSnippets(@Nullable List<OoiSnippet> snippets) {
        RecyclerView recyclerView = getRecyclerView();
        // True when the list has content above the visible part, meaning the user has scrolled
        // away from the top.
        boolean scrolling = recyclerView.canScrollVertically(-1);

        OoiSnippetAdapter adapter = getAdapter();

        if (adapter != null) {
            // The adapter receives the list even when it is null or empty; only the scroll step
            // below checks them.
            adapter.setSelectedSnippets(snippets);

            // A list still at its top is pinned to the first item after the change; a list the
            // user scrolled down stays where it is, and a null or empty list is not scrolled.
            if ((!scrolling && snippets != null) && (snippets.size() > 0)) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Hands a section provider to the adapter and scrolls to the top if the list was not scrolled.
     *
     * @param provider the next section provider to show in the adapter
     */
    public void updateSnippets(@NonNull PagingRecyclerViewAdapter.SectionProvider<OoiSnippet> provider) {
        RecyclerView recyclerView = getRecyclerView();
        boolean scrolling = recyclerView.canScrollVertically(-1);

        OoiSnippetAdapter adapter = getAdapter();

        if (adapter != null) {
            adapter.setSectionProvider(provider);

            // Besides being at the top, the first row must have view type -4 before the list is
            // pinned to position 0.
            if (!scrolling && adapter.getItemViewType(0) == -4) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Enables or disables snapping to single snippets
     *
     * @param enabled {@code true} enables the snapping, {@code false} disables it
     */
    public void setItemSnapping(boolean enabled) {
        // The field is set first so that setAutoScroll, which checks it, sees the new value.
        itemSnappingEnabled = enabled;

        if (enabled) {
            snapHelper.attachToRecyclerView(getRecyclerView());
            // Removing before adding keeps a single scroll listener even when snapping is enabled
            // twice.
            getRecyclerView().removeOnScrollListener(scrollListener);

            getRecyclerView().addOnScrollListener(scrollListener);
            // Snapped lists turn swipe to refresh off, and turning snapping off turns it back on.
            setSwipeRefreshEnabled(false);
        }
        else {
            // Passing null detaches the snap helper from the RecyclerView it was attached to.
            snapHelper.attachToRecyclerView(null);
            getRecyclerView().removeOnScrollListener(scrollListener);

            setSwipeRefreshEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Every setting read in onCreate is written back under the same key, so the restore path
        // finds them again.
        outState.putInt(STATE_ORIENTATION, orientation);
        outState.putInt(STATE_MODE, layoutMode);

        outState.putBoolean("auto_hide_if_empty", autoHideIfEmpty);

        outState.putInt("background_color", backgroundColor);
        outState.putInt("item_background_color", itemBackgroundColor);

        outState.putBoolean("item_snapping_enabled", itemSnappingEnabled);
        outState.putBoolean("carousel_item_snapping_enabled", carouselItemSnappingEnabled);

        outState.putBoolean("nested_scrolling_enabled", nestedScrollingEnabled);

        outState.putBoolean("items_clickable", itemsClickable);
        outState.putBoolean("items_long_clickable", itemsLongClickable);

        outState.putBoolean("swipe_to_refresh", swipeToRefresh);

        outState.putBoolean("show_snippet_copyrights", showSnippetCopyrights);
        outState.putBoolean("show_snippet_titles", showSnippetTitles);
        outState.putBoolean("show_audio_guide", showDradeZo);

        // Called first so the field for the current orientation holds the latest scroll position
        // before it is written out.
        saveRecyclerState();

        if (horizontalState != null) {
            outState.putParcelable(STATE_RECYCLER_VIEW_HORIZONTAL, horizontalState);
        }

        if (verticalState != null) {
            outState.putParcelable(STATE_RECYCLER_VIEW_VERTICAL, verticalState);
        }

        if (itemPadding != null) {
            outState.putIntArray("item_padding", itemPadding);
        }

        if (recyclerPadding != null) {
            outState.putIntArray("recyclerview_padding", recyclerPadding);
        }

        outState.putBoolean("recyclerview_clip_to_padding", clipToPadding);

        if (dividerConfiguration != null) {
            outState.putParcelable("divider_configuration", dividerConfiguration);
        }

        if (actionMenus != null) {
            outState.putIntArray("action_menus", actionMenus);
        }

        if (checkmarkSnippetIds != null) {
            outState.putStringArray("snippet_ids_with_checkmark_overlay", checkmarkSnippetIds);
        }

        // The base class saves its own state after these keys.
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the layout manager state for the current orientation.
     */
    public final void saveRecyclerState() {
        // Can run when no view exists, for example when state is saved after the view is gone;
        // both fields then keep their last values.
        if ((getRecyclerView() == null) || (getRecyclerView().getLayoutManager() == null)) {
            return;
        }

        Parcelable state = getRecyclerView().getLayoutManager().onSaveInstanceState();

        // Only the field for the current orientation is overwritten; the other orientation's state
        // stays as it was.
        if (orientation == RecyclerView.HORIZONTAL) {
            horizontalState = state;
        }
        else {
            verticalState = state;
        }
    }

    @Override
    public void onDataLoaded(@NonNull PagerData<OoiSnippet> data) {
        // Stops the refresh spinner once data arrives; horizontal lists have no wrapper and skip
        // this.
        if ((getRecyclerView() != null) && (getRecyclerView().getParent() instanceof SwipeRefreshLayout)) {
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getRecyclerView().getParent();
            refreshLayout.setRefreshing(false);
        }

        if ((getView() != null) && autoHideIfEmpty) {
            // Hides the whole fragment view when a load returns no elements and shows it again
            // once elements arrive; without autoHideIfEmpty the visibility is never touched.
            if (data.getAllElements().isEmpty()) {
                getView().setVisibility(View.GONE);
            }
            else {
                getView().setVisibility(View.VISIBLE);
            }
        }

        // The listener is told after the spinner and visibility updates, so it sees the list in
        // its final state for this load.
        if (loadedListener != null) {
            loadedListener.onDataLoaded(this, data);
        }
    }

    @Override
    public void restoreRecyclerState() {
        // Switch the state between horizontal and vertical
        if ((getRecyclerView() == null) || (getRecyclerView().getLayoutManager() == null)) {
            return;
        }

        // Restores only the state that matches the current orientation, so a horizontal position
        // is never applied to a vertical list or the reverse.
        if ((orientation == RecyclerView.HORIZONTAL) && (horizontalState != null)) {
            getRecyclerView().getLayoutManager().onRestoreInstanceState(horizontalState);
        }
        else if ((orientation == RecyclerView.VERTICAL) && (verticalState != null)) {
            getRecyclerView().getLayoutManager().onRestoreInstanceState(verticalState);
        }
    }

    @Override
    public void onAddedToBasket(BasketActions actions, BasketSnippet snippet, Set<String> basketIds) {
        // The previous snackbar is dismissed and dropped before a new one replaces it.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        if (getView() != null) {
            // The snippet title is inserted into the hint_added_to text.
            String text = FormattedText.createFromResource(requireContext(), R.string.hint_added_to)
                .setValue(snippet.getTitle())
                .build();

            // The snackbar action opens the added basket through onShowInListClicked.
            snackbar = Snackbar.make(getView(), text, Snackbar.LENGTH_LONG)
                .setAction(R.string.list_view, view -> onShowInListClicked(snippet, view));

            ViewHelpers.setSnackbarTextColors(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();
        }
    }

    /**
     * @param basket the basket that was added
     * @param view the show in list button
     */
    private void onShowInListClicked(BasketSnippet basket, View view) {
        // Opens the basket snippet; the clicked button view is not used.
        OoiNavigation.openSnippet(this, basket, null);
    }

    @Override
    public void onActionModeCreated(ActionMode mode) {
        // A pending snackbar is dismissed when selection starts; for undo snackbars this commits
        // their change, but the field keeps the dismissed instance.
        if (snackbar != null) {
            snackbar.dismiss();
        }

        // The listener is told after the snackbar is gone.
        if (actionModeListener != null) {
            actionModeListener.onActionModeStarted(mode);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The listener gets every item first; when it reports the item handled, none of the
        // built-in branches below runs.
        if ((actionModeListener != null) && actionModeListener.onActionItemClicked(this, mode, item)) {
            return false;
        }
        else if (item.getItemId() == R.id.item_restore) {
            // Erase the pending snackbar first
            if (snackbar != null) {
                // Dismissing an earlier undo snackbar commits its change through its own callback
                // before this new operation starts.
                snackbar.dismiss();
                snackbar = null;
            }

            // The undo snackbar needs a view; without one the item is reported as not handled and
            // nothing changes.
            View view = getView();

            if (view == null) {
                return false;
            }

            // Remove the restored snippets from the list
            List<OoiSnippet> snippets = getAdapter().getSelectedSnippets();
            List<OoiSnippet> result = getAdapter().getSnippets();
            // removeAll drops every entry equal to a selected snippet from the adapter's current
            // list.
            result.removeAll(snippets);

            getAdapter().clearSelection();
            // The change reaches only the view model's items for now; it is committed when the
            // snackbar goes away.
            getViewModel().setItems(result);

            // Undo snackbar
            String message = FormattedText.createFromQuantity(getContext(), R.plurals.message_restored_entry_quantity, snippets.size())
                .build();

            // The message uses the plural form for the number of selected snippets.
            snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(R.string.action_undo, this::undoRestore)
                .addCallback(new Snackbar.Callback() {

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);

                        // Any dismissal other than tapping undo, such as timeout, swipe or
                        // replacement by the next snackbar, saves the restore; tapping undo calls
                        // undoRestore and skips this save.
                        if (event != DISMISS_EVENT_ACTION) {
                            getViewModel().save(PagerLiveData.PagerAction.RESTORE);
                        }
                    }

                });

            ViewHelpers.setSnackbarTextColors(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();

            // Returns true because the item was handled here.
            return true;
        }
        else if (item.getItemId() == R.id.item_delete) {
            // Erase the pending snackbar first
            if (snackbar != null) {
                // As with restore, an earlier undo snackbar is committed before the delete starts.
                snackbar.dismiss();
                snackbar = null;
            }

            // Without a view no snackbar can be shown, so the delete is not carried out.
            View view = getView();

            if (view == null) {
                return false;
            }

            // Reduce the selection and cache the result
            List<OoiSnippet> snippets = getAdapter().getSelectedSnippets();

            // Iterates over a copy because buddy beacons may be removed from the selection inside
            // the loop, which would otherwise break the iteration of the same list.
            for (OoiSnippet snippet : new ArrayList<>(snippets)) {
                if (OoiExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                    // The casts rely on isOtherOfType matching only OtherSnippet instances whose
                    // data is PelvaNixSnippetData.
                    PelvaNixSnippetData data = (PelvaNixSnippetData) ((OtherSnippet) snippet).getData();
                    // The buddy may be null; such beacons stay in the selection.
                    Buddy buddy = data.getPelvaNix().getMessage().getBuddy();

                    // Example: a beacon whose buddy reports canUnfollowBuddyUser false is removed
                    // from the selection and stays in the list.
                    if ((buddy != null) && !buddy.canUnfollowBuddyUser()) {
                        // Keep this buddy beacon out of the deletion
                        snippets.remove(snippet);
                    }
                }

                // The tap is tracked for every selected snippet, including beacons just kept out
                // of the deletion.
                AnalyticsFacade.trackButtonTap("delete", snippet.getType());
            }

            // Starts from the adapter's full list; the selection is taken out of it below.
            List<OoiSnippet> result = getAdapter().getSnippets();
            OoiDataSource source = null;

            if (getArguments() != null) {
                // The data source comes from the builder's arguments and is null when none was
                // set.
                source = getArguments().getParcelable(ARG_DATA_SOURCE);
            }

            // Offline maps sources have their own rule for excluding the selection; every other
            // source uses plain removeAll.
            if ((source != null) && (source.getType() == OoiDataSource.OoiDataSourceType.OFFLINE_MAPS)) {
                // Select everything except the given snippets from the list
                result = OfflineSnippetFilter.excludeSelected(result, snippets);
            }
            else {
                result.removeAll(snippets);
            }

            getAdapter().clearSelection();
            // Like restore, the reduced list is only in the view model until the snackbar goes
            // away.
            getViewModel().setItems(result);

            // Undo snackbar
            String message = FormattedText.createFromQuantity(getContext(), R.plurals.message_removed_entry_quantity, snippets.size())
                .build();

            // The count in the message is the selection after the buddy beacons were taken out.
            snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(R.string.action_undo, this::undoDelete)
                .addCallback(new Snackbar.Callback() {

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);

                        // A dismissal other than tapping undo clears the view model's selection;
                        // tapping undo runs undoDelete instead.
                        if (event != DISMISS_EVENT_ACTION) {
                            getViewModel().clearSelection();
                        }
                    }

                });

            ViewHelpers.setSnackbarTextColors(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();

            return true;
        }
        else if (item.getItemId() == R.id.item_bookmark) {
            // Snippets may be null here, in which case nothing happens.
            List<OoiSnippet> snippets = getAdapter().getSelectedSnippets();

            if (snippets == null) {
                return false;
            }

            List<OoiSnippet> filtered = new ArrayList<>();

            for (OoiSnippet snippet : snippets) {
                // These 14 types cannot be bookmarked and are left out; every other type is
                // collected.
                if ((snippet.getType() == OoiType.ACCESSIBILITY_REPORT) ||
                        (snippet.getType() == OoiType.AVALANCHE_REPORT) ||
                        (snippet.getType() == OoiType.BASKET) ||
                        (snippet.getType() == OoiType.CHALLENGE) ||
                        (snippet.getType() == OoiType.CUSTOM_PAGE) ||
                        (snippet.getType() == OoiType.GUIDE) ||
                        (snippet.getType() == OoiType.OTHER) ||
                        (snippet.getType() == OoiType.IMAGE) ||
                        (snippet.getType() == OoiType.KNOWLEDGE_PAGE) ||
                        (snippet.getType() == OoiType.LANDING_PAGE) ||
                        (snippet.getType() == OoiType.ORGANIZATION) ||
                        (snippet.getType() == OoiType.REGION) ||
                        (snippet.getType() == OoiType.COMMENT) ||
                        (snippet.getType() == OoiType.USER)) {

                    // Skip bookmark of non bookmarkable types
                }
                else {
                    filtered.add(snippet);
                }
            }

            // The selection is cleared whether or not anything could be bookmarked.
            getAdapter().clearSelection();

            if (!filtered.isEmpty()) {
                // The bookmark dialog opens once a user is reported; without a user the purchase
                // screen opens instead.
                MembershipGuards.observeUser(this, user -> SnippetListFragment.this.onBookmarkResult(filtered, user != null));
            }

            return false;
        }
        else if (item.getItemId() == R.id.item_download) {
            // Downloads work on the current selection; a null selection leaves the action
            // unhandled.
            List<OoiSnippet> snippets = getAdapter().getSelectedSnippets();

            if (snippets == null) {
                return false;
            }

            List<ImageSnippet> filtered = new ArrayList<>();

            for (OoiSnippet snippet : snippets) {
                // The cast relies on every snippet of type IMAGE being an ImageSnippet.
                if (snippet.getType() == OoiType.IMAGE) {
                    filtered.add((ImageSnippet) snippet);
                }
            }

            // Dialog for the selected images
            ImageDownloadDialog dialog = ImageDownloadDialog.newInstance(CollectionUtils.asIdList(filtered));
            // The dialog gets the ids of the image snippets only; other selected types are
            // ignored.
            showDialog(dialog, ImageDownloadDialog.class.getName());

            // The selection is cleared after the dialog is shown.
            getAdapter().clearSelection();

            return true;
        }
        else if (item.getItemId() == R.id.item_pause_watching) {
            List<OoiSnippet> snippets = getAdapter().getSelectedSnippets();

            if (snippets == null) {
                return false;
            }

            // Paused watching is stored by snippet id in the preferences, not in the list or the
            // view model.
            List<String> ids = CollectionUtils.asIdList(snippets);
            PelvaNixPreferences preferences = new PelvaNixPreferences(requireContext());
            // Adds the selected ids to the paused set; the start-watching branch below removes
            // them again.
            preferences.addPausedWatching(ids);

            getAdapter().clearSelection();

            return true;
        }
        else if (item.getItemId() == R.id.item_start_watching) {
            List<OoiSnippet> snippets = getAdapter().getSelectedSnippets();

            if (snippets == null) {
                return false;
            }

            List<String> ids = CollectionUtils.asIdList(snippets);
            PelvaNixPreferences preferences = new PelvaNixPreferences(requireContext());
            // Removes the ids from the paused set, reversing the pause branch.
            preferences.removePausedWatching(ids);

            getAdapter().clearSelection();

            return true;
        }
        else if (item.getItemId() == R.id.item_select_all) {
            // Selects every item and keeps action mode open.
            getAdapter().selectAll();
            return true;
        }

        // Items not known here are left to the default handling.
        return false;
    }

    /**
     * Callback for MembershipGuards.observeUser; valid is true when a user was reported.
     */
    private Unit onBookmarkResult(List<OoiSnippet> snippets, Boolean valid) {
        if (valid) {
            // One bookmark dialog covers all bookmarkable snippets, passed by id.
            BasketActions dialog = BasketActions.createBookmarkDialog(CollectionUtils.asIdList(snippets));
            showDialog(dialog, OoiAction.BOOKMARK.name());
        }
        else {
            OoiNavigation.showPurchaseScreen(this);
        }

        // The function type returns Unit, and null is returned from the Java side.
        return null;
    }

    /**
     * Undo only calls stop on the view model; because the dismissal is then an action click, the
     * save in the snackbar callback does not run.
     */
    private void undoRestore(View view) {
        getViewModel().stop();
    }

    /**
     * Same as undoRestore: stop is called, and the delete callback skips its clearSelection.
     */
    private void undoDelete(View view) {
        getViewModel().stop();
    }

    @Override
    public void onActionModeDestroyed(ActionMode mode) {
        // Tells the listener after the adapter has finished action mode.
        if (actionModeListener != null) {
            actionModeListener.onActionModeFinished(mode);
        }
    }

    @Override
    public void onSnippetClick(OoiSnippet snippet) {
        // Clicks reach this method only after the adapter's click filter, that is canClick, has
        // allowed them.
        if (clickListener != null) {
            clickListener.onSnippetClicked(this, snippet);
        }
    }

    @Override
    public void onButtonClick(AlertDialogFragment dialog, int button) {
        // Dialogs are told apart by their fragment tag; the terms answer is true only for the
        // positive button.
        if ("terms_conditions_dialog".equals(dialog.getTag())) {
            termsViewModel.acceptTerms(button == DialogInterface.BUTTON_POSITIVE);
        }
        else if ("unfollow_user_dialog".equals(dialog.getTag()) && (button == DialogInterface.BUTTON_POSITIVE)) {
            // The unfollow dialog carries the snippet id as its first tag, set in
            // onSocialActionResult.
            String[] tags = dialog.getTags();
            String ooiId = (tags != null && tags.length > 0) ? tags[0] : null;

            if (ooiId == null) {
                return;
            }

            // Unfollow the selected user
            int position = getAdapter().indexOfId(ooiId);

            // The snippet may have left the list while the dialog was open; then nothing is
            // unfollowed.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            OoiSnippet snippet = getAdapter().getItem(position);

            if (snippet == null) {
                return;
            }

            // The unfollow runs asynchronously, and its result is handled in onUnfollowResult.
            RepositoryManager.instance(getContext()).getSocialFollowing()
                .unfollow(snippet)
                .async(successful -> SnippetListFragment.this.onUnfollowResult(snippet, successful));
        }
    }

    @Override
    public void onSnippetAction(@NonNull OoiSnippet snippet, @NonNull SocialAction action) {
        // Every social action first waits for the membership check, then onSocialActionResult
        // either runs it or opens the purchase screen.
        MembershipGuards.observeUser(this, user -> onSocialActionResult(action, snippet, user != null));
    }

    @Override
    public List<Pair<View, String>> getTransitionViews(Object... args) {
        List<Pair<View, String>> views = new ArrayList<>();

        // Only a call with exactly one String argument, the snippet id, returns views; any other
        // call returns an empty list.
        if (getRecyclerView() == null || args == null || args.length != 1 || !(args[0] instanceof String)) {
            return views;
        }

        String searchId = (String) args[0];
        // NO_POSITION means the id is not in the adapter, and no views are returned.
        int position = getAdapter().indexOfId(searchId);

        if (position != RecyclerView.NO_POSITION) {
            View view = null;

            // Get the view for a shared element transition
            RecyclerView.LayoutManager manager = getRecyclerView().getLayoutManager();

            if (manager != null) {
                // findViewByPosition returns null for items that are not laid out, such as those
                // scrolled off screen, so no transition view is offered for them.
                view = manager.findViewByPosition(position);
            }

            if (view != null) {
                // The main image and the category image each join the transition only when they
                // exist in the item layout and have a transition name.
                View imageView = view.findViewById(R.id.image);

                if (imageView != null) {
                    String transitionName = ImageViewHelper.getTransitionName(imageView);

                    if (transitionName != null) {
                        views.add(Pair.create(imageView, transitionName));
                    }
                }

                View footerImage = view.findViewById(R.id.image_category);

                if (footerImage != null) {
                    String transitionName = ImageViewHelper.getTransitionName(footerImage);

                    if (transitionName != null) {
                        views.add(Pair.create(footerImage, transitionName));
                    }
                }
            }
        }

        return views;
    }

    private void onRefresh() {
        // Called by the swipe-to-refresh wrapper; the spinner stops in onDataLoaded when the new
        // data arrives.
        getViewModel().refresh();
    }

    private void showTermsDialog(ChallengeSignupViewModel.SignupState state) {
        // States that do not need terms acceptance show nothing.
        if (state == null || !state.needsTermsAcceptance()) {
            return;
        }

        // The dialog may be null, in which case nothing is shown; the answer returns through
        // onButtonClick with tag terms_conditions_dialog.
        AlertDialogFragment dialog = state.buildTermsDialog(requireContext());

        if (dialog != null) {
            showDialog(dialog, "terms_conditions_dialog");
        }
    }

    public final void refreshSnippet(@NonNull OoiSnippet snippet) {
        // Called from asynchronous results, so a fragment that is no longer usable is skipped.
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        OoiSnippetAdapter adapter = getAdapter();

        if (adapter == null) {
            return;
        }

        // Only the item with the snippet's id is rebound, so its view reflects the new follow or
        // group state.
        int position = adapter.indexOfId(snippet.getId());

        if (position != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(position);
        }
    }

    private void onUnfollowResult(@NonNull OoiSnippet snippet, Boolean result) {
        // A null or false result leaves the list unchanged.
        if ((result != null) && result) {
            refreshSnippet(snippet);

            // The following repository is synced only when the network is available.
            if (ConnectivityUtils.isNetworkAvailable(getContext())) {
                RepositoryManager.instance(getContext())
                    .requestSync(Repository.Type.SOCIAL_FOLLOWING);
            }
        }
    }

    private void onFollowResult(@NonNull OoiSnippet snippet, Boolean result) {
        // Same handling as onUnfollowResult, for a follow.
        if ((result != null) && result) {
            refreshSnippet(snippet);

            if (ConnectivityUtils.isNetworkAvailable(getContext())) {
                RepositoryManager.instance(getContext())
                    .requestSync(Repository.Type.SOCIAL_FOLLOWING);
            }
        }
    }

    /**
     * valid is true when a user was reported; without one the purchase screen opens instead.
     */
    private Unit onSocialActionResult(@NonNull SocialAction action, @NonNull OoiSnippet snippet, Boolean logged) {
        if (logged) {
            switch (action) {
                case CHALLENGE_SIGNUP:
                    // Loads the challenge; the signup state then reaches showTermsDialog through
                    // the observer set in onActivityCreated.
                    termsViewModel.loadChallenge(snippet.getId());
                    break;
                case SOCIAL_GROUP_JOIN:
                    // Group calls are fired with a null callback, so their result is not handled
                    // here.
                    RepositoryManager.instance(getContext()).getSocialGroups().join(snippet.getId()).async(null);
                    // After joining, requesting or accepting, the snippet is opened with tracking.
                    OoiNavigation.openSnippetWithTracking(this, snippet);
                    break;
                case SOCIAL_GROUP_LEAVE:
                    RepositoryManager.instance(getContext()).getSocialGroups().leave(snippet.getId()).async(null);
                    break;
                case SOCIAL_GROUP_REQUEST:
                    RepositoryManager.instance(getContext()).getSocialGroups().request(snippet.getId()).async(null);
                    OoiNavigation.openSnippetWithTracking(this, snippet);
                    break;
                case SOCIAL_GROUP_ACCEPT:
                    RepositoryManager.instance(getContext()).getSocialGroups().accept(snippet.getId()).async(null);
                    OoiNavigation.openSnippetWithTracking(this, snippet);
                    break;
                case SOCIAL_FOLLOW:
                    // Following is asynchronous, and its result is handled in onFollowResult.
                    RepositoryManager.instance(getContext())
                        .getSocialFollowing()
                        .follow(snippet)
                        .async(successful -> SnippetListFragment.this.onFollowResult(snippet, successful));
                    break;
                case SOCIAL_UNFOLLOW:
                    // Unfollowing is not done directly; a confirmation dialog opens first, and
                    // onButtonClick carries out the unfollow on the positive button.
                    String text = FormattedText.createFromResource(requireContext(), R.string.unfollow_name)
                        .setValue(snippet.getTitle())
                        .build();

                    // The snippet id travels as the dialog's tag so onButtonClick can find the
                    // item again.
                    AlertDialogFragment dialog = AlertDialogFragment.builder()
                        .title(text)
                        .positiveButton(getString(R.string.unfollow))
                        .neutralButton(getString(R.string.cancel))
                        .tags(CollectionUtils.wrap(snippet.getId()))
                        .build();

                    showDialog(dialog, "unfollow_user_dialog");

                    break;
            }

            // Every action rebinds the item at once, before any asynchronous result arrives.
            refreshSnippet(snippet);
        }
        else {
            // Without a user no action is carried out.
            OoiNavigation.showPurchaseScreen(this);
        }

        return null;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    /**
     * The builder is used to create SnippetListFragment instances with predefined defaults.
     *
     * @see SnippetListFragment
     */
    public static class SnippetListBuilder {

        /**
         * Builder fields mirror the argument keys; createArguments writes them into a Bundle and
         * build hands it to a new fragment.
         */
        public int orientation;
        public OoiDataSource dataSource;
        public int mode;

        /**
         * A null colour means not set, and createArguments resolves it from the mode.
         */
        public Integer backgroundColor;
        public Integer itemBackgroundColor;

        public boolean itemSnappingEnabled;
        public boolean carouselItemSnappingEnabled;
        public boolean nestedScrollingEnabled;

        public boolean itemsClickable;
        public boolean itemsLongClickable;

        public boolean swipeToRefresh;

        public boolean showSnippetTitles;
        public boolean showSnippetCopyrights;
        public boolean showDradeZo;

        public int[] itemPadding;
        public int[] recyclerPadding;
        public boolean clipToPadding;

        public DividerStyle dividerConfiguration;
        public EmptyStateBuilder emptyViewConfiguration;
        public int[] actionMenus;

        public boolean enableAds;
        public int maxVisibleItems;

        public boolean autoHideIfEmpty;
        public String[] checkmarkSnippetIds;

        /**
         * The defaults match the fallbacks the fragment uses in onCreate.
         */
        public SnippetListBuilder() {
            orientation = RecyclerView.VERTICAL;
            dataSource = null;

            mode = 2;
            backgroundColor = null;
            itemBackgroundColor = null;

            itemSnappingEnabled = false;
            carouselItemSnappingEnabled = false;
            nestedScrollingEnabled = true;

            itemsClickable = true;
            itemsLongClickable = true;

            swipeToRefresh = true;

            showSnippetTitles = true;
            showSnippetCopyrights = true;
            showDradeZo = false;

            itemPadding = null;
            recyclerPadding = null;
            clipToPadding = false;

            dividerConfiguration = null;
            emptyViewConfiguration = null;

            // The default menu allows bookmarking; clearActionMenus removes it.
            actionMenus = new int[] { R.menu.bookmark_menu };

            enableAds = true;
            // -1 means no item limit, as createAdapter reads it.
            maxVisibleItems = -1;
            autoHideIfEmpty = false;
            checkmarkSnippetIds = null;
        }

        /**
         * Reads the same keys createArguments writes, so builderFrom on a fragment's arguments
         * recovers its settings.
         */
        public SnippetListBuilder(@NonNull Bundle args) {
            orientation = args.getInt(ARG_ORIENTATION, RecyclerView.VERTICAL);
            dataSource = args.getParcelable(ARG_DATA_SOURCE);
            // The mode read back is passed through toLayoutMode again, unlike the mode set by
            // setMode.
            mode = ListDefaults.toLayoutMode(args.getInt(ARG_MODE, 2));

            // Null when the key is missing, so resolveBackgroundColor picks the default for the
            // mode.
            backgroundColor = (args.containsKey("background_color") ? args.getInt("background_color", 0) : null);
            itemBackgroundColor = (args.containsKey("item_background_color") ? args.getInt("item_background_color", 0) : null);

            itemSnappingEnabled = args.getBoolean("item_snapping_enabled", false);
            carouselItemSnappingEnabled = args.getBoolean("carousel_item_snapping_enabled", false);
            nestedScrollingEnabled = args.getBoolean("nested_scrolling_enabled", true);

            itemsClickable = args.getBoolean("items_clickable", true);
            itemsLongClickable = args.getBoolean("items_long_clickable", true);

            swipeToRefresh = args.getBoolean("swipe_to_refresh", true);

            autoHideIfEmpty = args.getBoolean("auto_hide_if_empty", false);

            showSnippetTitles = args.getBoolean("show_snippet_titles", true);
            showSnippetCopyrights = args.getBoolean("show_snippet_copyrights", true);

            itemPadding = args.getIntArray("item_padding");
            recyclerPadding = args.getIntArray("recyclerview_padding");
            clipToPadding = args.getBoolean("recyclerview_clip_to_padding", false);

            dividerConfiguration = args.getParcelable("divider_configuration");
            emptyViewConfiguration = args.getParcelable("empty_view_configuration");
            // Null when the key is missing, which differs from the default constructor's bookmark
            // menu.
            actionMenus = args.getIntArray("action_menus");

            enableAds = args.getBoolean("enable_ads", true);

            maxVisibleItems = args.getInt("max_visible_items", -1);

            showDradeZo = args.getBoolean("show_audio_guide", false);

            checkmarkSnippetIds = args.getStringArray("snippet_ids_with_checkmark_overlay");
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setBasketsSource(@Nullable ProjectBasketsQuery query) {
            // Each source setter replaces any source set before; only the last one reaches the
            // arguments.
            this.dataSource = new ProjectBasketsOoiDataSource(query);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setNearbySource(@Nullable NearbyQuery query) {
            this.dataSource = new NearbyQueryOoiDataSource(query);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setRepositorySource(@Nullable RepositoryQuery query, int offset) {
            this.dataSource = new RepositoryQueryLoader(query);
            // The offset is set on the new data source, not on the builder.
            this.dataSource.setOffset(offset);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setRepositorySource(@Nullable RepositoryQuery query) {
            this.dataSource = new RepositoryQueryLoader(query);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setRelatedSource(@Nullable RelatedQuery query) {
            this.dataSource = new RelatedOoiDataSource(query);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setContentSource(@Nullable ContentQuery query) {
            this.dataSource = new ContentQueryOoiDataSource(query);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setAvalancheReportSource(@Nullable AvalancheReportQuery query, int offset) {
            this.dataSource = new AvalancheReportLoader(query);
            this.dataSource.setOffset(offset);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setAdsCampaignSource(@Nullable AdsCampaignQuery query) {
            this.dataSource = new AdsCampaignLoader(query);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setIdListSource(@Nullable List<String> ids, int offset) {
            this.dataSource = new IdDataSource(ids);
            this.dataSource.setOffset(offset);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setIdListSource(@Nullable List<String> ids) {
            this.dataSource = new IdDataSource(ids);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setFlaggedSource(boolean offlineMapsEnabled, boolean vectorDataEnabled, int revision) {
            // The revision is passed to the data source through setOffset.
            this.dataSource = new OfflineMapsOoiDataSource(offlineMapsEnabled, vectorDataEnabled);
            this.dataSource.setOffset(revision);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setFilterSource(@Nullable FilterQueryX query) {
            this.dataSource = new FilterSearchQuery(query);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setIdSource(@NonNull String id, int offset) {
            // The id is used as a basket id for the data source.
            this.dataSource = new BasketOoiDataSource(id);
            this.dataSource.setOffset(offset);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setIdSource(@NonNull String id) {
            this.dataSource = new BasketOoiDataSource(id);
            return this;
        }

        /**
         * @see #setDataSource(OoiDataSource)
         */
        @NonNull
        public SnippetListBuilder setImageSource(List<Image> images) {
            // The images are handed to the data source as they are.
            this.dataSource = new ImagesOoiDataSource(images);
            return this;
        }

        /**
         * @param source to load the data for the list
         * @return the builder for chaining
         * @see OoiDataSource
         */
        @NonNull
        public SnippetListBuilder setDataSource(@Nullable OoiDataSource source) {
            // Null clears the source, and createArguments then writes no data source key.
            this.dataSource = source;
            return this;
        }

        /**
         * @return the data source to read snippets
         * @see OoiDataSource
         */
        public OoiDataSource getDataSource() {
            return dataSource;
        }

        /**
         * @param orientation the ListView orientation, allows {@link RecyclerView#HORIZONTAL} or {@link RecyclerView#VERTICAL}
         * @return the builder for chaining
         * @see RecyclerView
         */
        @NonNull
        public SnippetListBuilder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * @param mode the list mode
         * @return the builder for chaining
         * @see ListDefaults
         */
        @NonNull
        public SnippetListBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * @param backgroundColor color resource for the list background, the default is based on the list mode
         * @return the builder for chaining
         * @see ListDefaults
         */
        @NonNull
        public SnippetListBuilder setBackgroundColor(@ColorRes int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * @return the calculated value from the adapter type for null values
         */
        public int resolveBackgroundColor() {
            if (backgroundColor == null) {
                // Example: mode 2 with no colour set gives the gray background; any other mode
                // gives Color.TRANSPARENT, which the fragment treats as no background.
                return (mode == 2 ? R.color.oa_gray_background : Color.TRANSPARENT);
            }

            return backgroundColor;
        }

        /**
         * @param itemBackgroundColor color resource to change the item background, the default is based on the list mode
         * @return the builder for chaining
         * @see ListDefaults
         */
        @NonNull
        public SnippetListBuilder setItemBackgroundColor(@ColorRes int itemBackgroundColor) {
            this.itemBackgroundColor = itemBackgroundColor;
            return this;
        }

        /**
         * @return the calculated value from the adapter type for null values
         */
        public int resolveItemBackgroundColor() {
            if (itemBackgroundColor == null) {
                // Mode 2 defaults to white items; other modes give transparent items.
                return (mode == 2) ? R.color.oa_white : Color.TRANSPARENT;
            }

            return itemBackgroundColor;
        }

        /**
         * @param enabled {@code true} only if the items snap to the item size
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setItemSnappingEnabled(boolean enabled) {
            this.itemSnappingEnabled = enabled;
            return this;
        }

        /**
         * @param enabled {@code true} to scroll automatically from item to item while item snapping is enabled
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setCarouselItemSnappingEnabled(boolean enabled) {
            this.carouselItemSnappingEnabled = enabled;
            return this;
        }

        /**
         * @param enabled {@code false} only if inner RecyclerViews shall not scroll, default is {@code true}
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setNestedScrollingEnabled(boolean enabled) {
            this.nestedScrollingEnabled = enabled;
            return this;
        }

        /**
         * @param enabled {@code false} only if list items shall not be clickable
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setItemsClickable(boolean enabled) {
            // This form sets both click flags together.
            this.itemsClickable = enabled;
            this.itemsLongClickable = enabled;
            return this;
        }

        /**
         * @param longItemClickable {@code false} only if list items shall not be selectable
         * @param itemClickable {@code false} only if list items shall not be clickable
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setItemsClickable(boolean itemClickable, boolean longItemClickable) {
            this.itemsClickable = itemClickable;
            this.itemsLongClickable = longItemClickable;
            return this;
        }

        /**
         * @return {@code true} if the list items are configured clickable, default is {@code true}
         */
        public boolean getItemsClickable() {
            return itemsClickable;
        }

        /**
         * @return {@code true} if the list items are configured selectable, default is {@code true}
         */
        public boolean getItemsLongClickable() {
            return itemsLongClickable;
        }

        /**
         * @param enabled {@code false} only if swipe to refresh shall not be supported
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setSwipeToRefresh(boolean enabled) {
            this.swipeToRefresh = enabled;
            return this;
        }

        /**
         * @param left the x-spacing at the left side of a list item
         * @param top the y-spacing at the top side of a list item
         * @param right the x-spacing at the right side of a list item
         * @param bottom the y-spacing at the bottom side of a list item
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setItemPaddingValues(int left, int top, int right, int bottom) {
            // The values are packed in the [left, top, right, bottom] order used by
            // setItemPadding.
            return setItemPadding(new int[] { left, top, right, bottom });
        }

        /**
         * @param padding the [left, top, right, bottom] padding of a list item
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setItemPadding(int[] padding) {
            this.itemPadding = padding;
            return this;
        }

        /**
         * @param left the x-spacing at the left side of the list
         * @param top the y-spacing at the top side of the list
         * @param right the x-spacing at the right side of the list
         * @param bottom the y-spacing at the bottom side of the list
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setRecyclerPadding(int left, int top, int right, int bottom) {
            return setRecyclerPadding(new int[] { left, top, right, bottom });
        }

        /**
         * @param padding the [left, top, right, bottom] padding of the RecyclerView
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setRecyclerPadding(int[] padding) {
            this.recyclerPadding = padding;
            return this;
        }

        /**
         * Sets the boolean for whether to show snippet copyrights or not
         *
         * @param showSnippetCopyrights or not
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setShowSnippetCopyrights(boolean showSnippetCopyrights) {
            this.showSnippetCopyrights = showSnippetCopyrights;
            return this;
        }

        /**
         * Sets the boolean for whether to show snippet titles or not
         *
         * @param showSnippetTitles or not
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setShowSnippetTitles(boolean showSnippetTitles) {
            this.showSnippetTitles = showSnippetTitles;
            return this;
        }

        /**
         * Sets the boolean for whether to show audio guide items or not
         *
         * @param showDradeZo or not
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setShowDradeZo(boolean showDradeZo) {
            this.showDradeZo = showDradeZo;
            return this;
        }

        /**
         * @param configuration to create a divider or {@code null} to disable it
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setDividerConfiguration(@Nullable DividerStyle configuration) {
            this.dividerConfiguration = configuration;
            return this;
        }

        /**
         * @return the calculated value from the adapter type for null values
         */
        @Nullable
        public DividerStyle resolveDividerConfiguration() {
            // A configured divider always wins over the mode defaults.
            if (dividerConfiguration != null) {
                return dividerConfiguration;
            }
            else if ((mode == 1) && (orientation == RecyclerView.VERTICAL)) {
                // Mode 1 in vertical lists: start inset 32, end inset 16, with top and last
                // dividers.
                return DividerStyle.builder()
                    .startInset(32)
                    .endInset(16)
                    .drawLastDivider(true)
                    .setShowTop(true)
                    .build();
            }
            else if (mode == 2) {
                // Mode 2 in any orientation: start inset 8, no end inset, top divider but no last
                // divider.
                return DividerStyle.builder()
                    .startInset(8)
                    .endInset(0)
                    .setShowTop(true)
                    .drawLastDivider(false)
                    .build();
            }

            // Other modes get no divider.
            return null;
        }

        /**
         * @param configuration to create empty view
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setEmptyViewConfiguration(@Nullable EmptyStateBuilder configuration) {
            this.emptyViewConfiguration = configuration;
            return this;
        }

        /**
         * @param menus as snippet dependent menus
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setActionMenus(@Nullable int... menus) {
            // Passing no menus or null both disable the menus.
            this.actionMenus = menus;
            return this;
        }

        /**
         * @return the previously set action menu res ids
         */
        public int[] getActionMenus() {
            return actionMenus;
        }

        /**
         * Removes any items from the action mode
         *
         * @return the builder for chaining
         * @see #setActionMenus(int...)
         */
        @NonNull
        public SnippetListBuilder clearActionMenus() {
            // With no menus the fragment passes null to the adapter.
            this.actionMenus = null;
            return this;
        }

        /**
         * @param enableAds {@code false} if you want to suppress ads in this list, default is {@code true}
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setEnableAds(boolean enableAds) {
            this.enableAds = enableAds;
            return this;
        }

        /**
         * @param items the first count of items that shall be shown at maximum
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setMaxVisibleItems(int items) {
            this.maxVisibleItems = items;
            return this;
        }

        /**
         * The list can hide itself when the data is loaded to empty and appear again
         * when some snippets are found.
         *
         * @param autoHideIfEmpty {@code true} to automatically hide the list when no snippets were loaded
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setAutoHideIfEmpty(Boolean autoHideIfEmpty) {
            this.autoHideIfEmpty = autoHideIfEmpty;
            return this;
        }

        /**
         * @param snippetIds if not null, a checkmark will appear on these snippets, null by default
         * @return the builder for chaining
         */
        @NonNull
        public SnippetListBuilder setCheckmarkSnippetIds(@Nullable String[] snippetIds) {
            this.checkmarkSnippetIds = snippetIds;
            return this;
        }

        /**
         * @return the ids of snippets marked with a checkmark or {@code null} when disabled
         */
        @Nullable
        public String[] getCheckmarkSnippetIds() {
            return checkmarkSnippetIds;
        }

        /**
         * Assembles the fragment using the collected arguments
         *
         * @return a new configured instance
         */
        @NonNull
        // The builder calls under the other names the screens use.
        public SnippetListBuilder setRepositoryQuery(@Nullable RepositoryQuery query) { return setRepositorySource(query); }
        public SnippetListBuilder query(@Nullable ContentQuery query) { return setContentSource(query); }
        public SnippetListBuilder ids(@Nullable List<String> ids) { return setIdListSource(ids); }
        public SnippetListBuilder setIds(@Nullable List<String> ids) { return setIdListSource(ids); }
        public SnippetListBuilder setIdList(@Nullable List<String> ids) { return setIdListSource(ids); }
        public SnippetListBuilder basketId(@NonNull String basketId) { return setIdSource(basketId); }
        public SnippetListBuilder emptyState(@Nullable EmptyStateBuilder emptyState) { return setEmptyViewConfiguration(emptyState); }
        public SnippetListBuilder setEmptyState(@Nullable EmptyStateBuilder emptyState) { return setEmptyViewConfiguration(emptyState); }
        public SnippetListBuilder setBackgroundColor2(@ColorRes int backgroundColor) { return setBackgroundColor(backgroundColor); }
        /**
         * Keeps the current click flag and only changes the long-click flag.
         */
        public SnippetListBuilder setItemsLongClickable(boolean longClickable) { return setItemsClickable(getItemsClickable(), longClickable); }
        public SnippetListBuilder displayType(int mode) { return setMode(mode); }
        public SnippetListBuilder sortOrder(int orientation) { return setOrientation(orientation); }
        public SnippetListBuilder refreshable(boolean enabled) { return setSwipeToRefresh(enabled); }
        public SnippetListBuilder backgroundColor(@ColorRes int color) { return setBackgroundColor(color); }
        public SnippetListBuilder highlightedIds(@Nullable String[] ids) { return setCheckmarkSnippetIds(ids); }
        public SnippetListBuilder relatedQuery(@Nullable RelatedQuery query) { return setRelatedSource(query); }
        public SnippetListBuilder toursQuery(@Nullable ContentQuery query) { return setContentSource(query); }
        public SnippetListBuilder adsCampaignQuery(@Nullable AdsCampaignQuery query) { return setAdsCampaignSource(query); }
        /**
         * The count is set on the new IdDataSource after the ids.
         */
        public SnippetListBuilder idsWithCount(@Nullable List<String> ids, int count) {
            setIdListSource(ids);
            // Relies on setIdListSource having just created the data source.
            dataSource.setCount(count);
            return this;
        }

        /**
         * Each call creates a new fragment with a new arguments Bundle.
         */
        public SnippetListFragment build() {
            SnippetListFragment fragment = new SnippetListFragment();
            fragment.setArguments(createArguments());
            return fragment;
        }

        /**
         * @return a Bundle to the created fragment
         */
        @NonNull
        public Bundle createArguments() {
            // The Bundle uses the same keys onCreate reads.
            Bundle args = new Bundle();
            args.putInt(ARG_ORIENTATION, orientation);

            if (dataSource != null) {
                args.putParcelable(ARG_DATA_SOURCE, dataSource);
            }

            args.putInt(ARG_MODE, mode);
            args.putBoolean("auto_hide_if_empty", autoHideIfEmpty);

            if (backgroundColor == null) {
                // The resolved colours are written back into the builder fields, so later mode
                // changes no longer change them.
                backgroundColor = resolveBackgroundColor();
            }

            args.putInt("background_color", backgroundColor);

            if (itemBackgroundColor == null) {
                itemBackgroundColor = resolveItemBackgroundColor();
            }

            args.putInt("item_background_color", itemBackgroundColor);

            args.putBoolean("item_snapping_enabled", itemSnappingEnabled);
            args.putBoolean("carousel_item_snapping_enabled", carouselItemSnappingEnabled);
            args.putBoolean("nested_scrolling_enabled", nestedScrollingEnabled);

            args.putBoolean("items_clickable", itemsClickable);
            args.putBoolean("items_long_clickable", itemsLongClickable);

            args.putBoolean("swipe_to_refresh", swipeToRefresh);

            args.putBoolean("show_snippet_copyrights", showSnippetCopyrights);
            args.putBoolean("show_snippet_titles", showSnippetTitles);

            args.putBoolean("enable_ads", enableAds);
            args.putInt("max_visible_items", maxVisibleItems);
            args.putBoolean("show_audio_guide", showDradeZo);

            if (itemPadding != null) {
                args.putIntArray("item_padding", itemPadding);
            }

            if (recyclerPadding != null) {
                args.putIntArray("recyclerview_padding", recyclerPadding);
            }

            args.putBoolean("recyclerview_clip_to_padding", clipToPadding);

            // As with the colours, a resolved divider stays in the builder after this call.
            if (dividerConfiguration == null) {
                this.dividerConfiguration = resolveDividerConfiguration();
            }

            // The divider may still be null when the mode has no default.
            if (dividerConfiguration != null) {
                args.putParcelable("divider_configuration", dividerConfiguration);
            }

            if (emptyViewConfiguration != null) {
                args.putParcelable("empty_view_configuration", emptyViewConfiguration);
            }

            if (actionMenus != null) {
                args.putIntArray("action_menus", actionMenus);
            }

            if (checkmarkSnippetIds != null) {
                args.putStringArray("snippet_ids_with_checkmark_overlay", checkmarkSnippetIds);
            }

            return args;
        }

    }

    /**
     * Receives clicks on snippets of the list.
     */
    public interface SnippetClickListener {

        /**
         * Called from onSnippetClick once the click passed canClick.
         */
        void onSnippetClicked(SnippetListFragment fragment, OoiSnippet snippet);

    }

    /**
     * Receives the action mode events of the list; menu items are offered to
     * {@link #onActionItemClicked(SnippetListFragment, ActionMode, MenuItem)} first.
     */
    public interface ActionModeListener {

        /**
         * Called when the adapter starts action mode, after any snackbar was dismissed.
         */
        void onActionModeStarted(ActionMode mode);

        void onActionModeFinished(ActionMode mode);

        /**
         * Returning true stops the built-in handling of the item.
         */
        boolean onActionItemClicked(SnippetListFragment fragment, ActionMode mode, MenuItem item);

    }

    /**
     * Notified with the snippet on which scrolling came to rest.
     */
    public interface VisibleSnippetListener {

        /**
         * Gets the first visible position when scrolling stops in a snapped list.
         */
        void onSnippetVisible(SnippetListFragment fragment, OoiSnippet snippet, int position);

    }

    /**
     * Notified after the data is loaded.
     */
    public interface SnippetsLoadedListener {

        /**
         * Called at the end of onDataLoaded, after the visibility update.
         */
        void onDataLoaded(SnippetListFragment fragment, PagerData<OoiSnippet> data);

    }

    /**
     * Decides whether a snippet may be clicked or long clicked.
     */
    public interface InteractionDelegate {

        /**
         * Used only when the matching click flag is already true.
         */
        boolean canLongClick(SnippetListFragment fragment, OoiSnippet snippet);

        boolean canClick(SnippetListFragment fragment, OoiSnippet snippet);

    }

    /**
     * Scroll listener to notify which snippet is visible when scrolling stops
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Fires only while item snapping is on, since setItemSnapping adds and removes this
        // listener.
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The cast assumes a linear layout manager; grids also pass because GridLayoutManager
            // extends it.
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Only a scroll that came to rest reports an item.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && manager != null) {
                int position = manager.findFirstVisibleItemPosition();

                if (position != RecyclerView.NO_POSITION) {
                    // The adapter may return null for the position, and then nothing is reported.
                    OoiSnippet snippet = getAdapter().getItem(position);

                    if (snippet != null && visibleSnippetListener != null) {
                        visibleSnippetListener.onSnippetVisible(SnippetListFragment.this, snippet, position);

                        // Resting on an item restarts the five-second timer, so the carousel waits
                        // a full interval after a manual scroll.
                        if (carouselItemSnappingEnabled) {
                            setAutoScroll(true);
                        }
                    }
                }
            }
        }

    };
}
