/*
 * Builds and shows a configurable Material dialog as a DialogFragment whose whole configuration
 * travels in the fragment arguments. The nested Builder collects options and writes them into a
 * Bundle under the FACTORY keys, onCreate reads that Bundle back into fields, and onCreateDialog
 * turns those fields into a MaterialDialog. The dialog body is one of: a plain, single-choice or
 * multi-choice list; a text input; or a progress view. User actions are reported twice, first to
 * an overridable hook and then to an optional delegate listener. Checkbox state and typed text
 * stay in fields that callers read through the getters after the dialog closes.
 */
package app.dialog2

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice

import com.zendelix.showcase.framework.BaseFragment

import app.log.VibrationHelper

import de.geomobile.tourinfo.R

/**
 * Flexible Alert Dialog.
 *
 *
 * You can create more advanced UI by extending this class ...
 *
 *
 * But **NOTE** to put import (external parameters like content of a text field)
 * or export (user response like dialog result) attributes to the arguments!
 */
open class AlertDialogFragment : BaseDialogFragment() {

    /**
     * Title, message and button labels; a null label leaves that part of the dialog out.
     */
    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var neutralButton: String? = null
    private var negativeButton: String? = null
    /**
     * Falls back to the arguments when the field is null, so callers can read the items even
     * before onCreate has copied them.
     */
    var items: Array<String>? = null
        get() = field ?: getArguments()?.getStringArray(KEY_ITEMS)
        private set
    /**
     * One flag per item; when non-null, the list is shown as a multi-choice list.
     */
    private var checkedItems: BooleanArray? = null
    /**
     * Index for a single-choice list, or NO_ITEM_CHECKED when the list is not single-choice.
     */
    private var checkedItem = 0
    /**
     * Free caller data passed through the arguments and handed back by extras(); the dialog never
     * displays it. Like items, it falls back to the arguments until onCreate sets it.
     */
    var tags: Array<String>? = null
        get() = field ?: getArguments()?.getStringArray(KEY_TAGS)
        private set
    private var cancelable = false
    private var cancelableOnTouchOutside = false
    private var autoDismissOnSingleChoice = false
    private var textInput = false
    private var textInputHint: String = ""
    private var textInputType = 0
    private var progress = false
    private var hasCheckbox = false
    private var checkboxText: String = ""
    /**
     * Starts from the arguments and is then updated by the checkbox toggle callback;
     * isCheckboxChecked() reads it.
     */
    private var checkboxChecked = false
    private var bottomSheet = false

    @BaseFragment.Delegate
    private var buttonListener: ButtonClickListener? = null

    @BaseFragment.Delegate
    private var selectionListener: SelectionListener? = null

    /**
     * Stays null until the user types, then holds the latest text.
     */
    private var textInputResult: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Builder is the only path shown that sets arguments, so a fragment constructed
        // directly fails here.
        val arguments = arguments
            ?: throw IllegalArgumentException("AlertDialogFragment has to be created via its Builder")

