/*
 * Flattens a submitted data list into RecyclerView rows that interleave optional section headers,
 * ad slots and pro banners with the data, followed by one loading item that shows the footer
 * state. submitList rebuilds the flat list and either refreshes fully or dispatches a DiffUtil
 * result. Binding the last position asks the PageLoader for the next page after a short delay.
 * Loading state changes repaint only the last position, posted to the main thread. Subclasses
 * supply view types, holders and binding for data items.
 */
package ui.header;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.AdMobHelper;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.showcase.framework.views.LoadingStateView;

import app.common.AppConfig;
import app.logging.Logger2;
import app.log.ViewHelpers;
import app.menu.OoiNavigation;
import app.views.ProBannerView;

import de.geomobile.tourinfo.R;

import app.util.DimensionUtils;
import app.compat.ContextColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An adapter for paging data sources.
 * <p>
 * Besides the data items it can show section headers, ads, pro banners and a
 * loading state item at the end of the list. Ads and banners are disabled by
 * default and can be enabled with {@link #setAdInterval} and
 * {@link #setBannerInterval}.
 */
public abstract class PagingRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ProBannerView.Listener {

    /**
     * Compares two data items while the list is diffed.
     */
    public interface ItemComparator<T> {

        boolean areContentsTheSame(T oldItem, T newItem);

    }

    /**
     * Interface to implement a paging data source.
     */
    public interface PageLoader {

        /**
         * True, if there are more pages to display (after current one).
         *
         * @return true if more pages are present
         */
        boolean hasNext();

        /**
         * Initializes loading of the next page.
         */
        void loadNext();

    }

    /**
     * Filter to find an item in the adapter.
     */
    public interface ItemFilter<T> {

        /**
         * True, if object matches the filter.
         *
         * @return true if the object matches
         */
        boolean matches(T t);

    }

    /**
     * Interface to divide the item set into sections.
     */
    public interface SectionProvider<T> {

        Map<Integer, String> buildSections(List<T> items);

    }

    // View types of the adapter's own items
    static final int ITEM_TYPE_LOADING = -1;
    /**
     * These negative types, with the loading type above, are handled by onBindViewHolder and
     * onCreateViewHolder before any subclass type, so getViewType must not return -1 to -4 for
     * data items.
     */
    static final int ITEM_TYPE_AD = -2;
    static final int ITEM_TYPE_BANNER = -3;
    static final int ITEM_TYPE_HEADER = -4;

    /**
     * Running count of loaded ads bound so far. Each bind of a loaded ad takes the current value
     * and increments it, and nothing here resets it.
     */
    public int adIndex = 0;
    /**
     * Number of data items between ad slots. -1, set by the constructor, or 0 places none, and
     * submitList lowers the value to the list size for shorter lists.
     */
    public int adInterval;
    /**
     * Same rule as adInterval for pro banners, but without the lowering for short lists.
     */
    public int bannerInterval;
    public ItemComparator<T> comparator;

    public final BaseFragment fragment;

    public final Handler mainHandler;
    /**
     * Flat list backing the adapter: data items, headers, ads, banners and, as the last element,
     * the loading item that submitList carries over from the previous list.
     */
    public List<ListItem> items;

    /**
     * Maximum number of data items kept by submitList and by the paging check in onBindViewHolder;
     * any negative value means no limit.
     */
    public int itemLimit;
    /**
     * Read once at construction. When true, ads are bound without the AdMobHelper update and are
     * created without margin.
     */
    public final boolean adFree;
    public boolean adRequested = false;
    /**
     * When non-null, shown in the loading item, and it makes the final state IDLE_MESSAGE once no
     * further page is loaded.
     */
    public String footerMessage;
    public LoadingStateView.State loadingState;
    public PageLoader pageLoader;
    /**
     * Read when ad and pro banner views are created and passed to AdMobHelper on ad binding.
     */
    public boolean loadingShown;
    public SectionProvider<T> sectionProvider;

    /**
     * Creates the adapter and initializes state.
     */
    public PagingRecyclerViewAdapter(BaseFragment fragment) {
        super();
        this.fragment = fragment;

        // Must exist before setLoadingState below, which posts to this handler.
        this.mainHandler = new Handler(Looper.getMainLooper());

        items = new ArrayList<>();
        // The list starts with only the loading item, so the first non-empty submitList takes the
        // full-refresh path.
        items.add(new LoadingItem());

        // loadingState is still null here, so this call always stores IDLE and posts a refresh of
        // the last position.
        setLoadingState(LoadingStateView.State.IDLE);

        AppConfig appServices = OAApplication.getServices(fragment.requireContext());
        // Missing app services count as not ad free.
        adFree = appServices != null && appServices.isAdFree();

        loadingShown = false;
        disableAdInterval();
        disableBannerInterval();

        itemLimit = -1;
    }


    public class LoadingItem extends ListItem {

        public LoadingItem() {
            // A null value marks every adapter-owned row; countDataItems, getDataItems and indexOf
            // rely on it to skip these rows.
            super(null, ITEM_TYPE_LOADING);
        }
    }

    private void onRetryClicked(View view) {
        // Bound as the reload listener of the loading item. It only starts a load when the loader
        // reports another page, and it switches the footer to BUSY first.
        if (pageLoader != null && pageLoader.hasNext()) {
            setLoadingState(LoadingStateView.State.BUSY);
            pageLoader.loadNext();
        }
    }

    /**
     * Returns the view type for a data item.
     */
    public abstract int getViewType(T t);

    /**
     * Returns the position of the first data item matching the filter, or -1.
     */
    public int indexOf(ItemFilter<T> filter) {
        // Returned positions are flat positions, so headers, ads and banners before the match are
        // counted. Rows with a null value never reach the filter.
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item.value == null) {
                continue;
            }
            if (filter.matches(item.value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the items from the backing data list.
     */
    public void submitList(List<T> datalist) {
        // A negative limit skips truncation, and the sub list is copied into a new list. Example:
        // limit 3 with 5 items keeps the first 3, while limit 0 leaves an empty list that takes
        // the loading-only branch.
        if (datalist != null && itemLimit >= 0) {
            datalist = new ArrayList<>(datalist.subList(0, Math.min(itemLimit, datalist.size())));
        }
        if (datalist == null || datalist.isEmpty()) {
            // A null or empty list drops all rows and leaves a fresh loading item, with a full
            // refresh instead of a diff.
            items.clear();
            // notify loading
            items.add(new LoadingItem());
            notifyDataSetChanged();
        } else {
            List<ListItem> oldItems = items;
            List<ListItem> newItems = new ArrayList<>();
            // Shrink the ad interval so that short lists still show an ad
            int interval = adInterval;
            // Example: adInterval 10 with 4 items becomes 4, so one ad follows the fourth item. A
            // negative interval stays negative, and no ads are placed.
            if (datalist.size() != 0 && interval > datalist.size()) {
                interval = datalist.size();
            }

            Map<Integer, String> sections = null;
            if (sectionProvider != null) {
                // Keys are 0-based indexes into the truncated datalist, and a header goes before
                // the item at that index.
                sections = sectionProvider.buildSections(datalist);
            }

            int i = 0;
            for (T t : datalist) {
                String section = null;
                if (sections != null) {
                    section = sections.get(i);
                }

                // Example: sections {0: "A", 3: "B"} gives header A, items 0 to 2, header B, then
                // item 3 onward.
                if (section != null) {
                    newItems.add(new HeaderItem(section));
                }

                newItems.add(new ListItem(t, getViewType(t)));
                // i is incremented before the checks below. With interval 3, an ad follows data
                // items 3, 6 and 9 and never precedes the first item.
                i++;

                // The interval > 0 test comes first, so a zero interval never reaches the modulo.
                if (interval > 0 && i % interval == 0) {
                    newItems.add(new AdItem());
                }
                if (bannerInterval > 0 && i % bannerInterval == 0) {
                    newItems.add(new BannerItem());
                }
            }
            // Reuses the previous last element, the loading item, instead of creating a new one.
            newItems.add(oldItems.get(oldItems.size() - 1));

            // Assigned before diffing because the callback reads the field items as the new list,
            // while oldItems stays captured as the old one.
            items = newItems;

            // When the old list held only the loading item, there is nothing to match, so a full
            // refresh is issued.
            if (oldItems.size() == 1) {
                this.notifyDataSetChanged();
            } else {
                DiffUtil.Callback diffCallback = new DiffUtil.Callback() {

                    @Override
                    public int getOldListSize() {
                        return oldItems.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return items.size();
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        // With a comparator and two non-null values, contents are judged by the
                        // comparator; any other pair falls back to item identity below.
                        if (comparator != null) {
                            ListItem oldItem = oldItems.get(oldItemPosition);
                            ListItem newItem = items.get(newItemPosition);

                            if (oldItem == null || newItem == null || oldItem.value == null
                                    || newItem.value == null) {
                                return areItemsTheSame(oldItemPosition, newItemPosition);
                            }

                            T oldData = oldItem.value;
                            T newData = newItem.value;

                            return comparator.areContentsTheSame(oldData, newData);
                        }
                        return areItemsTheSame(oldItemPosition, newItemPosition);
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        // Uses ListItem.equals: same class, same type and equal values, plus equal
                        // text for headers. Any two ads match each other, and so do any two
                        // banners.
                        return oldItems.get(oldItemPosition).equals(items.get(newItemPosition));
                    }
                };
                // The diff is computed on the calling thread before the updates are dispatched to
                // this adapter.
                DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);
            }
        }
    }

    /**
     * Sets the loading area to be shown.
     */
    public void setLoading(boolean loading) {
        // Only a real change triggers the full refresh.
        if (loading != this.loadingShown) {
            this.loadingShown = loading;
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the loading state.
     */
    public void setLoadingState(LoadingStateView.State state) {
        // Ignored when unchanged. Otherwise the repaint is posted rather than done inline, because
        // this is also called from onBindViewHolder, where RecyclerView rejects change
        // notifications during layout.
        if (loadingState != state) {
            loadingState = state;
            mainHandler.post(this::refreshLoadingItem);
        }
    }

    /**
     * Sets a maximum number of items to display in the list and reapplies the
     * current items.
     *
     * @param limit number of items or -1 for no limit
     */
    public void setItemLimit(int limit) {
        // Resubmits only the data currently held, so an earlier truncation is not undone here.
        // Example: limit 3 on 5 items keeps 3, and a later setItemLimit(-1) still shows those 3
        // until a new submitList.
        itemLimit = limit;
        submitList(getDataItems());
    }

    @Override
    public void onAction() {
        // Callback of the pro banner views created in onCreateViewHolder, which register this
        // adapter as their listener.
        AnalyticsFacade.trackImpressionType(AnalyticsFacade.ImpressionType.SNIPPET_LIST);
        OoiNavigation.showDefaultHelp(fragment);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);

        // Binding the last position while idle is the paging trigger, and paging stops once the
        // item limit is reached. Example: limit 20 with 20 data items sets the final idle state
        // instead of loading.
        if (pageLoader != null && loadingState.isIdle() && position == getItemCount() - 1) {
            if (pageLoader.hasNext() && (itemLimit < 0 || countDataItems() < itemLimit)) {
                setLoadingState(LoadingStateView.State.BUSY);
                // Set to BUSY first, so rebinding the last position does not start a second load.
                // The load itself runs 250 ms later.
                mainHandler.postDelayed(this::loadNextPage, 250);
            } else {
                // No further page: the footer shows IDLE_MESSAGE if a message is set, otherwise it
                // collapses as IDLE.
                setLoadingState(footerMessage != null ? LoadingStateView.State.IDLE_MESSAGE : LoadingStateView.State.IDLE);
            }
        }

        if (item.type == ITEM_TYPE_LOADING) {
            LoadingStateHolder lsHolder = (LoadingStateHolder) holder;
            if (footerMessage != null) {
                // A null message leaves whatever the view showed before.
                lsHolder.setMessage(footerMessage);
            }

            lsHolder.setState(loadingState);
            lsHolder.setRetryListener(this::onRetryClicked);
        } else if (item.type == ITEM_TYPE_AD) {
            AdHolder _holder = (AdHolder) holder;
            // Ads that have not loaded yet are left as they are and take no ad index.
            if (_holder.isAdReady()) {
                Logger2.debug("AdView", "onBindViewHolder at index: " + adIndex + " and position: " + position);
                // Ad-free mode skips the AdMobHelper update, but the index below is still
                // consumed.
                if (!adFree) {
                    AdMobHelper.updateBanners(holder.itemView.getContext(), this, position, loadingShown, null,
                            CollectionUtils.wrap(_holder.adView));
                }
                _holder.setAdPosition(adIndex++);
            }
        } else if (item.type == ITEM_TYPE_BANNER) {
            // Banners need no binding
        } else if (item.type == ITEM_TYPE_HEADER) {
            ((TextHolder) holder).setText(((HeaderItem) item).text);
        } else {
            // Any type other than the four adapter types is a data item and goes to the subclass.
            bindItem(item.value, holder);
        }
    }

    /**
     * Binds a data item to its holder.
     */
    public abstract void bindItem(T t, RecyclerView.ViewHolder holder);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        adRequested = false;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == ITEM_TYPE_LOADING) {
            LoadingStateView lsView = (LoadingStateView) layoutInflater.inflate(R.layout.list_item_loading_state, parent,
                    false);

            return new LoadingStateHolder(this, lsView);
        } else if (viewType == ITEM_TYPE_AD) {
            Logger2.debug("AdView", "PagingRecyclerViewAdapter::onCreateViewHolder(): Create AdmobView");
            AdMobView adView = new AdMobView(parent.getContext(), AdMobHelper.BannerType.EXTERNAL_SMALL, false);
            AdHolder holder;

            adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // No margin while loadingShown or for ad-free users; the margin is applied as top and
            // bottom padding.
            int margin = loadingShown || adFree
                    ? 0
                    : parent.getResources().getDimensionPixelSize(R.dimen.snippet_ad_margin);
            adView.setPadding(0, margin, 0, margin);

            holder = new AdHolder(adView);
            // Ad holders are not recycled, so each ad slot keeps its own AdMobView.
            holder.setIsRecyclable(false);

            return holder;
        } else if (viewType == ITEM_TYPE_BANNER) {
            ProBannerView view = new ProBannerView(parent.getContext());
            view.setListener(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // onBindViewHolder does nothing for banners, so this is the only refresh the adapter
            // gives a banner view.
            view.refresh(loadingShown && !adFree);
            return new BannerHolder(view);
        } else if (viewType == ITEM_TYPE_HEADER) {
            TextView tv = new TextView(parent.getContext());
            int padding = DimensionUtils.dpToPx(parent.getContext(), 16f);
            // Text color follows dark mode at creation time, and padding is 16 dp on every side.
            tv.setTextColor(ContextColors.getColor(parent.getContext(), ViewHelpers.isDarkMode(parent.getContext()) ? R.color.oa_white : R.color.oa_black));
            tv.setPadding(padding, padding, padding, padding);

            return new TextHolder(tv);
        }
        // Every other view type is created by the subclass.
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Creates a custom item view holder.
     */
    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    /**
     * Clears all items and leaves only the loading item.
     */
    public void clearItems() {
        // Example: 5 data rows plus the loading item give 6, so positions 0 to 4 are reported
        // removed and the loading item stays as the only row.
        int oldItemCount = items.size();

        items.clear();
        items.add(new LoadingItem());

        // old item count - 1 because the LoadingItem(-1) will be shown
        this.notifyItemRangeRemoved(0, oldItemCount - 1);
    }

    /**
     * Returns the item at the given position.
     */
    @Nullable
    public T getItem(int position) {
        // Returns null for out-of-range positions, and also for headers, ads, banners and the
        // loading item, whose value is null.
        if (position >= items.size() || position < 0) {
            return null;
        }
        return items.get(position).value;
    }

    /**
     * Returns the number of data items, not considering current loading state.
     */
    public int countDataItems() {
        int count = 0;
        // Counts only rows with a non-null value and scans the whole flat list on each call.
        for (ListItem item : items) {
            if (item.value != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns all data items (without additional unique items like the loading
     * item).
     */
    public List<T> getDataItems() {
        List<T> list = new ArrayList<>();
        // Builds a new list in display order, so callers can change it without affecting the
        // adapter.
        for (ListItem item : items) {
            if (item.value != null) {
                list.add(item.value);
            }
        }
        return list;
    }

    /**
     * True, if at least one data item is present.
     */
    public boolean hasDataItems() {
        return countDataItems() > 0;
    }

    /**
     * True, if the current loading state reports busy.
     */
    public boolean isIdleState() {
        return loadingState.isBusy();
    }

    /**
     * Copies the data items from another adapter.
     */
    public void copyItemsFrom(PagingRecyclerViewAdapter<T> otherAdapter) {
        // Goes through submitList, so this adapter's own limit, sections and ad and banner
        // placement apply to the copied data.
        submitList(otherAdapter.getDataItems());
    }

    /**
     * Sets a comparator used when the list is diffed.
     */
    public void setComparator(ItemComparator<T> comparator) {
        // Takes effect on the next diff in submitList.
        this.comparator = comparator;
    }

    /**
     * Sets the footer message shown by the loading state item.
     */
    public void setFooterMessage(String message) {
        // Nothing is repainted here; the message is applied when the loading item is next bound.
        footerMessage = message;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }



    // Ads methods

    /**
     * Disables ads to be placed inside the listing.
     */
    public void disableAdInterval() {
        // Takes effect on the next submitList; ads already placed remain until then.
        adInterval = -1;
    }

    /**
     * Disables pro banners to be placed inside the listing.
     */
    public void disableBannerInterval() {
        bannerInterval = -1;
    }

    /**
     * Sets the number of items after which an ad is placed.
     */
    public void setAdInterval(int interval) {
        adInterval = interval;
    }

    /**
     * Without a loader, binding the last position never starts paging and retry does nothing.
     */
    public void setPageLoader(PageLoader pageLoader) {
        this.pageLoader = pageLoader;
    }

    /**
     * Sets the number of items after which a banner is placed.
     */
    public void setBannerInterval(int interval) {
        bannerInterval = interval;
    }

    private void loadNextPage() {
        // Posted by onBindViewHolder 250 ms after the state was set to BUSY.
        pageLoader.loadNext();
    }

    @UiThread
    private void refreshLoadingItem() {
        // The last position holds the loading item.
        notifyItemChanged(lastPosition());
    }

    /**
     * Returns the adapter's last position.
     */
    public final int lastPosition() {
        return getItemCount() - 1;
    }

    public static class TextHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        public TextHolder(TextView tv) {
            super(tv);
            this.textView = tv;
        }

        public void setText(String text) {
            textView.setText(text);
        }
    }

    public static class AdHolder extends RecyclerView.ViewHolder {

        public final AdMobView adView;

        public AdHolder(AdMobView adMobView) {
            super(adMobView);

            adView = adMobView;
        }

        /**
         * Unloaded ads are ignored; a loaded ad receives its index and is reset.
         */
        public void setAdPosition(int position) {
            if (isAdReady()) {
                adView.setPosition(position);
                adView.reset();
            }
        }

        public boolean isAdReady() {
            return adView.isAdLoaded();
        }
    }

    public static class BannerHolder extends RecyclerView.ViewHolder {

        public BannerHolder(ProBannerView itemView) {
            super(itemView);
        }
    }

    public static class LoadingStateHolder extends RecyclerView.ViewHolder {

        public final LoadingStateView loadingView;

        public PagingRecyclerViewAdapter<?> adapter;

        public LoadingStateHolder(PagingRecyclerViewAdapter<?> adapter, LoadingStateView view) {
            super(view);

            this.adapter = adapter;
            this.loadingView = view;
        }

        /**
         * The state is set first and then read back from the view, so the size follows the state
         * the view reports.
         */
        public void setState(LoadingStateView.State state) {
            loadingView.setState(state);

            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            switch (loadingView.getState()) {
                case IDLE:
                    // IDLE collapses the footer to zero size so no empty row shows. Every message,
                    // busy and error state takes full width with wrapped height.
                    params.height = 0;
                    params.width = 0;
                    break;
                case IDLE_MESSAGE:
                case BUSY_MESSAGE:
                case BUSY:
                case ERRONEOUS_MESSAGE:
                case ERRONEOUS:
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
                default:
                    break;
            }
            itemView.setLayoutParams(params);
        }

        public void setMessage(String message) {
            loadingView.setMessage(message);
        }

        public void setRetryListener(View.OnClickListener listener) {
            loadingView.setOnReloadClickListener(listener);
        }
    }

    /**
     * Pairs a value with the view type used for it; adapter-owned rows carry a null value.
     */
    public class ListItem {

        public final T value;
        public final int type;

        public ListItem(T value, int type) {
            this.value = value;
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            // The class check keeps adapter-owned subclasses from equaling a row of another class,
            // even when type and value match.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            try {
                ListItem a = this;
                ListItem b = (ListItem) obj;
                // Values are compared with Objects.equals, so two null values match.
                return a.type == b.type && Objects.equals(a.value, b.value);
            } catch (ClassCastException e) {
                Logger2.error(getClass().getName(), "Failed casting.");
                return false;
            }
        }

        @Override
        public int hashCode() {
            int c = (value == null ? 0 : value.hashCode());
            // Agrees with equals: equal value and type give equal hashes.
            return c * 31 + type;
        }
    }

    public class HeaderItem extends ListItem {

        public final String text;

        public HeaderItem(String text) {
            super(null, ITEM_TYPE_HEADER);
            this.text = text;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            // super.equals already checks class, type and value, so the text is the only extra
            // field compared.
            if (!super.equals(o)) {
                return false;
            }
            HeaderItem that = (HeaderItem) o;
            return Objects.equals(text, that.text);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), text);
        }
    }

    /**
     * Represents an ad item in a flat list.
     */
    public class AdItem extends ListItem {

        public AdItem() {
            super(null, ITEM_TYPE_AD);
        }
    }

    /**
     * Represents a banner item in a flat list.
     */
    public class BannerItem extends ListItem {

        public BannerItem() {
            super(null, ITEM_TYPE_BANNER);
        }
    }
}
