/*
 * Shows a category tree in a child TreePickerFragment and passes the picked categories to a
 * delegate SelectionListener. onCreate reads the option flags that ArgsBuilder wrote into the
 * arguments, and onCreateView builds the toolbar, the loading view and the child picker.
 * onActivityCreated then either starts a load through the view model, with this fragment as the
 * LiveData observer, or posts the tree it already holds to showTree. Each tree goes through
 * prepareTree, which may add "everything" entries and record their ids in everythingIds, and then
 * through buildItems to become picker items. On each selection change, the picker's selected ids
 * are mapped back by filterSelectedTrees into a flat list of CategoryTree copies.
 */
package ui.categories;

import app.extensions.FragmentUtilsKt;
import app.format.FormattedText;
import app.livedata.CategoryTreeType;
import app.log.ColorUtils;
import app.logging.Logger2;
import app.view.inflate.LayoutHolder;
import app.viewmodel.CategoryPickerViewModel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapModuleFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;

import de.geomobile.tourinfo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hosts a TreePickerFragment for a category tree loaded through CategoryPickerViewModel and reports
 * each selection to the delegate listener as a list of childless CategoryTree copies.
 */
public class CategoryPickerFragment extends MapModuleFragment implements Observer<CategoryTree>,
        TreePickerFragment.Listener {

    /**
     * Receives the flat selection from filterSelectedTrees; the skip menu item passes an empty
     * list instead.
     */
    public interface SelectionListener {
        void onTreesSelected(List<CategoryTree> tree);
    }

    public CategoryPickerViewModel viewModel;
    /**
     * These option flags are copied from the arguments in onCreate and stay false when no
     * arguments are set.
     */
    public boolean singleSelect;
    public boolean autoCloseOnSingleSelect;
    public boolean isSkippable;
    public boolean showAssumeButton;
    public boolean showAllInElements;
    public boolean hideSingleSelectionRadioButton;
    public boolean disableCrossSubSelection;
    /**
     * Ids whose picker items get the preselected mark; onCreateView replaces this set only when a
     * "preselected_items" argument exists.
     */
    public Set<String> preselectedIds = new HashSet<>();
    /**
     * Ids of the entries prepareTree inserts, so buildItems can flag them; onCreateView empties it
     * and prepareTree fills it again.
     */
    public Set<String> everythingIds = new HashSet<>();
    @BaseFragment.Delegate
    public SelectionListener listener;
    public LoadingStateView loadingStateView;
    public TreePickerFragment treePickerFragment;
    /**
     * The prepared tree; while it is non-null, onActivityCreated reuses it instead of starting a
     * new load.
     */
    public CategoryTree tree;

    /**
     * Set as the reload handler only after a null load result; it resets the picker, shows the
     * busy state again and resets the view model.
     */
    private void onReloadClicked(@NonNull View view) {
        treePickerFragment.reload();
        loadingStateView.setState(LoadingStateView.State.BUSY);
        viewModel.reset();
    }

    /**
     * Skipping reports an empty selection before closing; returning false for other ids leaves
     * them unhandled here.
     */
    private boolean onMenuItemClick(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.item_skip) {
            listener.onTreesSelected(new ArrayList<CategoryTree>());
            handleBack();
            return true;
        }
        return false;
    }

    /**
     * Walks the trees depth first in their given order. A selected node is copied with its
     * categories set to null and its descendants are not searched, while an unselected node is
     * only recursed into. For example, with A holding B and C, the ids {A, B} give [A] and the ids
     * {B} give [B].
     */
    public final List<CategoryTree> filterSelectedTrees(List<CategoryTree> trees, @NonNull Set<String> selectedIds) {
        List<CategoryTree> resultList = new ArrayList<>();

        for (CategoryTree tree : trees) {
            if (selectedIds.contains(tree.getId())) {
                resultList.add(tree.newBuilder().categories(null).build());
                continue;
            }

            List<CategoryTree> subTrees = tree.getCategories();
            if (!subTrees.isEmpty()) {
                resultList.addAll(filterSelectedTrees(subTrees, selectedIds));
            }
        }

        return resultList;
    }

    @Override
    public void onChanged(@Nullable CategoryTree categoryTreeResult) {
        if (categoryTreeResult != null) {
            loadingStateView.setState(LoadingStateView.State.IDLE);
            tree = prepareTree(categoryTreeResult);
            treePickerFragment.setItems(buildItems(tree.getCategories(), preselectedIds, everythingIds));
        } else {
            loadingStateView.setState(LoadingStateView.State.ERRONEOUS_ICON);
            loadingStateView.setMessage(requireContext().getString(R.string.action_try_reload));
            loadingStateView.setOnReloadClickListener(this::onReloadClicked);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Busy is shown first and remains if neither branch below runs.
        loadingStateView.setState(LoadingStateView.State.BUSY);

        // Both "tree_source" and "tree_pruned" come from ArgsBuilder.toBundle; here the pruned
        // flag defaults to false when it is absent.
        CategoryTreeType.CategoryTreeTypeValues treeSource = getArguments() != null ? (CategoryTreeType.CategoryTreeTypeValues) getArguments().getSerializable("tree_source") : null;
        if (treeSource != null && tree == null) {
            boolean treePruned = false;
            if (getArguments() != null) {
                treePruned = getArguments().getBoolean("tree_pruned", false);
            }

            // This fragment is the observer, so each emitted result goes to onChanged.
            viewModel.loadCategoryTree(treeSource, treePruned).observe(getLifecycleOwner(), this);
        } else if (tree != null) {
            // A held tree is shown through the handler instead of being loaded again.
            getHandler().post(this::showCurrentTree);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this fragment, so it is kept across configuration changes.
        viewModel = new ViewModelProvider(this).get(CategoryPickerViewModel.class);

        // These keys must match the ones ArgsBuilder.toBundle writes.
        if (getArguments() != null) {
            singleSelect = getArguments().getBoolean("single_select", false);
            autoCloseOnSingleSelect = getArguments().getBoolean("auto_close_on_single_select", false);
            isSkippable = getArguments().getBoolean("is_skippable", false);
            showAssumeButton = getArguments().getBoolean("show_assume_button", false);
            showAllInElements = getArguments().getBoolean("show_all_in_elements", false);
            hideSingleSelectionRadioButton = getArguments().getBoolean("hide_single_selection_radio_button", false);
            disableCrossSubSelection = getArguments().getBoolean("disable_cross_sub_selection", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);
        CoordinatorLayout moduleLayout = holder.findView(R.id.container_module);

        Toolbar toolbar = holder.findView(R.id.toolbar);
        setupToolbarWithDefaults(toolbar);

        // The skip menu exists only for skippable pickers.
        if (isSkippable) {
            toolbar.inflateMenu(R.menu.skip_menu);
            toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        }

        loadingStateView = holder.findView(R.id.loading_state);

        // Without this argument, the set from the previous value of preselectedIds is kept.
        String[] preselectedTrees = getArguments() != null ? getArguments().getStringArray("preselected_items") : null;
        if (preselectedTrees != null) {
            preselectedIds = new HashSet<>(Arrays.asList(preselectedTrees));
        }

        // Emptied so that ids from an earlier view do not carry over; prepareTree adds them back
        // when a tree is shown.
        everythingIds = new HashSet<>();

        // An existing child picker is looked up by tag first, and a new one is created and added
        // only when none is found and this fragment is usable.
        treePickerFragment = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
        if (treePickerFragment == null && FragmentUtilsKt.isFragmentUsable(this)) {
            treePickerFragment = TreePickerFragment.newInstance(singleSelect, showAssumeButton, hideSingleSelectionRadioButton, showAllInElements, disableCrossSubSelection);
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, treePickerFragment, "tree_picker_fragment").commit();
        }

        // The assume button only closes the fragment, because the selection has already been
        // reported on each change.
        if (showAssumeButton) {
            inflater.inflate(R.layout.view_standard_action_button, moduleLayout);
            moduleLayout.findViewById(R.id.standard_action_button).setOnClickListener(this::onAssumeClicked);
        }

        View root = holder.getRoot();
        markInitialized(root);
        return root;
    }

    @Override
    public void onItemSelectionChanged(TreePickerFragment.Item changedTree, boolean selected, List<TreePickerFragment.Item> selectedTrees) {
        if (listener == null || tree == null) {
            return;
        }

        if (singleSelect && autoCloseOnSingleSelect) {
            handleBack();
        }

        Set<String> selectedIds = new HashSet<>();
        for (TreePickerFragment.Item item : treePickerFragment.getSelectedItems()) {
            selectedIds.add(item.getId());
        }

        // Only the root's categories are searched, so the root itself is never reported.
        listener.onTreesSelected(filterSelectedTrees(tree.getCategories(), selectedIds));
    }

    private void onAssumeClicked(@NonNull View view) {
        handleBack();
    }

    /**
     * Runs only with showAllInElements. For each top-level child that has two or more
     * grandchildren, it builds a copy of the child with no categories, no icon and an "everything
     * in <title>" title. If the list does not already contain an equal entry, that copy is
     * inserted at the front of the child's own category list. So a child with three grandchildren
     * ends up with four, and a child with zero or one is left unchanged.
     */
    public CategoryTree prepareTree(CategoryTree categoryTreeResult) {
        if (!showAllInElements) {
            return categoryTreeResult;
        }

        List<CategoryTree> preparedChildren = new ArrayList<>();
        boolean alreadyIncludesEverything = false;

        // Insert "everything" entries
        for (CategoryTree child : categoryTreeResult.getCategories()) {
            List<CategoryTree> grandChildren = child.getCategories();
            if (grandChildren.isEmpty() || grandChildren.size() == 1) {     // no "everything" needed
                preparedChildren.add(child);
            } else {
                CategoryTree categoryEverything = child.newBuilder()
                        .categories(null)
                        .title(FormattedText.createFromResource(requireContext(), R.string.everything_in).setValue(child.getTitle()).build())
                        .icon(null)
                        .build();

                if (!grandChildren.contains(categoryEverything)) {
                    // The insert changes the list returned by getCategories, and the new child
                    // copy is then built on top of that list.
                    grandChildren.add(0, categoryEverything);
                    preparedChildren.add(child.newBuilder().categories(grandChildren).build());
                } else {
                    alreadyIncludesEverything = true;
                }
                // The id is recorded even when the entry was already present, so a tree that has
                // already been prepared still gets its flags.
                everythingIds.add(categoryEverything.getId());
            }
        }

        // If any child already held its entry, for example when showCurrentTree prepares the held
        // tree again, the input is returned as it is and preparedChildren is dropped.
        if (alreadyIncludesEverything) {
            return categoryTreeResult;
        } else {
            return categoryTreeResult.newBuilder().categories(preparedChildren).build();
        }
    }

    /**
     * A null tree skips the empty check and the item update, but it still sets the idle state.
     */
    public void showTree(@Nullable CategoryTree categoryTree) {
        tree = prepareTree(categoryTree);

        // an empty tree leaves nothing to pick, so close right away
        if (tree != null && tree.getCategories().size() == 0) {
            handleBack();
            return;
        }

        // Before onCreateView the loading view is null, so only a warning is logged; the prepared
        // tree stays in the tree field for onActivityCreated to post later.
        if (loadingStateView != null) {
            loadingStateView.setState(LoadingStateView.State.IDLE);
            if (tree != null) {
                treePickerFragment.setItems(buildItems(tree.getCategories(), preselectedIds, everythingIds));
            }
        } else {
            Logger2.warn(getClass().getName(), "Trying to set data before view was created!");
        }
    }

    /**
     * Posted as a Runnable from onActivityCreated; it runs prepareTree again on the tree that is
     * already held.
     */
    private void showCurrentTree() {
        showTree(tree);
    }

    public static ArgsBuilder newArgsBuilder() {
        return new ArgsBuilder();
    }

    /**
     * Collects the options in public fields and writes them under the keys that onCreate,
     * onCreateView and onActivityCreated read.
     */
    public static class ArgsBuilder {

        public CategoryTreeType.CategoryTreeTypeValues treeSource = null;
        public boolean treePruned = false;
        public String moduleTitle = "";
        public Set<String> preselectedItems = null;
        public boolean singleSelect = false;
        public boolean autoCloseOnSingleSelect = false;
        public boolean isSkippable = false;
        public boolean showAssumeButton = false;
        public boolean showAllInElements = false;
        public boolean hideSingleSelectionRadioButton = false;
        public boolean disableCrossSubSelection = false;

        public CategoryPickerFragment build() {
            CategoryPickerFragment fragment = new CategoryPickerFragment();
            fragment.setArguments(toBundle());
            return fragment;
        }

        /**
         * "tree_source" and "preselected_items" are left out when they are null, so the fragment
         * then starts no load and keeps its empty preselection.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            if (treeSource != null) {
                bundle.putSerializable("tree_source", treeSource);
            }

            bundle.putBoolean("tree_pruned", treePruned);
            bundle.putString("module_title", moduleTitle);
            if (preselectedItems != null) {
                // Turning the set into an array keeps only the ids; the order follows the set's
                // iteration order.
                bundle.putStringArray("preselected_items", preselectedItems.toArray(new String[]{}));
            }

            bundle.putBoolean("single_select", singleSelect);
            bundle.putBoolean("auto_close_on_single_select", autoCloseOnSingleSelect);
            bundle.putBoolean("is_skippable", isSkippable);
            bundle.putBoolean("show_assume_button", showAssumeButton);
            bundle.putBoolean("show_all_in_elements", showAllInElements);
            bundle.putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadioButton);
            bundle.putBoolean("disable_cross_sub_selection", disableCrossSubSelection);

            return bundle;
        }

        public ArgsBuilder setDisableCrossSubSelection(boolean disableCrossSubSelection) {
            this.disableCrossSubSelection = disableCrossSubSelection;
            return this;
        }

        public ArgsBuilder setTreeSource(CategoryTreeType.CategoryTreeTypeValues treeSource, boolean treePruned) {
            this.treeSource = treeSource;
            this.treePruned = treePruned;
            return this;
        }

        public ArgsBuilder setTreeSource(CategoryTreeType.CategoryTreeTypeValues treeSource) {
            // The one-argument form defaults to a pruned tree, while the fragment reads a missing
            // flag as false.
            return setTreeSource(treeSource, true);
        }

        public ArgsBuilder setModuleTitle(String moduleTitle) {
            this.moduleTitle = moduleTitle;
            return this;
        }

        public ArgsBuilder setPreselectedItems(Set<String> preselectedItems) {
            this.preselectedItems = preselectedItems;
            return this;
        }

        public ArgsBuilder setSelectionModes(boolean singleSelect, boolean autoCloseOnSingleSelect,
                boolean hideSingleSelectionRadioButton) {
            this.singleSelect = singleSelect;
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect;
            this.hideSingleSelectionRadioButton = hideSingleSelectionRadioButton;
            return this;
        }

        /**
         * This also resets auto close and the hidden radio button to false and overrides any
         * earlier setSelectionModes call.
         */
        public ArgsBuilder setSingleSelect(boolean singleSelect) {
            setSelectionModes(singleSelect, false, false);
            return this;
        }

        /**
         * The hidden radio button flag is reset to false here.
         */
        public ArgsBuilder setSingleSelectWithAutoClose(boolean singleSelect, boolean autoCloseOnSingleSelect) {
            setSelectionModes(singleSelect, autoCloseOnSingleSelect, false);
            return this;
        }

        public ArgsBuilder setSkippable(boolean skippable) {
            isSkippable = skippable;
            return this;
        }

        public ArgsBuilder setShowAssumeButton(boolean showAssumeButton) {
            this.showAssumeButton = showAssumeButton;
            return this;
        }

        public ArgsBuilder setShowAllInElements(boolean showAllInElements) {
            this.showAllInElements = showAllInElements;
            return this;
        }
    }

    /**
     * Recursive: a leaf gets null children instead of an empty list. The icon colour is white when
     * there is no icon or the icon has no colour, and otherwise it comes from
     * ColorUtils.toColorInt. The preselected and everything marks depend only on whether the set
     * contains the node's id.
     */
    public static List<TreePickerFragment.Item> buildItems(List<CategoryTree> categoryTrees, Set<String> preselectedIds, Set<String> everythingIds) {
        List<TreePickerFragment.Item> resultList = new ArrayList<>();
        for (CategoryTree categoryTree : categoryTrees) {
            List<TreePickerFragment.Item> children = null;

            if (!categoryTree.getCategories().isEmpty()) {
                children = buildItems(categoryTree.getCategories(), preselectedIds, everythingIds);
            }

            String iconId = categoryTree.getIcon() != null ? categoryTree.getIcon().getId() : null;
            int iconColor = Color.WHITE;
            if (categoryTree.getIcon() != null && categoryTree.getIcon().getColor() != null) {
                iconColor = ColorUtils.toColorInt(categoryTree.getIcon().getColor());
            }

            final TreePickerFragment.Item treeItem = new TreePickerFragment.Item(categoryTree.getTitle(), categoryTree.getId(), iconId, iconColor, children);
            treeItem.setPreselected(preselectedIds.contains(categoryTree.getId()));
            treeItem.setEverything(everythingIds.contains(categoryTree.getId()));
            resultList.add(treeItem);
        }
        return resultList;
    }
}
