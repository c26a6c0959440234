/*
 * Combines user binding with registering a listener for profile actions.
 */
package userprofile.actions

interface UserProfileActionHost : UserProfileBinder {

    /**
     * Sets the [UserProfileActionListener].
     */
    fun setActionListener(userProfileActionListener: UserProfileActionListener?)
}
