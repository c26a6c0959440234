/*
 * Edits a team activity tied to one tour, whose id comes from the "related_tour_id" argument that
 * createInstance sets. onCreateView finds the form views, and each control writes its change into
 * the fragment-scoped edit view model through update. Pickers report back in three ways: the date,
 * time and category pickers call this fragment's listener methods, the user picker posts a
 * fragment result, and duration and start time flow through the activity-scoped
 * TourDetailViewModel. onActivityCreated adds the observers that prefill the title, target content
 * and activity from the tour and display the chosen start time. Saving first checks that a future
 * date and time is set, then fills in the title and calls saveAndNavigate.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.buddy.UserPickerFragment
import ui.categories.CategoryPickerFragment
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.dialog2.DatePickerFragment
import app.dialog2.TimePickerFragment
import app.extensions.isFragmentUsable
import app.extensions.observeOnce
import app.extensions.toRelatedOoi
import app.format.FormattedText
import app.format.TimeFormatter
import app.format2.FormatterFactory
import app.format2.TextFormatter
import app.view.inflate.LayoutHolder
import app.livedata.CategoryTreeType
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.teamactivity.participants.TeamActivityDurationFragment
import app.log.TextWatcherAdapter
import app.viewmodel.EditOoiViewModel
import app.viewmodel.TeamActivityEditViewModel
import app.viewmodel.TourDetailViewModel
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Implements the picker listener interfaces so that the date, time and category pickers deliver
 * their selections directly to this fragment.
 */
