package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R
import app.extensions.childViews
import app.view.inflate.LayoutHolder
import ui.license.LicenseItemView
import app.membership.MembershipGuards
import app.log.TextWatcherAdapter
import app.viewmodel.PlatformLicenseViewModel

/**
 * A [MapModuleFragment] that lets you edit an image's license, author and source.
 */
class LicenseEditFragment : MapModuleFragment() {

    /**
     * A simple interface to send the selected license and the author and source text back to the caller
     */
    interface LicenseEditListener {
        /**
         * Use this method to update the image license
         *
         * @param imageId the id of the image this license update belongs to
         * @param license the new license, or null for the OA terms
         */
        fun updateLicense(imageId: String, license: License?)

        /**
         * Use this method to update the image author text
         *
         * If the user doesn't input an author text manually, the hint of the author field is used,
         * which holds the author name from the user meta data
         *
         * @param imageId the id of the image this change belongs to
         * @param authorText the new image author text or null if no text should be set
         */
        fun updateAuthorText(imageId: String, authorText: String?)

        /**
         * Use this method to update the image source text
         *
         * If the user doesn't input a source text manually, the hint of the source field is used,
         * which holds the source name from the user meta data
         *
         * @param imageId the id of the image this change belongs to
         * @param sourceText the new image source text or null if no text should be set
         */
        fun updateSourceText(imageId: String, sourceText: String?)
    }

    /**
     * Created in onCreate and scoped to this fragment; reloaded from the error state's reload
     * button.
     */
    private lateinit var viewModel: PlatformLicenseViewModel
    private lateinit var imageId: String

    private var loadingStateView: LoadingStateView? = null
    private var authorEditText: EditText? = null
    private var sourceEditText: EditText? = null
    private var authorFreeTextRadio: RadioButton? = null
    private var authorNoTextRadio: RadioButton? = null
    private var sourceFreeTextRadio: RadioButton? = null
    private var sourceNoTextRadio: RadioButton? = null
    private var licenseLayout: LinearLayout? = null

    /**
     * Null selects the OA terms item, whose view tag is also null; otherwise it holds the id of
     * the selected license.
     */
    private var currentLicenseId: String? = null

    /**
     * Initialized in onCreateView: true only when the incoming author text is null, so an empty
     * string starts in free-text mode.
     */
    private var noAuthorText = false
    private var currentAuthorText: String? = null

    private var noSourceText = false
    private var currentSourceText: String? = null

    @BaseFragment.Delegate
    private var listener: LicenseEditListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Set hints from the user meta data and add text watchers to the free text fields
        MembershipGuards.observeUser(this) { user ->
            val authorHint = user?.meta?.author?.name ?: ""
            authorEditText?.hint = authorHint
            // Text equal to the user's meta name is left out of the field so the hint shows
            // instead. The text is restored before this callback's watcher is attached, so that
            // watcher does not react to it.
            if (currentAuthorText != authorHint) {
                authorEditText?.setText(currentAuthorText)
            }
            // Any edit switches back to free-text mode and reports the new text (or the hint, if
            // blank) to the listener.
            authorEditText?.addTextChangedListener(object : TextWatcherAdapter() {
                override fun onAfterTextChanged(s: Editable) {
                    currentAuthorText = s.toString()
                    noAuthorText = false
                    updateAuthorSelection()
                }
            })

            val sourceHint = user?.meta?.source?.name ?: ""
            sourceEditText?.hint = sourceHint
            if (currentSourceText != sourceHint) {
                sourceEditText?.setText(currentSourceText)
            }
            sourceEditText?.addTextChangedListener(object : TextWatcherAdapter() {
                override fun onAfterTextChanged(s: Editable) {
                    currentSourceText = s.toString()
                    noSourceText = false
                    updateSourceSelection()
                }
            })
        }

