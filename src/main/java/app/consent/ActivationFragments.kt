package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.format.FormattedText
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

/**
 * Shown when an account still waits for its activation: tells the user to confirm the mail sent to
 * them and can send that mail again.
 */
class ActivationFragments : MapModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_account_activation, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        val userName = requireArguments().getString(ARG_USER_NAME).orEmpty()
        holder.findView<TextView>(R.id.activation_message).text =
            FormattedText.createFromResource(requireContext(), R.string.community_activation_message).setValue(userName).build()
        holder.findView<Button>(R.id.button_resend_activation).setOnClickListener { button ->
            button.isEnabled = false
            OAX(requireContext()).community().user().resendActivationEmail(userName).async { result ->
                if (!isAdded) return@async
                button.isEnabled = true
                Toast.makeText(requireContext(), when (result) {
                    ResendActivationResult.SUCCESS -> R.string.community_activation_resent
                    ResendActivationResult.ALREADY_ACTIVATED -> R.string.community_activation_already_done
                    else -> R.string.community_activation_failed
                }, Toast.LENGTH_LONG).show()
            }
        }
        markInitialized(holder.root)
        return holder.root
    }

    companion object {
        private const val ARG_USER_NAME = "activation_user_name"

        @JvmStatic
        fun newInstance(userName: String) = ActivationFragments().apply {
            arguments = Bundle().apply {
                putString(ARG_USER_NAME, userName)
                putInt("module_title_id", R.string.community_activation_title)
            }
        }
    }
}
