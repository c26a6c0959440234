package app.membership

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import app.dialog2.BaseDialogFragment
import app.extensions.hasHigherLevel
import app.extensions.observeOnce
import app.livedata.UserProfileLoader
import app.viewmodel.UserProfileViewModel
import com.zendelix.sdk.objects.ooi.FeatureFlag
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment

object MembershipGuards {

    /**
     * Calls the callback with the currently logged in pro user or null if we have no user or
     * the user is not a pro user.
     */
    @JvmStatic
    fun observeProUser(fragment: BaseFragment, callback: (User?) -> Unit) {
        // When the fragment is detached nothing is observed and the callback is never called, so
        // callers must not rely on always getting an answer.
        if (!fragment.isDetached) {
            UserProfileViewModel.userFor(fragment)
                .observeOnce(fragment.safeViewLifecycleOwner, {
                    val membership = it?.membership
                    // A user without a membership counts as not pro, so the callback gets null
                    // rather than the user.
                    callback(if (it != null && membership != null && membership.isProUser) it else null)
                })
        }
    }

    /**
     * Calls the callback with the currently logged in pro user or null if we have no user or
     * the user is not a pro user.
     */
    @JvmStatic
    fun observeProUserCompat(fragment: BaseDialogFragment, callback: (User?) -> Unit) {
        if (!fragment.isDetached) {
            UserProfileViewModel.userFor(fragment)
                .observeOnce(fragment.safeViewLifecycleOwner, {
                    val membership = it?.membership
                    callback(if (it != null && membership != null && membership.isProUser) it else null)
                })
        }
    }

    /**
     * Calls the callback with the currently logged in user or null if we have no user.
     */
    @JvmStatic
    fun observeUser(fragment: BaseFragment, callback: (User?) -> Unit) {
        if (!fragment.isDetached) {
            UserProfileViewModel.userFor(fragment)
                .observeOnce(fragment.safeViewLifecycleOwner, {
                    callback(it)
                })
        }
    }

    /**
     * Calls the callback with the currently logged in user or null if we have no user.
     */
    @JvmStatic
    fun observeUserCompat(fragment: BaseDialogFragment, callback: (User?) -> Unit) {
        if (!fragment.isDetached) {
            UserProfileViewModel.userFor(fragment)
                .observeOnce(fragment.safeViewLifecycleOwner, {
                    callback(it)
                })
        }
    }

    /**
     * Calls the callback with the currently logged in user or null if we have no user or
     * the user's membership has no higher level.
     */
    @JvmStatic
    fun observeProUserAlt(fragment: BaseFragment, callback: (User?) -> Unit) {
        if (!fragment.isDetached) {
            UserProfileViewModel.userFor(fragment)
                .observeOnce(fragment.safeViewLifecycleOwner, {
                    val membership = it?.membership
                    // This variant gates on hasHigherLevel instead of isProUser, and the two
                    // checks are not interchangeable, so keep Alt and non-Alt callers on their own
                    // criterion.
                    callback(if (it != null && membership != null && membership.hasHigherLevel) it else null)
                })
        }
    }

    /**
     * Calls the callback with the currently logged in user or null if we have no user or
     * the user's membership has no higher level.
     */
    @JvmStatic
    fun observeProUserAltCompat(fragment: BaseDialogFragment, callback: (User?) -> Unit) {
        if (!fragment.isDetached) {
            UserProfileViewModel.userFor(fragment)
                .observeOnce(fragment.safeViewLifecycleOwner, {
                    val membership = it?.membership
                    callback(if (it != null && membership != null && membership.hasHigherLevel) it else null)
                })
        }
    }

    @JvmStatic
    fun isProUser(user: User?): Boolean {
        // Comparing with true turns a missing membership into false instead of null.
        return user != null && user.membership?.isProUser == true
    }

    @JvmStatic
    fun isProUserAlt(user: User?): Boolean {
        return user != null && user.membership?.hasHigherLevel == true
    }

    /**
     * Has the user the feature flag [FeatureFlag.MY_MAP] or is a pro user?
     */
    @JvmStatic
    fun observeMyMapAccess(fragment: BaseFragment, callback: (hasFeature: Boolean) -> Unit) {
        observeUser(fragment) {
            // Pro users get access regardless of feature flags, and no user yields false. Keep
            // this in line with hasMyMapAccess.
            val hasFeature = it?.membership?.isProUser == true || (it?.featureFlags?.contains(FeatureFlag.MY_MAP) == true)
            callback(hasFeature)
        }
    }

    @JvmStatic
    fun hasMyMapAccess(user: User?): Boolean {
        // Synchronous counterpart of observeMyMapAccess for an already loaded user; both must
        // apply the same rule.
        return isProUser(user) || user?.featureFlags?.contains(FeatureFlag.MY_MAP) == true
    }