        // Populate license layout when loaded
        loadingStateView?.state = LoadingStateView.State.BUSY
        // A null list means loading failed: show the error state and offer a reload instead of
        // building items.
        viewModel.getLicenses().observe(viewLifecycleOwner) { licenses ->
            if (licenses != null) {
                loadingStateView?.state = LoadingStateView.State.IDLE
                licenseLayout?.let { licenseLayout ->
                    // Add one with licenseId = null to address OA Terms
                    val noLicenseItemView = LicenseItemView(requireContext())
                    noLicenseItemView.setText(getString(R.string.license_licenseType_oaTerms))
                    noLicenseItemView.setRadioButton(currentLicenseId == null)
                    noLicenseItemView.tag = null
                    noLicenseItemView.setOnClickListener {
                        currentLicenseId = null
                        updateLicenseRadioButtons()
                        listener?.updateLicense(imageId, null)
                    }
                    licenseLayout.addView(noLicenseItemView)

                    // Add all other licenses
                    licenses.forEach { license ->
                        licenseLayout.let { licenseLayout ->
                            val licenseItemView = LicenseItemView(requireContext())
                            licenseItemView.setText(license.title)
                            licenseItemView.tag = license.id
                            licenseItemView.setRadioButton(license.id == currentLicenseId)
                            licenseItemView.setOnClickListener {
                                currentLicenseId = license.id
                                updateLicenseRadioButtons()
                                // The listener receives a new License carrying only the id and the
                                // title as short title.
                                listener?.updateLicense(imageId, License.builder().id(license.id).shortTitle(license.title).build())
                            }
                            licenseLayout.addView(licenseItemView)
                        }
                    }
                    // Re-syncs every item against currentLicenseId after all items are added.
                    updateLicenseRadioButtons()
                }
            } else {
                loadingStateView?.state = LoadingStateView.State.ERRONEOUS
                loadingStateView?.setOnReloadClickListener { viewModel.reloadLicenses() }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(PlatformLicenseViewModel::class.java)

        // Falls back to an empty id when no argument was passed.
        imageId = arguments?.getString("ooi_id", "") ?: ""

        // A value from the saved state wins; the argument is used only when the saved state lacks
        // the key.
        currentLicenseId = savedInstanceState?.getString("current_license_id")
            ?: arguments?.getString("current_license_id")
        currentAuthorText = savedInstanceState?.getString("current_author_text")
            ?: arguments?.getString("current_author_text")
        currentSourceText = savedInstanceState?.getString("current_source_text")
            ?: arguments?.getString("current_source_text")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_image_license_module, inflater, container)

        setupToolbar(holder.findView(R.id.toolbar))

        // Setup views
        loadingStateView = holder.findView(R.id.loading_state)
        licenseLayout = holder.findView(R.id.license_layout)

        // Setup author EditText
        noAuthorText = currentAuthorText == null
        // Uses the selection chosen just above, so it must run after currentAuthorText is loaded
        // in onCreate.
        authorEditText = holder.findView(R.id.author)

        // Setup author RadioButtons plus onClickListener and check default selection
        authorFreeTextRadio = holder.findView(R.id.checkbox_author_free_text)
        authorNoTextRadio = holder.findView(R.id.checkbox_no_author)
        authorFreeTextRadio?.setOnClickListener(::onAuthorFreeTextClicked)
        authorNoTextRadio?.setOnClickListener(::onNoAuthorClicked)
        // Only sets the radio buttons; the listener is not told about the initial state.
        updateAuthorSelection(notifyListener = false)

        // Setup source EditText
        noSourceText = currentSourceText == null
        sourceEditText = holder.findView(R.id.source)

        // Setup source RadioButtons plus onClickListener and check default selection
        sourceFreeTextRadio = holder.findView(R.id.checkbox_source_free_text)
        sourceNoTextRadio = holder.findView(R.id.checkbox_no_source)
        sourceFreeTextRadio?.setOnClickListener(::onSourceFreeTextClicked)
        sourceNoTextRadio?.setOnClickListener(::onNoSourceClicked)
        updateSourceSelection(notifyListener = false)

        val view = holder.root
        markInitialized(view)
        return view
    }

    private fun onNoSourceClicked(view: View) {
        noSourceText = true
        updateSourceSelection()
    }

    private fun onAuthorFreeTextClicked(view: View) {
        noAuthorText = false
        updateAuthorSelection()
    }

    private fun onNoAuthorClicked(view: View) {
        noAuthorText = true
        updateAuthorSelection()
    }

    private fun onSourceFreeTextClicked(view: View) {
        noSourceText = false
        updateSourceSelection()
    }

    /**
     * Keeps the two author radio buttons mutually exclusive and optionally reports the result. No
     * author sends null. Free text sends the typed text, or the field's hint when the text is null
     * or blank. For example, text "  " with hint "X" sends "X". Before a hint is set, the hint is
     * null and null is sent.
     */
    private fun updateAuthorSelection(notifyListener: Boolean = true) {
        if (noAuthorText) {
            // The field loses focus once "no author" is chosen.
            authorEditText?.clearFocus()
            authorFreeTextRadio?.isChecked = false
            authorNoTextRadio?.isChecked = true
            if (notifyListener) {
                listener?.updateAuthorText(imageId, null)
            }
        } else {
            authorFreeTextRadio?.isChecked = true
            authorNoTextRadio?.isChecked = false
            if (notifyListener) {
                val text = if (currentAuthorText.isNullOrBlank()) {
                    authorEditText?.hint?.toString()
                } else {
                    currentAuthorText
                }
                listener?.updateAuthorText(imageId, text)
            }
        }
    }

    /**
     * Same rules as updateAuthorSelection, applied to the source field and its radio buttons.
     */
    private fun updateSourceSelection(notifyListener: Boolean = true) {
        if (noSourceText) {
            sourceEditText?.clearFocus()
            sourceFreeTextRadio?.isChecked = false
            sourceNoTextRadio?.isChecked = true
            if (notifyListener) {
                listener?.updateSourceText(imageId, null)
            }
        } else {
            sourceFreeTextRadio?.isChecked = true
            sourceNoTextRadio?.isChecked = false
            if (notifyListener) {
                val text = if (currentSourceText.isNullOrBlank()) {
                    sourceEditText?.hint?.toString()
                } else {
                    currentSourceText
                }
                listener?.updateSourceText(imageId, text)
            }
        }
    }

    /**
     * Checks exactly the item whose tag equals currentLicenseId. A missing or non-String tag reads
     * as null and therefore matches the OA terms case.
     */
    private fun updateLicenseRadioButtons() {
        licenseLayout?.let { licenseLayout ->
            licenseLayout.childViews()?.forEach { view ->
                if (view is LicenseItemView) {
                    val languageItemTag = view.tag as? String
                    view.setRadioButton(languageItemTag == currentLicenseId)
                }
            }
        }
    }

    companion object {
        /**
         * Creates a new instance of the [LicenseEditFragment]
         *
         * @param image the image to edit the aspects of
         *
         * @return the fragment
         */
        @JvmStatic
        fun newInstance(image: Image): LicenseEditFragment {
            // These keys must match the ones read in onCreate.
            val args = Bundle().apply {
                putInt("module_title_id", R.string.license_information)
                putString("ooi_id", image.id)
                // A missing license id leads to the OA terms item being preselected.
                putString("current_license_id", image.meta?.license?.id)
                // A missing author name starts the fragment in "no author" mode.
                putString("current_author_text", image.meta?.author?.name)
                putString("current_source_text", image.meta?.source?.name)
            }
            return LicenseEditFragment().apply { arguments = args }
        }
    }
}
