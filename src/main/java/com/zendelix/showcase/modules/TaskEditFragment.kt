/*
 * Edits one task or inspection inside the shared EditOoiFragment flow. The factory packs the id,
 * an inspection flag, the related items and seed values into arguments, and onCreate rejects
 * arguments that lack a valid first related item. onCreateView shows either the inspection section
 * or the task section, and each control writes its change into the view model with
 * viewModel.update. bindOoi writes a Task back into whichever controls exist. The date dialogs and
 * the assignee tree picker report back through onDateSelected and onSelectionChanged, and the
 * dialog tag tells apart which date was picked.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import de.geomobile.tourinfo.R
import app.dialog2.DatePickerFragment
import app.extensions.hasInspectionDate
import app.extensions.isFragmentUsable
import app.extensions.textsBuilder
import app.format2.FormatterFactory
import app.format2.TextFormatter
import app.picker.TreePickerModuleFragment
import app.view.inflate.LayoutHolder
import app.viewmodel.EditOoiViewModel
import app.viewmodel.TaskEditViewModel
import app.log.LabelTextViews
import app.log.TextWatcherAdapter
import java.util.concurrent.TimeUnit

class TaskEditFragment : EditOoiFragment<Task, Task.Builder>(),
    DatePickerFragment.DateSelectedListener, TreePickerModuleFragment.SelectionListener {

    companion object {
        /**
         * These tags are given to showDialog and compared again in onDateSelected to decide which
         * field receives the picked date.
         */
        private const val TAG_DATE_PICKER_DATE_OF_INSPECTION = "date_picker_date_of_inspection"
        private const val TAG_DATE_PICKER_DUE_DATE = "date_picker_due_date"

        @JvmStatic
        fun fromSnippet(task: TaskSnippet): TaskEditFragment {
            // Inspection mode comes from whether the snippet has an inspection date, and the
            // snippet's forContentList becomes the related items.
            return create(task.id, task.hasInspectionDate(), task.forContentList)
        }

        @JvmStatic
        fun createForRelatedOoi(
            ooiId: String?,
            isInspection: Boolean,
            relatedOoi: RelatedOoi
        ): TaskEditFragment {
            return create(ooiId, isInspection, listOf(relatedOoi))
        }

        @JvmStatic
        fun create(
            ooiId: String?,
            isInspection: Boolean,
            relatedOois: List<RelatedOoi>
        ): TaskEditFragment {
            // A null ooiId means a new item, so "ooi_id" is omitted and the title switches to the
            // "new" string. For example, create(null, true, list) gives the title new_inspection,
            // a current dateOfInspection and is_open false.
            return TaskEditFragment().apply {
                arguments = Bundle().apply {
                    // The let block ends in putInt, which yields a non-null Unit, so the run
                    // branch executes only when ooiId is null.
                    ooiId?.let {
                        putString("ooi_id", ooiId)
                        putInt(
                            "module_title_id",
                            if (isInspection) R.string.edit_inspection else R.string.edit_task
                        )
                    } ?: run {
                        putInt(
                            "module_title_id",
                            if (isInspection) R.string.new_inspection else R.string.new_task
                        )
                    }

                    BundleUtils.putRelatedOois(this, "relatedOois", relatedOois)
                    putBoolean("is_inspection", isInspection)

                    // These seed values for a new item are checked separately by
                    // validateInitialArgs. Inspections start dated now and closed (is_open false),
                    // while tasks start open.
                    putBundle(
                        "initial_args",
                        Bundle().apply {
                            if (isInspection) {
                                putString(
                                    "dateOfInspection",
                                    TimestampUtils.iso8601Timestamp()
                                )
                            }

                            BundleUtils.putRelatedOois(
                                this,
                                "relatedOois",
                                relatedOois
                            )
                            putBoolean("is_open", !isInspection)
                        }
                    )
                }
            }
        }
    }

    /**
     * Each view field stays null until onCreateView runs, and only the fields for the current mode
     * are ever assigned, so every use goes through ?.
     */
    private var taskEditText: EditText? = null

    private var dateOfInspectionButton: SelectionButton? = null
    private var assigneesButton: SelectionButton? = null
    private var dueDateButton: SelectionButton? = null

    private var doneSwitch: SwitchCompat? = null

    /**
     * Holds the first related item, which onCreate has already required to be valid.
     */
    private lateinit var relatedOoi: RelatedOoi

    private lateinit var dateFormatter: TextFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dateFormatter = FormatterFactory.create(requireContext()).createTextFormatter()

        val relatedOois = arguments?.let { BundleUtils.getRelatedOois(it, "relatedOois") }
        // Throws IllegalArgumentException when the arguments are missing, the list is empty or its
        // first entry is invalid, so a fragment built without create fails here.
        require(relatedOois != null && relatedOois.firstOrNull()?.isValid == true) {
            "Must not be started without relatedOois argument"
        }
        relatedOoi = relatedOois.first()

        validateInitialArgs()
    }

    @LayoutRes
    override fun getContentLayoutRes(): Int = R.layout.layout_edit_task

    override fun createViewModel(): EditOoiViewModel<Task, Task.Builder> =
        ViewModelProvider(this)[TaskEditViewModel::class.java]

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class inflates the layout from getContentLayoutRes, and this code only finds
        // views inside it.
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val viewFinder = LayoutHolder(view)
        rightButton?.visibility = View.GONE
        taskEditText = viewFinder.findRequiredView<EditText>(R.id.edit_text_task)

        // This text sets both the long text and the teaser text
        registerTextWatcher(
            taskEditText,
            object : TextWatcherAdapter() {

                override fun onAfterTextChanged(editable: Editable) {
                    // The same string goes into the long text and the teaser, so the two always
                    // match after any edit here.
                    viewModel.update { currentData ->
                        texts(currentData.texts.textsBuilder()
                            .longText(editable.toString()).build())
                        teaserText(editable.toString())
                    }
                }
            })

        // getBoolean yields false for a missing key and the call yields null with no arguments, so
        // every case except true shows the task section.
        when (arguments?.getBoolean("is_inspection")) {
            true -> {
                viewFinder.findView<View>(R.id.layout_inspection_details)?.visibility =
                    View.VISIBLE

                viewFinder.findView<View>(R.id.layout_task_details)?.visibility = View.GONE

                // If the button is absent, the cast gives null, the ?. calls are skipped and the
                // field stays null.
                dateOfInspectionButton =
                    (viewFinder.findView(R.id.btn_date_of_inspection) as SelectionButton?).apply {
                        this?.setStartImage(R.drawable.ic_date_range_24dp)
                        this?.setOnClickListener(::onInspectionDateClick)
                    }
            }

            else -> {
                viewFinder.findView<View>(R.id.layout_task_details)?.visibility = View.VISIBLE

                viewFinder.findView<View>(R.id.layout_inspection_details)?.visibility =
                    View.GONE

                doneSwitch =
                    (viewFinder.findView(R.id.switch_task_done) as SwitchCompat?).apply {
                        // The switch's listener feeds onDoneChanged, which stores the inverse of
                        // the checked state as isOpen.
                        registerCompoundListener(
                            this, ::onDoneChanged
                        )
                    }

                assigneesButton = (viewFinder.findView(R.id.btn_assignees) as SelectionButton?)
                    .apply {
                        this?.setStartImage(R.drawable.ic_user_24dp)
                        this?.setOnClickListener(::onAssigneesClick)
                    }

                dueDateButton = (viewFinder.findView(R.id.btn_due_date) as SelectionButton?)
                    .apply {
                        this?.setStartImage(R.drawable.ic_date_range_24dp)
                        this?.setOnClickListener(::onDueDateClick)
                    }
            }
        }

        return viewFinder.root()
    }

    private fun validateInitialArgs() {
        val relatedOois =
            (arguments?.getBundle("initial_args")?.let {
                BundleUtils.getRelatedOois(
                    it,
                    "relatedOois"
                )
            })?.firstOrNull()

        // Same as requiring a non-null first entry that is valid, applied to the copy inside
        // initial_args.
        require(!(relatedOois == null || !relatedOois.isValid)) {
            "Invalid InitialArgs provided"
        }
    }

    override fun bindOoi(data: Task?) {
        if (data == null) return

        // A null date clears the subtext, and the due date below uses the same format flags.
        dateOfInspectionButton?.setSubText(data.dateOfInspection?.let {
            dateFormatter.formatTextWith(it).formatWithZone(131092)
        })

        // Names are joined with joinToString's default ", " separator, and a null assignee list
        // clears the subtext.
        assigneesButton?.setSubText(data.assignees?.joinToString {
            it.title
        })

        dueDateButton?.setSubText(data.dueAt?.let {
            dateFormatter.formatTextWith(it)
                .formatWithZone(131092)
        })

        // The switch means "done", so it is checked exactly when the task is not open.
        doneSwitch?.isChecked = !data.isOpen

        LabelTextViews.setTextIfUnfocused(taskEditText, data.texts?.long)
    }

    /**
     * The title field is disabled only in inspection mode.
     */
    override fun isTitleFieldEnabled(): Boolean =
        arguments?.getBoolean("is_inspection") != true

    override fun isStaticMapEnabled(): Boolean = false

    override fun isDeleteEnabled(): Boolean = false

    override fun shouldRecordRecentlyViewed(): Boolean = false

    override fun openGeometryEditor() = Unit

    private fun onInspectionDateClick(view: View) {
        // Passes now, now minus 365 days and now, so an inspection date spans the past year up to
        // today.
        showDialog(
            DatePickerFragment.newInstanceWithRange(
                System.currentTimeMillis(),
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
                System.currentTimeMillis()
            ), TAG_DATE_PICKER_DATE_OF_INSPECTION
        )
    }

    private fun onAssigneesClick(view: View) {
        // Returns early when isFragmentUsable is false, before the keyboard or fragment manager
        // are touched.
        if (!isFragmentUsable) {
            return
        }

        hideKeyboard()

        // Preselects the ids of the current assignees and drops those with a null id. Without
        // loaded data the preselection is null.
        val builder = TreePickerModuleFragment.newBuilder()
            .setTitle(getResources().getString(R.string.assigned_persons))
            .setShowAssumeButton(true)
            .setSingleSelect(false)
            .setPreselectedItems(
                viewModel.detailed.value?.assignees?.mapNotNull { it.id }?.toSet()
            )

        // The picker replaces the sub-module container and goes on the back stack, so back returns
        // to the editor. Its result arrives through onSelectionChanged.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, builder.build())
            .addToBackStack(null)
            .commit()
    }

    private fun onDueDateClick(view: View) {
        // Passes now, now and now plus 365 days, so a due date spans today through the next year.
        showDialog(
            DatePickerFragment.newInstanceWithRange(
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365)
            ), TAG_DATE_PICKER_DUE_DATE
        )
    }

    private fun onDoneChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        viewModel.update {
            isOpen(!isChecked)
        }
    }

    override fun onDateSelected(dialogFragment: DatePickerFragment, date: Long) {
        // A tag matching neither constant changes nothing. Both dates are stored as ISO 8601
        // strings built by the shared formatter.
        when (dialogFragment.tag) {
            TAG_DATE_PICKER_DUE_DATE -> {
                viewModel.update {
                    dueAt(dateFormatter.formatTime(date).formatIso8601())
                }
            }

            TAG_DATE_PICKER_DATE_OF_INSPECTION -> {
                viewModel.update {
                    dateOfInspection(dateFormatter.formatTime(date).formatIso8601())
                }
            }
        }
    }

    // SelectionListener
    override fun onSelectionChanged(responsibles: List<UserSnippet>) {
        // Replaces the whole assignee list with the picker's result rather than merging it.
        viewModel.update {
            assignees(responsibles)
        }
    }
}
