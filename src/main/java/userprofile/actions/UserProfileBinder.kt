package userprofile.actions

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import app.format2.FormatterFactory

/**
 * Implementations receive a nullable user, so they must handle null when binding.
 */
interface UserProfileBinder {

    /**
     * Binds a [User] object to be displayed.
     */
    fun bindUser(oax: OAX, glideRequests: GlideRequests, formatterFactory: FormatterFactory, user: User?)
}
