/*
 * Shows the header image of a detailed OOI inside a pager image view. bind stores the Glide
 * requests and calls detailed.apply(this), which calls back the handle overload for the concrete
 * type. Most overloads go through loadPrimaryImage, which chooses an image id and passes it, with
 * the gallery list and an optional overlay, to the inherited updateImage. Webcams also get a
 * hidden embed WebView whose EmbedWebViewClient keeps player URLs inside it and opens other links
 * elsewhere. setOoiData can show a preview from snippet data, and gallery clicks reach the
 * listener only after setListener has been called.
 */
package com.zendelix.showcase.content.verbose.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.extensions.logoImage

import app.format2.FormatterFactory

import app.image.ImageRequests

import app.action.OoiAction
import app.action.VerboseActionListener
import app.action.OoiDetailedExtractors

import de.geomobile.tourinfo.R

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Label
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
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.content.ViewPagerPrimaryImageView

import app.detail.OoiDetailView
import app.detail.DetailHeaderView

import app.ui.IconImageProvider

/**
 * A primary image view that handles verbose OOI's.
 */
class OoiPrimaryImageView : ViewPagerPrimaryImageView, OoiDetailView, DetailHeaderView, OoiDetailedAction {

	/**
	 * Stays null until setListener runs, so until then the gallery click handlers do nothing
	 * because of the safe call.
	 */
	private var listener: VerboseActionListener? = null

	private var ooiId: String? = null
	private var ooiName: String? = null

	constructor(context: Context) : super(context)
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

	override fun bind(
		oa: OAX,
		glideRequests: GlideRequests,
		formatter: FormatterFactory,
		detailed: OoiDetailed
	) {
		// This has to run before apply, because the handle methods read glideRequests when they
		// call updateImage.
		setGlideRequests(glideRequests)
		detailed.apply(this)
	}

	override fun setOoiData(
		glideRequests: GlideRequests,
		ooiId: String,
		ooiName: String?,
		ooiType: OoiType,
		imageId: String?,
		location: ApiLocation?
	) {
		// The id and name are stored here; within this class the load below takes its values from
		// the parameters, not from these fields.
		this.ooiId = ooiId
		this.ooiName = ooiName

		// Users and organizations get no snippet preview. The User handler loads nothing, and the
		// Organization handler loads its own images later.
		if (ooiType != OoiType.USER && ooiType != OoiType.ORGANIZATION) {
			showImage(glideRequests, IconImageProvider.iconUrl(ooiId, imageId), ooiId, ooiName, imageId)
		}
	}

	/**
	 * A tour with the PREMIUM label gets the premium badge as an overlay; otherwise 0 is passed,
	 * which is the same as the default and means no overlay.
	 */
	override fun handle(tour: Tour) {
		loadPrimaryImage(
			tour,
			if (tour.hasLabel(Label.PREMIUM)) R.drawable.ic_premium_badge_white_trans_200 else 0
		)
	}

	/**
	 * Shared image path for most OOI types. It builds the icon URL from the object id and the
	 * chosen image id and adds the logo id and the gallery images from OoiDetailedExtractors. The
	 * gallery click handler is only set when OPEN_GALLERY is available for this object.
	 */
	private fun loadPrimaryImage(ooi: OoiDetailed, @DrawableRes overlayResId: Int = 0) {
		// Stays null when there is no primary image and the image list is empty; the load then
		// shows the object's static map, as the snippet preview in setOoiData does.
		val primaryImageId = ooi.primaryImage?.id ?: ooi.images.firstOrNull()?.id
		// This is null when meta, its timestamp or changedByClientAt is missing, and it is passed
		// to updateImage as it is.
		val timeStamp = ooi.meta?.timestamp?.changedByClientAt

		updateImage(
			glideRequests,
			IconImageProvider.iconUrl(ooi.id, primaryImageId),
			ooi.id,
			timeStamp,
			primaryImageId,
			ooi.logoImage?.id,
			OoiDetailedExtractors.galleryImages(ooi),
			overlayResId
		)

		// When the action is unavailable, no item click listener is set by this call.
		if (OoiAction.OPEN_GALLERY.isActionAvailable(context, ooi)) {
			setItemClickListener {
				listener?.dispatchOoiAction(OoiAction.OPEN_GALLERY)
			}
		}
	}

	/**
	 * Loads the normal primary image first and then adds the embed player on top of it.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	override fun handle(webcam: Webcam) {
		loadPrimaryImage(webcam)

		val embedUrl = webcam.embedUrl
		// Because the tag is the embed URL, binding the same webcam again finds the existing
		// WebView and does not add a second one.
		if (embedUrl != null && findViewWithTag<View>(embedUrl) == null) {
			// Add a hidden embed WebView for the first time
			WebView(context).apply {
				tag = embedUrl
				settings.javaScriptEnabled = true
				// The WebView starts fully transparent, and EmbedWebViewClient.onPageFinished
				// makes it visible, so the still image shows until the page is ready.
				this.alpha = 0f
				webViewClient = EmbedWebViewClient(this)
				// The WebView fills the parent's width and takes its height from the second entry
				// of the default target size.
				this@OoiPrimaryImageView.addView(
					this,
					ConstraintLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ImageRequests.getDefaultTargetSize(context)[1]
					)
				)
				loadUrl(embedUrl)
			}
		}
	}

	/**
	 * Keeps the WebView it serves so it can use its context to start activities and set its alpha.
	 */
	private class EmbedWebViewClient(private val webView: WebView) : WebViewClient() {

		/**
		 * This deprecated string overload and the request overload both send the URL to
		 * openExternalLink, so both paths behave the same.
		 */
		@Suppress("OVERRIDE_DEPRECATION")
		override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
			val uri = if (url != null) Uri.parse(url) else null
			return openExternalLink(uri)
		}

