package app.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import de.geomobile.tourinfo.R

/**
 * Google sign-in for the community's single sign on: yields the provider with the account's id
 * token, at once for an account already signed in, else through the sign-in screen's result.
 */
object GoogleSignInHelper {

    const val REQUEST_CODE_GOOGLE_SIGN_IN = 9001

    private fun options(context: Context) = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(context.getString(R.string.google_sign_in_server_client_id))
        .requestEmail()
        .build()

    /** Null when the sign-in screen was started; its result comes to handleSignInResult. */
    @JvmStatic
    fun signInWithGoogle(fragment: Fragment): Pair<SingleSignOnProvider, String>? {
        val context = fragment.requireContext()
        GoogleSignIn.getLastSignedInAccount(context)?.idToken?.let { return SingleSignOnProvider.GOOGLE to it }
        fragment.startActivityForResult(GoogleSignIn.getClient(context, options(context)).signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN)
        return null
    }

    /** The provider and id token for a successful sign-in result; null for other requests or a failure. */
    @JvmStatic
    fun handleSignInResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Pair<SingleSignOnProvider, String>? {
        if (requestCode != REQUEST_CODE_GOOGLE_SIGN_IN || resultCode != Activity.RESULT_OK) return null
        return try {
            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)?.idToken
                ?.let { SingleSignOnProvider.GOOGLE to it }
        } catch (e: ApiException) {
            null
        }
    }
}
