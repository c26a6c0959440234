package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider
import app.consent.ImageCallback
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R
import app.extensions.metaBuilder
import app.format2.FormatterFactory
import app.action.KnowledgePageFragment
import app.view.inflate.LayoutHolder
import app.menu.OoiNavigation
import app.viewmodel.EditOoiViewModel
import app.viewmodel.ImageEditViewModel

/**
 * In standalone mode the base class saves and closes; otherwise the image goes back through the
 * ImageCallback and the module closes. Delete can be hidden per instance through the arguments.
 */
class EditImageFragment : EditOoiFragment<Image, Image.Builder>(),
    GeometryPickerFragment.PickerCallback,
    LicenseEditFragment.LicenseEditListener
{

    companion object {

        @JvmStatic
        @JvmOverloads
        fun newInstanceForImage(
            image: Image,
            isStandaloneMode: Boolean = true,
            hideDeleteButton: Boolean = false,
        ): EditImageFragment {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.edit_image)
            arguments.putString("ooi_id", image.id)
            arguments.putBoolean(STANDALONE_MODE_KEY, isStandaloneMode)
            // "ooi_id" is stored separately from the image and takes precedence over the image's
            // id when the result is handed back.
            BundleUtils.put(arguments, IMAGE_KEY, image)
            arguments.putBoolean(HIDE_DELETE_BUTTON_KEY, hideDeleteButton)

            val fragment = EditImageFragment()
            fragment.arguments = arguments

            return fragment
        }

        private const val IMAGE_KEY = "image"
        private const val STANDALONE_MODE_KEY = "standalone_mode"
        private const val HIDE_DELETE_BUTTON_KEY = "hide_delete_button"
    }

    /**
     * Set this delegate to get the image back once the user is done editing
     * (this will be called only if [isStandaloneMode] is `false`).
     */
    @BaseFragment.Delegate
    var callback: ImageCallback? = null

    /**
     * In standalone mode the base class handles saving and closing on its own. In
     * non-standalone mode the image data is handed back to the caller through the
     * [ImageCallback] instead.
     */
    private val isStandaloneMode: Boolean
        get() = arguments?.getBoolean(STANDALONE_MODE_KEY, true) ?: true

    // Module content

    /**
     * The view to show the image in
     */
    private var primaryImageView: OoiPrimaryImageView? = null

    /**
     * Publish switch from the view holder
     */
    private var publishSwitch: Switch? = null

    override fun createViewModel(): EditOoiViewModel<Image, Image.Builder> =
        ViewModelProvider(this).get(ImageEditViewModel::class.java)

    override fun updateAuthorText(imageId: String, text: String?) {
        // Null or blank text clears the author instead of storing an empty name.
        val author = if (!text.isNullOrBlank()) Author.builder().name(text).build() else null

        viewModel.update { image ->
            meta(image.meta.metaBuilder().author(author).build())
        }
    }

    override fun updateSourceText(imageId: String, text: String?) {
        // Null or blank text clears the source instead of storing an empty name.
        val source = if (!text.isNullOrBlank()) Source.builder().name(text).build() else null

        viewModel.update { image ->
            meta(image.meta.metaBuilder().source(source).build())
        }
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)

        // The switch stays visible but only toggles when the PUBLISH permission is present.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    @StringRes
    override fun getDeleteConfirmRes(): Int = R.string.alert_delete_text

    @StringRes
    override fun getResetMessageRes(): Int = R.string.alert_reset_generic

    // Missing arguments or a missing flag count as not hidden; only an explicit true hides the
    // button.
    override fun isDeleteEnabled(): Boolean = super.isDeleteEnabled() && arguments?.getBoolean(HIDE_DELETE_BUTTON_KEY) != true

    override fun isStaticMapEnabled(): Boolean = false

    /**
     * Uses our own layout.
     */
    @LayoutRes
    override fun getContentLayoutRes(): Int =
        R.layout.layout_edit_image

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Without a base view nothing is wired, so the image view and switch fields stay null and
        // the ?. calls elsewhere skip them.
        val root = super.onCreateView(inflater, container, savedInstanceState)
            ?: return null
        val holder = LayoutHolder(root)

        val contentContainer = holder.findView<ViewGroup>(R.id.content_container)

        // Create the image view and add it to the container

        val imageView = OoiPrimaryImageView(requireContext()).apply {
            // Index 0 puts the image view before the layout's existing content. If the container
            // is missing, the view is never attached but is still kept.
            contentContainer?.addView(this, 0)
        }
        primaryImageView = imageView

        // Buttons

        val editButton = holder.findView<SelectionButton>(R.id.edit_button)
        val tipsButton = holder.findView<SelectionButton>(R.id.tips_button)

        editButton.setOnClickListener(::onEditClick)
        tipsButton.setOnClickListener(::onRightsClick)

        rightButton?.visibility = View.GONE

        // Switches
        val switch = holder.findView<Switch>(R.id.switch_publish)
        publishSwitch = switch

        registerCompoundListener(switch, createPublishSwitchListener())

        return holder.root
    }

    override fun bindOoi(ooi: Image?) {
        ooi?.let { image ->
            primaryImageView?.bind(
                OAX(requireContext()),
                OAGlide.with(this),
                FormatterFactory.create(requireContext()),
                image
            )

            val workflowState = image.meta?.workflow
            // A missing meta or any state other than PUBLISHED leaves the switch unchecked.
            publishSwitch?.isChecked = (workflowState == Meta.WorkflowState.PUBLISHED)
        }
    }

    override fun updateLicense(imageId: String, license: License?) {
        viewModel.update { image ->
            meta(image.meta.metaBuilder().license(license).build())
        }
    }

    override fun openGeometryEditor() {
        // Nothing opens until the image has loaded.
        val image = viewModel.detailed.value ?: return

        val fragment =
            GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, image.point).also {
                // The target fragment is how the picker reaches onGeometryPicked on this fragment.
                it.setTargetFragment(this, 0)
            }
        navigator().startWithTransitions(fragment, null)
    }

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        viewModel.update {
            point(geoJson.getPoint())
        }
    }

    /**
     * The edit button has been clicked
     *
     * @param view The source view (in this case it's the edit button)
     */
    private fun onEditClick(view: View) {
        // Clicks are ignored until the image has loaded.
        viewModel.detailed.value?.let { image ->
            showSubModule(LicenseEditFragment.newInstance(image))
        }
    }

    /**
     * The tips button has been clicked
     *
     * @param view The source view (in this case it's the tips button)
     */
    private fun onRightsClick(view: View) {
        // Opens the help page about image rights
        OoiNavigation.showKnowledgePage(
            this,
            KnowledgePageFragment.Config(OoiNavigation.HelpPage.CONTENT_IMAGE_RIGHTS)
        )
    }

    /**
     * The image has been saved - notify the given [ImageCallback] to give the
     * image back to the caller. Only applicable if [isStandaloneMode] is `false`.
     */
    override fun showSavedAndClose() {
        // A missing flag counts as standalone.
        if (isStandaloneMode) {
            super.showSavedAndClose()
        } else {
            val image = viewModel.detailed.value
            // The id comes from the arguments first and falls back to the loaded image. The image
            // itself may be null if it never loaded.
            callback?.onImageReady(
                arguments?.getString("ooi_id") ?: image?.id,
                image
            )
            // The caller gets the image before this module is closed.
            handleBack()
        }
    }

    /**
     * In non-standalone mode the caller gets the image back through the [ImageCallback]
     * before this module is closed.
     */
    override fun onCloseDeleted() {
        if (isStandaloneMode) {
            super.onCloseDeleted()
        } else {
            val image = viewModel.detailed.value
            // Same hand-back as after saving, so the caller gets the id even though the image was
            // deleted.
            callback?.onImageReady(
                arguments?.getString("ooi_id") ?: image?.id,
                image
            )
            handleBack()
        }
    }
}
