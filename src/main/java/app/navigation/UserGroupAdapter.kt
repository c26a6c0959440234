/*
 * Lists organizations for picking one. Row 0 always shows the current selection and the rows after
 * it show the filtered groups, so list positions are offset by one. Filtering narrows
 * visibleGroups from the full list by a case-insensitive title prefix. Selecting replaces
 * selectedGroup, rebinds every row so the checkmark moves, then tells the listener. createTabs
 * builds a header decoration with uppercase labels keyed to positions 0 and 1.
 */
package app.navigation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.LogonOrganization

import de.geomobile.tourinfo.R

import transitions.GlideTransitions as ImageTransitions

import ui.header.HeaderItemDecoration

import java.util.Locale

class UserGroupAdapter(
    private val glideRequests: GlideRequests,
    selectedUserGroup: LogonOrganization,
    private val userGroups: List<LogonOrganization>
) : RecyclerView.Adapter<UserGroupAdapter.UserGroupViewHolder>() {

    var listener: SelectionListener? = null

    var selectedGroup: LogonOrganization = selectedUserGroup
        private set

    /**
     * Starts as a copy of the full list; filter replaces this list and never changes userGroups
     * itself.
     */
    private var visibleGroups: List<LogonOrganization> = userGroups.toList()

    fun createTabs(context: Context): HeaderItemDecoration {
        val locale = Locale.getDefault()
        return HeaderItemDecoration(
            context,
            mapOf(
                0 to context.getString(R.string.selected).uppercase(locale),
                1 to context.getString(R.string.searchResults).uppercase(locale)
            )
        )
    }

    override fun getItemCount(): Int {
        // One extra row for the pinned selected group, so an empty filter result still gives a
        // count of 1.
        return visibleGroups.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserGroupViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemView = layoutInflater.inflate(R.layout.list_item_usergroup_selection, parent, false)
        return UserGroupViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: UserGroupViewHolder, position: Int) {
        // Position 0 maps to selectedGroup, so the list index is position - 1; e.g. position 3
        // shows visibleGroups[2].
        val userGroup = if (position == 0) {
            selectedGroup
        } else {
            visibleGroups[position - 1]
        }

        holder.sourceText.text = userGroup.title
        // Clearing any pending load and resetting the placeholder keeps a recycled row from
        // showing the previous group's logo, including when this group has no logoId.
        glideRequests.clear(holder.sourceImage)
        holder.sourceImage.setImageResource(R.drawable.ic_image_snippet_fg_48dp)

        userGroup.logoId?.let { id ->
            glideRequests.load(
                OAImage.builder(id)
                    .alpha(true)
                    .maintainAspectWidth(45)
                    .build()
            )
                .priority(Priority.LOW)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .transition(ImageTransitions.defaultTransition())
                .into(holder.sourceImage)
        }

        // Compared by id, so row 0 always shows the checkmark, and the matching row in the
        // filtered list shows it too.
        holder.checkmarkImage.visibility = if (selectedGroup.id == userGroup.id) View.VISIBLE else View.INVISIBLE

        holder.itemView.setOnClickListener {
            select(userGroup)
        }
    }

    /**
     * Filters the data by the given name.
     */
    fun filter(name: String?) {
        visibleGroups = if (name != null) {
            // Case-insensitive prefix match, and groups with a null title are dropped; e.g. "ber"
            // keeps "Berlin" but not "Alberta".
            userGroups.filter { it.title?.startsWith(name, true) == true }
        } else {
            userGroups.toList()
        }

        // The whole list rebinds because both the row count and the contents can change.
        notifyDataSetChanged()
    }

    /**
     * Update the [selectedGroup].
     */
    fun select(userGroup: LogonOrganization) {
        selectedGroup = userGroup

        // The full rebind moves the checkmark and updates row 0 to the new group before the
        // listener runs.
        notifyDataSetChanged()

        listener?.onGroupSelected(userGroup)
    }

    class UserGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The !! makes a view missing from the inflated layout fail when the holder is created
         * rather than later, at bind time.
         */
        val sourceText = itemView.findViewById<TextView>(R.id.text_source)!!

        val sourceImage = itemView.findViewById<ImageView>(R.id.image_source)!!

        val checkmarkImage = itemView.findViewById<ImageView>(R.id.image_checkmark)!!

    }

    interface SelectionListener {

        /**
         * Called on selecting a new group.
         */
        fun onGroupSelected(userGroup: LogonOrganization)

    }

}
