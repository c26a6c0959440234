/*
 * Edits a basket (a user list) through the shared edit-form base class, adding a long-text field,
 * a publish switch and an embedded gallery of the basket's entries. onCreateView finds the two
 * views and registers listeners that write user edits back into the view model. bindOoi pushes a
 * loaded basket into those views and attaches the gallery once. The gallery's "see all" callback
 * opens a full list page for the same basket id. newInstance supplies the arguments that the title
 * and delete checks read back later.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Basket
import de.geomobile.tourinfo.R
import app.extensions.isFragmentUsable
import app.extensions.textsBuilder
import app.pages.ListPageFactory
import app.pages.EmptyStateBuilder
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.log.LabelTextViews
import app.log.TextWatcherAdapter
import app.viewmodel.BasketViewModel
import app.viewmodel.EditOoiViewModel
import app.view.inflate.LayoutHolder

class BasketEditFragment : EditOoiFragment<Basket, Basket.Builder>(),
    OoiSnippetsGalleryFragment.OnSeeAllClickListener {

    private var longTextField: EditText? = null
    private var publishSwitch: Switch? = null

    /////////////////////////////////////////////////////////////////////////
    //
    // Settings
    //
    /////////////////////////////////////////////////////////////////////////

    override fun getContentLayoutRes(): Int = R.layout.layout_edit_basket

    override fun getDeleteConfirmRes(): Int = R.string.alert_delete_collection_text

    /**
     * True only when BasketsRepository.BasketId.asBasketId returns null both for the "ooi_id"
     * argument and for the id of the basket currently held by the view model.
     */
    override fun isTitleFieldEnabled(): Boolean =
        BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null &&
                BasketsRepository.BasketId.asBasketId(viewModel.detailed.value?.id) == null

    override fun isStaticMapEnabled(): Boolean = false

    /**
     * Uses the same rule as isTitleFieldEnabled, so the title field and the delete action are
     * always enabled or disabled together.
     */
    override fun isDeleteEnabled(): Boolean =
        BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null &&
                BasketsRepository.BasketId.asBasketId(viewModel.detailed.value?.id) == null

    // No geometry editing in this form
    override fun openGeometryEditor() = Unit

    /////////////////////////////////////////////////////////////////////////
    //
    // SnippetsGallery see all interaction
    //
    /////////////////////////////////////////////////////////////////////////

    override fun onSeeAllClick(fragment: OoiSnippetsGalleryFragment?) {
        // Without a loaded basket there is no id to build the list from, so the click does
        // nothing.
        val basketId = viewModel.detailed.value?.id ?: return

        // Builds the full-screen list from the same id as the embedded gallery, but with a
        // different mode value, and titles it with R.string.edit.
        val fieldFragment = ListPageFactory.createPage(
            R.string.edit, SnippetListFragment.newBuilder()
                .setMode(2)
                .setIdSource(basketId)
                .setBackgroundColor(R.color.oa_white)
                .setEmptyViewConfiguration(
                    EmptyStateBuilder.create()
                        .setTitle(getString(R.string.list_empty_title))
                        .setMessage(getString(R.string.list_empty_text))
                        .build()
                )
                .setActionMenus(R.menu.delete_menu)
        )

        hostApi.startWithTransitions(fieldFragment, null)
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Lifecycle
    //
    /////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class inflates the shared form; if it returns no view, no fields are looked up
        // and no listeners are registered.
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null

        val root = LayoutHolder(rootView)
        longTextField = root.findView(R.id.edit_text_long)
        registerTextWatcher(longTextField, object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                // Each text change rebuilds the basket's texts with only the long text replaced,
                // keeping the other text values from the current data.
                viewModel.update { currentData: Basket ->
                    texts(
                        
                            currentData.texts
                        .textsBuilder().longText(s.toString()).build()
                    )
                }
            }
        })

        publishSwitch = root.findView(R.id.switch_publish)
        // The listener comes from the base class's createPublishSwitchListener, so this class does
        // not decide what a toggle writes.
        registerCompoundListener(publishSwitch, createPublishSwitchListener())

        return root.root
    }

    /**
     * Called with the loaded basket; a null basket leaves every view unchanged.
     */
    override fun bindOoi(ooi: Basket?) {
        if (ooi == null) return

        setupTitleField()
        setupDeleteButton()

        LabelTextViews.setTextIfUnfocused(longTextField, ooi.texts?.long)
        // The switch is checked only when the workflow state is PUBLISHED; a missing meta or
        // workflow leaves it unchecked.
        publishSwitch?.isChecked = ooi.meta?.workflow == Meta.WorkflowState.PUBLISHED

        // The permission check runs only when the dms__enabled resource flag is set. For content
        // the user owns, the switch's enabled state is left unchanged.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            val ownContentPermission =
                RepositoryManager.instance(requireContext()).utils().isOwnedContent(ooi)
            if (!ownContentPermission) {
                // When the permissions are null or lack PUBLISH, the comparison with true fails,
                // so the switch is disabled.
                publishSwitch?.isEnabled = ooi.meta?.permissions?.contains(Permission.PUBLISH) == true
            }
        }

        // bindOoi can run more than once, and looking up the tag first stops a second gallery from
        // being added to the same container.
        if (childFragmentManager.findFragmentByTag("item_snippets_fragment") == null) {
            if (isFragmentUsable) {
                childFragmentManager.beginTransaction()
                    .add(
                        R.id.edit_basket_items_fragment_container, OoiSnippetsGalleryFragment.newBuilder()
                            .setHeaderTitle(getString(R.string.list_entries))
                            .setHeaderShowButton(true)
                            .setAutoHideIfEmpty(true)
                            .setListBuilder(
                                SnippetListFragment.newBuilder()
                                    .setMode(5)
                                    .setIdSource(ooi.id)
                                    .setBackgroundColor(R.color.oa_white)
                                    .setNestedScrollingEnabled(false)
                                    .setOrientation(0)
                                    .setEmptyViewConfiguration(
                                        EmptyStateBuilder.create()
                                            .setTitle(getString(R.string.list_empty_title))
                                            .setMessage(getString(R.string.list_empty_text))
                                            .build()
                                    )
                                    .setActionMenus(R.menu.delete_menu)
                            )
                            .build(),
                        "item_snippets_fragment"
                    )
                    .commit()
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // View model
    //
    /////////////////////////////////////////////////////////////////////////

    override fun createViewModel(): EditOoiViewModel<Basket, Basket.Builder> =
        ViewModelProvider(this).get(BasketViewModel::class.java)

    /////////////////////////////////////////////////////////////////////////
    //
    // Companion object
    //
    /////////////////////////////////////////////////////////////////////////

    companion object {

        @JvmStatic
        fun newInstance(ooiId: String? = null): BasketEditFragment {
            val fragment = BasketEditFragment()
            val arguments = Bundle()
            // The title resource is always R.string.newList, whether or not an id is passed.
            arguments.putInt("module_title_id", R.string.newList)

            // The "ooi_id" key is written only for a non-null id. When it is absent, the title and
            // delete checks depend only on the loaded basket's id.
            ooiId?.let { arguments.putString("ooi_id", it) }
            fragment.arguments = arguments

            return fragment
        }
    }
}
