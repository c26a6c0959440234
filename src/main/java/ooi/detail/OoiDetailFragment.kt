/*
 * Base for detail modules. It gets an OoiDetailsViewModel, starts loading the object named in the
 * arguments, and on every non-null emission stores the object and passes itself to it as an
 * OoiDetailedAction. All the handle overloads forward to showDetailed, so subclasses override that
 * one method to render any type. The ViewModel is scoped to the parent fragment when there is one,
 * so modules hosted by the same parent share it. onCreateView inflates a common layout and exposes
 * its container and action button; subclasses call super first and then append their own views.
 * onCreate must run before onActivityCreated, which uses viewModel.
 */
package ooi.detail

import app.action.OoiAction
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R
import app.view.inflate.LayoutHolder
import app.log.ViewHelpers
import app.viewmodel.OoiDetailsViewModel

/**
 * Acts both as the observer of the loaded object and as the per-type action it is dispatched to.
 */
open class OoiDetailFragment :
    MapModuleFragment(),
    OoiDetailedAction,
    Observer<OoiDetailed?> {

    /**
     * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: OoiDetailsViewModel

    /**
     * While this is null, performAction has no effect.
     */
    @BaseFragment.Delegate
    var actionListener: ActionListener? = null

    /**
     * The latest non-null object received, and null before the first emission.
     */
    var ooiDetailed: OoiDetailed? = null
        private set
    var actionButton: StandardButton? = null
        private set
    /**
     * The inflated linear container that subclasses append to. It is null until onCreateView has
     * run.
     */
    var container: LinearLayout? = null
        private set

    interface ActionListener {
        fun performAction(action: OoiAction)
    }

    // ---------------------------------------------------------------------------------------------

    override fun onChanged(value: OoiDetailed?) {
        // Null emissions are dropped, so the previously stored object and the views built from it
        // stay.
        val detailed = value ?: return

        ooiDetailed = detailed
        // Hands this fragment to the object as its OoiDetailedAction, which leads into the handle
        // overloads below.
        detailed.apply(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The parent's arguments win over this fragment's own, which lets an embedded module load
        // the object named by its host. CurrentInfosFragment, for example, only carries a title.
        val arguments = parentFragment?.arguments ?: arguments
        if (arguments != null) {
            val ooiId = arguments.getString("ooi_id")
            // Without an id nothing is loaded, and showDetailed is never called.
            if (ooiId != null) {
                // Yields null when no type was passed.
                val ooiType = arguments.getSerializable("ooi_type") as OoiType?
                val shareToken = arguments.getString("ooi_share_token")

                // Binding to lifecycleOwner ties delivery of results to that owner's lifecycle.
                viewModel.getDetails(ooiId, ooiType, shareToken).observe(lifecycleOwner, this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to the parent makes sibling modules receive the same ViewModel instance.
        viewModel = ViewModelProvider(parentFragment ?: this).get(OoiDetailsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Holds the toolbar, action button and linear container, which are looked up by id right
        // after.
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_content_module_ooi, inflater, container)
        val toolbar = layoutHolder.findView(R.id.toolbar) as Toolbar
        actionButton = layoutHolder.findView(R.id.standard_action_button) as StandardButton
        setupToolbar(toolbar)

        this.container = layoutHolder.findView(R.id.linear_layout_container) as LinearLayout

        return layoutHolder.root.apply {
            markInitialized(this)
        }
    }

    // ---------------------------------------------------------------------------------------------

    override fun handle(accessibilityReport: AccessibilityReport) = showDetailed(accessibilityReport)
    /**
     * Every overload, whatever the type, goes to showDetailed. A subclass that needs per-type
     * behaviour can still override a single handle.
     */
    override fun handle(avalancheReport: AvalancheReport) = showDetailed(avalancheReport)
    override fun handle(basket: Basket) = showDetailed(basket)
    override fun handle(challenge: Challenge) = showDetailed(challenge)
    override fun handle(comment: Comment) = showDetailed(comment)
    override fun handle(condition: Condition) = showDetailed(condition)
    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) = showDetailed(crossCountrySkiRun)
    override fun handle(customPage: CustomPage) = showDetailed(customPage)
    override fun handle(document: Document) = showDetailed(document)
    override fun handle(event: Event) = showDetailed(event)
    override fun handle(facility: Facility) = showDetailed(facility)
    override fun handle(gastronomy: Gastronomy) = showDetailed(gastronomy)
    override fun handle(guide: Guide) = showDetailed(guide)
    override fun handle(hut: Hut) = showDetailed(hut)
    override fun handle(image: Image) = showDetailed(image)
    override fun handle(knowledgePage: KnowledgePage) = showDetailed(knowledgePage)
    override fun handle(landingPage: LandingPage) = showDetailed(landingPage)
    override fun handle(literature: Literature) = showDetailed(literature)
    override fun handle(lodging: Lodging) = showDetailed(lodging)
    override fun handle(mountainLift: MountainLift) = showDetailed(mountainLift)
    override fun handle(offer: Offer) = showDetailed(offer)
    override fun handle(organization: Organization) = showDetailed(organization)
    override fun handle(poi: Poi) = showDetailed(poi)
    override fun handle(region: Region) = showDetailed(region)
    override fun handle(skiResort: SkiResort) = showDetailed(skiResort)
    override fun handle(skiRun: SkiRun) = showDetailed(skiRun)
    override fun handle(sledgingTrack: SledgingTrack) = showDetailed(sledgingTrack)
    override fun handle(snowShoeingTrack: SnowShoeingTrack) = showDetailed(snowShoeingTrack)
    override fun handle(socialGroup: SocialGroup) = showDetailed(socialGroup)
    override fun handle(story: Story) = showDetailed(story)
    override fun handle(task: Task) = showDetailed(task)
    override fun handle(teamActivity: TeamActivity) = showDetailed(teamActivity)
    override fun handle(tour: Tour) = showDetailed(tour)
    override fun handle(track: Track) = showDetailed(track)
    override fun handle(user: User) = showDetailed(user)
    override fun handle(webcam: Webcam) = showDetailed(webcam)
    override fun handle(winterHikingTrack: WinterHikingTrack) = showDetailed(winterHikingTrack)

    /**
     * Called with every loaded object; does nothing by default, subclasses show its content.
     */
    open fun showDetailed(ooiDetailed: OoiDetailed) {

    }

    /**
     * Forwards to the delegate. It is silently dropped when no listener is set.
     */
    fun performAction(multiAction: OoiAction) {
        actionListener?.performAction(multiAction)
    }

    /**
     * Appends the view to the end of the container with the given width and height, such as
     * MATCH_PARENT and WRAP_CONTENT.
     */
    fun addViewToContainer(view: View, width: Int, height: Int) {
        ViewHelpers.addViewWithParams(container, view, LinearLayoutCompat.LayoutParams(width, height))
    }
}
