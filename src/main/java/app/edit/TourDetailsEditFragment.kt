/*
 * Edits a tour's details: four classification ratings, best season, category tag attributes,
 * winter info (skiing techniques and last grooming time) and duration stats. Factory.create packs
 * the tour's values into the arguments. onCreate reads them back from saved state, or from the
 * arguments on first start. onCreateView binds them to views and wires listeners, and
 * onSaveInstanceState writes them out under the same keys. Each user change updates a local field
 * and is forwarded to the Listener. Pickers open as child fragments or dialogs and report back
 * through the implemented listener interfaces, told apart by fragment tag.
 */
package app.edit

import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.FilterList.FilterItem
import com.zendelix.showcase.framework.ItemPickerFragment
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.DurationPickerDialog
import com.zendelix.showcase.framework.views.SeasonsView
import com.zendelix.showcase.framework.views.TourStatsView
import de.geomobile.tourinfo.R
import app.dialog2.DatePickerFragment
import app.dialog2.TimePickerFragment
import app.extensions.isFragmentUsable
import app.extensions.ratingInfoBuilder
import app.extensions.seasonBuilder
import app.format2.FormatterFactory
import app.format2.TextFormatter
import app.view.inflate.LayoutHolder
import app.viewmodel.CategoryViewModel
import java.util.Calendar
import kotlin.math.floor

/**
 * Implements the callback interfaces of every picker it opens, so item, date, time and duration
 * results all return here rather than to the activity.
 */
