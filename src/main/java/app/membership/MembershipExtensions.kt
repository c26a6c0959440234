/*
 * Gives BaseFragment and User Kotlin extension shortcuts that forward directly to
 * MembershipGuards, passing the fragment or user as the first argument.
 */
package app.membership

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment

fun BaseFragment.observeUser(callback: (User?) -> Unit) = MembershipGuards.observeUser(this, callback)

fun BaseFragment.observeUserPresent(callback: (Boolean) -> Unit) = MembershipGuards.observeUserPresent(this, callback)

fun BaseFragment.observeOfflineAccess(callback: (Boolean) -> Unit) = MembershipGuards.observeOfflineAccess(this, callback)

fun User?.hasOfflineAccess() = MembershipGuards.hasOfflineAccess(this)
