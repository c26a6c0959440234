/*
 * Holds a list of items and a separate list of selected items, and binds each row through an
 * ItemRenderer created for each view holder. Clicking a selectable row toggles it. For
 * single-select view types, selecting an item drops the other selected items of the same view
 * type, and only multi-select types can be deselected by a second click. Each toggle redraws the
 * whole list and then reports the item and its new selected state to the listener.
 */
package ui.header;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class SelectionAdapter<T> extends RecyclerView.Adapter<SelectionAdapter.BindingViewHolder<T>> {

    public final ArrayList<T> selectedItems;

    public final Context context;

    @Nullable
    public SelectionListener<T> listener;

    public final ArrayList<T> items;

    public SelectionAdapter(Context context) {
        super();
        this.context = context;

        this.items = new ArrayList<>();
        this.selectedItems = new ArrayList<>();
    }

    @Override
    public BindingViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BindingViewHolder<>(createItemRenderer(context, parent, viewType));
    }

    public abstract ItemRenderer<T> createItemRenderer(Context context, ViewGroup parent, int viewType);

    public abstract boolean isSelectable(int viewType);

    public abstract boolean isMultiSelect(int viewType);

    @Override
    public void onBindViewHolder(BindingViewHolder<T> holder, int position) {
        T t = items.get(position);
        ItemRenderer<T> renderer = holder.getRenderer();

        // Selection is tested with contains, so it relies on the items' equals; bindState runs
        // before bindItem.
        renderer.bindState(t, selectedItems.contains(t));
        renderer.bindItem(t);

        int viewType = getItemViewType(position);
        if (isSelectable(viewType)) {
            // The click listener captures the item and view type of this bind, and rebinding the
            // view replaces it.
            renderer.getBinding().getRoot().setOnClickListener(view -> toggleSelection(t, viewType, view));
            renderer.getBinding().getRoot().setLongClickable(false);
        } else {
            renderer.getBinding().getRoot().setClickable(false);
        }
    }

    public void setItems(Collection<? extends T> items, Collection<? extends T> selected) {
        // Both lists are replaced by the contents of the given collections, then every row is
        // redrawn.
        this.items.clear();
        this.items.addAll(items);

        this.selectedItems.clear();
        this.selectedItems.addAll(selected);

        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void toggleSelection(T t, int viewType, View view) {
        boolean value = !selectedItems.contains(t);
        if (value) {
            if (!isMultiSelect(viewType)) {
                // Walks backward because entries are removed by index. Example: with selected [a,
                // b] where only a shares t's view type, a is removed, b stays, and t is added.
                for (int j = selectedItems.size() - 1; j >= 0; j--) {
                    T current = selectedItems.get(j);
                    int index = items.indexOf(current);
                    if (viewType == getItemViewType(index)) {
                        selectedItems.remove(j);
                    }
                }
            }

            selectedItems.add(t);
        } else {
            // A second click on a single-select item keeps it selected.
            if (isMultiSelect(viewType)) {
                selectedItems.remove(t);
            }
        }

        notifyDataSetChanged();

        if (listener != null) {
            // Reports the state after the change, read back from the selection list.
            listener.onItemSelected(t, selectedItems.contains(t));
        }
    }

    public void setSelectionListener(SelectionListener<T> listener) {
        this.listener = listener;
    }

    public static class BindingViewHolder<T> extends RecyclerView.ViewHolder {

        public final ItemRenderer<T> renderer;

        public BindingViewHolder(ItemRenderer<T> renderer) {
            super(renderer.getBinding().getRoot());
            this.renderer = renderer;
        }

        public ItemRenderer<T> getRenderer() {
            return renderer;
        }
    }

    public interface SelectionListener<T> {

        void onItemSelected(T t, boolean selected);
    }
}
