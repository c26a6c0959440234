/*
 * Builds a ski resort report by appending views to the container, in this order: an optional
 * data-time line, business hours, a top snow block, a base snow block, lifts, then slopes. Each
 * later section starts with a divider and a padded header TextView. Its rows come from three
 * helpers that wrap SelectionButton or SlopeRowView and hand them to addViewToContainer. The
 * distance formatter is the only state shared between methods: handle stores it and addSlopeRow
 * reads it. The companion decides applicability and creates instances with a title resource.
 */
package ooi.detail

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import app.extensions.initLayoutParams
import app.format.FormattedText
import app.format2.DistanceFormatter
import app.format2.FormatterFactory
import app.log.ViewHelpers.addDivider
import app.log.ViewHelpers.addHeaderDescriptionOnly
import app.views.SlopeRowView
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import de.geomobile.tourinfo.R

/**
 * Shows data for ski resorts.
 */
class SkiResortInfoFragment : OoiDetailFragment() {

    /**
     * Written by handle and read by addSlopeRow. While it is null, slope rows are still added but
     * are never bound to their lengths.
     */
    private var formatter: DistanceFormatter? = null

    /**
     * Sections are appended to the container in call order, so moving a block here moves it on
     * screen. A section adds nothing, not even its divider, when its source object is null or when
     * all of its guard values are zero or empty.
     */
    override fun handle(skiResort: SkiResort) {
        // requireView() means handle may only run once the fragment's view exists. The distance,
        // measurement and text formatters all come from this one factory. Only the distance
        // formatter is kept in a field.
        val formatterFactory = FormatterFactory.create(requireView().context)
        formatter = formatterFactory.createDistanceFormatter()
        val measurementFormatter = formatterFactory.createMeasurementFormatter()
        val textFormatter = formatterFactory.createTextFormatter()

        // These margins pad every section header. Each header's bottom padding is 0, so the header
        // sits directly on top of its first row.
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val verticalMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)

        // Without a transmission time, no date line is shown. The formatted date becomes the value
        // inside the snow_report_from string.
        skiResort.transmissionTime?.let { transmissionTime ->
            // 131092: numeric date with year
            val formattedDate = textFormatter.formatTextWith(transmissionTime).formatWithFlags(131092)
            val transmissionTimeTV = TextView(context)
            transmissionTimeTV.initLayoutParams()
            transmissionTimeTV.setPadding(
                horizontalMargin,
                verticalMargin,
                horizontalMargin,
                0
            )
            transmissionTimeTV.text = FormattedText.createFromResource(requireContext(), R.string.snow_report_from)
                .setValue(formattedDate)
                .build()
            // This line is added without a divider above it, unlike the sections that follow.
            addViewToContainer(transmissionTimeTV, MATCH_PARENT, WRAP_CONTENT)
        }

        // Business hours go through the same header helper as the description fragment, with an
        // extra final false argument that those calls do not pass.
        skiResort.texts?.businessHours?.let {
            addHeaderDescriptionOnly(requireContext(), container, R.string.businessHours, it, false)
        }

