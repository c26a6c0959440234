/*
 * Shows a bottom sheet for creating or editing a waypoint, with title and description fields, a
 * horizontal row of selectable icons loaded through a view model, and delete, cancel and save
 * buttons whose outcome goes to a listener before the sheet dismisses itself. The Factory packs
 * the arguments into a Bundle. onCreate reads origin, segment id and edit mode from it,
 * onCreateView reads title and description, and the preselected icon name is read only once icons
 * arrive. onActivityCreated shows the busy state and observes the icon list, and
 * onWaypointIconsLoaded fills the adapter. The adapter's selection callback and the title watcher
 * both call updateSaveButton, so save stays disabled until an icon is selected and the title is
 * non-empty.
 */
package app.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.ContextColors
import app.dialog2.SheetDialogFragment
import app.extensions.ViewUtils
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import app.viewmodel.WaypointIconsViewModel
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailsFragment
import de.geomobile.tourinfo.R

class EditWaypointSheet: SheetDialogFragment() {

    /**
     * Assigned in onCreate and scoped to this fragment, so it must not be touched before onCreate
     * runs.
     */
    lateinit var viewModel: WaypointIconsViewModel

    /**
     * Required argument: onCreate throws IllegalArgumentException when it is missing, and
     * onCreateView picks the info text from it.
     */
    lateinit var origin: Origin

    // In edit mode the waypoint may be deleted
    private var editMode: Boolean = true
    /**
     * Passed unchanged to onWaypointSaved, which accepts null, while deletion is reported only
     * when it is non-null.
     */
    private var segmentId: String? = null

    /**
     * Receives save and delete results; when null, the buttons still dismiss the sheet but report
     * nothing.
     */
    @BaseFragment.Delegate
    var listener: Listener? = null

    /**
     * This and the view references below are assigned in onCreateView and accessed with safe
     * calls, so methods reaching them before the view exists change nothing.
     */
    private var titleLayout: FloatingLabelLayout? = null

    private var descriptionLayout: FloatingLabelLayout? = null

    private var iconRecyclerView: RecyclerView? = null
    private var iconAdapter: IconAdapter? = null

    private var loadingStateView: LoadingStateView? = null

    private var deleteButton: StandardButton? = null
    private var cancelButton: StandardButton? = null
    private var saveButton: StandardButton? = null

    interface Listener {
        /**
         * Called from onSaveClick only when a title value and a selected icon both exist;
         * description may be null.
         */
        fun onWaypointSaved(
            sheet: EditWaypointSheet,
            segmentId: String?,
            title: String,
            icon: WaypointIcon,
            description: String?
        )

        /**
         * Called only in edit mode and only with a non-null segment id.
         */
        fun onWaypointDeleted(sheet: EditWaypointSheet, segmentId: String)
    }

    // Identifies where the sheet was opened from
    enum class Origin {
        TOURPLANNER,
        TRACKRECORDER
    }

