/*
 * Shows the project's content types as a selectable list and reports the chosen ones to a listener
 * as OoiType values. Arguments from newInstance are read in onCreateView, where the child tree
 * picker is created or reused. onActivityCreated then observes the view model, and each emitted
 * list is filtered by the excluded names and turned into items with their preselection. Each
 * selection change collects every checked item id, maps it to an OoiType and passes the list on,
 * closing the screen first when auto-close is on.
 */
package category.picker;

import app.extensions.FragmentUtilsKt;
import app.view.inflate.LayoutHolder;
import app.viewmodel.ContentTypesViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapModuleFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;

import de.geomobile.tourinfo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CategoryPickerFragment extends MapModuleFragment implements TreePickerFragment.Listener {

    /**
     * These are filled in onCreate and onCreateView, so they are null before those run.
     */
    public TreePickerFragment treePicker;
    public Set<String> preselected;
    public Set<String> excludedTypes;
    public LoadingStateView loadingState;
    public ContentTypesViewModel viewModel;

    /**
     * Read from the arguments in onCreateView; when true, each selection change closes the screen
     * before the listener is called.
     */
    public boolean autoCloseOnSingleSelect = false;

    @BaseFragment.Delegate
    public Listener listener;

    /**
     * Shows the busy state and asks the view model to reload; the result arrives through the
     * observer set up in onActivityCreated.
     */
    private void onReloadClick(View view) {
        loadingState.setState(LoadingStateView.State.BUSY);
        viewModel.refresh();
    }

    /**
     * A null list counts as a failed load. Otherwise, excluded names are removed in place from the
     * delivered list before items are built, matching on each type's raw name value.
     */
    private void onContentTypesLoaded(List<ContentType> contentTypes) {
        if (contentTypes != null) {
            loadingState.setState(LoadingStateView.State.IDLE);

            if (excludedTypes != null && !excludedTypes.isEmpty()) {
                Iterator<ContentType> iterator = contentTypes.iterator();
                while (iterator.hasNext()) {
                    ContentType contentType = iterator.next();
                    if (excludedTypes.contains(contentType.getName().mRawValue)) {
                        iterator.remove();
                    }
                }
            }

            final List<TreePickerFragment.Item> treeItems = toTreeItems(contentTypes, preselected);
            treePicker.setItems(treeItems);
        } else {
            loadingState.setState(LoadingStateView.State.ERRONEOUS);
            loadingState.setOnReloadClickListener(this::onReloadClick);
        }
    }

    /**
     * @param preselected A set of pre-selected types, null or empty set for nothing.
     * @param autoClose When true, the fragment gets notified with callback and automatically handles back.
     * @param noRadio If true, hides the radio button in the inner fragment for single selection state.
     * @param excluded Which types shall be excluded from the typesToCategories
     */
    public static CategoryPickerFragment newInstance(Set<String> preselected, boolean autoClose, boolean noRadio, Set<String> excluded) {
        // Empty or null sets leave their key out; onCreateView turns a missing key back into an
        // empty set.
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.choose_category);
        if (preselected != null && !preselected.isEmpty()) {
            args.putStringArray("preselected_items", preselected.toArray(new String[0]));
        }
        if (excluded != null && !excluded.isEmpty()) {
            args.putStringArray("types_to_exclude", excluded.toArray(new String[0]));
        }
        args.putBoolean("auto_close_on_single_select", autoClose);
        args.putBoolean("hide_single_selection_radio_button", noRadio);

        CategoryPickerFragment fragment = new CategoryPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadingState.setState(LoadingStateView.State.BUSY);
        // Runs after onCreateView, so loadingState and the argument sets are in place when the
        // first list arrives; LiveData stops delivering once the given owner is destroyed.
        viewModel.getContentTypes().observe(getLifecycleOwner(), this::onContentTypesLoaded);
    }

    /**
     * Creates the view model before any view exists; ViewModelProvider(this) scopes it to this
     * fragment, so it survives configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View model
        viewModel = new ViewModelProvider(this).get(ContentTypesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate before using any views
        LayoutHolder inflated = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);

        Toolbar toolbar = (Toolbar) inflated.findView(R.id.toolbar);
        setupToolbarWithDefaults(toolbar);

        loadingState = (LoadingStateView) inflated.findView(R.id.loading_state);

        /* Arguments intel */
        // Which categories shall be preselected, the preselected key contains String#names of ContentTypes
        String[] preselectedArray = getArguments() != null ? getArguments().getStringArray("preselected_items") : null;
        // Kept as a set so preselection in toTreeItems is a lookup by raw type name; with no
        // arguments it is empty.
        this.preselected = preselectedArray != null ? new HashSet<>(Arrays.asList(preselectedArray)) : new HashSet<>();

        String[] typesToExclude = getArguments() != null ? getArguments().getStringArray("types_to_exclude") : null;
        excludedTypes = typesToExclude != null ? new HashSet<>(Arrays.asList(typesToExclude)) : new HashSet<>();

        autoCloseOnSingleSelect = getArguments() != null && getArguments().getBoolean("auto_close_on_single_select", false);

        final boolean hideSingleRadioButton = getArguments() != null && getArguments().getBoolean("hide_single_selection_radio_button", false);

        // Retrieve the tree picker fragment
        treePicker = (TreePickerFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
        // A picker found by its tag, for example after recreation, is reused instead of adding a
        // second one; a new one is created only while isFragmentUsable reports true.
        if (treePicker == null && FragmentUtilsKt.isFragmentUsable(this)) {
            treePicker = TreePickerFragment.newInstance(true, false, hideSingleRadioButton);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, treePicker, "tree_picker_fragment")
                    .commit();
        }

        /* End binding */
        View view = inflated.getRoot();
        markInitialized(view);

        return view;
    }

    @Override
    public void onItemSelectionChanged(TreePickerFragment.Item selected, boolean isChecked, List<TreePickerFragment.Item> selectedItems) {
        if (listener != null) {
            // The picker is asked for every selected item instead of using the passed list, so the
            // listener gets the full selection each time.
            if (autoCloseOnSingleSelect) {
                handleBack();
            }

            // Retrieve ALL checked items from the fragment
            final Set<String> keys = new HashSet<>();
            for (TreePickerFragment.Item item : treePicker.getSelectedItems()) {
                keys.add(item.getId());
            }

            listener.onCategoriesSelected(this, toOoiTypes(keys));
        }
    }

    /**
     * Names that OoiType.from does not recognise are dropped; the set gives the result no fixed
     * order.
     */
    public final List<OoiType> toOoiTypes(Set<String> names) {
        final List<OoiType> result = new ArrayList<>();
        for (String name : names) {
            final OoiType ooiType = OoiType.from(name);
            if (ooiType != null) {
                result.add(ooiType);
            }
        }
        return result;
    }

    /**
     * Each item's id is the type's raw name, which toOoiTypes later maps back; preselected must
     * not be null.
     */
    public final List<TreePickerFragment.Item> toTreeItems(List<ContentType> contentTypes, Set<String> preselected) {
        final List<TreePickerFragment.Item> result = new ArrayList<>();

        for (ContentType contentType : contentTypes) {
            final TreePickerFragment.Item treeItem = new TreePickerFragment.Item(contentType.getTitle(), contentType.getName().mRawValue, null, -1, null);
            treeItem.setSelected(preselected.contains(contentType.getName().mRawValue));
            result.add(treeItem);
        }

        return result;
    }

    public interface Listener {
        void onCategoriesSelected(CategoryPickerFragment fragment, List<OoiType> selected);
    }
}
