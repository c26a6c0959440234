/*
 * Shows a row of tappable social-network icons for a user's or organization's web profile and
 * turns taps into open-profile actions. A detailed object reaches bind, which hands this view to
 * the object's apply as its OoiDetailedAction. Only the User and Organization overloads of handle
 * act: they pass the web profile to bindWebProfile, which shows one icon per non-null link and
 * hides the whole view when none is set. bindUser first checks blocking through RepositoryManager
 * and hides the view instead of binding. Taps go to the UserProfileActionListener when one is set,
 * otherwise to the VerboseActionListener, so a setter must run before taps do anything.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import app.action.OoiAction
import app.action.VerboseActionListener
import app.format2.FormatterFactory
import de.geomobile.tourinfo.R

import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.WebProfile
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

import app.detail.OoiDetailView

import userprofile.actions.UserProfileAction
import userprofile.actions.UserProfileActionHost
import userprofile.actions.UserProfileActionListener

/**
 * Displays social profile links.
 */
class UserProfileSocialProfilesView : TagCloudView, OoiDetailView, UserProfileActionHost, View.OnClickListener, OoiDetailedAction {

    /**
     * The seven icons are lateinit and assigned in init, which the constructor calls, so they are
     * set before any bind or click can reach them.
     */
    private lateinit var imageYoutube: ImageView
    private lateinit var imageFacebook: ImageView
    private lateinit var imageInstagram: ImageView
    private lateinit var imageTwitter: ImageView
    private lateinit var imageGoogle: ImageView
    private lateinit var imageLinkedIn: ImageView
    private lateinit var imageXing: ImageView

    /**
     * When both listeners are set, onClick uses actionCallback and never reaches listener.
     */
    private var actionCallback: UserProfileActionListener? = null
    private var listener: VerboseActionListener? = null

    /**
     * This is the only constructor, the one used when the view is inflated from XML with
     * attributes.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    fun init(
        context: Context
    ) {
        // The layout is inflated with this view as its parent, so the findViewById calls below
        // search the children it just added.
        inflate(context, R.layout.user_profile_social_profiles_view, this)

        imageYoutube = findViewById(R.id.image_youtube)
        imageFacebook = findViewById(R.id.image_facebook)
        imageInstagram = findViewById(R.id.image_instagram)
        imageTwitter = findViewById(R.id.image_twitter)
        imageGoogle = findViewById(R.id.image_google)
        imageLinkedIn = findViewById(R.id.image_linkedin)
        imageXing = findViewById(R.id.image_xing)

        // At runtime the view starts hidden and only bindWebProfile can show it, so an object with
        // no links never appears. In the layout editor it stays visible so the icons can be
        // previewed.
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    /**
     * Like every handle overload below except those for User and Organization, this one binds
     * nothing, so the view keeps whatever visibility it already had.
     */
    override fun handle(avalancheReport: AvalancheReport) {
        // no-op
    }

    override fun handle(basket: Basket) {
        // no-op
    }

    override fun handle(comment: Comment) {
        // no-op
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        // no-op
    }

    override fun handle(customPage: CustomPage) {
        // no-op
    }

    override fun handle(document: Document) {
        // no-op
    }

    override fun handle(event: Event) {
        // no-op
    }

    override fun handle(facility: Facility) {
        // no-op
    }

    override fun handle(gastronomy: Gastronomy) {
        // no-op
    }

    override fun handle(guide: Guide) {
        // no-op
    }

    override fun handle(image: Image) {
        // no-op
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // no-op
    }

    override fun handle(literature: Literature) {
        // no-op
    }

    override fun handle(lodging: Lodging) {
        // no-op
    }

    override fun handle(offer: Offer) {
        // no-op
    }

    override fun handle(region: Region) {
        // no-op
    }

    override fun handle(skiResort: SkiResort) {
        // no-op
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        // no-op
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        // no-op
    }

    override fun handle(story: Story) {
        // no-op
    }

    override fun handle(tour: Tour) {
        // no-op
    }

    override fun handle(track: Track) {
        // no-op
    }

    override fun handle(webcam: Webcam) {
        // no-op
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        // no-op
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // no-op
    }

    override fun handle(challenge: Challenge) {
        // no-op
    }

    override fun handle(condition: Condition) {
        // no-op
    }

    override fun handle(hut: Hut) {
        // no-op
    }

    override fun handle(landingPage: LandingPage) {
        // no-op
    }

    override fun handle(mountainLift: MountainLift) {
        // no-op
    }

    override fun handle(poi: Poi) {
        // no-op
    }

    override fun handle(skiRun: SkiRun) {
        // no-op
    }

    override fun handle(socialGroup: SocialGroup) {
        // no-op
    }

    override fun handle(task: Task) {
        // no-op
    }

    override fun handle(teamActivity: TeamActivity) {
        // no-op
    }