    // This adapter will receive all the options for waypoint icons
    class IconAdapter constructor(private val glideRequests: GlideRequests) :
        RecyclerView.Adapter<IconAdapter.IconViewHolder>() {

        /**
         * The holder's whole item view is the ImageView built in onCreateViewHolder.
         */
        class IconViewHolder constructor(val iconView: ImageView) : RecyclerView.ViewHolder(iconView)

        private val icons: MutableList<WaypointIcon> = mutableListOf()
        /**
         * Matched against bound icons by name only, so a different instance with the same name
         * still shows as selected.
         */
        private var selectedIcon: WaypointIcon? = null
        private var callback: ((WaypointIcon) -> Unit)? = null

        /**
         * Records the selection and informs the sheet, then rebinds every item so the old
         * selection loses its border and the new one gains it.
         */
        private fun onIconClicked(icon: WaypointIcon, view: View) {
            selectedIcon = icon
            callback?.invoke(icon)
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
            val icon = icons[position]
            // Both branches set a background explicitly because holders are recycled, and a reused
            // view would otherwise keep the previous item's border.
            if (selectedIcon?.name == icon.name) {
                holder.iconView.setBackgroundResource(R.drawable.background_oa_gray_border)
            } else {
                holder.iconView.setBackgroundColor(
                    ContextColors.getColor(
                        holder.iconView.context,
                        R.color.oa_gray_background
                    )
                )
            }

            glideRequests.load(WaypointIconLoaderFactory.OAWaypointIcon.builder().from(icon).build()).into(holder.iconView)
            // Reassigned on every bind because a recycled holder may now show a different icon.
            holder.iconView.setOnClickListener { onIconClicked(icon, it) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
            val imageView = ImageView(parent.context)
            // Each item is a 48 dp square with 4 dp on every side, so it occupies 56 dp along the
            // horizontal list.
            val size = DimensionUtils.dpToPx(parent.context, 48f)
            val margin = DimensionUtils.dpToPx(parent.context, 4f)
            with(ViewGroup.MarginLayoutParams(size, size)) {
                setMargins(margin, margin, margin, margin)
                imageView.layoutParams = this
            }

            ViewUtils.setUpIconView(imageView)

            return IconViewHolder(imageView)
        }

        /**
         * Replaces the list and the selection, then fires the callback with the preselected icon
         * so the sheet re-evaluates its save button without a user click.
         */
        fun setIcons(waypointIcons: List<WaypointIcon>, preselectedIcon: WaypointIcon) {
            icons.clear()
            icons.addAll(waypointIcons)
            selectedIcon = preselectedIcon

            notifyDataSetChanged()
            callback?.invoke(preselectedIcon)
        }

        override fun getItemCount(): Int {
            return icons.size
        }

        fun getSelectedIcon(): WaypointIcon? {
            return selectedIcon
        }

        fun setOnIconSelectedListener(callback: (WaypointIcon) -> Unit) {
            this.callback = callback
        }
    }

    /**
     * Without edit mode or a segment id, or with no listener, this only dismisses the sheet.
     */
    fun onDeleteClick(view: View) {
        val id = segmentId
        if (editMode && id != null) {
            listener?.onWaypointDeleted(this, id)
        }
        dismiss()
    }

    fun onSaveClick(view: View) {
        // A missing view or unselected icon returns early without dismissing, leaving the sheet
        // open.
        val title = titleLayout?.textValue ?: return
        // The inner return leaves when the adapter exists but nothing is selected, and the outer
        // one leaves when there is no adapter.
        val icon = iconAdapter?.let { it.getSelectedIcon() ?: return } ?: return
        val description = descriptionLayout?.textValue

        listener?.onWaypointSaved(this, segmentId, title, icon, description)
        dismiss()
    }

    fun onCancelClick(view: View) {
        dismiss()
    }

    fun updateSaveButton() {
        val icon = iconAdapter?.getSelectedIcon()
        val title = titleLayout?.textValue
        // Example: icon selected and title "" gives disabled, no icon after a failed load gives
        // disabled, and icon plus title "Summit" gives enabled.
        saveButton?.isEnabled = icon != null && !title.isNullOrEmpty()
    }

    /**
     * Only the idle states show the icon list, while busy and error states hide it so the loading
     * view takes its place. Any other state changes nothing.
     */
    fun setLoadingState(state: LoadingStateView.State) {
        when (state) {
            LoadingStateView.State.IDLE, LoadingStateView.State.IDLE_MESSAGE -> {
                loadingStateView?.setState(state)
                iconRecyclerView?.visibility = View.VISIBLE
            }
            LoadingStateView.State.BUSY, LoadingStateView.State.BUSY_MESSAGE -> {
                loadingStateView?.setState(state)
                iconRecyclerView?.visibility = View.GONE
            }
            LoadingStateView.State.ERRONEOUS, LoadingStateView.State.ERRONEOUS_MESSAGE, LoadingStateView.State.ERRONEOUS_ICON -> {
                // Every error state replaces the message with the generic unknown-error string, or
                // an empty string when the fragment has no context.
                loadingStateView?.setMessage(context?.getString(R.string.error_unknown) ?: "")
                loadingStateView?.setState(state)
                iconRecyclerView?.visibility = View.GONE
                loadingStateView?.setOnReloadClickListener(::onRetryClick)
            }
            else -> {}
        }
    }

    /**
     * Sets only the loading view to busy and asks the view model to reload, and the result comes
     * back through the observer registered in onActivityCreated.
     */
    fun onRetryClick(view: View) {
        loadingStateView?.setState(LoadingStateView.State.BUSY)
        viewModel.refresh()
    }

    fun onWaypointIconsLoaded(list: List<WaypointIcon>?) {
        // A null list and an empty list are both treated as a load failure.
        if (list.isNullOrEmpty()) {
            setLoadingState(LoadingStateView.State.ERRONEOUS_ICON)
            return
        }

        // Falls back to FLAG when the argument is absent. If no loaded icon has the wanted name,
        // the first icon in the list is preselected instead.
        val argName = arguments?.getSerializable(WAYPOINT_ICON_NAME) as? WaypointIcon.Name
            ?: WaypointIcon.Name.FLAG
        val icon = list.find { it.getName() == argName } ?: list.first()

        iconAdapter?.setIcons(list, icon)
        setLoadingState(LoadingStateView.State.IDLE)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setLoadingState(LoadingStateView.State.BUSY)
        // filterNotNull drops null entries, so a list containing only nulls becomes empty and ends
        // in the error state.
        viewModel.getWaypointIcons().observe(lifecycleOwner) { onWaypointIconsLoaded(it?.filterNotNull()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[WaypointIconsViewModel::class.java]

        origin = (arguments?.getSerializable(ORIGIN) as? Origin)
            ?: throw IllegalArgumentException("Must not be started without ORIGIN argument")

        segmentId = arguments?.getString(WAYPOINT_SEGMENT_ID)
        // getBoolean already defaults to true, and the elvis applies only when there are no
        // arguments at all, keeping the field's initial true.
        editMode = arguments?.getBoolean(IS_EDIT_MODE, true) ?: editMode
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder =
            LayoutHolder.inflate(R.layout.fragment_edit_waypoint_bottom_sheet, inflater, container)
        // Set origin specific info text and help label
        val info = holder.findView<TextView>(R.id.waypoint_info_text)
        // The when has no else branch, so a new Origin value needs its own info string here.
        info?.setText(
            when (origin) {
                Origin.TOURPLANNER -> R.string.waypoints_create_info_text_planner
                Origin.TRACKRECORDER -> R.string.waypoints_create_info_text_tracker
            }
        )
        holder.findView<View>(R.id.waypoint_help_info_label)?.setOnClickListener(::onHelpClick)

        titleLayout = holder.findView(R.id.waypoint_edit_title)
        // Re-evaluates the save button after every edit, e.g. clearing the title disables it.
        titleLayout?.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateSaveButton()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        descriptionLayout = holder.findView(R.id.waypoint_edit_description)
        // Gives the description keyboard a Done action.
        descriptionLayout?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE

        iconRecyclerView = holder.findView(R.id.waypoint_edit_icon_recycler_view)

        val glideRequests = OAGlide.with(this)
        iconAdapter = IconAdapter(glideRequests)
        // Runs for user clicks and also for the programmatic preselection in setIcons, so the
        // keyboard is hidden once icons load.
        iconAdapter?.setOnIconSelectedListener {
            hideKeyboard()
            updateSaveButton()
        }

        iconRecyclerView?.adapter = iconAdapter
        iconRecyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)

        loadingStateView = holder.findView(R.id.loading_state)

        deleteButton = holder.findView(R.id.waypoint_edit_delete_button)
        if (!editMode) {
            deleteButton?.visibility = View.GONE
        }
        deleteButton?.setOnClickListener(::onDeleteClick)

        cancelButton = holder.findView(R.id.waypoint_cancel_button)
        cancelButton?.setOnClickListener(::onCancelClick)

        saveButton = holder.findView(R.id.waypoint_save_button)
        // Starts disabled, since no icon can be selected before the icon list has loaded.
        saveButton?.isEnabled = false
        saveButton?.setOnClickListener(::onSaveClick)

        // Falls back to a default waypoint title string when no title argument was given, while a
        // missing description leaves the field untouched.
        titleLayout?.setTextValue(
            arguments?.getString(WAYPOINT_TITLE) ?: getString(R.string.manually_waypoint)
        )
        arguments?.getString(WAYPOINT_DESCRIPTION)?.let {
            descriptionLayout?.setTextValue(it)
        }

        return holder.root()
    }

    fun onHelpClick(view: View) {
        // Does nothing when baseHost is null.
        baseHost?.startWithTransitions(OoiDetailsFragment.newInstanceForId("45691528", OoiType.KNOWLEDGE_PAGE), null)
    }

    companion object Factory {

        /**
         * Builds the Bundle read back in onCreate, onCreateView and onWaypointIconsLoaded. The
         * icon default FLAG and edit-mode default true match the fallbacks used when reading.
         */
        fun newInstance(
            origin: Origin,
            segmentId: String?,
            title: String?,
            description: String?,
            icon: WaypointIcon.Name = WaypointIcon.Name.FLAG,
            isEditMode: Boolean = true
        ): EditWaypointSheet {
            val args = Bundle().apply {
                putSerializable(ORIGIN, origin)
                putString(WAYPOINT_SEGMENT_ID, segmentId)
                putString(WAYPOINT_TITLE, title)
                putString(WAYPOINT_DESCRIPTION, description)
                putSerializable(WAYPOINT_ICON_NAME, icon)
                putBoolean(IS_EDIT_MODE, isEditMode)
            }

            return EditWaypointSheet().apply {
                arguments = args
            }
        }

        /**
         * Bundle keys, each used both by newInstance to write and by the sheet to read its
         * argument.
         */
        private const val WAYPOINT_SEGMENT_ID = "waypoint_segment_id"
        private const val ORIGIN = "origin"
        private const val WAYPOINT_TITLE = "waypoint_title"
        private const val WAYPOINT_DESCRIPTION = "waypoint_description"
        private const val WAYPOINT_ICON_NAME = "waypoint_icon_name"
        private const val IS_EDIT_MODE = "is_edit_mode"
    }

}
