/*
 * Renders the header of a user profile: a background image, a circular profile picture, the
 * display name with a membership badge, and a chip for follow or block status. bindUser drives all
 * of it, and onUserLoaded just forwards to it. Two cached ids, lastPrimaryImageId and
 * lastProfileImageId, let repeated binds skip reloading images that have not changed. When either
 * blocking check is true, the images are reset and their clicks removed; otherwise clicks on
 * either image reach onClick, which reports OPEN_GALLERY to the action listener and OPEN_PROFILE
 * to the navigation listener. getSharedElements exposes the images' transition names for
 * shared-element transitions.
 */
package com.zendelix.showcase.community.userprofile.views

import userprofile.actions.UserProfileAction
import userprofile.actions.UserProfileActionHost
import userprofile.actions.UserProfileActionListener
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.framework.views.ChipView
import de.geomobile.tourinfo.R
import app.extensions.getBackgroundImage
import app.extensions.getDisplayName
import app.extensions.getProfileImage
import app.extensions.hasHigherLevel
import app.action.OoiDetailedExtractors
import app.format2.FormatterFactory
import app.navigation.NavigationAction
import app.navigation.NavigationListener
import app.navigation.ResultsCallback
import app.ui.IconImageProvider

open class UserProfilePrimaryImageView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
    View.OnClickListener,
    UserProfileActionHost,
    ResultsCallback,
    IconImageProvider.ImageUrlListener {

    protected lateinit var primaryImageView: PrimaryImageView

    protected lateinit var imageProfile: ImageView

    protected lateinit var textName: TextView

    private lateinit var chipFollowsYou: ChipView

    private var listener: UserProfileActionListener? = null

    private var profileListener: NavigationListener? = null

    /**
     * Id of the profile image last requested; initViews replaces the "none" start value with null,
     * so the first load always runs.
     */
    private var lastProfileImageId: String? = "none"

    /**
     * Id of the background last shown. Starting at "none" means even a user with no background (a
     * null id) triggers the first update in bindUser; after that, null records that no background
     * id is shown.
     */
    private var lastPrimaryImageId: String? = "none"

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet) {
        inflate(context, R.layout.user_profile_primary_image_view, this)

        primaryImageView = findViewById(R.id.primary_image)

        primaryImageView.setErrorImageResId(R.drawable.user_profile_background_default)
        primaryImageView.setShowImageCount(false)
        primaryImageView.setShowCopyright(false)

        imageProfile = findViewById(R.id.image_profile)

        textName = findViewById(R.id.text_name)

        chipFollowsYou = findViewById(R.id.chip_follows_you)
        // Stays hidden until bindUser decides whether a follow or block status applies.
        chipFollowsYou.isVisible = false

        lastProfileImageId = null
    }

    private fun loadProfileImage(glideRequests: GlideRequests, imageId: String?, rotation: String?) {
        // Loads whenever the cached id is null or differs from the new one. An unchanged non-null
        // id is skipped, but a null id loads on every call. Example: binding id "a" twice loads
        // once, while binding null twice loads twice.
        if (lastProfileImageId == null || lastProfileImageId != imageId) {
            lastProfileImageId = imageId

            // The transition name is set before loading so getSharedElements can report it; a null
            // id uses the "user_default" key.
            ViewCompat.setTransitionName(
                imageProfile,
                IconImageProvider.createTransitionName(imageId ?: "user_default", rotation)
            )

            // The thumbnail request fetches a version scaled to the preview width and shows first
            // while the full image loads. Both are circle-cropped at low priority and fall back to
            // the default user drawable.
            val targetResolution = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
            glideRequests.load(
                OAImage.builder(imageId).build()
            ).thumbnail(
                glideRequests.load(
                    OAImage.builder(imageId).maintainAspectWidth(targetResolution).build()
                ).priority(Priority.LOW).circleCrop().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            ).priority(Priority.LOW)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .circleCrop()
                .into(imageProfile)
        }
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        // A null user hides the whole header and leaves every cached id as it was.
        if (user == null) {
            isVisible = false
            return
        }

        val isBlocking = RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker = RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        isVisible = true
        textName.isVisible = true

        textName.text = user.getDisplayName() ?: ""
        // Badge precedence: any block clears it; otherwise higher-level membership shows the
        // pro-plus icon, then a pro membership shows the pro icon; failing both, no drawable is
        // set.
        if (isBlocker || isBlocking) {
            textName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        } else if (user.membership?.hasHigherLevel == true) {
            textName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_proplus, 0)
        } else if (user.membership?.isProUser == true) {
            textName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro, 0)
        } else {
            textName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }

        if (isBlocking || isBlocker) {
            // The background is cleared only once; setting the cache to null makes later blocked
            // binds skip this update.
            if (lastPrimaryImageId != null) {
                primaryImageView.updateImageWithoutOverlay(
                    glideRequests,
                    IconImageProvider.createTransitionName(null, null),
                    null,
                    null,
                    null,
                    null
                )

                lastPrimaryImageId = null
            }
            // With a null id, loadProfileImage reloads on every call, whatever is cached.
            loadProfileImage(glideRequests, null, null)
            primaryImageView.setOnClickListener(null)
            imageProfile.setOnClickListener(null)
        } else {
            val backgroundImage: IdObject? = user.getBackgroundImage()
            val backgroundImageId: String? = backgroundImage?.id
            // Only a changed background id refreshes the image, and the user's profile images from
            // OoiDetailedExtractors are passed along with it.
            if (backgroundImageId != lastPrimaryImageId) {
                primaryImageView.updateImageWithoutOverlay(
                    glideRequests,
                    IconImageProvider.createTransitionName(null, backgroundImageId),
                    null,
                    null,
                    backgroundImageId,
                    OoiDetailedExtractors.profileImages(user)
                )
                lastPrimaryImageId = backgroundImageId
            }

            val profileImage: IdObject? = user.getProfileImage()
            val profileImageId: String? = profileImage?.id
            loadProfileImage(glideRequests, profileImageId, null)
            // Listeners are cleared first, so a rebind that loses gallery access and has no
            // navigation listener leaves both images unclickable. Either condition below
            // re-attaches the same onClick handler.
            primaryImageView.setOnClickListener(null)
            imageProfile.setOnClickListener(null)

            if (UserProfileAction.OPEN_GALLERY.isAvailableFor(context, user)) {
                primaryImageView.setOnClickListener(this)
                imageProfile.setOnClickListener(this)
            }

            // profileListener is set through onItemOpened, so it must arrive before bindUser for
            // the images to become clickable by this route.
            if (profileListener != null) {
                primaryImageView.setOnClickListener(this)
                imageProfile.setOnClickListener(this)
            }
        }

        // The chip is reset on every bind so that a stale status from a previous user never
        // remains.
        chipFollowsYou.isVisible = false

        RepositoryManager.instance(context).run {
            // No chip is shown for the local user. Blocking wins over following, a follower is
            // labelled only when the isBlocker check is false, and otherwise the chip stays
            // hidden.
            if (!userProfile.isLocalUser(user.id)) {
                when {
                    isBlocking -> {
                        chipFollowsYou.isVisible = true
                        chipFollowsYou.setText("Blocked")
                    }
                    !isBlocker && socialFollowers.isFollower(
                        user
                    ) -> {
                        chipFollowsYou.isVisible = true
                        chipFollowsYou.setText(context.getString(R.string.follows_you))
                    }
                }
            }
        }
    }

    /**
     * Lists the profile image first, and only if it has a transition name, followed by whatever
     * the primary image view reports for the given extras.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        return mutableListOf<Pair<View, String>>().apply {
            ViewCompat.getTransitionName(imageProfile)?.also {
                add(Pair(imageProfile, it))
            }
            addAll(primaryImageView.getTransitionElements(*extras))
        }
    }

    /**
     * Each click notifies both listeners, and either may be null.
     */
    override fun onClick(view: View) {
        listener?.onAction(UserProfileAction.OPEN_GALLERY)
        profileListener?.onNavigate(NavigationAction.OPEN_PROFILE)
    }

    override fun setActionListener(listener: UserProfileActionListener?) {
        this.listener = listener
    }

    override fun onItemOpened(listener: NavigationListener?) {
        profileListener = listener
    }

    override fun onUserLoaded(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // syncStatus is not used; the user is bound the same way whatever its sync state.
        bindUser(oa, glideRequests, formatter, user)
    }

    override fun onForYouLoaded(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, answer: ForYouAnswer?) {
    }
}