    override fun handle(user: User) {
        // A user with a null webProfile still goes through bindWebProfile, which then hides every
        // icon and the whole view.
        bindWebProfile(user.webProfile)
    }

    override fun handle(organization: Organization) {
        bindWebProfile(organization.webProfile)
    }

    /**
     * Infix or evaluates both operands, so every icon is updated even after one link has been
     * found. For example, a profile with only instagram set shows that icon, hides the other six
     * and leaves visible true, so the view becomes VISIBLE. A null profile hides all seven icons
     * and the view.
     */
    fun bindWebProfile(webProfile: WebProfile?) {
        var visible = false
        visible = visible or bindSocialLink(imageYoutube, webProfile?.youtube)
        visible = visible or bindSocialLink(imageFacebook, webProfile?.facebook)
        visible = visible or bindSocialLink(imageInstagram, webProfile?.instagram)
        visible = visible or bindSocialLink(imageTwitter, webProfile?.twitter)
        visible = visible or bindSocialLink(imageGoogle, webProfile?.google)
        visible = visible or bindSocialLink(imageLinkedIn, webProfile?.linkedIn)
        visible = visible or bindSocialLink(imageXing, webProfile?.xing)

        this.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Only null hides an icon; any non-null string counts as a link. The return value tells
     * bindWebProfile whether this icon is shown.
     */
    private fun bindSocialLink(view: ImageView, link: String?): Boolean {
        return if (link != null) {
            view.visibility = View.VISIBLE
            // The listener stays set when the icon is later hidden, but a GONE view receives no
            // clicks, so it does no harm.
            view.setOnClickListener(this)
            true
        } else {
            view.visibility = View.GONE
            false
        }
    }

    /**
     * The tapped view is matched against the seven icons, and each icon maps to one action per
     * listener type. A view that matches none of them is ignored.
     */
    override fun onClick(view: View) {
        // The var property is copied into a local so the null check can smart-cast it.
        val callback = actionCallback
        if (callback != null) {
            when (view) {
                imageYoutube -> callback.onAction(UserProfileAction.OPEN_SOCIAL_PROFILE_YOUTUBE)
                imageFacebook -> callback.onAction(UserProfileAction.OPEN_SOCIAL_PROFILE_FACEBOOK)
                imageInstagram -> callback.onAction(UserProfileAction.OPEN_SOCIAL_PROFILE_INSTAGRAM)
                imageTwitter -> callback.onAction(UserProfileAction.OPEN_SOCIAL_PROFILE_TWITTER)
                imageGoogle -> callback.onAction(UserProfileAction.OPEN_SOCIAL_PROFILE_GOOGLE)
                imageLinkedIn -> callback.onAction(UserProfileAction.OPEN_SOCIAL_PROFILE_LINKED_IN)
                imageXing -> callback.onAction(UserProfileAction.OPEN_SOCIAL_PROFILE_XING)
            }
        } else if (listener != null) {
            when (view) {
                imageYoutube -> listener?.onAction(OoiAction.OPEN_SOCIAL_PROFILE_YOUTUBE)
                imageFacebook -> listener?.onAction(OoiAction.OPEN_SOCIAL_PROFILE_FACEBOOK)
                imageInstagram -> listener?.onAction(OoiAction.OPEN_SOCIAL_PROFILE_INSTAGRAM)
                imageTwitter -> listener?.onAction(OoiAction.OPEN_SOCIAL_PROFILE_TWITTER)
                imageGoogle -> listener?.onAction(OoiAction.OPEN_SOCIAL_PROFILE_GOOGLE)
                imageLinkedIn -> listener?.onAction(OoiAction.OPEN_SOCIAL_PROFILE_LINKED_IN)
                imageXing -> listener?.onAction(OoiAction.OPEN_SOCIAL_PROFILE_XING)
            }
        }
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed?
    ) {
        // A null object is skipped, so the view keeps its current visibility.
        detailed?.apply(this)
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        // Blocking in either direction hides the whole view without binding links. A null user
        // skips both repository lookups and reaches bind with null, which binds nothing,
        // so the view keeps its current visibility.
        val isBlocking = user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker = user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        // Blocking takes priority over any links the user has, so the icons stay unbound while
        // either check is true.
        if (isBlocking || isBlocker) {
            this.visibility = View.GONE
        } else {
            // The User is passed as the detailed object, so apply leads to handle(user) and then
            // to bindWebProfile.
            bind(oa, glideRequests, formatter, user)
        }
    }

    override fun setListener(listener: VerboseActionListener) {
        // This listener is used only while no UserProfileActionListener is set.
        this.listener = listener
    }

    /**
     * Passing null clears the callback, so later taps fall back to the VerboseActionListener.
     */
    override fun setActionListener(callback: UserProfileActionListener?) {
        this.actionCallback = callback
    }
}
