/*
 * Shows a short participant preview for a team activity: a header row with a title and a "show
 * all" link, a divider, and a vertical list of users. Factory.newInstance stores the activity id,
 * participants, current user id and organizer flag as arguments, which onCreate reads back under
 * the same keys. onCreateView builds the views and the adapter, and onActivityCreated then asks
 * UsersViewModel for the users and pushes each result into ParticipantsAdapter. Tapping a row
 * opens that user's profile, and tapping "show all" opens TeamActivityParticipantsFragment for the
 * same activity.
 */
package app.teamactivity.participants

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.extensions.ViewUtils
import app.format.FormattedText
import com.zendelix.showcase.framework.BaseFragment
import app.viewmodel.UsersViewModel
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.DividerStyle
import com.zendelix.showcase.modules.UserProfileFragment
import app.compat.ContextColors
import de.geomobile.tourinfo.R
import ui.header.StyledDividerDecoration
import app.util.DimensionUtils

class TeamActivityParticipantsFragment2 : BaseFragment() {

    private lateinit var viewModel: UsersViewModel

    private lateinit var participants: List<TeamActivityParticipant>
    private var userId: String? = null
    private var currentUserIsOrganizer: Boolean = false

    private var recyclerView: RecyclerView? = null
    private var adapter: ParticipantsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only newInstance stores the list under this key, so a fragment built any other way fails
        // here instead of running without participants.
        participants = BundleUtils.getTeamActivityParticipants(arguments, "participants_list")
            ?: throw IllegalArgumentException("Instances of this fragment must be created using newInstance")

        userId = arguments?.getString("user_id")
        // getBoolean already returns false for a missing key, and the elvis also covers null
        // arguments.
        currentUserIsOrganizer = arguments?.getBoolean("current_user_is_organizer") ?: false

        // ViewModelProvider(this) scopes the view model to this fragment, not to the activity.
        viewModel = ViewModelProvider(this).get(UsersViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The header, divider and list below are added straight to the parent container, not to
        // the view returned here; if container is null, none of them is shown.
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the dp margins are converted to pixels for
        // the current screen density.
        container?.addView(createHeaderLayout(), LinearLayout.LayoutParams(-1, -2).also {
            it.leftMargin = DimensionUtils.dpToPx(requireContext(), 16f)
            it.rightMargin = DimensionUtils.dpToPx(requireContext(), 16f)
            it.bottomMargin = DimensionUtils.dpToPx(requireContext(), 10f)
        })
        container?.addView(
            DividerView(requireContext(), false, false),
            -1, -2
        )

        recyclerView = RecyclerView(requireContext())
        // The callback receives the user id bound in onBindViewHolder and opens that user's
        // profile.
        adapter = ParticipantsAdapter(requireContext()).also {
            it.setItemClickCallback { id ->
                fragmentHost.startWithTransitions(
                    UserProfileFragment.createForUserId(
                        requireContext(), id
                    ),
                    null
                )
            }
        }
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        // With a WRAP_CONTENT height the list grows to fit all its rows instead of scrolling
        // inside a fixed area.
        container?.addView(recyclerView, -1, -2)
        recyclerView?.addItemDecoration(
            StyledDividerDecoration(
                requireContext(),
                DividerStyle.builder().setMarginTop(8).setShowBottom(true).build(),
            )
        )
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only accepted participants are loaded; for example A (accepted), B (pending) and userId
        // U give [A, U], while a null userId gives [A].
        val participantIds = participants
            .filter { it.isAccepted }
            .map { it.id }
        // The current user is loaded together with the accepted participants
        val participantIdsWithUser = userId?.let { participantIds + it }

        // A null userId falls back to loading the accepted participants alone.
        val userIds =
            participantIdsWithUser ?: participantIds

        // Each value the observed result emits replaces the adapter's whole list; if userId is
        // also an accepted participant, its id is requested twice.
        viewModel.loadUsers(userIds).observe(lifecycleOwner) { users ->
            adapter?.updateParticipants(users)
        }
    }

