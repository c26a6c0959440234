/*
 * A card that inflates view_progress_button into itself and shows a PercentageView next to a text
 * label. Init sets default colour resources, which setColors can replace. setPercentage passes the
 * same integer to both the view and the label, and the label text comes from the percent formatter
 * of FormatterFactory.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.cardview.widget.CardView
import de.geomobile.tourinfo.R
import app.format2.FormatterFactory

class ProgressIndicatorButton(context: Context, attrs: AttributeSet? = null) :
    CardView(context, attrs) {

    private lateinit var percentageView: PercentageView
    private lateinit var percentageLabel: TextView

    init {
        // With attachToRoot set to true, the layout becomes this card's children and root is the
        // card itself, so the lookups search the inflated views.
        val root = LayoutInflater.from(context).inflate(R.layout.view_progress_button, this, true)

        percentageView = root.findViewById(R.id.percentage_view) as PercentageView
        percentageView.setColorOne(R.color.progress_button_color_one)
        percentageView.setColorTwo(R.color.progress_button_color_two)

        percentageLabel = root.findViewById(R.id.percentage) as TextView
    }

    fun setColors(@ColorRes colorOne: Int, @ColorRes colorTwo: Int) {
        percentageView.setColorOne(colorOne)
        percentageView.setColorTwo(colorTwo)
    }

    fun setPercentage(percentage: Int) {
        percentageView.setPercentage(percentage)
        percentageLabel.text =
            FormatterFactory.create(context)
                .createPercentFormatter().withIntValue(percentage).formatDefault()
    }
}