        title = arguments.getString(KEY_TITLE)
        message = arguments.getString(KEY_MESSAGE)
        positiveButton = arguments.getString(KEY_BUTTON_POSITIVE)
        neutralButton = arguments.getString(KEY_BUTTON_NEUTRAL)
        negativeButton = arguments.getString(KEY_BUTTON_NEGATIVE)
        items = arguments.getStringArray(KEY_ITEMS)
        checkedItems = arguments.getBooleanArray(KEY_CHECKED_ITEMS)
        // Builder.toBundle always writes this key, so the 0 default applies only to a Bundle made
        // some other way.
        checkedItem = arguments.getInt(KEY_CHECKED_ITEM)
        tags = arguments.getStringArray(KEY_TAGS)
        // Defaults here match the Builder defaults, so a Bundle that lacks a key behaves like an
        // untouched Builder.
        cancelable = arguments.getBoolean(KEY_CANCELABLE, true)
        cancelableOnTouchOutside = arguments.getBoolean(KEY_CANCELABLE_ON_TOUCH_OUTSIDE, true)
        autoDismissOnSingleChoice = arguments.getBoolean(KEY_AUTO_DISMISS_ON_SINGLE_CHOICE, true)
        textInput = arguments.getBoolean(KEY_TEXT_INPUT, false)
        // Bundle.getString with a default also returns the default when the stored value is null,
        // so an unset Builder hint arrives here as an empty string.
        textInputHint = arguments.getString(KEY_TEXT_INPUT_HINT, "")
        textInputType = arguments.getInt(KEY_TEXT_INPUT_TYPE, InputType.TYPE_CLASS_TEXT)
        progress = arguments.getBoolean(KEY_PROGRESS, false)
        hasCheckbox = arguments.getBoolean(KEY_CHECKBOX, false)
        checkboxText = arguments.getString(KEY_CHECKBOX_TEXT, "")
        checkboxChecked = arguments.getBoolean(KEY_CHECKBOX_CHECKED, false)
        bottomSheet = arguments.getBoolean(KEY_BOTTOM_SHEET, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // A bottom sheet with WRAP_CONTENT when requested; otherwise the library's standard dialog
        // behavior.
        val dialogBehavior = if (bottomSheet) BottomSheet(LayoutMode.WRAP_CONTENT) else MaterialDialog.DEFAULT_BEHAVIOR
        val dialog = MaterialDialog(context, dialogBehavior).apply {
            cancelable(this@AlertDialogFragment.cancelable)
            cancelOnTouchOutside(this@AlertDialogFragment.cancelableOnTouchOutside)
        }

        // DialogFragment applies its own cancelable flag to its dialog. Setting it here keeps it
        // equal to the MaterialDialog setting, so the fragment does not override the value passed
        // above.
        setCancelable(cancelable)

        title?.let {
            dialog.title(text = it)
        }

        // In progress mode the message is shown inside the progress layout further down, so it is
        // not also set as the dialog message.
        if (!progress) {
            message?.let { message ->
                dialog.message(text = message)
            }
        }

        // Each button calls the subclass hook first, then the delegate. The delegate gets the
        // DialogInterface BUTTON_* constant, which is negative, while list taps pass an item index
        // of 0 or more through the same `which` parameter.
        positiveButton?.let { text ->
            dialog.positiveButton(text = text) {
                onButtonClicked(WhichButton.POSITIVE)
                buttonListener?.onButtonClick(this, DialogInterface.BUTTON_POSITIVE)
            }
        }

        neutralButton?.let { text ->
            dialog.neutralButton(text = text) {
                onButtonClicked(WhichButton.NEUTRAL)
                buttonListener?.onButtonClick(this, DialogInterface.BUTTON_NEUTRAL)
            }
        }

        negativeButton?.let { text ->
            dialog.negativeButton(text = text) {
                onButtonClicked(WhichButton.NEGATIVE)
                buttonListener?.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE)
            }
        }

        // Only a neutral or negative button triggers the strong vibration; a dialog with just a
        // positive button stays silent.
        if (neutralButton != null || negativeButton != null) {
            VibrationHelper.vibrateStrong(dialog.context)
        }

        // The checkbox is added only when it is enabled and its text is non-empty. Toggling writes
        // straight into checkboxChecked.
        if (hasCheckbox && checkboxText.isNotEmpty()) dialog.checkBoxPrompt(
            text = checkboxText,
            isCheckedDefault = checkboxChecked,
            onToggle = { isChecked -> checkboxChecked = isChecked }
        )

        // Lists take priority over text input and progress: the `?:` branch runs only when items
        // is null. Among lists, multi-choice wins over single-choice, and a plain list is the
        // fallback.
        items?.let { items ->
            if (hasCheckedItems()) {
                // Turns the flag array into selected indices. For example, [true, false, true]
                // becomes [0, 2]. On every change, onMultiChoice and the delegate receive the
                // current selection.
                dialog.listItemsMultiChoice(items = items.asList(), initialSelection = checkedItems?.toList()?.mapIndexedNotNull { index, b -> if (b) index else null }?.toIntArray()
                    ?: intArrayOf(), selection = { _, indices, texts ->
                    onMultiChoice(indices, texts.map { it.toString() })
                    selectionListener?.onSelectionChanged(this, indices)
                })
            } else if (hasValidCheckedItem()) {
                // With auto-dismiss on, the selection fires on tap and the dialog is dismissed
                // here. With it off, the library holds the callback until the positive button is
                // pressed. An initialSelection of -1, which setSingleChoiceItems allows, starts
                // with nothing selected.
                dialog.listItemsSingleChoice(items = items.asList(), initialSelection = checkedItem, waitForPositiveButton = !autoDismissOnSingleChoice, selection = { _, index, item ->
                    onItemSelected(index, item.toString())
                    buttonListener?.onButtonClick(this, index)

                    if (autoDismissOnSingleChoice) dialog.dismiss()
                })
            } else {
                // A plain list reports the tapped index through both the item hook and the button
                // delegate.
                dialog.listItems(items = items.asList(), selection = { _, index, item ->
                    onItemSelected(index, item.toString())
                    buttonListener?.onButtonClick(this, index)
                })
            }
        } ?: textInput.let { input ->
            if (input) {
                // waitForPositiveButton = false updates textInputResult on every edit instead of
                // only on confirm. allowEmpty = false keeps the positive action unavailable while
                // the field is empty.
                dialog.input(hint = textInputHint, inputType = textInputType, waitForPositiveButton = false, allowEmpty = false) { _, text ->
                    textInputResult = text.toString()
                }
            } else if (progress) {
                // Progress mode inflates its own layout and shows the message there. If there is
                // no message, the text view is hidden rather than left blank.
                val view = LayoutInflater.from(dialog.context).inflate(R.layout.alert_dialog_layout_progress, null)

                val progressMessage: TextView = view.findViewById(R.id.progress_message)
                if (message != null) {
                    progressMessage.text = message
                    progressMessage.visibility = View.VISIBLE
                } else {
                    progressMessage.visibility = View.GONE
                }

                dialog.customView(view = view, scrollable = false)
            }
        }