    private fun createHeaderLayout(): LinearLayout {
        return LinearLayout(context).also { linearLayout ->
            linearLayout.orientation = LinearLayout.HORIZONTAL
            linearLayout.setVerticalGravity(Gravity.CENTER_VERTICAL)

            // Both header children take weight 1 with wrap-content width, so they share the
            // leftover row width equally.
            linearLayout.addView(
                TextView(context).apply {
                    text = resources.getString(R.string.teamActivity_participants)
                    textSize = 16f
                    ViewUtils.applyDefaultStyle(this)
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            linearLayout.addView(
                TextView(context).apply {
                    text =
                        FormattedText.createFromResource(this.context, R.string.showAll)
                            .build()
                    // END gravity right-aligns the link text within its half of the row.
                    gravity = Gravity.END
                    textSize = 16f
                    setTextColor(
                        ContextColors.getColor(
                            this.context,
                            R.color.progress_button_color_one
                        )
                    )
                    isClickable = true
                    setOnClickListener {
                        // Without an "ooi_id" argument the click does nothing; the organizer flag
                        // and user id are passed on to the full list.
                        arguments?.getString("ooi_id")?.let {
                            fragmentHost.startWithTransitions(
                                TeamActivityParticipantsFragment.newInstance(
                                    teamActivityId = it,
                                    userId = userId,
                                    isOrganizer = currentUserIsOrganizer
                                ),
                                null
                            )
                        }
                    }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
        }
    }

    /**
     * Holds the image and text views of one inflated generic list row, so binding does not repeat
     * findViewById.
     */
    class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image)
        val titleView: TextView = itemView.findViewById(R.id.text)
    }

    /**
     * Owns its own mutable copy of the users, so the caller's list is never changed.
     */
    class ParticipantsAdapter(private val context: Context) :
        RecyclerView.Adapter<ParticipantViewHolder>() {
        private val participants = mutableListOf<User>()
        private var itemClickCallback: ((id: String) -> Unit)? = null

        /**
         * Clears and refills the list, then redraws every row, because the new list is not
         * compared with the old one.
         */
        fun updateParticipants(participants: List<User>) {
            this.participants.clear()
            this.participants.addAll(participants)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            return ParticipantViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_generic_items_module, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            val participant = participants[position]

            holder.titleView.text = participant.title

            val imageSize =
                holder.imageView.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
            // The size is set and the default image shown before loading, so a recycled row does
            // not briefly show the previous user's picture.
            holder.imageView.apply {
                layoutParams.width = imageSize
                layoutParams.height = imageSize
                setImageResource(R.drawable.user_profile_image_default)
            }

            // The full image is loaded with a thumbnail request as a preview; the thumbnail asks
            // for a width of imageSize, and Glide treats Int.MIN_VALUE as the original size. Both
            // are circle-cropped and low priority, and the default drawable covers the loading and
            // failure cases.
            val glide = OAGlide.with(context)
            glide
                .load(OAImage.builder(participant.primaryImage).build())
                .thumbnail(
                    glide
                        .load(
                            OAImage.builder(participant.primaryImage).maintainAspectWidth(imageSize)
                                .build()
                        )
                        .priority(Priority.LOW).circleCrop()
                        .override(Int.MIN_VALUE, Int.MIN_VALUE)
                )
                .priority(Priority.LOW)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .circleCrop()
                .into(holder.imageView)

            // The listener is set again on every bind, so a recycled row always reports the id of
            // its current user.
            holder.itemView.setOnClickListener {
                itemClickCallback?.invoke(participant.id)
            }
        }

        override fun getItemCount() = participants.size

        fun setItemClickCallback(callback: (id: String) -> Unit) {
            itemClickCallback = callback
        }
    }

    /**
     * The keys written here must match those read in onCreate and in the "show all" click handler.
     */
    companion object Factory {
        fun newInstance(
            teamActivityId: String,
            participants: List<TeamActivityParticipant>,
            userId: String?,
            currentUserIsOrganizer: Boolean
        ) = TeamActivityParticipantsFragment2().apply {
            arguments = Bundle().apply {
                putString("ooi_id", teamActivityId)
                // BundleUtils stores the list under "participants_list", which onCreate requires
                // and otherwise rejects.
                BundleUtils.putTeamActivityParticipants(
                    this,
                    "participants_list",
                    participants
                )
                putString("user_id", userId)
                putBoolean("current_user_is_organizer", currentUserIsOrganizer)
            }
        }
    }
}