		override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
			return openExternalLink(request?.url)
		}

		/**
		 * Returning false lets the WebView load the URL itself, and returning true means the link
		 * was handed to another activity.
		 */
		private fun openExternalLink(uri: Uri?): Boolean {
			if (uri == null) return false

			val urlData = uri.toString()

			// For example, ".../embed/player/123/day" matches, with digits and then any rest after
			// "player/", so it stays in the WebView. Any other URL goes through createViewIntent.
			if (Regex("https://webcams.windy.com/webcams/public/embed/player/[0-9]*/.*").matches(urlData)) {
				// In-App
				return false // Let it load
			}

			// Open other URLs in a separate Activity
			AppNavigation.createViewIntent(webView.context, uri)?.also {
				ContextCompat.startActivity(webView.context, it, null)
				return true
			}

			return false
		}

		/**
		 * This sets the stored WebView, not the view parameter, which is the same instance for
		 * this client.
		 */
		override fun onPageFinished(view: WebView, url: String?) {
			webView.alpha = 1f
		}

	}

	override fun handle(track: Track) {
		loadPrimaryImage(track)
	}

	override fun handle(poi: Poi) {
		loadPrimaryImage(poi)
	}

	override fun handle(gastronomy: Gastronomy) {
		loadPrimaryImage(gastronomy)
	}

	override fun handle(region: Region) {
		loadPrimaryImage(region)
	}

	override fun handle(avalancheReport: AvalancheReport) {
		loadPrimaryImage(avalancheReport)
	}

	/**
	 * This hides the whole header view instead of loading an image.
	 */
	override fun handle(accessibilityReport: AccessibilityReport) {
		// AccessibilityReports don't show marker images
		visibility = GONE
	}

	override fun handle(comment: Comment) {
		loadPrimaryImage(comment)
	}

	override fun handle(condition: Condition) {
		loadPrimaryImage(condition)
	}

	override fun handle(event: Event) {
		loadPrimaryImage(event)
	}

	override fun handle(lodging: Lodging) {
		loadPrimaryImage(lodging)
	}

	override fun handle(offer: Offer) {
		loadPrimaryImage(offer)
	}

	override fun handle(story: Story) {
		loadPrimaryImage(story)
	}

	override fun handle(teamActivity: TeamActivity) {
		// No support for showing a marker image
	}

	override fun handle(skiResort: SkiResort) {
		loadPrimaryImage(skiResort)
	}

	override fun handle(literature: Literature) {
		loadPrimaryImage(literature)
	}

	override fun handle(basket: Basket) {
		loadPrimaryImage(basket)
	}

	override fun handle(hut: Hut) {
		loadPrimaryImage(hut)
	}

	override fun handle(guide: Guide) {
		loadPrimaryImage(guide)
	}

	override fun handle(customPage: CustomPage) {
		loadPrimaryImage(customPage)
	}

	override fun handle(landingPage: LandingPage) {
		loadPrimaryImage(landingPage)
	}

	override fun handle(knowledgePage: KnowledgePage) {
		loadPrimaryImage(knowledgePage)
	}

	override fun handle(user: User) {
		// No support for showing a marker image
	}

	/**
	 * Unlike loadPrimaryImage, this passes no icon URL, object id, timestamp, logo or overlay. It
	 * passes the chosen image id together with the organization's raw image list instead of the
	 * extracted gallery images.
	 */
	override fun handle(organization: Organization) {
		val primaryImage = organization.primaryImage ?: organization.images.firstOrNull()

		// The error placeholder is set before updateImage, so it is already in place when the load
		// starts.
		setErrorImageResId(R.drawable.user_profile_background_default)

		updateImage(
			glideRequests,
			null,
			null,
			null,
			primaryImage?.id,
			null,
			organization.images,
			0
		)

		if (OoiAction.OPEN_GALLERY.isActionAvailable(context, organization)) {
			// This uses the view's own click listener rather than setItemClickListener, so a tap
			// anywhere on the header dispatches OPEN_GALLERY.
			setOnClickListener {
				listener?.dispatchOoiAction(OoiAction.OPEN_GALLERY)
			}
		}
	}

	override fun handle(facility: Facility) {
		loadPrimaryImage(facility)
	}

	override fun handle(task: Task) {
		loadPrimaryImage(task)
	}

	override fun handle(image: Image) {
		loadPrimaryImage(image)
	}

	override fun handle(document: Document) {
		loadPrimaryImage(document)
	}

	override fun handle(challenge: Challenge) {
		loadPrimaryImage(challenge)
	}

	override fun handle(socialGroup: SocialGroup) {
		loadPrimaryImage(socialGroup)
	}


	override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
		loadPrimaryImage(crossCountrySkiRun)
	}

	override fun handle(mountainLift: MountainLift) {
		loadPrimaryImage(mountainLift)
	}

	override fun handle(skiRun: SkiRun) {
		loadPrimaryImage(skiRun)
	}

	override fun handle(sledgingTrack: SledgingTrack) {
		loadPrimaryImage(sledgingTrack)
	}

	override fun handle(snowShoeingTrack: SnowShoeingTrack) {
		loadPrimaryImage(snowShoeingTrack)
	}

	override fun handle(winterHikingTrack: WinterHikingTrack) {
		loadPrimaryImage(winterHikingTrack)
	}

	/**
	 * A later call replaces the earlier listener, and the click lambdas read this field when they
	 * run, so they use whichever listener is current.
	 */
	override fun setListener(listener: VerboseActionListener) {
		this.listener = listener
	}

}
