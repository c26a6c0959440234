/*
 * Builds the list of action rows shown on an OOI detail page, with one SelectionButton for each
 * follow-up action that applies to the object being shown. bind clears the children and lets the
 * OoiDetailed object call back into the handle overload for its own type. Each overload requests
 * rows through addResourceButton and addButton, and a row is kept only when its action reports
 * itself available. Rows are found or created by their label text, so the label works as the row's
 * key and the order of calls sets the order on screen. If a handler leaves no row, bind hides the
 * whole section; clicks are passed on to the listener given through setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.app.Application
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.StringRes
import app.action.OoiAction
import app.action.VerboseActionListener
import app.extensions.getChildViews
import app.extensions.hasHigherLevel
import app.format2.FormatterFactory
import app.livedata.UserProfileLoader
import pages.PageSectionView
import app.detail.OoiDetailView
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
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
import de.geomobile.tourinfo.R

/**
 * Serves as the OoiDetailedAction that detailed.apply calls back into; each handle overload below
 * decides which rows one kind of object gets, and the overloads with no content leave the section
 * empty.
 */
class OoiAdditionalButtonsView(
        context: Context,
        attributeSet: AttributeSet?
) : PageSectionView(context, attributeSet),
        OoiDetailView,
        OoiDetailedAction {

    /**
     * Receives button clicks. It stays null until setListener runs, and clicks made before then do
     * nothing because addButton calls it through a safe call.
     */
    private var listener: VerboseActionListener? = null

    override fun bind(
            oax: OAX,
            glideRequests: GlideRequests,
            formatter: FormatterFactory,
            detailed: OoiDetailed
    ) {
        // Clearing first makes every bind start from an empty list. This way findButton cannot
        // match a row left over from an earlier object, and rows appear in the order the handler
        // asks for them.
        removeAllViews()
        // Dispatches to the handle overload for the concrete type of detailed, and that overload
        // fills the rows.
        detailed.apply(this)

        // This is decided only after the handler has run. A handler that added no SelectionButton,
        // whether it has no content or all its actions reported unavailable, leaves the section
        // GONE, and this assignment overrides any visibility the handler set itself.
        val visible = getChildViews(this).any { it is SelectionButton }
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun addButton(
            label: String,
            action: OoiAction,
            detailed: OoiDetailed
    ) {
        // An unavailable action adds no row at all, so handlers can ask for every possible button
        // and let each action decide. When two available actions share a label, the later one
        // reuses the same row and replaces its click listener, because a View keeps only one
        // OnClickListener.
        if (action.isActionAvailable(context, detailed)) {
            findButton(label).setOnClickListener { listener?.onActionSelected(action) }
        }
    }

    /** The row labelled [label], added at the end when there is none yet. */
    private fun findButton(label: String): SelectionButton =
        getChildViews(this).filterIsInstance<SelectionButton>().firstOrNull { it.text?.toString() == label }
            ?: SelectionButton(context).also {
                it.setText(label)
                // The row gets full width and wraps its height. A label passed again later finds
                // this row through the filter above and keeps the position of its first call.
                addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }

    /** Removes the children from [index] on. */
    private fun removeFrom(index: Int) {
        // The guard keeps removeViews from getting a count of zero or less; when index is equal to
        // or beyond childCount, nothing is removed.
        if (index < childCount) removeViews(index, childCount - index)
    }

    fun addResourceButton(
            @StringRes textResId: Int,
            action: OoiAction,
            detailed: OoiDetailed
    ) {
        // The label is resolved in the current context, so the row key that findButton compares
        // follows the active locale's text.
        addButton(context.getString(textResId), action, detailed)
    }

    fun addRelatedContent(detailed: OoiDetailed) {
        // Handlers call this after their own rows, so related content ends up as the last row
        // where they use it.
        addResourceButton(R.string.related_content, OoiAction.OPEN_OOIS, detailed)
    }

    fun addBasicInfo(detailed: OoiDetailed) {
        // Intentionally adds no buttons
    }

    override fun handle(facility: Facility) {
        removeFrom(childCount)

        addBasicInfo(facility)
        // Facility has no opening-hours row. Its list puts documents, tasks and signpost rows
        // between getting there and nearby suggestions.
        addResourceButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, facility)
        addResourceButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, facility)
        addResourceButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, facility)
        addResourceButton(R.string.document, OoiAction.OPEN_FACILITY_DOCUMENTS, facility)
        addResourceButton(R.string.tasks_and_inspections, OoiAction.OPEN_TASKS, facility)
        addResourceButton(R.string.signpost, OoiAction.OPEN_SIGNPOST_DETAILS, facility)
        addResourceButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, facility)
    }

    override fun handle(basket: Basket) {
        // No content
    }

    override fun handle(tour: Tour) {
        // A tour labelled PLAN returns before any row is requested, so it gets none of these
        // actions, and bind then finds no button and keeps the section GONE.
        if (tour.hasLabel(Label.PLAN)) {
            visibility = View.GONE
            return
        }

        removeFrom(childCount)

        // This reads the loader's current value once and does not watch for later changes; when no
        // profile is loaded, or it has no membership, the user counts as not premium.
        val isPremium = UserProfileLoader.get(context.applicationContext as Application).value
            ?.membership?.let { it.hasHigherLevel } ?: false
        // Example: for a non-premium user and a tour labelled PREMIUM, the first branch fails, so
        // the row appears only if meta.premium.isUserAccess is true, and a null anywhere on that
        // path leaves it out. A premium user, or any tour without the PREMIUM label, gets the row
        // through the first branch, still subject to the action's own availability.
        if (isPremium || !tour.hasLabel(Label.PREMIUM)) {
            addResourceButton(R.string.elevation_profile_and_way_types, OoiAction.EXTENDED_ELEVATION_PROFILE, tour)
        } else if (tour.meta?.premium?.isUserAccess == true) {
            addResourceButton(R.string.elevation_profile_and_way_types, OoiAction.EXTENDED_ELEVATION_PROFILE, tour)
        }

        addResourceButton(R.string.details, OoiAction.OPEN_DETAILS, tour)
        addResourceButton(R.string.directions, OoiAction.OPEN_ROADBOOK, tour)
        addResourceButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, tour)
        addResourceButton(R.string.restStop, OoiAction.OPEN_REST_STOPS, tour)

        addResourceButton(R.string.literature, OoiAction.OPEN_LITERATURE, tour)
        addResourceButton(R.string.currentInfos, OoiAction.OPEN_CURRENT_INFORMATION, tour)
        // OPEN_STAGES and OPEN_PART_OF_STAGES are passed the same label text. OPEN_PART_OF_STAGES
        // is only offered when OPEN_STAGES is not available.
        addResourceButton(R.string.stages, OoiAction.OPEN_STAGES, tour)
        if (!OoiAction.OPEN_STAGES.isActionAvailable(context, tour)) {
            addResourceButton(R.string.stages, OoiAction.OPEN_PART_OF_STAGES, tour)
        }
        addResourceButton(R.string.statistics, OoiAction.OPEN_STATISTICS, tour)
        addResourceButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, tour)
    }

    override fun handle(track: Track) {
        removeFrom(childCount)

        addResourceButton(R.string.currentInfos, OoiAction.OPEN_CURRENT_INFORMATION, track)
    }

    override fun handle(poi: Poi) {
        removeFrom(childCount)

        addBasicInfo(poi)
        // Opening hours come before the description here. Gastronomy repeats this list exactly,
        // Lodging drops the tour recommendations, and Hut adds its transit and access tour rows
        // before accessibility.
        addResourceButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, poi)
        addResourceButton(
            R.string.description,
            OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION,
            poi
        )
        addResourceButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, poi)
        addResourceButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, poi)
        addResourceButton(
            R.string.poi_tourRecommendations,
            OoiAction.OPEN_TOUR_RECOMMENDATIONS,
            poi
        )
        addResourceButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, poi)
        addResourceButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, poi)
    }

    override fun handle(gastronomy: Gastronomy) {
        removeFrom(childCount)

        addBasicInfo(gastronomy)
        addResourceButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, gastronomy)
        addResourceButton(
            R.string.description,
            OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION,
            gastronomy
        )
        addResourceButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, gastronomy)
        addResourceButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, gastronomy)
        addResourceButton(
            R.string.poi_tourRecommendations,
            OoiAction.OPEN_TOUR_RECOMMENDATIONS,
            gastronomy
        )
        addResourceButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, gastronomy)
        addResourceButton(
            R.string.poi_nearbySuggestions,
            OoiAction.OPEN_POI_RECOMMENDATIONS,
            gastronomy
        )
    }

    override fun handle(webcam: Webcam) {
        removeFrom(childCount)

        addResourceButton(R.string.contact, OoiAction.OPEN_CONTACT, webcam)
        addResourceButton(R.string.details, OoiAction.OPEN_DETAILS, webcam)
        addResourceButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, webcam)
    }

    override fun handle(condition: Condition) {
        removeFrom(childCount)

        addResourceButton(R.string.currentRisks, OoiAction.OPEN_CURRENT_RISKS, condition)
        addResourceButton(R.string.current_weather, OoiAction.OPEN_CURRENT_WEATHER, condition)
        // The coordinates label is paired with the getting-there action here, as for Image and the
        // winter types further down.
        addResourceButton(R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, condition)

        addRelatedContent(condition)
    }

    override fun handle(event: Event) {
        removeFrom(childCount)

        addResourceButton(R.string.details, OoiAction.OPEN_DETAILS, event)
        addResourceButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, event)
        addResourceButton(R.string.allDates, OoiAction.OPEN_ALL_DATES, event)

        addRelatedContent(event)
    }

    override fun handle(lodging: Lodging) {
        removeFrom(childCount)

        addBasicInfo(lodging)
        addResourceButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, lodging)
        addResourceButton(
            R.string.description,
            OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION,
            lodging
        )
        addResourceButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, lodging)
        addResourceButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, lodging)
        addResourceButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, lodging)
        addResourceButton(
            R.string.poi_nearbySuggestions,
            OoiAction.OPEN_POI_RECOMMENDATIONS,
            lodging
        )
    }

    override fun handle(offer: Offer) {
        removeFrom(childCount)

        addResourceButton(R.string.details, OoiAction.OPEN_DETAILS, offer)
        addResourceButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, offer)

        addRelatedContent(offer)
    }

    override fun handle(story: Story) {
        removeFrom(childCount)

        addRelatedContent(story)
    }

    override fun handle(user: User) {
        // No content
    }

    override fun handle(skiResort: SkiResort) {
        removeFrom(childCount)

        addResourceButton(
            R.string.currentInfos,
            OoiAction.OPEN_SKI_RESORT_CURRENT_INFORMATION,
            skiResort
        )
        // The resort's own details row uses the theSkiresort label instead of details, and current
        // information goes through a ski-resort specific action instead of
        // OPEN_CURRENT_INFORMATION.
        addResourceButton(R.string.theSkiresort, OoiAction.OPEN_DETAILS, skiResort)
        addResourceButton(R.string.skipasses, OoiAction.OPEN_SKIPASSES, skiResort)
        addResourceButton(R.string.skiresort_reststops, OoiAction.OPEN_SKI_RESORT_REST_STOPS, skiResort)
        addResourceButton(R.string.lodgings, OoiAction.OPEN_SKI_LODGINGS, skiResort)
        addResourceButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, skiResort)
        addResourceButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, skiResort)
        addResourceButton(R.string.contact, OoiAction.OPEN_CONTACT, skiResort)

        addRelatedContent(skiResort)
    }

    override fun handle(literature: Literature) {
        removeFrom(childCount)

        addRelatedContent(literature)
    }

    override fun handle(hut: Hut) {
        removeFrom(childCount)

        addBasicInfo(hut)
        addResourceButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, hut)
        addResourceButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, hut)
        addResourceButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, hut)
        addResourceButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, hut)
        addResourceButton(R.string.nearbyTours, OoiAction.OPEN_TOUR_RECOMMENDATIONS, hut)
        addResourceButton(R.string.transitionsToFurtherHuts, OoiAction.OPEN_TRANSIT_TOURS, hut)
        addResourceButton(R.string.access_tours_section_title, OoiAction.OPEN_ACCESS_TOURS, hut)
        addResourceButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, hut)
        addResourceButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, hut)
    }

    override fun handle(organization: Organization) {
        removeFrom(childCount)

        val stats = organization.stats
        // Each row needs its published or active count to be above zero before the action's
        // availability is even checked. For example, publishedHutsCount of 0 suppresses the huts
        // row even if OPEN_HUTS would be available.
        if (stats.publishedToursCount > 0) {
            addResourceButton(R.string.tours, OoiAction.OPEN_ORGANIZATION_TOURS, organization)
        }
        if (stats.publishedListsCount > 0) {
            addResourceButton(R.string.lists, OoiAction.OPEN_ORGANIZATION_LISTS, organization)
        }
        if (stats.activeAuthorsCount > 0) {
            addResourceButton(R.string.authors, OoiAction.OPEN_AUTHORS, organization)
        }
        if (stats.publishedConditionsCount > 0) {
            addResourceButton(R.string.currentConditions, OoiAction.OPEN_ORGANIZATION_CONDITIONS, organization)
        }
        if (stats.publishedLodgingsCount > 0) {
            addResourceButton(R.string.lodgings, OoiAction.OPEN_LODGINGS, organization)
        }
        if (stats.publishedHutsCount > 0) {
            addResourceButton(R.string.huts, OoiAction.OPEN_HUTS, organization)
        }
        if (stats.publishedPoisCount > 0) {
            addResourceButton(R.string.sights, OoiAction.OPEN_POIS, organization)
        }
    }

    override fun handle(document: Document) {
        // No content
    }

    override fun handle(task: Task) {
        // No content
    }

    override fun handle(region: Region) {
        removeFrom(childCount)

        addResourceButton(
            R.string.literature,
            OoiAction.OPEN_LITERATURE,
            region
        )
    }

    override fun handle(image: Image) {
        removeFrom(childCount)

        addResourceButton(R.string.contact, OoiAction.OPEN_CONTACT, image)
        addResourceButton(R.string.details, OoiAction.OPEN_DETAILS, image)
        addResourceButton(R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, image)
    }

    override fun handle(customPage: CustomPage) {
        // No content
    }

    override fun handle(landingPage: LandingPage) {
        // No content
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // No content
    }

    override fun handle(challenge: Challenge) {
        removeFrom(childCount)

        addResourceButton(R.string.details, OoiAction.OPEN_DETAILS, challenge)

        // The rules, prizes and terms rows all open OPEN_DETAILS but carry different labels, so
        // findButton keeps them as separate rows. Each one appears only when its text is non-null,
        // and the questions row falls between prizes and terms in call order.
        challenge.texts?.rules?.let { addResourceButton(R.string.rules, OoiAction.OPEN_DETAILS, challenge) }
        challenge.texts?.prizes?.let { addResourceButton(R.string.challenges_prizes, OoiAction.OPEN_DETAILS, challenge) }

        if (challenge.allowUserComments()) {
            addResourceButton(R.string.contribution_questions, OoiAction.OPEN_QUESTIONS, challenge)
        }

        challenge.texts?.terms?.let { addResourceButton(R.string.challenge_challengeTerms, OoiAction.OPEN_DETAILS, challenge) }
    }

    override fun handle(comment: Comment) {
        // No content
    }

    override fun handle(guide: Guide) {
        // No content
    }

    override fun handle(socialGroup: SocialGroup) {
        // No content
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // No content
    }

    override fun handle(teamActivity: TeamActivity) {
        // No content
    }

    override fun handle(avalancheReport: AvalancheReport) {
        // No content
    }

    /**
     * Ski trails and mountain lifts
     */

    override fun handle(mountainLift: MountainLift) {
        // This handler and the five after it each offer a single coordinates row that opens the
        // getting-there module, so for these types the section shows only when that action is
        // available for the object.
        addResourceButton(
            R.string.coordinates,
            OoiAction.OPEN_GETTING_THERE_MODULE,
            mountainLift
        )
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        addResourceButton(
            R.string.coordinates,
            OoiAction.OPEN_GETTING_THERE_MODULE,
            crossCountrySkiRun
        )
    }

    override fun handle(skiRUn: SkiRun) {
        addResourceButton(
            R.string.coordinates,
            OoiAction.OPEN_GETTING_THERE_MODULE,
            skiRUn
        )
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        addResourceButton(
            R.string.coordinates,
            OoiAction.OPEN_GETTING_THERE_MODULE,
            sledgingTrack
        )
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        addResourceButton(
            R.string.coordinates,
            OoiAction.OPEN_GETTING_THERE_MODULE,
            snowShoeingTrack
        )
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        addResourceButton(
            R.string.coordinates,
            OoiAction.OPEN_GETTING_THERE_MODULE,
            winterHikingTrack
        )
    }

    override fun setListener(listener: VerboseActionListener) {
         // This replaces any earlier listener. Buttons that are already bound read the field at
         // click time, so they send clicks to the new listener without another bind.
         this.listener = listener
    }
}
