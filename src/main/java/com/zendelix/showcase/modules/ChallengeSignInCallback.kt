package com.zendelix.showcase.modules

import com.zendelix.showcase.AnalyticsFacade
import app.menu.OoiNavigation

class ChallengeSignInCallback(private val fragment: ChallengesRecommendedModuleFragment) : (Boolean) -> Unit {

    /**
     * Signed-in users get the tracking event and MyChallengesFragment. Others are asked to sign
     * in.
     */
    override fun invoke(isUser: Boolean) {

        if (isUser) {
            AnalyticsFacade.trackTourShare()
            fragment.host.showFragment(MyChallengesFragment.newInstance(), null)
        } else {
            OoiNavigation.showLogin(fragment)
        }
    }
}
