package app.viewmodel

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.dialog2.AlertDialogFragment
import app.format2.TextFormatter
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.AnalyticsFacade
import de.geomobile.tourinfo.R

/**
 * ViewModel to sign up for [challenges][Challenge].
 */
class ChallengeSignupViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * api.cancel() in onCleared covers loadChallenge. The signup request goes through
     * RepositoryManager instead.
     */
    private val api: OAX = OAX(application)
    private val state: MutableLiveData<SignupState> = MutableLiveData(SignupState(SignupState.State.IDLE, null))
    val signupState: LiveData<SignupState>
        get() = state

    /**
     * Start the signup process for the given challenge id.
     *
     * @param id the id of the challenge
     */
    fun loadChallenge(id: String) {
        // BUSY lasts until the load finishes. A null challenge drops back to IDLE without any
        // message.
        state.value = SignupState(SignupState.State.BUSY, null)
        api.contents().loadChallenge(id).async { onChallengeLoaded(it) }
    }

    /**
     * Callback when the [Challenge] with the given id is loaded. Either starts the signup process if
     * signing up to the challenge does not require to accept terms and conditions, or switches the state to
     * require accepting the terms and conditions.
     *
     * @param challenge the loaded [Challenge], or `null`
     */
    private fun onChallengeLoaded(challenge: Challenge?) {
        if (challenge == null) {
            state.value = SignupState(SignupState.State.IDLE, null)
            return
        }

        // Without required terms the signup starts at once, and the state stays BUSY until its
        // callback sets IDLE.
        if (!challenge.acceptTermsRequired()) {
            signUp(challenge)
        } else {
            state.value = SignupState(SignupState.State.ACCEPT_TERMS_REQUIRED, challenge)
        }
    }

    /**
     * Register for the given challenge.
     *
     * @param challenge the [Challenge] that should be signed up for
     */
    private fun signUp(challenge: Challenge) {
        RepositoryManager.instance(getApplication())
            .challenges
            .signup(challenge)
            .async { onSignupSuccess(challenge, it) }
    }

    /**
     * Callback for when the signup request finished. Shows a success [android.widget.Toast], requests a sync and
     * tracks the signup.
     *
     * @param challenge the [Challenge] that was signed up for
     * @param result    the signup result
     */
    private fun onSignupSuccess(challenge: Challenge, result: Boolean?) {
        // The toast, sync request and tracking follow only a successful signup request; the
        // state returns to IDLE either way.
        if (result != true) {
            state.value = SignupState(SignupState.State.IDLE, null)
            return
        }
        Toast.makeText(getApplication(), R.string.challenges_signup_success, Toast.LENGTH_LONG).show()
        RepositoryManager.instance(getApplication()).requestSync(Repository.Type.CHALLENGES)
        state.value = SignupState(SignupState.State.IDLE, null)
        AnalyticsFacade.trackGroupAction(challenge.getId(), challenge.getTitle())
    }

    /**
     * Signs up only when agreed while a challenge is waiting for terms. Every other call resets to
     * IDLE, which also abandons the terms step.
     */
    fun acceptTerms(agreed: Boolean) {
        val value = signupState.value
        if (agreed && value?.state == SignupState.State.ACCEPT_TERMS_REQUIRED && value.challenge != null) {
            signUp(value.challenge)
        } else {
            state.value = SignupState(SignupState.State.IDLE, null)
        }
    }

    override fun onCleared() {
        super.onCleared()
        api.cancel()
    }

    class SignupState(val state: State, val challenge: Challenge? = null) {
        enum class State {
            IDLE, BUSY, ACCEPT_TERMS_REQUIRED
        }

        fun needsTermsAcceptance(): Boolean {
            // Matches the check in acceptTerms, so a dialog is only built when accepting can lead
            // to signup.
            return state == State.ACCEPT_TERMS_REQUIRED && challenge != null
        }

        fun buildTermsDialog(context: Context): AlertDialogFragment? {
            // Stays null unless terms acceptance is pending. Missing terms text gives an empty
            // message.
            var dialog: AlertDialogFragment? = null
            if (needsTermsAcceptance()) {
                dialog = AlertDialogFragment.FACTORY.builder()
                    .setMessage(TextFormatter.format(challenge?.texts?.terms ?: "").toString())
                    .setPositiveButton(context.getString(R.string.challenge_acceptTermsSignUp))
                    .setNegativeButton(context.getString(R.string.cancel))
                    .create()
            }
            return dialog
        }
    }
}
