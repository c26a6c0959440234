/*
 * Shows a "for you" screen module. onCreate gets the ForYouViewModel, onCreateView looks up the
 * views and wires the reload button, and onActivityCreated sets the loading view to busy and
 * registers this fragment as observer of the view model's answer. Each answer goes to onChanged,
 * which either shows an error state or fills in the sponsor, image, date and a child gallery built
 * from the recommended ids. Every view field is nullable and starts null, so each use is a safe
 * call and a missing view is skipped. Clicks on snippets, "see all" and the sponsor logo are
 * passed to OoiNavigation.
 */
package foryou

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.extensions.isFragmentUsable
import app.format.FormattedText
import app.format2.FormatterFactory
import app.menu.OoiNavigation
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.ForYouViewModel
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.image.ImageOptions
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R

class ForYouFragment : MapModuleFragment(), Observer<ForYouAnswer?>, SnippetListFragment.SnippetClickListener, OoiSnippetsGalleryFragment.OnSeeAllClickListener {

    private var availability: LoadingStateView? = null

    private var content: ViewGroup? = null

    private var organisationText: TextView? = null

    private var organisationLogo: ImageView? = null

    private var primaryImage: ImageView? = null

    private var sponsorLayout: LinearLayout? = null

    private var createdLabel: TextView? = null

    private lateinit var viewModel: ForYouViewModel

    /**
     * Replaces the container's content with a new gallery under FRAGMENT_TAG, so each new answer
     * swaps the gallery instead of adding another. The transaction is committed only when
     * isFragmentUsable() is true; otherwise it is built and dropped.
     */
    private fun addContentFragment(ids: List<String>) {
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(
            R.id.for_you_content_container,
            OoiSnippetsGalleryFragment.newBuilder()
                .setAutoHideIfEmpty(true)
                .setShowCountAsSubtitle(true)
                .setListBuilder(buildListOptions(ids))
                .build(), FRAGMENT_TAG
        )
        if (isFragmentUsable()) {
            transaction.commit()
        }
    }

    /**
     * Items come from the given id list, shown vertically, without swipe-to-refresh, nested
     * scrolling or ads.
     */
    private fun buildListOptions(ids: List<String>): SnippetListFragment.SnippetListBuilder {
        return SnippetListFragment.newBuilder()
            .setIdListSource(ids)
            .setSwipeToRefresh(false)
            .setNestedScrollingEnabled(false)
            .setItemsClickable(true, false)
            .setEnableAds(false)
            .setOrientation(LinearLayoutManager.VERTICAL)
    }

    override fun onChanged(answer: ForYouAnswer?) {
        // A null answer sets the error icon, hides the content and returns before anything else is
        // touched.
        if(answer == null) {
            availability?.state = LoadingStateView.State.ERRONEOUS_ICON
            content?.isVisible = false
            return
        } else {
            // This block runs only when both a sponsor and the logo view exist. The logo is loaded
            // and shown only if the sponsor has a primary image id, but the click listener is set
            // either way.
            answer.sponsoredBy?.let { sponsor ->
                organisationLogo?.let { logo ->
                    organisationText?.isVisible = true
                    sponsorLayout?.isVisible = true
                    sponsor.primaryImage?.id?.let { imageId ->
                        logo.isVisible = true
                        OAGlide.with(this)
                            .load(
                                oax().image().getImageUrl(
                                    imageId,
                                    ImageOptions.builder().alpha(true).build()
                                )
                            )
                            .into(logo)
                    }
                    logo.setOnClickListener { onSponsorClick(sponsor) }
                }
            }
            // Content is shown and loading goes idle for any non-null answer, even if every
            // optional part below is absent.
            content?.isVisible = true
            availability?.state = LoadingStateView.State.IDLE

            answer.recommendedContents?.let { list ->
                val headDraft = answer.contentPlacements.firstOrNull()
                // The first content placement is inserted at index 1 only when there are more than
                // two recommendations. For example, [a, b, c] with placement p becomes [a, p, b,
                // c], while [a, b] stays as it is.
                if (list.size > 2 && headDraft != null) {
                    val ids = list.toMutableList()
                    ids.add(1, headDraft)
                    addContentFragment(ids.map { it.id })
                } else {
                    addContentFragment(list.map { it.id })
                }
            }

            answer.image?.let { image ->
                primaryImage?.let {
                    OAGlide.with(this).load(oax().image().getImageUrl(image.id)).into(it)
                }

                // This runs even when primaryImage is null, and then the safe call does nothing.
                primaryImage?.isVisible = true
            }

            // The creation date is formatted and placed into the foryou_list_date string, and the
            // label appears only when a date exists.
            answer.meta?.timestamp?.createdAt?.let { date ->
                val ctx = requireContext()
                val dateText = FormatterFactory.create(ctx).createTextFormatter()
                    .formatTextWith(date)
                    .formatWithZone(20)
                createdLabel?.let {
                    it.text = FormattedText.createFromResource(requireContext(), R.string.foryou_list_date)
                        .setValue(dateText)
                        .build()
                }
                createdLabel?.isVisible = true
            }

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // viewModel was set in onCreate and availability was set in onCreateView, and both run
        // before this method. The busy state lasts until the first onChanged replaces it.
        availability?.state = LoadingStateView.State.BUSY
        viewModel.getForYou().observe(lifecycleOwner, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this fragment, so it is shared across view recreation for
        // the same fragment instance.
        viewModel = ViewModelProvider(this).get(ForYouViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LayoutHolder.inflate(R.layout.fragment_for_you_module, inflater, container)

        setupToolbarWithDefaults(view.findView<Toolbar>(R.id.toolbar))

        content = view.findView(R.id.content_container)
        primaryImage = view.findView(R.id.primary_image)
        createdLabel = view.findView(R.id.created_label)
        availability = view.findView<LoadingStateView>(R.id.loading_state)?.apply {
            // Reload asks the view model to refresh and shows busy again. The state is cleared
            // only by the next onChanged call.
            setOnReloadClickListener {
                viewModel.refresh()
                availability?.state = LoadingStateView.State.BUSY
            }
        }
        organisationLogo = view.findView(R.id.organisation_logo)
        organisationText = view.findView(R.id.organisation_text)
        sponsorLayout = view.findView(R.id.sponsor_layout)

        val root = view.root
        markInitialized(root)
        return root
    }

    private fun onSponsorClick(sponsorOrganisation: Organization) {
        OoiNavigation.openSnippet(this, sponsorOrganisation, null)
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    override fun onSeeAllClick(fragment: OoiSnippetsGalleryFragment) {
        OoiNavigation.showRepositoryList(this, fragment)
    }

    companion object {

        private const val FRAGMENT_TAG = "for_you_fragment"

        @JvmStatic
        fun newInstance(): ForYouFragment {
            // Stores the title's string resource id under the argument key "module_title_id".
            val args = Bundle().apply {
                putInt("module_title_id", R.string.forYou_title)
            }

            return ForYouFragment().apply {
                arguments = args
            }
        }
    }
}
