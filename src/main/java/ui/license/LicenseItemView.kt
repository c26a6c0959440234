/*
 * A list row that inflates its radio button and title from a layout into itself when it is
 * constructed, and exposes setters for the checked state and the text.
 */
package ui.license

import android.content.Context
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import app.view.inflate.LayoutHolder
import de.geomobile.tourinfo.R

class LicenseItemView(context: Context) : LinearLayout(context) {

    lateinit var radioButton: RadioButton
    lateinit var itemTitleView: TextView

    init {
        inflateViews(context)
    }

    /**
     * Called from init; both lateinit views must be assigned here before setRadioButton or setText
     * is used, or those setters throw.
     */
    fun inflateViews(context: Context) {
        val layoutHolder = LayoutHolder.inflateWithContext(R.layout.view_license_list, context, this)
        radioButton = layoutHolder.findView(R.id.checkbox) as RadioButton
        itemTitleView = layoutHolder.findView(R.id.textview) as TextView
    }

    fun setRadioButton(checked: Boolean) {
        radioButton.isChecked = checked
    }

    fun setText(text: CharSequence?) {
        itemTitleView.text = text
    }
}
