/*
 * Shows a notice on a user profile when the shown user is blocked by us or has blocked us, and
 * stays hidden otherwise. The child views are inflated and looked up once at construction.
 * bindUser then reads both blocking states from RepositoryManager and picks which texts to show.
 * setActionListener stores the listener that onClick forwards an OPEN_SOURCE action to.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.extensions.getDisplayTitle
import app.format.FormattedText
import app.format2.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import de.geomobile.tourinfo.R
import userprofile.actions.UserProfileAction
import userprofile.actions.UserProfileActionHost
import userprofile.actions.UserProfileActionListener

class BlockedUserView
constructor(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), UserProfileActionHost, View.OnClickListener {

    private lateinit var iconBlocked: ImageView
    private lateinit var titleBlocked: TextView
    private lateinit var textBlocked: TextView

    private var listener: UserProfileActionListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.user_profile_blocked_user_view, this)

        iconBlocked = findViewById(R.id.icon_blocked)
        titleBlocked = findViewById(R.id.title_blocked)
        textBlocked = findViewById(R.id.text_blocked)

        // Starts hidden at runtime so nothing shows until bindUser decides, while the layout
        // editor preview still shows it.
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        // A null user counts as neither blocking nor blocked, so it reaches the last branch and
        // the view is hidden.
        val isBlocking = user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker = user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        // When both flags are true this branch wins, and the text saying they blocked us is not
        // shown.
        if (isBlocking) {
            visibility = View.VISIBLE
            // Restores the title, which an earlier bind that took the blocker branch may have
            // hidden.
            titleBlocked.visibility = View.VISIBLE

            titleBlocked.text = FormattedText.createFromResource(context, R.string.user_blocked_text)
                .setValue(user?.getDisplayTitle() ?: "")
                .build()

            textBlocked.setText(R.string.user_blocked_explanation)
        } else if (isBlocker) {
            visibility = View.VISIBLE
            // In this case only the explanatory text is shown, and no user is named.
            titleBlocked.visibility = View.GONE
            textBlocked.setText(R.string.user_they_blocked_us_text)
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
