/*
 * Lets the user edit a signpost's pole component types and two pole measures, and reports each
 * choice through SelectionCallback. Each choice is made in an AlertDialogFragment, and the
 * dialog's tag is set to a PoleComponent or PoleMeasure name. When a button in that dialog is
 * clicked, onButtonClick uses the tag to pick the matching apply method. Picking a component first
 * loads its list from PlatformDataViewModel, showing a progress dialog in the meantime. The chosen
 * index is kept in selectionCache, which survives recreation through onSaveInstanceState, so a
 * dialog reopened later preselects the last choice.
 */
package app.edit

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.dialog2.AlertDialogFragment
import app.extensions.observeOnce
import app.format.FormattedText
import app.format2.DistanceFormatter
import app.format2.FormatterFactory
import app.units.ConverterFactory
import app.view.inflate.LayoutHolder
import app.viewmodel.PlatformDataViewModel
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R
import kotlin.math.roundToInt
import units2.UnitSystem

/**
 * Offers various (predefined by the API) choices for a signpost.
 */
class EditSignpostFragment : MapModuleFragment(), AlertDialogFragment.ButtonClickListener {

  @BaseFragment.Delegate
  var callback: SelectionCallback? = null

  private lateinit var poleUnit: String
  /**
   * True when the resolved unit system is IMPERIAL; it decides the input type of the measure
   * dialogs and whether entered values are converted.
   */
  private var isImperial = false
  private lateinit var viewModel: PlatformDataViewModel
  private var loadingDialog: AlertDialogFragment? = null
  private lateinit var lengthFormatter: DistanceFormatter
  /**
   * Keyed by the plain enum names ("POLE", "DIAMETER", ...), which are also the dialog tags, so a
   * dialog's tag finds the button whose subtext it updates.
   */
  private val buttons: MutableMap<String, SelectionButton?> = mutableMapOf()

  /**
   * A small cache for the [AlertDialogFragment] indices, one item for each "row"
   * ([PoleComponent]/[PoleMeasure]).
   */
  private var selectionCache: Bundle = Bundle()

  /**
   * Notified after each applied selection; a null result means the value was cleared or could not
   * be read.
   */
  interface SelectionCallback {
    /**
     * @param which PoleComponent that was chosen.
     * @param result Selected PlatformDataObject.
     */
    fun onPlatformDataSelected(which: PoleComponent, result: PlatformDataObject?)

    /**
     * @param which [PoleMeasure] that was chosen.
     * @param result Selected length in integer units.
     */
    fun onLengthSelected(which: PoleMeasure, result: Int?)
  }

  /**
   * Components the user may set for a pole.
   */
  enum class PoleComponent {
    POLE, MOUNTING, FOOTING, REACHABILITY;

    companion object {
      fun allValues(): Array<PoleComponent> = arrayOf(POLE, MOUNTING, FOOTING, REACHABILITY)

      /**
       * Linear search by enum name; returns null for a null or unknown name, which is how
       * onButtonClick tells component dialogs from measure dialogs.
       */
      fun fromName(name: String?): PoleComponent? {
        for (k in values()) {
          if (k.name == name) {
            return k
          }
        }
        return null
      }
    }
  }

  enum class PoleMeasure {
    DIAMETER, LENGTH;