        if (skiResort.snowInfo != null) {

            // Any one of three conditions is enough to show the top block: total snow above 0,
            // fresh snow above 0, or a non-empty quality. For example, snowfallTotalTop 0 with
            // snowfallTop 5 shows the block, and its snow height row is formatted from 0.
            if (skiResort.snowInfo.snowfallTotalTop > 0 || skiResort.snowInfo.snowfallTop > 0 || skiResort.snowInfo.snowQualityTop.isNotEmpty()) {

                addDivider(requireContext(), container)

                // Snow at top
                val topTV = TextView(context)
                topTV.initLayoutParams()
                topTV.text = resources.getString(R.string.top)
                topTV.setPadding(horizontalMargin, verticalMargin, horizontalMargin, 0)

                addViewToContainer(topTV, MATCH_PARENT, WRAP_CONTENT)

                // The snow height row is added whenever the block is shown, so it can carry a
                // formatted zero total.
                addValueRow(
                    resources.getString(R.string.snowHeight),
                    measurementFormatter.formatSnow(skiResort.snowInfo.snowfallTotalTop)
                )

                // Fresh snow of 0 or less shows the dash string instead of a formatted amount, so
                // this row is always present in the block.
                if (skiResort.snowInfo.snowfallTop > 0) {
                    addValueRow(
                        resources.getString(R.string.freshSnow),
                        measurementFormatter.formatSnow(skiResort.snowInfo.snowfallTop)
                    )
                } else {
                    addValueRow(
                        resources.getString(R.string.freshSnow),
                        resources.getString(R.string.text_dash)
                    )
                }

                // The let only skips null. If the block is shown because of a snowfall value, an
                // empty quality string still produces a row with an empty value.
                skiResort.snowInfo?.snowQualityTop?.let {
                    addValueRow(
                        resources.getString(R.string.snowQuality),
                        it
                    )
                }

                // This row appears only when a last snowfall date exists. It is formatted with the
                // same flags as the transmission date.
                skiResort.snowInfo?.lastSnowfall?.let { lastSnowfall ->
                    val formattedDate = textFormatter.formatTextWith(lastSnowfall).formatWithFlags(131092)
                    addValueRow(
                        resources.getString(R.string.lastSnowfall),
                        formattedDate
                    )
                }
            }

            // Snow at base
            if (skiResort.snowInfo.snowfallTotalBase > 0 || skiResort.snowInfo.snowfallBase > 0 || skiResort.snowInfo.snowQualityBase.isNotEmpty()) {

                // The base block is checked independently of the top block, so either, both or
                // neither can appear. It follows the same row order as the top block but has no
                // last snowfall row.
                addDivider(requireContext(), container)

                val baseTV = TextView(context)
                baseTV.initLayoutParams()
                baseTV.text = resources.getString(R.string.bottom)
                baseTV.setPadding(horizontalMargin, verticalMargin, horizontalMargin, 0)

                addViewToContainer(baseTV, MATCH_PARENT, WRAP_CONTENT)

                addValueRow(
                    resources.getString(R.string.snowHeight),
                    measurementFormatter.formatSnow(skiResort.snowInfo.snowfallTotalBase)
                )

                // For example, snowfallTotalBase 30 with snowfallBase 0 shows the block with a
                // formatted 30 for snow height and the dash for fresh snow.
                if (skiResort.snowInfo.snowfallBase > 0) {
                    addValueRow(
                        resources.getString(R.string.freshSnow),
                        measurementFormatter.formatSnow(skiResort.snowInfo.snowfallBase)
                    )
                } else {
                    addValueRow(
                        resources.getString(R.string.freshSnow),
                        resources.getString(R.string.text_dash)
                    )
                }

                // As in the top block, any non-null quality adds a row here.
                skiResort.snowInfo?.snowQualityBase?.let {
                    addValueRow(
                        resources.getString(R.string.snowQuality),
                        it
                    )
                }
            }
        }