class TeamActivityEditFragment : EditOoiFragment<TeamActivity, TeamActivity.Builder>(),
    DatePickerFragment.DateSelectedListener,
    TimePickerFragment.TimeSelectedListener,
    CategoryPickerFragment.SelectionListener {

    /**
     * Holds the gallery fragment built by showTourContent.
     */
    private var tourContentFragment: OoiSnippetsGalleryFragment? = null

    /**
     * View references are assigned in onCreateView and stay null until then, which is why every
     * access uses a safe call.
     */
    private var titleField: EditText? = null
    private var whoCanJoinGroup: RadioGroup? = null
    private var durationButton: SelectionButton? = null
    private var dateView: TextView? = null
    private var timeView: TextView? = null
    private var meetingPointField: EditText? = null
    private var participantsButton: SelectionButton? = null
    private var activityButton: SelectionButton? = null
    private var difficultyGroup: RadioGroup? = null
    private var contactSwitch: SwitchCompat? = null

    /**
     * Obtained from the activity, so its duration selection and start time are shared with other
     * fragments of the same activity.
     */
    private lateinit var sharedTeamActivityCreationViewModel: TourDetailViewModel

    private lateinit var tourId: String
    /**
     * Day chosen in the date picker; onTimeSelected combines it with hours and minutes, and uses 0
     * (the epoch) when no date was picked.
     */
    private var startTimeMillis: Long? = null
    /**
     * Stays 0 until a time is chosen, and validateInput rejects any value not later than now, so
     * an unset time fails validation.
     */
    private var selectedTimeMillis: Long = 0

    private lateinit var dateFormatter: TextFormatter

    private val dateFormatFlags = 20
    private val timeFormatFlags = 1

    /**
     * These overrides return false to turn off base-class behaviour: recording as recently viewed,
     * deleting, the base title field and the static map.
     */
    override fun shouldRecordRecentlyViewed(): Boolean = false

    override fun isDeleteEnabled(): Boolean = false

    override fun isTitleFieldEnabled(): Boolean = false

    override fun isStaticMapEnabled(): Boolean = false

    /**
     * Only clears the loading state once a non-null activity arrives; the form fields are not
     * filled from it here.
     */
    override fun bindOoi(ooi: TeamActivity?) {
        if (ooi != null) {
            showLoadingState(LoadingStateView.State.IDLE)
        }
    }

    /**
     * Scoped to this fragment, unlike the shared model, which belongs to the activity.
     */
    override fun createViewModel(): EditOoiViewModel<TeamActivity, TeamActivity.Builder> {
        return ViewModelProvider(this)[TeamActivityEditViewModel::class.java]
    }

    override fun getContentLayoutRes(): Int {
        return R.layout.layout_edit_team_activity
    }

    override fun openGeometryEditor() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id argument fails fast, because several observers and showTourContent need
        // tourId.
        tourId = arguments?.getString("related_tour_id")
            ?: throw IllegalArgumentException("Must not be started without id argument")

        requireActivity().run {
            sharedTeamActivityCreationViewModel = ViewModelProvider(this).get(TourDetailViewModel::class.java)

            // Resets the start time only on a fresh creation; the activity-scoped model could
            // otherwise still hold a time from an earlier activity, while recreation keeps the
            // user's choice.
            if (savedInstanceState == null) {
                sharedTeamActivityCreationViewModel.updateStartTime(null)
            }
        }

        dateFormatter = FormatterFactory.create(requireContext()).createTextFormatter()

        // Skipping configuration changes keeps the impression from being counted again on
        // rotation.
        if (!isConfigurationChanged) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.JOINT_TRIPS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class inflates the layout, which includes getContentLayoutRes, and a null
        // result is passed straight on.
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val holder = LayoutHolder(view)

        setupToolbarWithDefaults(holder.findView(R.id.toolbar) as Toolbar?)
        // Only the left toolbar button is used, and it is wired to saveActivity further down.
        rightButton?.visibility = View.GONE

        titleField = holder.findView(R.id.ooi_title) as EditText?

        whoCanJoinGroup = holder.findView(R.id.who_can_join_radio_group) as RadioGroup?
        (holder.findView(R.id.radio_button_public) as RadioButton).isChecked = true
        // The public button is checked before this listener is attached, so the default does not
        // reach the view model; visibility is written only when the user changes the selection.
        whoCanJoinGroup?.setOnCheckedChangeListener { _, checkedId ->
            viewModel.update {
                visibility(
                    if (checkedId == R.id.radio_button_public) {
                        TeamActivity.Visibility.PUBLIC
                    } else {
                        TeamActivity.Visibility.PRIVATE
                    }
                )
            }
        }

        durationButton = holder.findView(R.id.duration) as SelectionButton?
        val selectedDuration = sharedTeamActivityCreationViewModel.getDurationSelection().value?.first
        // The first element of the selection pair is the display title, which is also passed to
        // the duration fragment below.
        durationButton?.setSubText(selectedDuration)

        val durationClickListener = View.OnClickListener {
            // The chosen duration comes back through the shared model's duration selection, which
            // onActivityCreated observes.
            host.startWithTransitions(TeamActivityDurationFragment.newInstance(selectedDuration), null)
        }
        // The same listener is set on the arrow drawable and on the whole button, so both open the
        // picker.
        durationButton?.setDrawableRight(
            R.drawable.ic_arrowhead_right_c7_16dp,
            durationClickListener,
            R.color.oa_gray_57
        )
        durationButton?.setOnClickListener(durationClickListener)

        dateView = holder.findView(R.id.date) as TextView?
        dateView?.setOnClickListener {
            // All three arguments come from the current moment, the last one 365 days later;
            // picking a date calls onDateSelected, which then opens the time picker.
            showDialog(
                DatePickerFragment.newInstanceWithRange(
                    System.currentTimeMillis(),
                    System.currentTimeMillis(),
                    System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365)
                ),
                DatePickerFragment::class.java.name
            )
        }

        timeView = holder.findView(R.id.time) as TextView?
        timeView?.setOnClickListener {
            // Opening the time picker directly, without a date, leaves startTimeMillis null, so
            // onTimeSelected builds the time on the epoch day.
            showTimePicker()
        }

        meetingPointField = holder.findView(R.id.meeting_point) as EditText?
        registerTextWatcher(meetingPointField, object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                viewModel.update {
                    // Each change sets a new Texts holding only the meeting point, so no other
                    // text fields are set from here.
                    texts(
                        Texts.builder()
                            .placeOfStartActivity(s.toString())
                            .build()
                    )
                }
            }
        })

        participantsButton = holder.findView(R.id.participants) as SelectionButton?
        val participantsClickListener = View.OnClickListener {
            // Ids already in the loaded activity (empty if nothing is loaded) go to the user
            // picker; its result comes back through the fragment result listener in
            // onActivityCreated.
            val alreadyInvitedIds = viewModel.detailed.value?.participants?.map { it.id } ?: emptyList()
            host.startWithTransitions(
                UserPickerFragment.newInstance(
                    alreadyInvitedIds,
                    R.string.teamActivity_inviteParticipants_alreadyInvited
                ),
                null
            )
        }
        participantsButton?.setDrawableRight(
            R.drawable.ic_arrowhead_right_c7_16dp,
            participantsClickListener,
            R.color.oa_gray_57
        )
        participantsButton?.setOnClickListener(participantsClickListener)

        activityButton = holder.findView(R.id.activity) as SelectionButton?
        val activityClickListener = View.OnClickListener {
            // A single choice from the favoured-sports tree closes the picker automatically, and
            // the choice comes back through onTreesSelected.
            val fragment = CategoryPickerFragment.newArgsBuilder()
                .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.FAVORED_SPORTS)
                .setModuleTitle(getString(R.string.teamActivity_activity))
                .setSingleSelectWithAutoClose(true, true)
                .build()

            // The transaction is committed only while the fragment is still usable.
            if (isFragmentUsable(this)) {
                childFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }
        activityButton?.setDrawableRight(
            R.drawable.ic_arrowhead_right_c7_16dp,
            activityClickListener,
            R.color.oa_gray_57
        )
        activityButton?.setOnClickListener(activityClickListener)

        difficultyGroup = holder.findView(R.id.difficulty_radio_group) as RadioGroup?
        difficultyGroup?.setOnCheckedChangeListener { _, checkedId ->
            viewModel.update {
                val difficulty = when (checkedId) {
                    // Stores the DifficultyLabel ordinal as an int; any id other than easy or
                    // moderate maps to DIFFICULT, and nothing is stored until the user checks a
                    // button.
                    R.id.radio_button_easy -> DifficultyLabel.EASY.ordinal
                    R.id.radio_button_moderate -> DifficultyLabel.MODERATE.ordinal
                    else -> DifficultyLabel.DIFFICULT.ordinal
                }
                difficulty(difficulty)
            }
        }

        contactSwitch = holder.findView(R.id.switch_contact) as SwitchCompat?
        contactSwitch?.setOnCheckedChangeListener { _, isChecked ->
            viewModel.update {
                isShareContactDetails(isChecked)
            }
        }

        leftButton?.setOnClickListener {
            saveActivity()
        }

        // Called after all views are wired, with the root that is returned.
        markInitialized(holder.root)

        return holder.root
    }

    private fun validateInput(): Boolean {
        // Fails if either text is empty or the stored time is not in the future; for example, the
        // default 0 always fails.
        val hasErrors = (dateView?.text.isNullOrEmpty() || timeView?.text.isNullOrEmpty()
                || selectedTimeMillis <= System.currentTimeMillis())

        val errorMessage = if (hasErrors) getString(R.string.joint_trips_date_time_error_message) else null
        errorMessage?.let {
            showDialog(
                AlertDialogFragment.FACTORY.builder()
                    .message(it)
                    .cancelable(true)
                    .positiveButton(getString(R.string.ok))
                    .build(),
                null
            )
            // Returning from inside let skips the final true whenever an error message was shown.
            return false
        }

        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Results posted under this key on the parent manager are handled only while the view
        // lifecycle is active.
        parentFragmentManager.setFragmentResultListener(
            "user_picker_fragment_selected_user_ids",
            safeViewLifecycleOwner
        ) { _, bundle ->
            val selectedUserIds = bundle.getStringArray("selected_user_ids").orEmpty()

            // An empty selection is ignored, so the zero-members text below is never chosen from
            // this path.
            if (selectedUserIds.isEmpty()) return@setFragmentResultListener

            // Inviting needs the id of the loaded activity; the call is sent asynchronously
            // without a callback.
            val id = viewModel.detailed.value?.id ?: return@setFragmentResultListener
            RepositoryManager.instance(context).teamActivities.invite(id, selectedUserIds.toList())
                .async(null)

            // Replaces the participants with builders that hold only the newly selected ids.
            viewModel.update {
                val participants =
                    selectedUserIds.map { userId -> TeamActivityParticipant.builder().id(userId).build() }
                participants(participants)
            }

            // With 3 ids the membersN text is used and "{0}" becomes "3"; with 1 id the plain
            // members1 string is used.
            val buttonTextId = when (selectedUserIds.size) {
                0 -> R.string.teamActivity_members0
                1 -> R.string.teamActivity_members1
                else -> R.string.teamActivity_membersN
            }

            participantsButton?.setSubText(if (buttonTextId == R.string.teamActivity_membersN)
                FormattedText.createFromResource(requireContext(), buttonTextId)
                    .replace("{0}", selectedUserIds.size.toString())
                    .build()
            else
                getString(buttonTextId))
        }

        // The selection pair holds the title (first) and name (second) of the duration; null
        // emissions are skipped.
        sharedTeamActivityCreationViewModel.getDurationSelection().observe(safeViewLifecycleOwner) { selection ->
            if (selection == null) return@observe
            durationButton?.setSubText(selection.first)
            viewModel.update {
                duration(
                    TeamActivityDuration.builder()
                        .name(selection.second).title(selection.first).build()
                )
            }
        }

        showTourContent(tourId)

        sharedTeamActivityCreationViewModel.loadRelatedTour(tourId).observe(safeViewLifecycleOwner) { relatedTour ->
            relatedTour ?: return@observe
            // The tour title becomes both the stored title and the hint, and saveActivity falls
            // back to that hint when the field is left empty.
            viewModel.update { targetContent(relatedTour.toRelatedOoi()) }
            titleField?.hint = relatedTour.title
            viewModel.update { title(relatedTour.title) }
        }

        // observeOnce applies the tour's category a single time, so a later choice made through
        // onTreesSelected is not overwritten by further emissions.
        sharedTeamActivityCreationViewModel.loadTour(tourId).observeOnce(safeViewLifecycleOwner) { tour ->
            tour ?: return@observeOnce
            activityButton?.setSubText(tour.category?.title)
            viewModel.update { activity(tour.category) }
        }

        // The null set in onCreate is skipped, so the fields stay empty until a time is chosen.
        sharedTeamActivityCreationViewModel.startTime.observe(safeViewLifecycleOwner) { selectedTimeInMillis ->
            selectedTimeInMillis ?: return@observe
            selectedTimeMillis = selectedTimeInMillis

            // The date text joins two formatted parts of the same timestamp with ", ".
            dateView?.text = dateFormatter.formatTime(selectedTimeInMillis).formatWithFlags(2) +
                    ", " +
                    dateFormatter.formatTime(selectedTimeInMillis).formatWithFlags(dateFormatFlags)
            timeView?.text =
                dateFormatter.formatTime(selectedTimeInMillis).formatWithFlags(timeFormatFlags)

            viewModel.update {
                // The start time is stored on the activity as an ISO 8601 timestamp string.
                timeOfStartActivity(TimestampUtils.iso8601Timestamp(selectedTimeInMillis))
            }
        }
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        viewModel.update {
            // Only the first tree is used, matching the single-select setup of the picker.
            selectedCategories[0].also { category ->
                activity(category)
                activityButton?.setSubText(category.title)
            }
        }
    }

    private fun showTourContent(tourId: String?) {
        if (tourId == null) return
        // Does nothing if the container already holds a fragment, for example one restored after
        // recreation, so galleries are not stacked.
        if (childFragmentManager.findFragmentById(R.id.tour_content_container) != null) return

        val snippetFragmentFactory =
            SnippetListFragment.newBuilder()
                .setMode(2)
                .setBackgroundColor(R.color.oa_white)
                .setSwipeToRefresh(false)
                .ids(listOf(tourId))

        tourContentFragment = OoiSnippetsGalleryFragment.newBuilder()
            .setListBuilder(snippetFragmentFactory)
            .build()

        if (tourContentFragment != null) {
            // commitAllowingStateLoss lets the transaction go through even if state was already
            // saved.
            childFragmentManager.beginTransaction()
                .replace(R.id.tour_content_container, tourContentFragment!!)
                .commitAllowingStateLoss()
        }
    }

    override fun onDateSelected(fragment: DatePickerFragment, timeInMillis: Long) {
        // Stores the day and asks for the time at once; the two values are combined in
        // onTimeSelected.
        startTimeMillis = timeInMillis
        showTimePicker()
    }

    override fun onTimeSelected(fragment: TimePickerFragment, hours: Int, minutes: Int) {
        // Starts from the picked date and overwrites only the hour and minute, so seconds and
        // milliseconds keep whatever startTimeMillis held.
        Calendar.getInstance().run {
            timeInMillis = startTimeMillis ?: 0L
            set(Calendar.HOUR_OF_DAY, hours)
            set(Calendar.MINUTE, minutes)
            selectedTimeMillis = timeInMillis
            // The startTime observer in onActivityCreated then updates the date and time texts and
            // the view model.
            sharedTeamActivityCreationViewModel.updateStartTime(timeInMillis)
        }
    }

    private fun saveActivity() {
        // Flushing first makes sure a pending meeting-point edit reaches the view model before
        // validation and saving.
        flushTextWatchers()
        if (validateInput()) {
            viewModel.update {
                // An empty field falls back to the hint, which the related tour's title fills in.
                title(
                    if (titleField?.text.isNullOrEmpty()) {
                        titleField?.hint?.toString()
                    } else {
                        titleField?.text?.toString()
                    }
                )
            }
            viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
        }
    }

    private fun showTimePicker() {
        // The picker opens at the current hour and minute, in 24-hour mode when the device uses
        // it.
        Calendar.getInstance().run {
            showDialog(
                TimePickerFragment.newInstance(
                    get(Calendar.HOUR_OF_DAY),
                    get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(requireContext())
                ),
                TimePickerFragment::class.java.name
            )
        }
    }

    override fun onButtonClick(dialog: AlertDialogFragment, buttonId: Int) {
        // For the discard dialog, positive tries to save and negative discards; dialogs with other
        // tags go to the base class.
        if ("discard_dialog" == dialog.tag) {
            dialog.dismiss()
            when (buttonId) {
                DialogInterface.BUTTON_POSITIVE -> {
                    saveActivity()
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    onDiscardConfirmed()
                }
            }
        } else {
            super.onButtonClick(dialog, buttonId)
        }
    }

    companion object {
        @JvmStatic
        fun createInstance(relatedTourId: String) = TeamActivityEditFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.teamActivity)
                putString("related_tour_id", relatedTourId)
            }
        }
    }
}
