/*
 * Shows the name and logo of a user's source on their profile, and a tap on either reports
 * OPEN_SOURCE to the action listener. bindUser hides the view when either side blocks the other or
 * the user has no source name. Otherwise it fills in the text, loads the logo through Glide and
 * sets or clears the click handlers. setActionListener supplies the listener that onClick uses.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.bumptech.glide.load.DecodeFormat
import app.format2.FormatterFactory
import de.geomobile.tourinfo.R
import userprofile.actions.UserProfileAction
import userprofile.actions.UserProfileActionHost
import userprofile.actions.UserProfileActionListener

class SourceView
constructor(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), UserProfileActionHost, View.OnClickListener {

    private lateinit var imageSource: ImageView
    private lateinit var textSource: TextView

    private var listener: UserProfileActionListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.user_profile_source_view, this)

        imageSource = findViewById(R.id.image_source)
        textSource = findViewById(R.id.text_source)

        // Hidden at runtime until bindUser finds a source name, while the layout editor preview
        // still shows it.
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        val isBlocking = user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker = user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        // Blocking in either direction hides the source, as in the blocked-user and following
        // views.
        if (isBlocking || isBlocker) {
            visibility = View.GONE
            return
        }

        val source = user?.meta?.source

        // A source without a name hides the whole view, even when a logo exists.
        if (source?.name != null) {
            visibility = View.VISIBLE
            textSource.text = source.name

            val id = source.logo?.id

            // Without a logo id the image is hidden and only the name is shown.
            if (id != null) {
                imageSource.visibility = View.VISIBLE

                // Decoding as ARGB_8888 keeps an alpha channel, so a logo with transparent parts
                // keeps its transparency.
                glideRequests.load(OAImage.builder(id).alpha(true).build())
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .into(imageSource)
            } else {
                imageSource.visibility = View.GONE
            }

            // The handlers are cleared when OPEN_SOURCE is not available, so a view rebound for
            // another user does not keep handlers from an earlier bind.
            if (UserProfileAction.OPEN_SOURCE.isAvailableFor(context, user)) {
                textSource.setOnClickListener(this)
                imageSource.setOnClickListener(this)
            } else {
                textSource.setOnClickListener(null)
                imageSource.setOnClickListener(null)
            }
        } else {
            visibility = View.GONE
        }
    }

    override fun setActionListener(listener: UserProfileActionListener?) {
        this.listener = listener
    }

    override fun onClick(v: View) {
        listener?.onAction(UserProfileAction.OPEN_SOURCE)
    }
}
