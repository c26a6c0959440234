/*
 * Bottom sheet for adding photos, where the user can take a photo, pick one from the gallery or
 * choose existing images from a list held in a child SnippetListFragment. Each choice is only
 * forwarded to callback, which decides what happens next. Tapping a list item reports that single
 * id at once. Starting the list's action mode reveals a button that reports every selected id.
 * newInstance stores the arguments that onCreateView reads, such as whether the own-images section
 * is shown.
 */
package app.image

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import app.dialog2.SheetDialogFragment
import app.pages.EmptyStateBuilder
import app.ui.decoration.SnippetListFragment
import app.view.inflate.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R
import app.log.ViewHelpers.initDialogToolbar as setupToolbar
import app.util.dpToPx

class ImagePickerSheet : SheetDialogFragment(), SnippetListFragment.SnippetClickListener, SnippetListFragment.ActionModeListener {
    interface PickerListener {
        fun onTakePhoto(imagePickerSheet: ImagePickerSheet)

        fun onPickFromGallery(imagePickerSheet: ImagePickerSheet)

        fun onImagesSelected(sheet: ImagePickerSheet, ids: List<String>)
    }

    @BaseFragment.Delegate
    var callback: PickerListener? = null

    private var toolbar: Toolbar? = null

    private var takePhotoButton: SelectionButton? = null
    private var choosePhotoButton: SelectionButton? = null
    private var addSelectedButton: StandardButton? = null

    /**
     * Runs each time the view is created; buttons are looked up with nullable finds, so a layout
     * lacking one leaves that field null and its setup is skipped.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.createFromInflater(R.layout.fragment_image_picker_bottom_sheet_dialog, inflater, container)

        toolbar = holder.findView(R.id.toolbar)
        setupToolbar(this, toolbar, getString(R.string.add_photo))

        val context = requireContext()

        // 4 dp converted to pixels and passed to setIcon for both selection buttons.
        val spacing = context.dpToPx(4f)

        takePhotoButton = holder.findView<SelectionButton>(R.id.btn_take_photo)?.apply {
            setIcon(
                R.drawable.ic_camera_gray_24dp,
                spacing
            )
        }
        takePhotoButton?.setOnClickListener { onTakePhotoClick(it) }

        // Hidden only when the feature check returns false; if there is no context the button
        // stays visible.
        if (getContext()?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == false) {
            takePhotoButton?.visibility = View.GONE
        }

        choosePhotoButton = holder.findView<SelectionButton>(R.id.btn_choose_photo)?.apply {
            setIcon(
                R.drawable.ic_folder_gray_24dp,
                spacing
            )
        }
        choosePhotoButton?.setOnClickListener {
            onChoosePhotoClick(
                it
            )
        }

        addSelectedButton = holder.findView<StandardButton>(R.id.btn_add_selected)?.also { button ->
            button.setOnClickListener { onAddSelectedClick(it) }
        }

        // The child fragment manager restores the list after recreation, so the list is only added
        // while the container is empty; adding it unconditionally would place a second list there.
        if (childFragmentManager.findFragmentById(R.id.fragment_container_list) == null) {
            childFragmentManager
                .beginTransaction()
                .replace(
                    R.id.fragment_container_list,
                    SnippetListFragment.newBuilder()
                        .setMode(4)
                        .setEmptyViewConfiguration(
                            EmptyStateBuilder.create()
                                .image(R.drawable.images_empty)
                                .message(getString(R.string.notice_noImages)).build()
                        )
                        .setActionMenus()
                        .setSwipeToRefresh(false)
                        .setRepositorySource(ImagesRepositoryQuery.builder().build())
                        .build()
                )
                .commit()
        }
        // A missing argument defaults to true, so only an explicit false hides the own-images
        // section.
        if (arguments?.getBoolean("show_own_images", true) == false) {
            holder.findView<View>(R.id.layout_own_images)?.visibility = View.GONE
        }

        return holder.root
    }

    private fun onTakePhotoClick(view: View) {
        callback?.onTakePhoto(this)
    }

    private fun onChoosePhotoClick(view: View) {
        callback?.onPickFromGallery(this)
    }

    /**
     * Does nothing if the container holds no SnippetListFragment; otherwise converts the currently
     * selected snippets into their ids.
     */
    private fun onAddSelectedClick(view: View) {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_container_list) as? SnippetListFragment ?: return
        callback?.onImagesSelected(this, CollectionUtils.asIdList(fragment.adapter.selectedSnippets))
    }

    /**
     * A plain click bypasses multi-selection and reports a one-element list at once.
     */
    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        callback?.onImagesSelected(
            this, listOf(
                snippet.id
            )
        )
    }

    /**
     * The add-selected button is visible only while the list's action mode is active.
     */
    override fun onActionModeStarted(mode: ActionMode?) {
        addSelectedButton?.visibility = View.VISIBLE
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        addSelectedButton?.visibility = View.GONE
    }

    /**
     * Returning true marks every action item click as handled without further work.
     */
    override fun onActionItemClicked(fragment: SnippetListFragment?, mode: ActionMode?, item: MenuItem?): Boolean {
        return true
    }

    companion object {
        /**
         * Both flags go into the arguments bundle so they survive fragment recreation;
         * onCreateView reads show_own_images from it.
         */
        @JvmStatic
        fun newInstance(showOwnImages: Boolean): ImagePickerSheet {
            val fragment = ImagePickerSheet()
            val arguments = Bundle()
            arguments.putBoolean("lock_bottom_sheet", true)
            arguments.putBoolean("show_own_images", showOwnImages)
            fragment.arguments = arguments
            return fragment
        }
    }
}