        if (skiResort.liftsInfo != null) {
            // Lifts
            if (skiResort.liftsInfo.gondolaTotal > 0 || skiResort.liftsInfo.cabinTotal > 0 || skiResort.liftsInfo.chairTotal > 0 || skiResort.liftsInfo.dragTotal > 0 || skiResort.liftsInfo.conveyorBeltTotal > 0 || skiResort.liftsInfo.railwayTotal > 0) {

                // The lifts section needs at least one type with a total above 0. After that, each
                // type adds a row only if its own total is above 0, so a closed-out type with
                // total 0 gets no row even when others appear.
                addDivider(requireContext(), container)

                val liftsTV = TextView(context)
                liftsTV.initLayoutParams()
                liftsTV.text = resources.getString(R.string.lifts)
                liftsTV.setPadding(
                    horizontalMargin,
                    verticalMargin,
                    horizontalMargin,
                    0
                )

                addViewToContainer(liftsTV, MATCH_PARENT, WRAP_CONTENT)

                // Each lift row puts an open-of-total string into snippet_open_percent for the
                // visible value. It builds the same nesting with accessibility_x_outof_y for the
                // description. With gondolaOpen 3 and gondolaTotal 5, both inner strings receive
                // "3" as first and "5" as second, and only their templates differ.
                if (skiResort.liftsInfo.gondolaTotal > 0) {
                    addLiftRow(
                        resources.getString(R.string.lifts_gondola),
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.rate_first_second)
                                    .setFirst(skiResort.liftsInfo.gondolaOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.gondolaTotal.toString())
                                    .build()
                            ).build(),
                        R.drawable.ic_gondola,
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.accessibility_x_outof_y)
                                    .setFirst(skiResort.liftsInfo.gondolaOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.gondolaTotal.toString())
                                    .build()
                            ).build()
                    )
                }
                // Same nesting as the gondola row, using the cabin open and total counts and the
                // aerial tram icon.
                if (skiResort.liftsInfo.cabinTotal > 0) {
                    addLiftRow(
                        resources.getString(R.string.lifts_cabin),
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.rate_first_second)
                                    .setFirst(skiResort.liftsInfo.cabinOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.cabinTotal.toString())
                                    .build()
                            ).build(),
                        R.drawable.ic_aerial_tram,
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.accessibility_x_outof_y)
                                    .setFirst(skiResort.liftsInfo.cabinOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.cabinTotal.toString())
                                    .build()
                            ).build()
                    )
                }
                // Chair lifts follow the same pattern and use the chairlift icon.
                if (skiResort.liftsInfo.chairTotal > 0) {
                    addLiftRow(
                        resources.getString(R.string.lifts_chair),
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.rate_first_second)
                                    .setFirst(skiResort.liftsInfo.chairOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.chairTotal.toString())
                                    .build()
                            ).build(),
                        R.drawable.ic_chairlift,
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.accessibility_x_outof_y)
                                    .setFirst(skiResort.liftsInfo.chairOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.chairTotal.toString())
                                    .build()
                            ).build()
                    )
                }

                // Drag lifts follow the same pattern and use the T-bar icon.
                if (skiResort.liftsInfo.dragTotal > 0) {
                    addLiftRow(
                        resources.getString(R.string.lifts_drag),
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.rate_first_second)
                                    .setFirst(skiResort.liftsInfo.dragOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.dragTotal.toString())
                                    .build()
                            ).build(),
                        R.drawable.ic_tbar,
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.accessibility_x_outof_y)
                                    .setFirst(skiResort.liftsInfo.dragOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.dragTotal.toString())
                                    .build()
                            ).build()
                    )
                }

                // Conveyor belts follow the same pattern and use their own icon.
                if (skiResort.liftsInfo.conveyorBeltTotal > 0) {
                    addLiftRow(
                        resources.getString(R.string.lifts_conveyorBelt),
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.rate_first_second)
                                    .setFirst(skiResort.liftsInfo.conveyorBeltOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.conveyorBeltTotal.toString())
                                    .build()
                            ).build(),
                        R.drawable.ic_conveyor_belt,
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.accessibility_x_outof_y)
                                    .setFirst(skiResort.liftsInfo.conveyorBeltOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.conveyorBeltTotal.toString())
                                    .build()
                            ).build()
                    )
                }

                // Railway counts follow the same pattern and use the funicular icon. This is the
                // last lift row.
                if (skiResort.liftsInfo.railwayTotal > 0) {
                    addLiftRow(
                        resources.getString(R.string.lifts_railway),
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.rate_first_second)
                                    .setFirst(skiResort.liftsInfo.railwayOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.railwayTotal.toString())
                                    .build()
                            ).build(),
                        R.drawable.ic_funicular,
                        FormattedText.createFromResource(requireContext(), R.string.snippet_open_percent)
                            .setValue(
                                FormattedText.createFromResource(requireContext(), R.string.accessibility_x_outof_y)
                                    .setFirst(skiResort.liftsInfo.railwayOpen.toString())
                                    .setSecondValue(skiResort.liftsInfo.railwayTotal.toString())
                                    .build()
                            ).build()
                    )
                }
            }
        }

        if (skiResort.slopesInfo != null) {
            // Slopes
            if (skiResort.slopesInfo.blueLengthTotal > 0 || skiResort.slopesInfo.redLengthTotal > 0 || skiResort.slopesInfo.blackLengthTotal > 0 || skiResort.slopesInfo.lengthTotal > 0) {

                // The slopes section appears when any of the three colored totals, or the general
                // lengthTotal, is above 0.
                addDivider(requireContext(), container)

                val slopesTV = TextView(context)
                slopesTV.initLayoutParams()
                slopesTV.text = resources.getString(R.string.skiruns)
                slopesTV.setPadding(
                    horizontalMargin,
                    verticalMargin,
                    horizontalMargin,
                    0
                )

                addViewToContainer(slopesTV, MATCH_PARENT, WRAP_CONTENT)

                // Blue, red and black lengths map to EASY, MODERATE and DIFFICULT. Each slope row
                // passes the open length first and the total second, and is added only if its own
                // total is above 0.
                if (skiResort.slopesInfo.blueLengthTotal > 0) {
                    addSlopeRow(
                        DifficultyLabel.EASY,
                        skiResort.slopesInfo.blueLengthOpen,
                        skiResort.slopesInfo.blueLengthTotal
                    )
                }

                if (skiResort.slopesInfo.redLengthTotal > 0) {
                    addSlopeRow(
                        DifficultyLabel.MODERATE,
                        skiResort.slopesInfo.redLengthOpen,
                        skiResort.slopesInfo.redLengthTotal
                    )
                }

                if (skiResort.slopesInfo.blackLengthTotal > 0) {
                    addSlopeRow(
                        DifficultyLabel.DIFFICULT,
                        skiResort.slopesInfo.blackLengthOpen,
                        skiResort.slopesInfo.blackLengthTotal
                    )
                }

                // The general length pair gets its own row, labeled UNKNOWN, after the colored
                // rows. It is not a sum of the colored rows.
                if (skiResort.slopesInfo.lengthTotal > 0) {
                    addSlopeRow(
                        DifficultyLabel.UNKNOWN,
                        skiResort.slopesInfo.lengthOpen,
                        skiResort.slopesInfo.lengthTotal
                    )
                }
            }
        }
    }

    /**
     * Appends a full-width SelectionButton with the title, a start icon and a visible value. The
     * value carries a separate accessibility description, which lets the spoken text differ from
     * the displayed one.
     */
    fun addLiftRow(
        title: String,
        value: String?,
        @DrawableRes startImage: Int,
        a11YText: String?
    ) {
        val row = SelectionButton(context)
        row.applyDefaultStyle()
        row.textSize = 16f
        row.text = title
        row.setStartImage(startImage)
        row.setValueWithDescription(value, a11YText)

        // The divider is made transparent only when the fragment still has a context. Otherwise
        // the button keeps the divider set by applyDefaultStyle.
        context?.let {
            row.dividerColor = ColorDrawable(ContextCompat.getColor(it, R.color.oa_transparent))
        }

        addViewToContainer(row, MATCH_PARENT, WRAP_CONTENT)
    }

    /**
     * Uses the same row styling as addLiftRow but has no icon and no separate accessibility text.
     * A null value is passed straight to valueText.
     */
    fun addValueRow(
        title: String,
        value: String?
    ) {
        val row = SelectionButton(context)
        row.applyDefaultStyle()
        row.textSize = 16f
        row.text = title
        row.valueText = value

        context?.let {
            row.dividerColor = ColorDrawable(ContextCompat.getColor(it, R.color.oa_transparent))
        }

        addViewToContainer(row, MATCH_PARENT, WRAP_CONTENT)
    }

    /**
     * Appends one SlopeRowView for a difficulty, binding the open and total lengths through the
     * distance formatter that handle stored. Rows are padded horizontally by text_margin and have
     * no vertical padding.
     */
    fun addSlopeRow(
        difficulty: DifficultyLabel,
        done: Int,
        total: Int
    ) {
        val r = SlopeRowView(requireContext())
        r.setDifficulty(difficulty)
        // Binding is skipped while the formatter is null, so calling this before handle has run
        // adds a row that shows only its difficulty.
        formatter?.let {
            r.bind(
                done,
                total,
                it
            )
        }
        val padding = resources.getDimensionPixelSize(R.dimen.text_margin)
        r.setPadding(
            padding,
            0,
            padding,
            0
        )

        addViewToContainer(r, MATCH_PARENT, WRAP_CONTENT)
    }

    companion object {

        /**
         * The is check smart-casts detailed to SkiResort for the field reads. Any one of the five
         * fields being non-null makes the fragment applicable.
         */
        @JvmStatic
        fun isApplicable(detailed: OoiDetailed): Boolean = (detailed is SkiResort)
                && (detailed.transmissionTime != null || detailed.texts?.businessHours != null || detailed.slopesInfo != null || detailed.liftsInfo != null || detailed.snowInfo != null)

        @JvmStatic
        fun newInstance(): SkiResortInfoFragment = SkiResortInfoFragment().apply {
            // The title resource is stored under module_title_id, the same argument key that
            // DescriptionFragment uses.
            arguments = Bundle().apply { putInt("module_title_id", R.string.currentInfos) }
        }
    }
}
