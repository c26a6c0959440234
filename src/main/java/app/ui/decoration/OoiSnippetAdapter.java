/*
 * Displays snippets in a RecyclerView and puts the snippets marked as selected in front of the
 * list passed in. `snippets` keeps the list as passed, and it is submitted again whenever the
 * selection, item limit or section provider changes. `bindItem` gives the items in that front
 * block a gray background. It sets click and long-click handlers from the `clickable` and
 * `longClickable` flags and the optional filter, and it tracks a teaser reach event on every bind.
 * Action mode callbacks go to an optional listener, and taps go to the click listener.
 */
package app.ui.decoration;

import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.ContentReachRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.content.snippet.views.OoiSnippetView;
import com.zendelix.showcase.framework.BaseFragment;

import de.geomobile.tourinfo.R;

import app.format2.FormatterFactory;
import app.pages.BaseListAdapter;
import app.pages.ContentModule;
import app.pages.ListDefaults;
import ui.header.PagingRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class OoiSnippetAdapter extends BaseListAdapter<OoiSnippet> {

    private final int defaultBackgroundResId;
    /**
     * Resource id resolved from the theme's `selectableItemBackground`, set as the foreground of
     * every created item view.
     */
    private final int selectableBackgroundResId;
    private final GlideRequests glideRequests;

    /**
     * The last list passed to `submitList`, without the selected block in front, so that each
     * resubmit rebuilds that block once instead of stacking it again.
     */
    private List<OoiSnippet> snippets;
    /**
     * Never null in the shown code: it starts empty and is only cleared and refilled in place. Its
     * order is the order of the block shown in front.
     */
    private List<OoiSnippet> selectedSnippets = new ArrayList<>();

    /**
     * Create a new {@link RecyclerView.Adapter}
     *
     * @param fragment               The {@link BaseFragment} where the RecyclerView is located
     * @param defaultBackgroundResId Background used for the snippets when not selected
     * @param showTitles             If titles should be shown or not
     * @param showCopyrights         If copyrights should be shown or not
     */
    public OoiSnippetAdapter(BaseFragment fragment,
                             int itemWidth,
                             int defaultBackgroundResId,
                             boolean showTitles,
                             boolean showCopyrights,
                             int[] itemPaddingRelative,
                             int[] paddingRelative,
                             boolean showDradeZo) {
        super(fragment, paddingRelative);

        this.defaultBackgroundResId = defaultBackgroundResId;
        // Both kinds of click are on by default; the setters change them, and the new value
        // applies to items bound afterwards.
        this.clickable = true;
        this.longClickable = true;

        this.glideRequests = OAGlide.with(fragment);
        this.itemWidth = itemWidth;
        this.itemPaddingRelative = itemPaddingRelative;

        TypedValue outValue = new TypedValue();
        // Passing `true` resolves references, so `resourceId` holds the drawable itself and not an
        // attribute reference.
        fragment.requireContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        this.selectableBackgroundResId = outValue.resourceId;
        this.showTitles = showTitles;
        this.showCopyrights = showCopyrights;
        this.showDradeZo = showDradeZo;

        // Items count as the same when they are `equals`. A snippet that is both selected and in
        // the list therefore appears twice.
        setComparator((oldItem, newItem) -> oldItem.equals(newItem));
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        // `viewType` is the `OoiType` ordinal returned by `getViewType`, so both methods must keep
        // using the same mapping.
        OoiType ooiType = OoiType.values()[viewType];
        OoiSnippetView snippetView = new OoiSnippetView(parent.getContext(), ooiType, itemWidth, showCopyrights, showTitles, showDradeZo);
        snippetView.setLayoutParams(ListDefaults.itemLayoutParams(parent.getContext(), itemWidth));
        snippetView.setForeground(androidx.core.content.ContextCompat.getDrawable(parent.getContext(), selectableBackgroundResId));
        // When set, the array is read as start, top, end, bottom and must hold at least four
        // entries.
        if (itemPaddingRelative != null) {
            snippetView.setPaddingRelative(itemPaddingRelative[0], itemPaddingRelative[1], itemPaddingRelative[2], itemPaddingRelative[3]);
        }

        return new SnippetViewHolder(snippetView);
    }

    @Override
    public void copyItemsFrom(PagingRecyclerViewAdapter<OoiSnippet> other) {
        if (other instanceof OoiSnippetAdapter) {
            final OoiSnippetAdapter otherAdapter = ((OoiSnippetAdapter) other);
            // The selection is copied before the list is submitted, so the final `submitList`
            // already builds the front block from the copied selection.
            setSelectedSnippets(otherAdapter.selectedSnippets);
            submitList(otherAdapter.snippets);
        } else {
            super.copyItemsFrom(other);
        }
    }

    @Override
    public void submitList(List<OoiSnippet> list) {
        snippets = list;
        // Selected snippets are shown in front of the list
        if (list != null && list.size() > 0 &&
                selectedSnippets != null && selectedSnippets.size() > 0) {
            final List<OoiSnippet> combinedList = new ArrayList<>(selectedSnippets);
            combinedList.addAll(list);
            super.submitList(combinedList);
        } else {
            super.submitList(list);
        }
    }

    @Override
    public void setItemLimit(int itemLimit) {
        this.itemLimit = itemLimit;
        // Resubmits the stored list, if there is one, after the limit changes.
        if (snippets != null) {
            submitList(snippets);
        }
    }

    @Override
    public boolean onActionModeCreated(androidx.appcompat.view.ActionMode actionMode, Menu menu) {
        boolean actionModeCreated = super.onActionModeCreated(actionMode, menu);
        // The listener hears about the action mode only when the base class actually created it.
        if (actionModeCreated && actionModeListener != null) {
            actionModeListener.onActionModeCreated(actionMode);
        }
        return actionModeCreated;
    }

    @Override
    public void onActionModeDestroyed(androidx.appcompat.view.ActionMode actionMode) {
        // The listener is told before the base class tears down its own state.
        if (actionModeListener != null) {
            actionModeListener.onActionModeDestroyed(actionMode);
        }
        super.onActionModeDestroyed(actionMode);
    }

    @Override
    public boolean onActionItemClicked(androidx.appcompat.view.ActionMode actionMode, MenuItem menuItem) {
        // Without a listener, no action item click is handled.
        return actionModeListener != null &&
                actionModeListener.onActionItemClicked(actionMode, menuItem);
    }

    @Override
    public void bindItem(final OoiSnippet snippet, RecyclerView.ViewHolder holder) {

        if (!(holder instanceof SnippetViewHolder)) {
            return;
        }

        final SnippetViewHolder snippetViewHolder = (SnippetViewHolder) holder;
        // An item is highlighted only if it is in the selection and sits inside the front block.
        // For example, selection [A] and list [B, A] give [A, B, A]: position 0 is highlighted,
        // but position 2 is not, because 2 is not below the size of 1.
        final boolean selected = (selectedSnippets.size() > 0 && selectedSnippets.contains(snippet) && holder.getBindingAdapterPosition() < selectedSnippets.size());
        if (selected) {
            snippetViewHolder.snippetView.setBackgroundResource(R.color.oa_gray_e7);
        } else {
            snippetViewHolder.snippetView.setBackgroundResource(defaultBackgroundResId);
        }
        snippetViewHolder.setDebugShowIds(isDebugShowIds());
        snippetViewHolder.bind(getOax(),
                glideRequests,
                getFormatterFactory(),
                snippet);
        snippetViewHolder.setStyle(actionListener);

        if (clickable) {
            if (clickFilter == null || clickFilter.canClick(snippet)) {
                // `selected` is captured at bind time, so the handler sees the state from the last
                // bind.
                snippetViewHolder.setOnClickListener(view -> onItemClick(snippet, selected, view));
            } else {
                // Listeners are cleared explicitly because a recycled holder would otherwise keep
                // the one from its previous item.
                snippetViewHolder.setOnClickListener(null);
            }
        } else {
            snippetViewHolder.setOnClickListener(null);
        }

        if (longClickable) {
            if (clickFilter == null || clickFilter.canLongClick(snippet)) {
                // A long click toggles the item's selection.
                snippetViewHolder.setOnLongClickListener(view -> onItemLongClickTrack(snippet, view));
                // When taps are off but long clicks are allowed, a tap during an active selection
                // acts as a long click. This is checked at bind time, so it changes only once
                // items are bound again.
                if (!clickable) {
                    if (isSelectionActive()) {
                        snippetViewHolder.setOnClickListener(view -> onItemLongClick(snippet, view));
                    } else {
                        snippetViewHolder.setOnClickListener(null);
                    }
                }
            } else {
                snippetViewHolder.setOnLongClickListener(null);
            }
        } else {
            snippetViewHolder.setOnLongClickListener(null);
        }

        // Runs on every bind, so scrolling an item back into view tracks it again.
        RepositoryManager.instance(holder.itemView.getContext()).getContentReach().track(ContentReachRepository.InternalAspect.TEASER, snippet.getType(), snippet.getId());
    }

    private void onItemClick(OoiSnippet item, boolean selected, View view) {
        // While a selection is active, a tap is passed on as a long click, which toggles the item
        // through `onItemLongClickTrack`, but only if long clicks are allowed for it.
        if (isSelectionActive()) {
            if (longClickable && (clickFilter == null || clickFilter.canLongClick(item))) {
                view.performLongClick();
            }
        } else if (clickable && clickListener != null) {
            if (selected) {
                // A tap on an item from the front block also records a campaign click before the
                // listener is called.
                RepositoryManager.instance(view.getContext()).getContentReach().track(ContentReachRepository.InternalAspect.ADS_CAMPAIGN_CLICK, item.getType(), item.getId());
            }
            clickListener.onSnippetClick(item);
        }
    }

    private boolean onItemLongClickTrack(OoiSnippet item, View view) {
        // The result of `setSelected` is returned as the long-click consumed flag.
        return setSelected(item, !isSelected(item));
    }

    private void onItemLongClick(OoiSnippet item, View view) {
        if (clickFilter == null || clickFilter.canLongClick(item)) {
            view.performLongClick();
        }
    }

    @Override
    public int getViewType(OoiSnippet item) {
        return item.getType().ordinal();
    }

    /**
     * Replaces the current selection with the passed snippets if they differ and resubmits the list.
     *
     * @param selectedSnippets New list of selected snippets
     */
    public void setSelectedSnippets(List<OoiSnippet> selectedSnippets) {
        // Passing null clears a non-empty selection. Two lists count as equal when each contains
        // all elements of the other, so order and duplicates are ignored: [A, B] replacing [B, A]
        // does not resubmit.
        if (selectedSnippets == null) {
            if (!this.selectedSnippets.isEmpty()) {
                this.selectedSnippets.clear();
                submitList(snippets);
            }
        } else if (!selectedSnippets.containsAll(this.selectedSnippets) || !this.selectedSnippets.containsAll(selectedSnippets)) {
            this.selectedSnippets.clear();
            // The elements are copied into the existing list, so later changes to the caller's
            // list do not affect this adapter.
            this.selectedSnippets.addAll(selectedSnippets);
            submitList(snippets);
        }
    }

    public void setSectionProvider(PagingRecyclerViewAdapter.SectionProvider<OoiSnippet> sectionProvider) {
        // Resubmits the stored list, if any, after the provider is replaced.
        this.sectionProvider = sectionProvider;
        if (snippets != null) {
            submitList(snippets);
        }
    }

    /**
     * Wraps one `OoiSnippetView` and forwards listeners, the debug flag and data binding to it.
     */
    static class SnippetViewHolder extends RecyclerView.ViewHolder implements ContentModule {

        final private OoiSnippetView snippetView;

        SnippetViewHolder(OoiSnippetView snippetView) {
            super(snippetView);
            this.snippetView = snippetView;
        }

        /**
         * Sets the view's selection listener to the given action listener.
         */
        void setStyle(SnippetActionListener actionListener) {
            this.snippetView.setSelectionListener(actionListener);
        }

        void setDebugShowIds(boolean debugShowIds) {
            snippetView.setDebugShowIds(debugShowIds);
        }

        void setOnClickListener(View.OnClickListener clickListener) {
            snippetView.setOnClickListener(clickListener);
        }

        void setOnLongClickListener(View.OnLongClickListener clickListener) {
            snippetView.setOnLongClickListener(clickListener);
        }

        @Override
        public void bind(OAX oax, GlideRequests glide, FormatterFactory formatter, OoiSnippet data) {
            snippetView.bind(oax, glide, formatter, data);
        }
    }

    /**
     * Receives the adapter's action mode events. `onActionModeCreated` is called only for modes
     * the base class actually created.
     */
    public interface SnippetActionModeListener {
        void onActionModeCreated(androidx.appcompat.view.ActionMode actionMode);

        void onActionModeDestroyed(androidx.appcompat.view.ActionMode actionMode);

        /**
         * Called when an action item in the action mode is clicked.
         *
         * @param actionMode the action mode that was created
         * @param menuItem   the {@link MenuItem} that was clicked
         * @return true if the event was handled, false otherwise.
         */
        boolean onActionItemClicked(androidx.appcompat.view.ActionMode actionMode, MenuItem menuItem);
    }

    /**
     * Optional. When it is null, action mode events only reach the base class, and action item
     * clicks return false.
     */
    private SnippetActionModeListener actionModeListener;

    private OnSnippetClickListener clickListener;
    private SnippetActionListener actionListener;
    private int itemWidth;
    private int[] itemPaddingRelative;
    private boolean clickable;
    private boolean longClickable;
    private final boolean showDradeZo;
    /**
     * When null, every snippet may be clicked and long-clicked.
     */
    private SnippetClickFilter clickFilter;
    private final boolean showTitles;
    private final boolean showCopyrights;

    public void setActionModeListener(SnippetActionModeListener listener) {
        this.actionModeListener = listener;
    }

    public void setClickFilter(SnippetClickFilter filter) {
        this.clickFilter = filter;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setLongClickable(boolean longClickable) {
        this.longClickable = longClickable;
    }

    public interface SnippetClickFilter {
        boolean canClick(OoiSnippet snippet);

        boolean canLongClick(OoiSnippet snippet);
    }

    public interface OnSnippetClickListener {
        void onSnippetClick(OoiSnippet snippet);
    }

    public void setClickListener(OnSnippetClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setActionListener(SnippetActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
