/*
 * Lists the achievements of a user, grouped under year headings. onCreate requires a "user_id"
 * argument and creates a fragment-scoped UserViewModel. onCreateView sets up the RecyclerView and,
 * depending on the "arg_own_profile_ref_tag" flag, observes either the user from
 * UserProfileViewModel.userFor or a user loaded by id. Each user that arrives goes to
 * showAchievements, which buckets the achievements by the year of achievedAt and passes the map to
 * the private adapter. The adapter flattens the map into one list, where a String is a year header
 * and an Achievement is a badge row, and picks the view type from each element's class.
 */
package app.challenges

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.ContextColors
import app.format2.FormatterFactory
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import app.viewmodel.UserProfileViewModel
import app.viewmodel.UserViewModel
import com.bumptech.glide.Priority
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.Achievement
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.DividerStyle
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ui.header.HeaderItemDecoration

class ChallengesCompletedListFragment : MapModuleFragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: ChallengesCompletedAdapter? = null
    private var viewModel: UserViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id is required even when the own profile is shown. newInstance accepts a null
        // userId, but a fragment created that way throws here on creation.
        if (arguments?.getString("user_id") == null) {
            throw RuntimeException("Cant be started without id argument")
        }
        viewModel = ViewModelProvider(this).get(UserViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder: LayoutHolder = LayoutHolder.inflate(R.layout.fragment_challenges_completed_list, inflater, container)
        setupToolbarWithDefaults(holder.findView(R.id.toolbar))
        // A new adapter is created for each view, so the list stays empty until the observer below
        // delivers a user.
        adapter = ChallengesCompletedAdapter(requireContext())
        recyclerView = holder.findView(R.id.recycler_view)
        recyclerView?.addItemDecoration(HeaderItemDecoration(requireContext(), DividerStyle.builder().inset(32).enabled(true).build()))

        val padding: Int = DimensionUtils.dpToPx(requireContext(), 16F)
        recyclerView?.setPadding(0, padding, 0, padding)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
        // Without arguments the own profile is shown
        if (arguments?.getBoolean("arg_own_profile_ref_tag", true) ?: true) {
            UserProfileViewModel.userFor(this)
                .observe(lifecycleOwner) { showAchievements(it) }
        } else {
            // This branch loads the user by the "user_id" argument. Both branches feed the same
            // showAchievements.
            arguments?.getString("user_id")?.let { authorId ->
                viewModel?.loadUser(authorId)
                    ?.observe(lifecycleOwner) { showAchievements(it) }
            }
        }

        markInitialized(holder.root)
        return holder.root
    }

    /**
     * A null user leaves the items already shown untouched. mutableMapOf keeps insertion order, so
     * year sections appear in the order their first achievement occurs, not sorted. For example,
     * achievements from years A, B, A become the sections A and B, with both A entries under A.
     */
    private fun showAchievements(user: User?) {
        if (user == null) return
        val achievements: List<Achievement> = user.achievements
        val achievementsMap = mutableMapOf<String, MutableList<Achievement>>()
        achievements.forEach { achievement ->
            val time = FormatterFactory.create(requireContext()).createTextFormatter().formatText(achievement.achievedAt)
            // The year string follows the default locale and the default time zone, so an
            // achievement near New Year can fall into a different year on different devices. The
            // string is both the grouping key and the header text.
            val formatter = SimpleDateFormat("yyyy", Locale.getDefault())
            val year = formatter.format(Date(time.millis))
            achievementsMap.getOrPut(year) { arrayListOf() }.add(achievement)
        }

        adapter?.updateItems(achievementsMap)
    }

    private class ChallengesCompletedAdapter(context: Context) : RecyclerView.Adapter<ChallengesCompletedAdapter.ViewHolder>() {

        /**
         * The two view types must differ because getItemViewType and onCreateViewHolder tell rows
         * apart only by these values.
         */
        private val headerViewType = 110
        private val achievementViewType = 111
        private var items: List<Any> = emptyList()
        private val glideRequests: GlideRequests = OAGlide.with(context)

        /**
         * Flattens each map entry into its key followed by its achievements. For example, {"A":
         * [a1, a2], "B": [b1]} becomes ["A", a1, a2, "B", b1], which is 5 items.
         * notifyDataSetChanged then rebinds the whole list.
         */
        fun updateItems(achievements: Map<String, List<Achievement>>) {
            val mutableList = mutableListOf<Any>()
            achievements.forEach {
                mutableList.addAll(listOf(it.key) + it.value)
            }
            items = mutableList
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (holder.itemViewType) {
                headerViewType -> {
                    (holder.itemView as HeaderView).setTitle(items[position] as String)
                }
                achievementViewType -> {
                    (holder.itemView as AchievementsView).bind(glideRequests, items[position] as Achievement)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // updateItems inserts only Strings and Achievements. Any other element reaching this
            // method throws a ClassCastException.
            if (items[position] is String) {
                return headerViewType
            }

            if (items[position] is Achievement) {
                return achievementViewType
            }

            throw ClassCastException("Unknown viewType")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                headerViewType -> ViewHolder(HeaderView(parent.context))
                // The else branch is reached only by a view type that getItemViewType never
                // returns.
                achievementViewType -> ViewHolder(AchievementsView(parent.context))
                else -> throw ClassCastException("Unknown viewType")
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        private class AchievementsView(context: Context) : LinearLayout(context) {
            var title: TextView
            var completedDate: TextView
            var badgeView: ImageView

            init {
                // attachToRoot is true, so the inflated children go into this LinearLayout and the
                // returned view is this, which the lookups below search.
                val view = LayoutInflater.from(context).inflate(R.layout.list_item_challenges_badges, this, true)
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                badgeView = view.findViewById(R.id.badge_image)
                title = view.findViewById(R.id.challenge_name)
                completedDate = view.findViewById(R.id.completed_date)
            }

            fun bind(glideRequests: GlideRequests, achievement: Achievement) {
                title.text = achievement.title
                val time = FormatterFactory.create(context).createTextFormatter().formatText(achievement.achievedAt)
                // Shows the long date style of the default locale, for example a full month name.
                completedDate.text = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(Date(time.millis))

                // Only the first image is used as the badge.
                val badgeImage = achievement.achievement.images.firstOrNull()
                if (badgeImage == null) {
                    // Clearing the Glide request first cancels any load still pending on a
                    // recycled view, so it cannot overwrite the default badge set next.
                    glideRequests.clear(badgeView)
                    badgeView.setImageResource(R.drawable.ic_badge_default)
                    return
                }
                // The load runs at low priority, shows the default badge while loading and on
                // error, and crops the image to a circle.
                glideRequests.load(OAImage.builder(badgeImage).build())
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.ic_badge_default)
                    .error(R.drawable.ic_badge_default)
                    .circleCrop()
                    .into(badgeView)
            }
        }

        private class HeaderView(context: Context) : LinearLayout(context) {
            var titleView: TextView

            init {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                // Gives the header a white background, 18 sp medium text and 16 dp horizontal
                // padding, with no vertical padding.
                setBackgroundColor(ContextColors.getColor(context, R.color.oa_white))
                titleView = TextView(context)
                titleView.setTextColor(ContextColors.getColor(context, R.color.oa_black))
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                val padding = DimensionUtils.dpToPx(titleView.context, 16f)
                titleView.setPadding(padding, 0, padding, 0)
                addView(titleView)
            }

            fun setTitle(title: String) {
                titleView.text = title
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(userId: String?, useFavForOwnProfile: Boolean = true): ChallengesCompletedListFragment {
            val args: Bundle = Bundle()
            args.putInt("module_title_id", R.string.community_achievements)
            args.putString("user_id", userId)
            // When this flag is true, which is the default, onCreateView observes the profile user
            // instead of loading the user by userId.
            args.putBoolean("arg_own_profile_ref_tag", useFavForOwnProfile)
            val fragment = ChallengesCompletedListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
