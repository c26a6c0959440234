/*
 * Builder update that sets the group state to PUBLIC, ignoring the passed group, for use with
 * applyBuilder.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup

object PublicVisibilityUpdate : Function2<SocialGroup.Builder, SocialGroup, Unit> {

    override fun invoke(builder: SocialGroup.Builder, group: SocialGroup) {
        builder.groupState(GroupState.PUBLIC)
    }
}