        // The dialog is shown before it is handed back to DialogFragment.
        dialog.show()

        return dialog
    }

    /**
     * Hook for subclasses; onDismiss calls it after the fragment's own dismiss handling.
     */
    open fun onDismissed() {
        // Override me
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissed()
    }

    /**
     * Receives the library's WhichButton, while ButtonClickListener receives the DialogInterface
     * int for the same click.
     */
    open fun onButtonClicked(which: WhichButton) {
        // Override me
    }

    /**
     * NO_ITEM_CHECKED yields false. With 3 items, -1 and 0..2 yield true and 3 yields false. A
     * null items list counts as size 0, so every index of 0 or more yields false.
     */
    fun hasValidCheckedItem(): Boolean {
        return checkedItem != Int.MIN_VALUE && checkedItem < (items?.size ?: 0)
    }

    /**
     * Only non-null is checked; the Builder has already ensured the size matches items.
     */
    fun hasCheckedItems() = checkedItems != null

    open fun onItemSelected(index: Int, text: String) {
        // Override me
    }

    open fun onMultiChoice(which: IntArray, texts: List<String>) {
        // Override me
    }

    /**
     * Meaningful after the user interacts; before that it returns the value from the arguments.
     */
    fun isCheckboxChecked() = checkboxChecked

    /**
     * Null if the dialog had no text input or the user typed nothing.
     */
    fun getTextInputResult() = textInputResult

    fun extras(): Array<String>? = tags

    /**
     * `which` is a DialogInterface BUTTON_* constant for buttons, or an item index for
     * single-choice and plain-list taps.
     */
    interface ButtonClickListener {
        fun onButtonClick(dialog: AlertDialogFragment, which: Int)
    }

    interface SelectionListener {
        /**
         * Called on every multi-choice change with the full current selection, not just the item
         * that changed.
         */
        fun onSelectionChanged(dialog: AlertDialogFragment, selectedIndices: IntArray)
    }

    /**
     * Every option here maps one-to-one to a Bundle key in toBundle and a read in onCreate. A new
     * option needs all three plus a key constant.
     */
    class Builder {
        private var title: String? = null
        private var message: String? = null
        private var positiveButton: String? = null
        private var neutralButton: String? = null
        private var negativeButton: String? = null
        private var items: Array<String>? = null
        private var checkedItems: BooleanArray? = null
        /**
         * Starts as the sentinel, so a Builder without setSingleChoiceItems never produces a
         * single-choice list.
         */
        private var checkedItem = NO_ITEM_CHECKED
        private var tags: Array<String>? = null

        private var cancelable = true
        private var cancelableOnTouchOutside = true
        private var autoDismissOnSingleChoice = true
        private var textInput = false
        /**
         * Nullable here; a null value is stored in the Bundle and read back as an empty string.
         */
        private var textInputHint: String? = null
        private var textInputType = InputType.TYPE_CLASS_TEXT
        private var progress = false

        private var checkbox = false
        private var checkboxChecked = false
        private var checkboxText: String = ""

        private var bottomSheet: Boolean = false

        fun setItems(items: List<String>): Builder = setItems(items.toTypedArray())

        /**
         * Resets checkedItem so that an earlier single-choice call does not turn this into a
         * single-choice list.
         */
        fun setItems(items: Array<String>): Builder {
            this.items = items
            checkedItem = NO_ITEM_CHECKED
            return this
        }

        fun setItems(items: List<String>, checkedItems: BooleanArray): Builder = setItems(items.toTypedArray(), checkedItems)

        /**
         * The fields are assigned before validation, so a size mismatch (for example 3 items and 2
         * flags) throws after this Builder's state has already changed.
         */
        fun setItems(items: Array<String>, checkedItems: BooleanArray): Builder {
            this.items = items
            this.checkedItems = checkedItems
            checkedItem = NO_ITEM_CHECKED
            if (items == null || checkedItems == null || checkedItems.size != items.size) {
                throw IllegalArgumentException("Items and checkedItems must not be null and have same size")
            }
            return this
        }

        fun setSingleChoiceItems(items: List<String>, checkedItem: Int): Builder = setSingleChoiceItems(items.toTypedArray(), checkedItem)

        /**
         * Accepts -1 as "nothing selected" and 0 up to size-1. For example, with 3 items, 3 or -2
         * throws.
         */
        fun setSingleChoiceItems(items: Array<String>, checkedItem: Int): Builder {
            this.items = items
            this.checkedItem = checkedItem
            if (checkedItem < -1 || checkedItem >= items.size) {
                throw IllegalArgumentException("checkedItem must be in [0,items.length[ or -1 to indicate 'no checked item'")
            }
            return this
        }

        fun setTags(tags: List<String>): Builder = setTags(tags.toTypedArray())

        fun setTags(tags: Array<String>): Builder {
            this.tags = tags
            return this
        }

        /**
         * Only affects single-choice lists; see the selection handling in onCreateDialog.
         */
        fun setAutoDismissOnSingleChoice(autoDismissOnSingleChoice: Boolean): Builder {
            this.autoDismissOnSingleChoice = autoDismissOnSingleChoice
            return this
        }

        fun setBottomSheet(bottomSheet: Boolean): Builder {
            this.bottomSheet = bottomSheet
            return this
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setMessage(message: String?): Builder {
            this.message = message
            return this
        }

        fun setPositiveButton(positiveButton: String?): Builder {
            this.positiveButton = positiveButton
            return this
        }

        fun setNeutralButton(neutralButton: String?): Builder {
            this.neutralButton = neutralButton
            return this
        }

        fun setNegativeButton(negativeButton: String?): Builder {
            this.negativeButton = negativeButton
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setCancelableOnTouchOutside(cancelableOnTouchOutside: Boolean): Builder {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside
            return this
        }

        /**
         * The checkbox is shown only if this flag is true and the checkbox text is non-empty.
         */
        fun setCheckBox(checkBox: Boolean): Builder {
            this.checkbox = checkBox
            return this
        }

        fun setCheckBoxChecked(checkBoxChecked: Boolean): Builder {
            this.checkboxChecked = checkBoxChecked
            return this
        }

        fun setCheckBoxText(checkBoxText: String): Builder {
            this.checkboxText = checkBoxText
            return this
        }

        /**
         * Takes effect only when there are no items and text input is off, because of the branch
         * order in onCreateDialog.
         */
        fun setProgress(progress: Boolean): Builder {
            this.progress = progress
            return this
        }

        /**
         * Ignored when items are set, because lists take priority.
         */
        fun setTextInput(textInput: Boolean): Builder {
            this.textInput = textInput
            return this
        }

        fun setTextInputHint(textInputHint: String): Builder {
            this.textInputHint = textInputHint
            return this
        }

        fun setTextInputType(textInputType: Int): Builder {
            this.textInputType = textInputType
            return this
        }

        // The builder calls under the other names the screens use.
        fun title(title: String?) = setTitle(title)
        fun setHeadline(title: String?) = setTitle(title)
        fun message(message: String?) = setMessage(message)
        fun setText(message: String?) = setMessage(message)
        fun positiveButton(text: String?) = setPositiveButton(text)
        fun negativeButton(text: String?) = setNegativeButton(text)
        fun neutralButton(text: String?) = setNeutralButton(text)
        fun cancelable(cancelable: Boolean) = setCancelable(cancelable)
        fun cancelableOnTouchOutside(cancelable: Boolean) = setCancelableOnTouchOutside(cancelable)
        fun canceledOnTouchOutside(cancelable: Boolean) = setCancelableOnTouchOutside(cancelable)
        fun items(items: List<String>) = setItems(items)
        fun setItemsList(items: List<String>) = setItems(items)
        fun setMultiChoiceItems(items: List<String>, checkedItems: BooleanArray) = setItems(items, checkedItems)
        fun tags(tags: List<String>) = setTags(tags)
        fun itemTags(tags: List<String>) = setTags(tags)
        fun setTagsList(tags: List<String>) = setTags(tags)
        fun extras(tags: Array<String>) = setTags(tags)
        fun closeOnItemClick(close: Boolean) = setAutoDismissOnSingleChoice(close)
        fun showProgress(progress: Boolean) = setProgress(progress)
        fun progress(progress: Boolean) = setProgress(progress)
        fun showCheckbox(checkbox: Boolean) = setCheckBox(checkbox)
        fun setCheckbox(checkbox: Boolean) = setCheckBox(checkbox)
        fun setCheckboxText(text: String) = setCheckBoxText(text)
        /**
         * Each call returns a new fragment with a fresh Bundle, so one Builder can produce several
         * independent dialogs.
         */
        fun build() = create()

        fun create(): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            // The configuration goes into the arguments rather than fields, so it comes back
            // through onCreate when the fragment is recreated.
            fragment.arguments = toBundle()
            return fragment
        }

        /**
         * Writes every option, including nulls and defaults. onCreate therefore always finds each
         * key the Builder knows about.
         */
        fun toBundle() = Bundle().apply {
            putString(KEY_TITLE, title)
            putString(KEY_MESSAGE, message)
            putString(KEY_BUTTON_POSITIVE, positiveButton)
            putString(KEY_BUTTON_NEUTRAL, neutralButton)
            putString(KEY_BUTTON_NEGATIVE, negativeButton)
            putStringArray(KEY_ITEMS, items)
            putBooleanArray(KEY_CHECKED_ITEMS, checkedItems)
            putInt(KEY_CHECKED_ITEM, checkedItem)
            putStringArray(KEY_TAGS, tags)
            putBoolean(KEY_CANCELABLE, cancelable)
            putBoolean(KEY_CANCELABLE_ON_TOUCH_OUTSIDE, cancelableOnTouchOutside)
            putBoolean(KEY_AUTO_DISMISS_ON_SINGLE_CHOICE, autoDismissOnSingleChoice)
            putBoolean(KEY_TEXT_INPUT, textInput)
            putString(KEY_TEXT_INPUT_HINT, textInputHint)
            putInt(KEY_TEXT_INPUT_TYPE, textInputType)
            putBoolean(KEY_PROGRESS, progress)
            putBoolean(KEY_CHECKBOX, checkbox)
            putString(KEY_CHECKBOX_TEXT, checkboxText)
            putBoolean(KEY_CHECKBOX_CHECKED, checkboxChecked)
            putBoolean(KEY_BOTTOM_SHEET, bottomSheet)
        }
    }

    companion object FACTORY {
        /**
         * Sentinel for "no single-choice selection". It is chosen outside the range
         * setSingleChoiceItems accepts, so it cannot be confused with -1 or a real index.
         */
        private const val NO_ITEM_CHECKED = Int.MIN_VALUE
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_BUTTON_POSITIVE = "positive_button"
        private const val KEY_BUTTON_NEUTRAL = "neutral_button"
        private const val KEY_BUTTON_NEGATIVE = "negative_button"
        private const val KEY_ITEMS = "items"
        private const val KEY_CHECKED_ITEM = "checked_item"
        private const val KEY_CHECKED_ITEMS = "checked_items"
        private const val KEY_TAGS = "tags"
        /**
         * Bundle key strings; onCreate and toBundle must use the same key for each option.
         */
        private const val KEY_CANCELABLE = "_cancelable"
        private const val KEY_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside"
        private const val KEY_AUTO_DISMISS_ON_SINGLE_CHOICE = "auto_dismiss_on_single_choice"
        private const val KEY_TEXT_INPUT = "text_input"
        private const val KEY_TEXT_INPUT_HINT = "text_input_hint"
        private const val KEY_TEXT_INPUT_TYPE = "text_input_type"
        private const val KEY_PROGRESS = "progress"

        private const val KEY_CHECKBOX = "checkbox"
        private const val KEY_CHECKBOX_TEXT = "checkbox_text"
        private const val KEY_CHECKBOX_CHECKED = "checkbox_checked"
        private const val KEY_BOTTOM_SHEET = "bottom_sheet"

        /**
         * Three equivalent entry points, each returning a new Builder.
         */
        @JvmStatic
        fun builder(): Builder = Builder()
        @JvmStatic
        fun newBuilder(): Builder = Builder()
        @JvmStatic
        fun create(): Builder = Builder()
    }

}
