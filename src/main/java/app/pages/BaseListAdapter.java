/*
 * Extends the paging list adapter with shared SDK and formatter access and with multi-selection
 * driven by an action mode. setSelected and selectAll keep selectedItems and the action mode in
 * step. The mode starts with the first selection, its title shows the count, and it finishes when
 * the selection empties. Ending the mode from outside clears the selection too. Without action
 * menus, nothing can be selected.
 */
package app.pages;

import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.showcase.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.format2.FormatterFactory;
import ui.header.PagingRecyclerViewAdapter;

/**
 * A paged list adapter for a fragment's list: it hands the SDK and the formatters to the rows and,
 * when action menus are given, lets the user select rows (long click) under an action mode.
 */
public abstract class BaseListAdapter<T extends Identifiable> extends PagingRecyclerViewAdapter<T> implements ActionMode.Callback {

    private final OAX oax;
    private final FormatterFactory formatterFactory;
    @Nullable
    private final int[] actionMenus;
    private final List<T> selectedItems = new ArrayList<>();
    @Nullable
    private ActionMode actionMode;
    public boolean debugShowIds = false;

    public BaseListAdapter(BaseFragment fragment, @Nullable int[] actionMenus) {
        super(fragment);
        // requireContext throws if the fragment is not attached, so the adapter must be built
        // while it is.
        this.oax = new OAX(fragment.requireContext());
        this.formatterFactory = FormatterFactory.fromContext(fragment.requireContext());
        this.actionMenus = actionMenus;
    }

    public OAX getOax() {
        return oax;
    }

    public FormatterFactory getFormatterFactory() {
        return formatterFactory;
    }

    public boolean isDebugShowIds() {
        return debugShowIds;
    }

    /** The position of the row with this id, or -1. */
    public int indexOfId(@Nullable String id) {
        // A null id matches no row.
        return indexOf(item -> id != null && id.equals(item.getId()));
    }

    /** A copy of the loaded items, which the caller may change. */
    public List<T> getSnippets() {
        return new ArrayList<>(getDataItems());
    }

    public List<T> getSelectedSnippets() {
        return new ArrayList<>(selectedItems);
    }

    public boolean isSelected(T item) {
        return selectedItems.contains(item);
    }

    public boolean isSelectionActive() {
        return !selectedItems.isEmpty();
    }

    /**
     * Selects or deselects a row. Selection needs action menus; the action mode starts with the
     * first selected row and finishes with the last deselected one.
     *
     * @return whether the selection changed
     */
    public boolean setSelected(T item, boolean selected) {
        // Returns false without change when there are no action menus or the item is already in
        // the requested state, e.g. when selecting an item that is already selected.
        if (actionMenus == null || actionMenus.length == 0 || selected == isSelected(item)) {
            return false;
        }
        if (selected) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        onSelectionChanged();
        // The row is found by id, so an item that is not among the loaded rows changes the
        // selection without any redraw.
        int position = indexOfId(item.getId());
        if (position >= 0) {
            notifyItemChanged(position);
        }
        return true;
    }

    public void selectAll() {
        if (actionMenus == null || actionMenus.length == 0) {
            return;
        }
        // contains uses equals, so items already selected are not added twice; e.g. 3 loaded rows
        // with 1 selected end with 3 selected and the title 3.
        for (T item : getDataItems()) {
            if (!selectedItems.contains(item)) {
                selectedItems.add(item);
            }
        }
        onSelectionChanged();
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Clearing before finishing means onActionModeDestroyed finds nothing to clear and skips
        // its own redraw.
        selectedItems.clear();
        if (actionMode != null) {
            actionMode.finish();
        }
        notifyDataSetChanged();
    }

    private void onSelectionChanged() {
        if (selectedItems.isEmpty()) {
            if (actionMode != null) {
                actionMode.finish();
            }
        } else if (actionMode == null) {
            // The mode can only start from an AppCompatActivity; elsewhere the selection is kept
            // but no mode or count title is shown.
            if (fragment.getActivity() instanceof AppCompatActivity) {
                actionMode = ((AppCompatActivity) fragment.getActivity()).startSupportActionMode(this);
            }
        }
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selectedItems.size()));
        }
    }

    public boolean onActionModeCreated(ActionMode mode, Menu menu) {
        if (actionMenus == null) {
            return false;
        }
        // Every menu resource is inflated into the same menu, in array order.
        for (int menuResId : actionMenus) {
            mode.getMenuInflater().inflate(menuResId, menu);
        }
        return true;
    }

    public void onActionModeDestroyed(ActionMode mode) {
        // This runs whenever the mode ends, including when the user closes it, so the selection is
        // dropped to match the closed mode.
        actionMode = null;
        if (!selectedItems.isEmpty()) {
            selectedItems.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Menu clicks are left unhandled unless a subclass overrides this.
        return false;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return onActionModeCreated(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        onActionModeDestroyed(mode);
    }
}