class TourDetailsEditFragment : MapModuleFragment(),
    ItemPickerFragment.Listener, DatePickerFragment.DateSelectedListener, TourStatsView.TourEditListener,
    TimePickerFragment.TimeSelectedListener, DurationPickerDialog.OnDurationSetListener {

    /**
     * Tells the Listener which of the four classification views produced a rating change.
     */
    enum class RatingType {
        EXPERIENCE,
        LANDSCAPE,
        STAMINA,
        TECHNIQUE
    }

    /**
     * Receives each edit as it happens; the fragment keeps its own copy of the same values so they
     * survive recreation.
     */
    interface Listener {
        fun onSeasonSelected(season: Season)
        fun onAttributeToggled(attribute: FilterItem?, isSelected: Boolean)
        fun onWinterInfoChanged(winterInfo: WinterInfo)
        fun onRatingChanged(ratingType: RatingType, rating: Int)
        fun onTourClientEdited(tourClientEdit: TourClientEdit)
    }

    /**
     * When null, edits are still kept in the fields below but nobody is notified.
     */
    @BaseFragment.Delegate
    var listener: Listener? = null
    private var season: Season? = null
    private var categoryId: String? = null
    private var experienceView: ClassificationView? = null
    private var landscapeView: ClassificationView? = null
    private var staminaView: ClassificationView? = null
    private var techniqueView: ClassificationView? = null
    private var ratingInfo: RatingInfo? = null
    private var seasonsView: SeasonsView? = null
    /**
     * Names of the checked category tags; must be mutable because onFilterToggled adds and removes
     * names in place.
     */
    private var selectedAttributes: MutableList<String>? = null
    private var attributeContainer: LinearLayout? = null
    /**
     * Epoch milliseconds; both null and 0 are treated as "no grooming date" when displaying and
     * when building WinterInfo.
     */
    private var lastGrooming: Long? = null
    private var lastGroomingButton: SelectionButton? = null
    private var skiingTechniques: List<SkiingTechnique>? = null
    private var skiingTechniqueButton: SelectionButton? = null
    /**
     * Holds the date chosen in the first picker step until the time picker completes and the two
     * are merged into lastGrooming.
     */
    private var temporaryLastGrooming: Long? = null
    private var tourPathSummary: TourPathSummary? = null
    private var tourStatsView: TourStatsView? = null
    private var tourClientEdit: TourClientEdit? = null
    private var metrics: Metrics? = null

    // Style flags used when formatting the last grooming date
    private val dateFormatStyle = 21
    private lateinit var dateFormatter: TextFormatter

    private lateinit var viewModel: CategoryViewModel

    /**
     * Only SKATING and CLASSIC have labels; any other technique is dropped from the text, and the
     * result is null when no technique list exists.
     */
    private val skiingTechniqueLabels: List<String>? get() = skiingTechniques?.mapNotNull {
        when (it) {
            SkiingTechnique.SKATING -> resources.getString(R.string.skating)
            SkiingTechnique.CLASSIC -> resources.getString(R.string.classic)
            else -> null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Load the tag groups of the category. Each group is displayed as a button that opens an item picker
        // like the skiing techniques.

        categoryId?.let { id ->
            viewModel.getTagGroups(id).observe(lifecycleOwner) { tagGroups ->
                if (tagGroups == null) {
                    return@observe
                }

                // Adds one SelectionButton per tag group to attributeContainer, in emission order.
                tagGroups.forEachIndexed { index, tagGroup ->
                    val button = SelectionButton(requireContext()).apply {
                        setText(tagGroup.title)
                        // The title plus index, e.g. "Features" at index 2 gives "Features2", is
                        // also the picker fragment's tag, which lets onFilterToggled find this
                        // button again.
                        tag = tagGroup.title + index
                    }

                    val selectedItemLabels = ArrayList<String>()
                    // Each tag becomes a FilterItem labelled with its title and tagged with its
                    // name; items whose name is already selected start checked and their titles
                    // feed the button's subtext.
                    val items = tagGroup.tags.map { tag ->
                        FilterItem(tag.title, tag.name, null, -1, null).apply {
                            if (selectedAttributes?.contains(tag.name) == true) {
                                setChecked(true)
                                selectedItemLabels += tag.title
                            }
                        }
                    }

                    // The picker replaces the sub-module container and goes on the back stack, so
                    // Back returns to this screen.
                    button.setOnClickListener { view ->
                        ItemPickerFragment.newInstance(items, false, false)
                            .also { f ->
                                if (!isFragmentUsable(this)) {
                                    return@also
                                }

                                childFragmentManager.beginTransaction()
                                    .replace(
                                        R.id.fragment_container_sub_module,
                                        f, tagGroup.title + index
                                    )
                                    .addToBackStack(null)
                                    .commit()
                            }
                    }

                    // Lists the titles of the preselected tags, comma separated; an empty list
                    // gives an empty subtext.
                    button.setSubText(selectedItemLabels.joinToString())
                    attributeContainer?.addView(button)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the tag group and resolvable view queries share one
        // instance.
        viewModel = ViewModelProvider(this).get(CategoryViewModel::class.java)
        dateFormatter = FormatterFactory.create(requireContext()).createTextFormatter()

        @Suppress("UNCHECKED_CAST")
        if (savedInstanceState != null) {
            ratingInfo = BundleUtils.getRatingInfo(savedInstanceState, "rating_info")
            // Season is not stored directly; it travels inside a ParcelableWrapper and is
            // unwrapped here.
            season = (savedInstanceState.getParcelable<Parcelable>("season") as? ParcelableWrapper<Season>)?.value()
            selectedAttributes = savedInstanceState.getStringArrayList("selected_attributes")
            // Bundle.getLong returns 0 for a missing key, so an unset grooming time comes back as
            // 0 rather than null.
            lastGrooming = savedInstanceState.getLong("last_grooming")
            // Technique names are turned back into enum constants with valueOf, which throws for a
            // name that is not a SkiingTechnique constant.
            skiingTechniques =
                savedInstanceState.getStringArrayList("skiing_technique")?.map { SkiingTechnique.valueOf(it) }
                    ?.let { ArrayList(it) }
            categoryId = savedInstanceState.getString("category_id")
            temporaryLastGrooming = savedInstanceState.getLong("temporary_last_grooming")
            tourClientEdit = BundleUtils.getTourClientEdit(savedInstanceState, "tour_client_edit")
            tourPathSummary = BundleUtils.getTourPathSummary(savedInstanceState, "tour_path_summary")
            metrics = BundleUtils.getMetrics(savedInstanceState, "tour_metrics")
        } else {
            ratingInfo = arguments?.let { BundleUtils.getRatingInfo(it, "rating_info") }
            season = arguments?.getParcelable<ParcelableWrapper<Season>>("season")?.value()
            // Falls back to an empty mutable list so later add and remove calls have a list to
            // change.
            selectedAttributes = arguments?.getStringArrayList("selected_attributes")?.toMutableList() ?: ArrayList()
            // Yields null only when there are no arguments at all; a missing key gives 0.
            lastGrooming = arguments?.getLong("last_grooming")
            skiingTechniques =
                arguments?.getStringArrayList("skiing_technique")?.map { SkiingTechnique.valueOf(it) }?.toMutableList()
                    ?: ArrayList()
            categoryId = arguments?.getString("category_id")
            tourClientEdit = BundleUtils.getTourClientEdit(arguments, "tour_client_edit")
            tourPathSummary = BundleUtils.getTourPathSummary(arguments, "tour_path_summary")
            metrics = BundleUtils.getMetrics(arguments, "tour_metrics")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_details_module, inflater, container)

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        experienceView = holder.findView(R.id.edit_tour_experience)
        landscapeView = holder.findView(R.id.edit_tour_landscape)
        staminaView = holder.findView(R.id.edit_tour_stamina)
        techniqueView = holder.findView(R.id.edit_tour_technique)
        skiingTechniqueButton = holder.findView(R.id.btn_skiing_technique)
        lastGroomingButton = holder.findView(R.id.btn_last_grooming)
        seasonsView = holder.findView(R.id.edit_tour_best_season)
        attributeContainer = holder.findView(R.id.edit_details_attribute_container)
        // Tapping the duration input opens the duration picker seeded from the tapped summary.
        tourStatsView = holder.findView<TourStatsView>(R.id.tour_summary_view).apply {
            this?.setDurationInputOnClickListener { summary -> showDurationPicker(summary) }
        }
        (childFragmentManager.findFragmentByTag("duration_picker") as? DurationPickerDialog)?.apply {
            tourStatsView?.let {
                setListener(it)
            }
        }

        // Builds a default RatingInfo when none was supplied, so the rating updates in
        // onRatingChanged have a builder to copy.
        ratingInfo = ratingInfo ?: ratingInfo.ratingInfoBuilder().build()

        // A missing rating shows as classification 0.
        experienceView?.setClassification(ratingInfo?.experience ?: 0)
        landscapeView?.setClassification(ratingInfo?.landscape ?: 0)
        staminaView?.setClassification(ratingInfo?.stamina ?: 0)
        techniqueView?.setClassification(ratingInfo?.technique ?: 0)
        tourStatsView?.setData(tourPathSummary, tourClientEdit, metrics)

        // Each view's listener tags its value with the matching RatingType before it reaches
        // onRatingChanged.
        experienceView?.setListener { onRatingChanged(RatingType.EXPERIENCE, it) }
        landscapeView?.setListener { onRatingChanged(RatingType.LANDSCAPE, it) }
        staminaView?.setListener { onRatingChanged(RatingType.STAMINA, it) }
        techniqueView?.setListener { onRatingChanged(RatingType.TECHNIQUE, it) }
        tourStatsView?.setListener(this)

        // Container for the winter info, i.e. skiing techniques and last grooming.
        // It stays hidden until the resolvable views of the category contain one of its entries.
        val winterInfoViewGroup = holder.findView<ViewGroup>(R.id.layout_winter_info).apply {
            this?.visibility = View.GONE
        }

        categoryId?.let {
            // With the boolean resource off, resolvable views are never queried and the winter
            // block stays hidden.
            if (!resources.getBoolean(R.bool.dms__enabled)) {
                return@let
            }

            viewModel.getResolvableViews(it).observe(lifecycleOwner) { resolvableViews ->
                if (resolvableViews.contains(ResolvableView.CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT)) {
                    winterInfoViewGroup?.visibility = View.VISIBLE

                    skiingTechniqueButton?.visibility = View.VISIBLE

                    skiingTechniqueButton?.setSubText(skiingTechniqueLabels?.joinToString(separator = ", "))

                    skiingTechniqueButton?.setOnClickListener {
                        onSkiingTechniqueClick()
                    }
                }

                if (resolvableViews.contains(ResolvableView.CROSS_COUNTRY_SKIING_LAST_GROOMING)) {
                    winterInfoViewGroup?.visibility = View.VISIBLE

                    lastGroomingButton?.visibility = View.VISIBLE

                    // An unset grooming time, null or 0, leaves the subtext empty instead of
                    // formatting the epoch start.
                    val lastGroomingValue = lastGrooming ?: 0L
                    val lastGroomingText = if (lastGroomingValue != 0L) {
                        dateFormatter.formatTime(lastGroomingValue).formatWithFlags(dateFormatStyle)
                    } else {
                        null
                    }
                    lastGroomingButton?.setSubText(lastGroomingText)

                    lastGroomingButton?.setOnClickListener {
                        onLastGroomingClick()
                    }
                }
            }
        }

        // A missing season becomes a default built one; toggleSeason then returns the season the
        // view will show, which replaces the field.
        season = season ?: season.seasonBuilder().build()
        season = seasonsView?.toggleSeason(SeasonsView.Mode.TWO_STATE_TOGGLE, season)
        seasonsView?.setListener { onSeasonSelected(it) }

        // The root is marked initialized before being returned.
        return holder.root.also { markInitialized(it) }
    }

    /**
     * Offers exactly two items; each FilterItem tag is the enum constant name, which
     * onFilterToggled turns back into a SkiingTechnique with valueOf.
     */
    private fun onSkiingTechniqueClick() {
        val classicSkiingTechnique =
            SkiingTechnique.CLASSIC.run {
                FilterItem(
                    resources.getString(R.string.classic),
                    name,
                    null,
                    -1,
                    null,
                )
            }.apply {
                setChecked(skiingTechniques?.contains(SkiingTechnique.CLASSIC) ?: false)
            }

        val skatingSkiingTechnique =
            SkiingTechnique.SKATING.run {
                FilterItem(
                    resources.getString(R.string.skating),
                    name,
                    null,
                    -1,
                    null,
                )
            }.apply {
                setChecked(skiingTechniques?.contains(SkiingTechnique.SKATING) ?: false)
            }

        ItemPickerFragment.newInstance(
            listOf(classicSkiingTechnique, skatingSkiingTechnique),
            false,
            false,
        ).also { f ->
            if (!isFragmentUsable(this)) {
                // Returns from onSkiingTechniqueClick itself, not only from the lambda, when the
                // fragment cannot host the picker.
                return
            }

            // The fixed tag is how onFilterToggled tells this picker apart from the tag group
            // pickers.
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, f, "skiing_technique_picker")
                .addToBackStack(null)
                .commit()
        }
    }

    private fun onLastGroomingClick() {
        // Passes the current time and a range ending at the current time, starting from epoch 0.
        val picker = DatePickerFragment.newInstanceWithRange(
            Calendar.getInstance().timeInMillis,
            0L,
            Calendar.getInstance().timeInMillis
        )
        // Only the date is picked here; onDateSelected then opens the time picker.
        showDialog(picker, DatePickerFragment::class.java.name)
    }

    /**
     * Writes every field under the key onCreate reads, so restore and save must stay in step.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        BundleUtils.put(outState, "rating_info", ratingInfo)
        outState.putParcelable("season", ParcelableWrapper(season))
        outState.putStringArrayList(
            "selected_attributes",
            ArrayList<String>(
                selectedAttributes ?: emptyList()
            )
        )
        // Null is stored as 0, which the rest of the code already reads as unset.
        outState.putLong("last_grooming", lastGrooming ?: 0)
        outState.putString("category_id", categoryId)
        outState.putStringArrayList("skiing_technique", ArrayList(skiingTechniques?.map { it.name } ?: emptyList()))
        outState.putLong("temporary_last_grooming", temporaryLastGrooming ?: 0)
        BundleUtils.put(outState, "tour_path_summary", tourPathSummary)
        BundleUtils.put(outState, "tour_client_edit", tourClientEdit)
        BundleUtils.put(outState, "tour_metrics", metrics)
    }

    /**
     * The listener is notified first; then the local RatingInfo is rebuilt by copying it and
     * changing only the one rating. If ratingInfo were null it would stay null.
     */
    private fun onRatingChanged(ratingType: RatingType, rating: Int) {
        listener?.onRatingChanged(ratingType, rating)
        when (ratingType) {
            RatingType.EXPERIENCE -> ratingInfo = ratingInfo?.newBuilder()?.experience(rating)?.build()
            RatingType.LANDSCAPE -> ratingInfo = ratingInfo?.newBuilder()?.landscape(rating)?.build()
            RatingType.STAMINA -> ratingInfo = ratingInfo?.newBuilder()?.stamina(rating)?.build()
            RatingType.TECHNIQUE -> ratingInfo = ratingInfo?.newBuilder()?.technique(rating)?.build()
        }
    }

    private fun onSeasonSelected(season: Season) {
        listener?.onSeasonSelected(season)
        this.season = season
    }

    /**
     * Picker results are routed by the picker fragment's tag: the skiing technique picker or one
     * of the tag group pickers.
     */
    override fun onFilterToggled(
        fragment: ItemPickerFragment?,
        item: FilterItem?,
        isChecked: Boolean,
        selectedItems: List<FilterItem>?,
    ) {
        if (fragment?.tag == "skiing_technique_picker") {
            // The whole selection replaces the technique list instead of toggling one entry, then
            // the button text and the listener's WinterInfo are refreshed.
            skiingTechniques = selectedItems?.map { SkiingTechnique.valueOf(it.tag) }?.toMutableList() ?: ArrayList()
            skiingTechniqueButton?.setSubText(skiingTechniqueLabels?.joinToString(separator = ", "))
            updateWinterInfo()
        } else {
            // The picker's tag equals the tag of the button that opened it, so this finds that
            // button and shows the titles of all selected items.
            attributeContainer?.findViewWithTag<SelectionButton>(fragment?.tag)
                ?.apply { setSubText(selectedItems?.joinToString(", ") { it.title }) }

            val tag = item?.tag
            // Only the toggled item changes selectedAttributes: checking adds its name, unchecking
            // removes it; a null tag is ignored.
            if (isChecked && tag != null) {
                selectedAttributes?.add(tag)
            } else if (tag != null) {
                selectedAttributes?.remove(tag)
            }
            listener?.onAttributeToggled(item, isChecked)
        }
    }

    /**
     * The date is only held in temporaryLastGrooming; updateWinterInfo sends the unchanged
     * lastGrooming, because the final value needs the time step.
     */
    override fun onDateSelected(dialog: DatePickerFragment?, date: Long) {
        temporaryLastGrooming = date
        updateWinterInfo()

        // The time picker starts at the current hour and minute and follows the device's 24-hour
        // setting.
        val c = Calendar.getInstance()
        val hourOfDay = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        val picker = TimePickerFragment.newInstance(hourOfDay, minute, DateFormat.is24HourFormat(requireContext()))
        showDialog(picker, TimePickerFragment::class.java.name)
    }

    /**
     * Sets hour and minute on the picked date; seconds and milliseconds carry over from that date
     * value. Picking a date, then 14 and 30, yields 14:30 on that day.
     */
    override fun onTimeSelected(fragment: TimePickerFragment, hourOfDay: Int, minute: Int) {
        val c = Calendar.getInstance()
        c.timeInMillis = temporaryLastGrooming ?: 0
        c.set(Calendar.HOUR_OF_DAY, hourOfDay)
        c.set(Calendar.MINUTE, minute)
        lastGrooming = c.timeInMillis
        lastGroomingButton?.setSubText(
            dateFormatter.formatTime(lastGrooming ?: 0).formatWithFlags(dateFormatStyle)
        )
        updateWinterInfo()
    }

    /**
     * The stats view reports edits here; they are stored for saving and forwarded to the listener.
     */
    override fun onEditChanged(tourClientEdit: TourClientEdit) {
        this.tourClientEdit = tourClientEdit
        listener?.onTourClientEdited(tourClientEdit)
    }

    /**
     * Always sends a complete WinterInfo, so the listener never sees a partial update. A grooming
     * time of 0 is sent as no timestamp; otherwise it is converted to an ISO 8601 string.
     */
    private fun updateWinterInfo() {
        listener?.let {
            it.onWinterInfoChanged(
                WinterInfo.builder()
                    .crossCountrySkiingTechniques(skiingTechniques?.toSet() ?: emptySet())
                    .lastGrooming(lastGrooming?.takeIf { it != 0L }?.let { ts -> TimestampUtils.iso8601Timestamp(ts) })
                    .build()
            )
        }
    }

    /**
     * Splits the summary duration, read as minutes, into days, hours and minutes. For 1590:
     * floor(1590 / 1440) = 1 day, floor(1590 / 60 % 24) = floor(2.5) = 2 hours, 1590 % 60 = 30
     * minutes. A missing summary gives 0, 0, 0.
     */
    private fun showDurationPicker(summary: TourPathSummary?) {
        val days: Int = summary?.let { floor(it.duration / (60 * 24)).toInt() } ?: 0
        val hours: Int = summary?.let { floor(it.duration / 60 % 24).toInt() } ?: 0
        val minutes: Int = summary?.let { (it.duration % 60).toInt() } ?: 0
        DurationPickerDialog().also {
            // The dialog is shown first, then given its ranges, the stats view as listener and the
            // preset values; the same tag is used to find it again in onCreateView.
            showDialog(it, "duration_picker")
            it.setHourRange(0, 24)
            it.setDayRange(0, 300)
            tourStatsView?.let { view -> it.setListener(view) }
        }.also {
            it.setSelectedValues(days, hours, minutes)
        }
    }

    /**
     * The stats view holds the duration edit, so the result is passed straight to it.
     */
    override fun onDurationSelected(dialog: DurationPickerDialog, days: Int, hours: Int, minutes: Int) {
        tourStatsView?.onDurationSelected(dialog, days, hours, minutes)
    }

    /**
     * Builds the fragment with arguments that onCreate reads on first start.
     */
    companion object Factory {
        @JvmStatic
        fun create(ooi: OoiDetailed): TourDetailsEditFragment {
            return TourDetailsEditFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.details)
                    // The category id may be null, in which case no tag groups or winter views are
                    // loaded.
                    putString("category_id", ooi.category?.id)

                    // Only tours get ratings, attributes, season, winter info, summary, metrics
                    // and client edit; other types carry just the title and category.
                    if (ooi.type == OoiType.TOUR) {
                        val tour: Tour? = ooi as? Tour
                        BundleUtils.put(this, "rating_info", tour?.ratingInfo)
                        // Property names become the initially selected attribute names matched
                        // against tag names.
                        tour?.properties?.map { property -> property.name }?.let {
                            putStringArrayList("selected_attributes", ArrayList(it))
                        }
                        putParcelable("season", ParcelableWrapper(tour?.season))
                        tour?.winterInfo?.let { winterInfo ->
                            winterInfo.crossCountrySkiingTechniques?.let { techniques ->
                                putStringArrayList("skiing_technique", ArrayList(techniques.map { it.name }))
                            }
                            // The ISO 8601 grooming timestamp is stored as epoch milliseconds, the
                            // form onCreate expects.
                            winterInfo.lastGrooming?.let { ts ->
                                putLong("last_grooming", TimestampUtils.millisFromIso8601Timestamp(ts))
                            }
                        }
                        tour?.path?.meta?.summary?.let { summary ->
                            BundleUtils.put(this, "tour_path_summary", summary)
                        }
                        tour?.metrics?.let { metrics ->
                            BundleUtils.put(this, "tour_metrics", metrics)
                        }
                        tour?.clientEdit?.let { tourClientEdit ->
                            BundleUtils.put(this, "tour_client_edit", tourClientEdit)
                        }
                    }
                }
            }
        }
    }
}
