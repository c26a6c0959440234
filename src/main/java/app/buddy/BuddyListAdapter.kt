/*
 * Feeds a RecyclerView with a fixed "add" row at position 0 followed by one row per Buddy. Both
 * row kinds share one layout and one view holder, and onBindViewHolder fills the shared views
 * differently for each kind. Clicks go to an optional BuddyListener: the add row calls
 * onAddNewClicked, and a buddy row's remove button calls removeFollower with that buddy's id.
 * setBuddies replaces the whole list and rebinds every row. Profile images are loaded through
 * OAGlide with the hosting fragment.
 */
package app.buddy

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R
import androidx.appcompat.content.res.AppCompatResources as a_2

class BuddyListAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<BuddyListAdapter.BuddyViewHolder>() {

    /**
     * Resolved once in init from the theme's selectableItemBackground; only the add row's image
     * uses it.
     */
    private val selectedBackground: Drawable?

    private var buddies: List<Buddy>? = null

    /**
     * While null, every click is dropped through the safe calls in onAddClicked and
     * onRemoveClicked.
     */
    private var listener: BuddyListener? = null

    interface BuddyListener {

        fun onAddNewClicked()

        fun removeFollower(buddyId: String?)

    }

    /**
     * The raw values come from getItemViewType and are matched in onBindViewHolder;
     * onCreateViewHolder ignores them because both kinds use one layout.
     */
    enum class ItemType(private val rawValue: Int) {

        ADD_NEW(101),
        EXISTING(102);

        fun getRawValue(): Int {
            return rawValue
        }

    }

    init {
        val outValue = TypedValue()
        // With resolveRefs true, resourceId holds the drawable's resource id. requireContext
        // throws if the fragment is not attached, so the adapter must be built while it is
        // attached.
        fragment.requireContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        selectedBackground = a_2.getDrawable(fragment.requireContext(), outValue.resourceId)
    }

    /**
     * A null list leaves only the add row.
     */
    fun setBuddies(buddies: List<Buddy>?) {
        this.buddies = buddies
        notifyDataSetChanged()
    }

    private fun onAddClicked(view: View) {
        listener?.onAddNewClicked()
    }

    private fun onRemoveClicked(buddy: Buddy?, view: View) {
        listener?.removeFollower(buddy?.id)
    }

    /**
     * One extra slot for the add row, e.g. 3 buddies give 4 items and a null list gives 1.
     */
    override fun getItemCount(): Int = (buddies?.size ?: 0) + 1

    /**
     * Position 0 is always the add row, whatever the list holds.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) {
        ItemType.ADD_NEW
    } else {
        ItemType.EXISTING
    }.getRawValue()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuddyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_pelvanix_follower, parent, false)
        return BuddyViewHolder(view)
    }

    override fun onBindViewHolder(holder: BuddyViewHolder, position: Int) {
        val curViewType = holder.itemViewType
        when (curViewType) {
            ItemType.ADD_NEW.getRawValue() -> {
                holder.firstNameView.text = holder.firstNameView.context.getString(R.string.pelvanix_people_add)
                holder.lastNameView.visibility = View.GONE
                holder.followerImage.background = selectedBackground
                holder.followerImage.setImageResource(R.drawable.ic_add_people)
                holder.removeButtonView.visibility = View.GONE
                holder.itemView.setOnClickListener(this::onAddClicked)
            }
            ItemType.EXISTING.getRawValue() -> {
                // Shifts by one for the add row, so position 1 maps to buddies[0].
                val buddy = buddies?.get(position - 1)
                holder.firstNameView.text = buddy?.firstName
                holder.lastNameView.text = buddy?.lastName
                holder.removeButtonView.visibility = View.VISIBLE
                // The image id may be null if the buddy has no primary image.
                val imageId = buddy?.primaryImage?.id
                // Pixel size of the preview dimension, used as the target width with the aspect
                // ratio kept.
                val imageSize = holder.followerImage.context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
                // The default profile drawable shows while loading and again if loading fails; the
                // result is cropped to a circle.
                OAGlide.with(fragment)
                        .load(OAImage.builder(imageId).maintainAspectWidth(imageSize).build())
                        .priority(Priority.LOW)
                        .placeholder(R.drawable.user_profile_image_default)
                        .error(R.drawable.user_profile_image_default)
                        .circleCrop()
                        .into(holder.followerImage)
                // The lambda captures the buddy from this bind, and a later bind of the same
                // holder replaces the listener.
                holder.removeButton.setOnClickListener {
                    onRemoveClicked(buddy, it)
                }
            }
        }
    }

    fun setListener(listener: BuddyListener?) {
        this.listener = listener
    }

    /**
     * The view lookups run once per holder, when it is created, not on every bind.
     */
    class BuddyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val followerImage: ImageView = itemView.findViewById(R.id.follower_image)
        val removeButtonView: FrameLayout = itemView.findViewById(R.id.remove_btn_view)
        val removeButton: ImageButton = itemView.findViewById(R.id.remove_btn)
        val firstNameView: TextView = itemView.findViewById(R.id.follower_first_name)
        val lastNameView: TextView = itemView.findViewById(R.id.follower_last_name)

    }
}