    companion object {
      fun allValues(): Array<PoleMeasure> = arrayOf(DIAMETER, LENGTH)

      /**
       * Same lookup as PoleComponent.fromName; component names such as "POLE" return null here.
       */
      fun fromName(name: String?): PoleMeasure? {
        for (k in values()) {
          if (k.name == name) {
            return k
          }
        }
        return null
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    viewModel = ViewModelProvider(this).get(PlatformDataViewModel::class.java)
    val formatterFactory = FormatterFactory.create(requireContext())
    // Used to format the measure subtexts; a second formatter from the same call only provides the
    // unit symbol shown in the measure button titles.
    lengthFormatter = formatterFactory.createDistanceFormatter()
    val converter = formatterFactory.createDistanceFormatter()
    poleUnit = converter.trimmedUnitSymbol()
    isImperial = formatterFactory.resolveUnitSystem() == UnitSystem.IMPERIAL
  }

  /**
   * Called by a button from the
   * [AlertDialogFragment].
   */
  override fun onButtonClick(dialog: AlertDialogFragment, buttonId: Int) {
    // The dialog is dismissed before its result is applied, whichever button was pressed.
    hideKeyboard()
    dialog.dismiss()

    // Component and measure names don't overlap, so at most one of the two apply methods matches
    // the tag.
    if (applyPlatformDataSelection(dialog, buttonId)) {
      return
    }

    applyLengthSelection(dialog, buttonId)
  }

  /**
   * Returns false without side effects if the tag is not a component name, or if the tags and
   * items are missing, of unequal length, or buttonId is out of range. Otherwise buttonId is the
   * item index, and tags and items run in parallel: with three loaded objects there are four
   * entries, and buttonId 2 yields the id and title of the second loaded object.
   */
  fun applyPlatformDataSelection(dialog: AlertDialogFragment, buttonId: Int): Boolean {
    val which = PoleComponent.fromName(dialog.tag) ?: return false
    val originalIds = dialog.tags ?: return false
    val currentLabels = dialog.items ?: return false
    if (originalIds.size != currentLabels.size) {
      return false
    }

    if (buttonId < 0 || buttonId >= currentLabels.size) {
      return false
    }

    // retrieve the selected platform data object, reset if invalid or "None" was chosen
    val dataObject = PlatformDataObject.builder().id(originalIds[buttonId])
        .title(dialog.items?.get(buttonId)).build().let {
          // Index 0 is the "not specified" entry added in onPlatformDataLoaded, so picking it, or
          // building an object that is not valid, reports null and clears the subtext.
          return@let if (it.isValid && buttonId > 0) it else null
        }

    // update the corresponding button
    buttons[dialog.getTag()]?.setSubText(dataObject?.title)

    callback?.onPlatformDataSelected(which, dataObject)

    // update the selection cache (it's okay let android handle this as it will store only integers)
    dialog.tag?.let { selectionCache.putInt(it, buttonId) }

    return true
  }

  /**
   * Returns false only when the tag is not a measure name. Every other button is treated as
   * handled, but only the positive button changes anything.
   */
  fun applyLengthSelection(dialog: AlertDialogFragment, buttonId: Int): Boolean {
    val which = PoleMeasure.fromName(dialog.tag) ?: return false

    // for now, simply listen to the positive button
    if (buttonId != DialogInterface.BUTTON_POSITIVE) {
      return true
    }

    // ok, try to read a number from the input; expect the users will enter user-friendly numbers
    // and not something like "1/4"
    // this value will always be in metric units
    val value = dialog.getTextInputResult()?.toDoubleOrNull()?.let {
      // intern conversion
      if (isImperial) {
        // In imperial mode the input is taken as inches and converted, so 2.5 passes through
        // inchesToMillimeters before rounding. In metric mode the value is used as entered, so
        // 12.6 becomes 13.
        ConverterFactory.lengthConverter().inchesToMillimeters(it)
      } else {
        it
      }
    }?.roundToInt()

    // update the subtext
    val valueString = if (value == null) null else lengthFormatter.formatRainfallDepth(value)
    // Text that does not parse gives a null value, which clears the subtext and reports null to
    // the callback.
    buttons[dialog.getTag()]?.setSubText(valueString)

    callback?.onLengthSelected(which, value)

    // update the selection cache (it's okay let android handle this as it will store only integers)
    dialog.tag?.let { selectionCache.putInt(it, buttonId) }

    return true
  }

  /**
   * Any existing progress dialog is dismissed first, so repeated calls with true never stack
   * dialogs, and false only dismisses.
   */
  fun setLoading(loading: Boolean) {
    loadingDialog?.dismissAllowingStateLoss()
    if (loading) {
      loadingDialog = AlertDialogFragment.builder().setProgress(true).create()
      loadingDialog?.let { showDialog(it, null) }
    }
  }

  /**
   * Shows progress until the data arrives. The key is passed along so the loaded list is shown
   * under the right tag and cache entry.
   */
  fun observeSignpostData(
    key: PoleComponent,
    data: LiveData<List<PlatformDataObject>>,
  ) {
    setLoading(true)
    // Observation is bound to viewLifecycleOwner rather than the fragment, so it is tied to the
    // current view.
    data.observeOnce(viewLifecycleOwner) { onPlatformDataLoaded(key, it) }
  }

  /**
   * Choose pole.
   */
  private fun onPoleClick(v: View) {
    observeSignpostData(PoleComponent.POLE, viewModel.getPoles())
  }

  /**
   * Choose mounting.
   */
  private fun onMountingClick(v: View) {
    observeSignpostData(PoleComponent.MOUNTING, viewModel.getMountings())
  }

  /**
   * Choose footing.
   */
  private fun onFootingClick(v: View) {
    observeSignpostData(PoleComponent.FOOTING, viewModel.getFootings())
  }

  /**
   * Choose reachability.
   */
  private fun onReachabilityClick(v: View) {
    observeSignpostData(PoleComponent.REACHABILITY, viewModel.getReachabilities())
  }

  /**
   * Enter pole diameter.
   */
  private fun showDiameterPicker(v: View, title: String) {
    // Metric input accepts signed whole numbers, while imperial input accepts decimals, since
    // fractional inches are expected there.
    showDialog(
        AlertDialogFragment.builder()
            .setTextInput(true)
            .setTextInputHint(title)
            .setTextInputType(
                if (isImperial) {
                  InputType.TYPE_NUMBER_FLAG_DECIMAL
                } else {
                  InputType.TYPE_NUMBER_FLAG_SIGNED
                } or InputType.TYPE_CLASS_NUMBER,
            )
            .setPositiveButton(getString(R.string.assume))
            .setNeutralButton(getString(R.string.cancel))
            .create(),
        PoleMeasure.DIAMETER.name,
    )
  }

  /**
   * Enter pole length.
   */
  private fun showLengthPicker(v: View, title: String) {
    showDialog(
        AlertDialogFragment.builder()
            .setTextInput(true)
            .setTextInputHint(title)
            .setTextInputType(
                if (isImperial) {
                  InputType.TYPE_NUMBER_FLAG_DECIMAL
                } else {
                  InputType.TYPE_NUMBER_FLAG_SIGNED
                } or InputType.TYPE_CLASS_NUMBER,
            )
            .setPositiveButton(getString(R.string.assume))
            .setNeutralButton(getString(R.string.cancel))
            .create(),
        PoleMeasure.LENGTH.name,
    )
  }

  /**
   * A null list is taken as a failed load. The view model is cleared and a toast is shown instead
   * of a dialog.
   */
  private fun onPlatformDataLoaded(
    signpostDataKey: PoleComponent,
    resultData: List<PlatformDataObject>?,
  ) {
    setLoading(false)
    if (resultData == null) {
      viewModel.clear()
      Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
      return
    }

    // inject the item "None", using a mutable list
    val items: MutableList<String> = resultData.asSequence().map(PlatformDataObject::getTitle)
        .toMutableList()
    items.add(0, this.getString(R.string.notSpecified))
    // same for the ids below
    val ids: MutableList<String?> = resultData.asSequence().map(PlatformDataObject::getId)
        .toMutableList()
    // A null id is placed at index 0 so the ids stay aligned with the titles after the "not
    // specified" entry is inserted.
    ids.add(0, null)

    // try pick a selected entry...

    // if this fragment was called with a selection...
    val initialObject: PlatformDataObject? =
      arguments?.let { BundleUtils.getPlatformDataObject(it, signpostDataKey.name) }
    // The selection is chosen in this order: the cached index from an earlier choice, then the
    // position of the object passed in the arguments, then 0.
    var selectedIndex = when {
      selectionCache.containsKey(signpostDataKey.name) -> {
        // ... take the item from the cache ...
        selectionCache.getInt(signpostDataKey.name, 0)
      }

      initialObject != null -> {
        // ... take the item which matches the given called object (if any) ...
        ids.indexOfFirst { it == initialObject.id }
      }

      else -> {
        // ... none given, so just take the None-entry
        0
      }
    }
    // fall back to the None-entry if the id wasn't found
    if (selectedIndex == -1) {
      // indexOfFirst gives -1 when the argument's id is not among the loaded ids, so the "not
      // specified" entry is selected instead.
      selectedIndex = 0
    }

    showDialog(
        AlertDialogFragment.builder()
            .setSingleChoiceItems(items, selectedIndex)
            .setPositiveButton(getString(R.string.ok))
            .setCancelable(true)
            .setTags(ids.map { it.orEmpty() })
            .create(),
        signpostDataKey.name,
    )
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {

    val layoutHolder =
      LayoutHolder.inflate(R.layout.fragment_edit_facility_signpost_module, inflater, container)
    setupToolbar(layoutHolder.findView(R.id.toolbar) as Toolbar?)

    // pole button
    (layoutHolder.findView(R.id.btn_pole) as SelectionButton?)
      ?.apply {
        setOnClickListener(this@EditSignpostFragment::onPoleClick)
        // The literal keys match the enum names used as dialog tags.
        buttons["POLE"] = this
      }

    // mounting button
    (layoutHolder.findView(R.id.btn_mounting) as SelectionButton?)
      ?.apply {
        setOnClickListener(this@EditSignpostFragment::onMountingClick)
        buttons["MOUNTING"] = this
      }

    // footing button
    (layoutHolder.findView(R.id.btn_footing) as SelectionButton?)
      ?.apply {
        setOnClickListener(this@EditSignpostFragment::onFootingClick)
        buttons["FOOTING"] = this
      }

    // reachability button
    (layoutHolder.findView(R.id.btn_reachability) as SelectionButton?)
      ?.apply {
        setOnClickListener(this@EditSignpostFragment::onReachabilityClick)
        buttons["REACHABILITY"] = this
      }

    (layoutHolder.findView(R.id.btn_diameter) as SelectionButton?)
      ?.apply {
        // The same title is used for the button text and as the input hint of the dialog it opens.
        val title = FormattedText.createFromResource(requireContext(), R.string.diameter_unit)
            .setUnit(poleUnit)
            .build()
        setText(title)
        setOnClickListener {
          showDiameterPicker(it, title)
        }
        buttons["DIAMETER"] = this
      }

    (layoutHolder.findView(R.id.btn_length) as SelectionButton?)
      ?.apply {
        val title = FormattedText.createFromResource(requireContext(), R.string.polelength_unit)
            .setUnit(poleUnit)
            .build()
        setText(title)
        setOnClickListener {
          showLengthPicker(it, title)
        }
        buttons["LENGTH"] = this
      }

    // update the button subtext's with received information
    arguments?.let {

      buttons["POLE"]?.subText =
        BundleUtils.getPlatformDataObject(it, PoleComponent.POLE.name)
            ?.title

      buttons["MOUNTING"]?.subText =
        BundleUtils.getPlatformDataObject(it, PoleComponent.MOUNTING.name)
            ?.title

      buttons["FOOTING"]?.subText =
        BundleUtils.getPlatformDataObject(it, PoleComponent.FOOTING.name)
            ?.title

      buttons["REACHABILITY"]?.subText =
        BundleUtils.getPlatformDataObject(it, PoleComponent.REACHABILITY.name)
            ?.title

      // newInstance stores 0 when a measure is unknown, so only positive values produce a subtext.
      arguments?.getInt(PoleMeasure.DIAMETER.name)
          ?.takeIf { it > 0 }?.let {
            buttons[PoleMeasure.DIAMETER.name]?.subText =
              lengthFormatter.formatRainfallDepth(it)
          }

      arguments?.getInt(PoleMeasure.LENGTH.name)
          ?.takeIf { it > 0 }?.let {
            buttons[PoleMeasure.LENGTH.name]?.subText =
              lengthFormatter.formatRainfallDepth(it)
          }
    }

    // Runs after the buttons are set up. A saved cache replaces the empty one, otherwise the
    // current cache is kept.
    selectionCache = savedInstanceState?.getBundle("local_selection_cache") ?: selectionCache

    return layoutHolder.root.also(this::markInitialized)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Dismisses any progress dialog so it does not remain after the view is gone.
    setLoading(false)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Saved under the key that onCreateView reads back.
    outState.putBundle("local_selection_cache", selectionCache)
  }

  companion object {

    /**
     * @param facility Facility used for pre-filling the values (null values are possible
     * i.e. when the information is not available).
     */
    @JvmStatic
    fun newInstance(facility: Facility): EditSignpostFragment {
      // Argument keys are the enum names, the same ones onCreateView and onPlatformDataLoaded
      // read. Missing component types are passed to BundleUtils.put as null.
      val args = Bundle()
      args.putInt("module_title_id", R.string.signpost)
      BundleUtils.put(args, PoleComponent.POLE.name, facility.signpostInfo?.pole?.poleType)
      BundleUtils.put(args, PoleComponent.FOOTING.name, facility.signpostInfo?.pole?.footingType)
      BundleUtils.put(args, PoleComponent.MOUNTING.name, facility.signpostInfo?.pole?.mountingType)
      BundleUtils.put(
        args,
        PoleComponent.REACHABILITY.name,
        facility.signpostInfo?.reachabilityType,
      )
      // A missing diameter or length is stored as 0, which onCreateView treats as not set.
      args.putInt(PoleMeasure.DIAMETER.name, facility.signpostInfo?.pole?.diameter ?: 0)
      args.putInt(PoleMeasure.LENGTH.name, facility.signpostInfo?.pole?.length ?: 0)
      return EditSignpostFragment().apply {
        arguments = args
      }
    }
  }

}
