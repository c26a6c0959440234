/*
 * Shows the user's active logon organization as a tappable row on the user's page and hides the
 * row in all other cases. The layout is inflated in init and starts hidden. onUserLoaded decides
 * visibility, fills in the title and logo, and wires the click. Clicks open the user group screen
 * through the listener stored by onItemOpened, but only while the view is enabled; setEnabled dims
 * the row to half opacity when it is disabled.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.Pair
import app.format2.FormatterFactory
import app.navigation.NavigationAction
import app.navigation.NavigationListener
import app.navigation.ResultsCallback
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import de.geomobile.tourinfo.R
import app.ui.IconImageProvider
import app.image.ImageViewHelper
import transitions.GlideTransitions
import app.extensions.findLogonOrganization

class MyPageUserGroupView(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), ResultsCallback, IconImageProvider.ImageUrlListener {

    /**
     * Assigned once in initView; getTransitionPairs dereferences this image with !!, so it must
     * exist in the inflated layout.
     */
    private var imageUserGroup: ImageView? = null
    private var chooseUserGroupText: TextView? = null
    private var userGroupText: TextView? = null

    private var listener: NavigationListener? = null

    init {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.view_my_page_user_group, this)
        imageUserGroup = findViewById(R.id.image_user_group)
        chooseUserGroupText = findViewById(R.id.text_choose_user_group)
        userGroupText = findViewById(R.id.text_user_group)

        visibility = View.GONE
    }

    /**
     * Offers the group image as a shared-element partner only when it has a transition name;
     * otherwise an empty list lets the transition run without it.
     */
    override fun getTransitionPairs(vararg extras: Any): List<Pair<View, String>> {
        val transitionName = ImageViewHelper.getTransitionName(imageUserGroup!!)
        return if (transitionName != null) {
            CollectionUtils.wrap(Pair(imageUserGroup, transitionName))
        } else {
            emptyList()
        }
    }

    override fun onForYouLoaded(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        forYouAnswer: ForYouAnswer?
    ) {
        // no-op
    }

    override fun onUserLoaded(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // The row shows only when the dms__enabled flag is on, a user is present and that user has
        // at least one logon organization; a null or empty list hides it.
        if (resources.getBoolean(R.bool.dms__enabled) && user != null) {
            if (!user.logonOrgs.isNullOrEmpty()) {
                visibility = View.VISIBLE
                chooseUserGroupText?.text = resources.getString(R.string.usergroup_change)
                // The active organization is looked up using the value stored in the
                // CMS_ACTIVE_LOGON_ORGANIZATION sync setting; a null result shows the not-defined
                // text instead of a title.
                val logonOrganization = user.findLogonOrganization(
                    RepositoryManager.instance(context)
                        .get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION)
                )
                // The placeholder is set first, so it remains whenever no organization is found or
                // the organization has no logoId.
                imageUserGroup?.setImageResource(R.drawable.ic_image_snippet_fg_48dp)

                if (logonOrganization != null) {
                    userGroupText?.text = logonOrganization.title
                    val logoId = logonOrganization.logoId

                    imageUserGroup?.let {
                        if (logoId != null) {
                            // Loads the logo at its original pixel size with ARGB_8888 decoding,
                            // which keeps its alpha channel. The load runs at low priority and
                            // cross-fades over the placeholder.
                            glideRequests.load(
                                OAImage.builder(logoId)
                                    .alpha(true)
                                    .maintainAspectWidth(45)
                                    .build()
                            )
                                .priority(Priority.LOW)
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .transition(GlideTransitions.withCrossFade())
                                .into(it)
                        }
                    }
                } else {
                    userGroupText?.text = resources.getString(R.string.usergroup_not_defined)
                }
                // Set again on each visible update; the handler checks isEnabled itself, so a
                // disabled row ignores taps.
                setOnClickListener { view: View? ->
                    onUserGroupClicked(
                        view
                    )
                }
            } else {
                visibility = View.GONE
            }
        } else {
            visibility = View.GONE
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        this.alpha = if (enabled) 1f else 0.5f
    }

    private fun onUserGroupClicked(view: View?) {
        if (isEnabled()) {
            listener?.onNavigate(NavigationAction.OPEN_USER_GROUPS)
        }
    }

    override fun onItemOpened(listener: NavigationListener?) {
        this.listener = listener
    }
}
