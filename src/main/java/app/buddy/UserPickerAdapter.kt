/*
 * Shows user suggestions as rows with a name, a circular profile image and a checkbox, and
 * collects the ids of the checked users. setSuggestions replaces the rows and the header map
 * together. The header map passed to createHeaderDecoration is the same instance that
 * setSuggestions refills in place. Each row's checkbox listener checks the current excludedIds and
 * errorMessageRes at the moment of the toggle, so the setters take effect without a rebind.
 * getSelectedIds returns a copy of the selection, which persists across setSuggestions and
 * clearSuggestions.
 */
package app.buddy

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.pelvanix.UserSuggestion
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import ui.header.HeaderItemDecoration
import java.util.HashMap

internal class UserPickerAdapter(private val fragment: BaseFragment) :
    RecyclerView.Adapter<UserPickerAdapter.UserViewHolder>() {

    /**
     * Holds the selection in check order. It is never cleared here, so ids stay selected when the
     * suggestions are replaced or cleared.
     */
    private val selectedIds: MutableList<String> = mutableListOf()
    /**
     * This is a val that is only cleared and refilled, never reassigned, so it stays the same map
     * object that createHeaderDecoration hands out.
     */
    private val headers: MutableMap<Int, String> = HashMap()
    /**
     * When this is null, no user is excluded, because the safe-call check below yields null, which
     * is not equal to true.
     */
    private var excludedIds: List<String>? = null
    /**
     * When this is null, a tap on an excluded user is reverted without showing a dialog.
     */
    private var errorMessageRes: Int? = null

    /**
     * Stays null until the first setSuggestions call, and getItemCount reports 0 until then.
     */
    private var suggestions: MutableList<UserSuggestion>? = null

    internal class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val userNameView: TextView = itemView.findViewById(R.id.user_name)
        val profileImageView: ImageView = itemView.findViewById(R.id.profile_image)
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box)
    }

    /**
     * The list is copied into a new mutable list, so clearSuggestions empties that copy and not
     * the caller's list.
     */
    fun setSuggestions(
        suggestionList: List<UserSuggestion>,
        preparedHeaders: Map<Int, String>,
    ) {
        this.headers.clear()
        this.headers.putAll(preparedHeaders)
        this.suggestions = suggestionList.toMutableList()
        notifyDataSetChanged()
    }

    fun clearSuggestions() {
        // Only the rows and headers are dropped. Ids that are already selected are kept.
        suggestions?.clear()
        headers.clear()
        notifyDataSetChanged()
    }

    fun createHeaderDecoration(context: Context): HeaderItemDecoration {
        return HeaderItemDecoration(context, headers)
    }

    /**
     * Returns a snapshot, so later toggles do not change a list the caller already holds.
     */
    fun getSelectedIds(): List<String> {
        return selectedIds.toList()
    }

    override fun getItemCount(): Int {
        return suggestions?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_user_picker_suggestion, parent, false)

        return UserViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val suggestion = suggestions?.get(position) ?: return

        holder.userNameView.text = "${suggestion.firstName} ${suggestion.lastName}"
        // Resets the image before the load so that a recycled row does not show the previous
        // user's photo while the new one loads.
        holder.profileImageView.setImageResource(R.drawable.user_profile_image_default)

        val imageSize = holder.profileImageView.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

        // A low-priority thumbnail, scaled to the preview width, is shown until the full image
        // arrives. Both images are circle-cropped. The default drawable is used as the placeholder
        // and on error.
        val requests = OAGlide.with(fragment)
        requests
            .load(OAImage.builder(suggestion.primaryImage).build())
            .thumbnail(
                requests
                    .load(
                        OAImage.builder(suggestion.primaryImage)
                            .maintainAspectWidth(imageSize)
                            .build()
                    )
                    .priority(Priority.LOW)
                    .circleCrop()
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            )
            .priority(Priority.LOW)
            .placeholder(R.drawable.user_profile_image_default)
            .error(R.drawable.user_profile_image_default)
            .circleCrop()
            .into(holder.profileImageView)

        // The old listener is detached first. Otherwise, setting isChecked on a recycled row would
        // fire the listener of the row it last showed and change selectedIds for the wrong user.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = selectedIds.contains(suggestion.id)
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            // excluded users cannot be selected
            if (excludedIds?.contains(suggestion.id) == true) {
                // Reverting the box keeps an excluded id out of selectedIds, even when the user
                // has just checked it.
                holder.checkBox.isChecked = false

                errorMessageRes?.let {
                    AlertDialogFragment.FACTORY.builder()
                        .message(holder.checkBox.context.resources.getString(it))
                        .positiveButton(holder.checkBox.context.resources.getString(R.string.ok))
                        .cancelable(true)
                        .canceledOnTouchOutside(true)
                        .build()
                        .show(
                            fragment.childFragmentManager, null
                        )
                }
            } else {
                // The listener fires only on a real state change, so one check adds the id once
                // and one uncheck removes it.
                if (isChecked) {
                    selectedIds.add(suggestion.id)
                } else {
                    selectedIds.remove(suggestion.id)
                }
            }
        }

        // A tap anywhere on the row toggles the checkbox, so it goes through the same listener and
        // the same exclusion rule.
        holder.itemView.setOnClickListener {
            holder.checkBox.isChecked = !holder.checkBox.isChecked
        }
    }

    /**
     * This is read when a toggle happens, so it affects later taps on rows that are already bound.
     */
    fun setExcludedIds(excludedIds: List<String>?) {
        this.excludedIds = excludedIds
    }

    fun setErrorMessageRes(errorMessageRes: Int?) {
        this.errorMessageRes = errorMessageRes
    }
}
