package userprofile.actions

/**
 * Receives actions triggered from a bound user profile.
 */
interface UserProfileActionListener {

    /**
     * The user has triggered an action.
     */
    fun onAction(action: UserProfileAction)
}