    /**
     * Has the user the feature flag [FeatureFlag.OFFLINE_STORAGE] or is a pro user?
     */
    @JvmStatic
    fun observeOfflineAccess(fragment: BaseFragment, callback: (hasFeature: Boolean) -> Unit) {
        observeUser(fragment) {
            // Same rule as hasOfflineAccess: pro membership or the OFFLINE_STORAGE flag, and false
            // when no user is logged in.
            val hasFeature = it?.membership?.isProUser == true || (it?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) == true)
            callback(hasFeature)
        }
    }

    /**
     * Has the user the feature flag [FeatureFlag.OFFLINE_STORAGE] or is a pro user?
     */
    @JvmStatic
    fun observeOfflineAccessCompat(fragment: BaseDialogFragment, callback: (hasFeature: Boolean) -> Unit) {
        observeUserCompat(fragment) {
            val hasFeature = it?.membership?.isProUser == true || (it?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) == true)
            callback(hasFeature)
        }
    }

    @JvmStatic
    fun hasOfflineAccess(user: User?): Boolean {
        // Synchronous counterpart of observeOfflineAccess and observeOfflineAccessCompat; all
        // three must apply the same rule.
        return isProUser(user) || user?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) == true
    }

    /**
     * Calls the callback with whether a user is logged in.
     */
    @JvmStatic
    fun observeUserPresent(fragment: BaseFragment, callback: (hasFeature: Boolean) -> Unit) {
        observeUser(fragment) {
            val hasFeature = it != null
            callback(hasFeature)
        }
    }

    /**
     * Calls the callback with whether a user is logged in.
     */
    @JvmStatic
    fun observeUserPresentCompat(fragment: BaseDialogFragment, callback: (hasFeature: Boolean) -> Unit) {
        observeUserCompat(fragment) {
            val hasFeature = it != null
            callback(hasFeature)
        }
    }

    @JvmStatic
    fun isUserPresent(user: User?): Boolean {
        return user != null
    }

    /**
     * Calls the callback with whether the logged in user is a pro user, see [observeProUser].
     */
    @JvmStatic
    fun observeIsProUser(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        observeProUser(fragment) {
            // observeProUser passes null both for no user and for a non-pro user, so a non-null
            // value means exactly "logged in and pro".
            callback(it != null)
        }
    }

    /**
     * Calls the callback with whether the logged in user is a pro user, see [observeProUserCompat].
     */
    @JvmStatic
    fun observeIsProUserCompat(fragment: BaseDialogFragment, callback: (Boolean) -> Unit) {
        observeProUserCompat(fragment) {
            callback(it != null)
        }
    }

    /**
     * Calls the callback with whether the logged in user's membership has a higher level,
     * see [observeProUserAlt].
     */
    @JvmStatic
    fun observeIsProUserAlt(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        observeProUserAlt(fragment) {
            // Non-null here means the membership has a higher level, which can differ from the
            // isProUser check used by observeIsProUser.
            callback(it != null)
        }
    }

    /**
     * Calls the callback with whether the logged in user's membership has a higher level,
     * see [observeProUserAltCompat].
     */
    @JvmStatic
    fun observeIsProUserAltCompat(fragment: BaseDialogFragment, callback: (Boolean) -> Unit) {
        observeProUserAltCompat(fragment) {
            callback(it != null)
        }
    }

    /** Calls the callback with whether the logged in user is a pro user (for views and checks that need Pro). */
    @JvmStatic
    fun observeUserPresentView(fragment: BaseFragment, callback: (Boolean) -> Unit) = observeIsProUser(fragment, callback)

    @JvmStatic
    fun observeUserPresentViewCompat(fragment: BaseDialogFragment, callback: (Boolean) -> Unit) = observeIsProUserCompat(fragment, callback)

    /** Calls the callback with whether the logged in user's membership has a higher level (Pro+). */
    @JvmStatic
    fun observeUserPresentAlt(fragment: BaseFragment, callback: (Boolean) -> Unit) = observeIsProUserAlt(fragment, callback)

    @JvmStatic
    fun observeUserPresentAltCompat(fragment: BaseDialogFragment, callback: (Boolean) -> Unit) = observeIsProUserAltCompat(fragment, callback)

    /**
     * Add an observer to the [UserProfileLoader] that calls the callback when the user logs out.
     * IMPORTANT! This is meant only to react to a user logout, not when the first transition from
     * null to a logged in user happens.
     */
    @JvmStatic
    fun onUserLoggedOut(application: Application, lifecycleOwner: LifecycleOwner, callback: () -> Unit) {
        // Each call registers its own UserObserver with its own remembered user, so every caller
        // detects the logout independently.
        UserProfileLoader.getInstance(application).observe(lifecycleOwner, UserObserver(callback))
    }

    /**
     * Add an observer to the [UserProfileLoader] that calls the callback when the user logs out.
     * IMPORTANT! This is meant only to react to a user logout, not when the first transition from
     * null to a logged in user happens.
     */
    @JvmStatic
    fun onUserLoggedOut(service: LifecycleService, callback: () -> Unit) {
        // The service is both the lifecycle owner and the source of the application, so the
        // observer is bound to the service's lifecycle.
        onUserLoggedOut(service.application, service, callback)
    }

    /**
     * Used to detect a transition from logged in to logged out.
     */
    private class UserObserver(val callback: () -> Unit) : Observer<User?> {

        private var currentUser: User? = null

        override fun onChanged(user: User?) {
            // Only a non-null to null change fires the callback. currentUser starts null, so the
            // first value, whether null or a logged in user, never fires, and further nulls after
            // a logout don't fire again until a user appears in between.
            if (currentUser != null && user == null) {
                callback()
            }
            // Updated after the check so the comparison above always sees the previous value, not
            // the current one.
            currentUser = user
        }

    }
}
