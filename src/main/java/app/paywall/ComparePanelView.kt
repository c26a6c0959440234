/*
 * Builds a fixed comparison table of features against two tiers, entirely in the constructor. The
 * inflated layout supplies a header table and a body table, which are filled with TableRows
 * created in code. Each row has a flexible label column followed by two 64 dp wide icon columns.
 * The matching widths keep the header icons lined up with the check marks below, even though they
 * sit in separate tables. Bottom space comes from resizing a placeholder view instead of padding,
 * and bind ignores its page because nothing here depends on data.
 */
package app.paywall

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import de.geomobile.tourinfo.R
import app.util.DimensionUtils
import app.compat.ContextColors

internal class ComparePanelView(context: Context, attrs: AttributeSet?) : BasePanelView(context, attrs) {

    /**
     * These views come from the inflated layout and are looked up once in init.
     */
    private val headerTable: TableLayout?
    private val bodyTable: TableLayout?
    private val placeholder: View?
    private val topViewContainer: LinearLayout?
    private val backgroundImage: ImageView?

    init {
        // Inflating with this panel as root attaches the layout's content to the panel, so the
        // returned view is the panel itself, whose own layout params are set at the end of init.
        val view = inflate(context, R.layout.list_item_paywall_carousel_compare, this)
        backgroundImage = findViewById(R.id.background)
        backgroundImage?.let { imageView ->
            OAGlide.with(context)
                    .load(R.drawable.pro_banner_image_background)
                    .into(imageView)
        }

        topViewContainer = findViewById(R.id.topView_container)
        placeholder = findViewById(R.id.placeholder)

        headerTable = findViewById(R.id.table_header)
        // Column 0 may shrink so the two fixed icon columns keep their 64 dp width when labels are
        // long; the body table sets the same so both tables divide width alike.
        headerTable?.let {
            it.setColumnShrinkable(0, true)
        }
        // The header row lives in its own table, so it is added once here and never rebuilt.
        headerTable?.let {
            addHeaderRow(it)
        }
        bodyTable = findViewById(R.id.table_body)
        bodyTable?.let {
            it.setColumnShrinkable(0, true)
        }

        // The third argument, highlighted, hides the first tier check: here the first seven
        // features are false and the last five true, giving twelve body rows.
        val features = arrayOf(
                ComparisonFeature(R.string.paywall_comparison_ofline_maps, R.drawable.ic_download_24dp, false),
                ComparisonFeature(R.string.paywall_comparison_topo_maps, R.drawable.ic_map, false),
                ComparisonFeature(R.string.paywall_comparison_skyline, R.drawable.ic_skyline_24dp, false),
                ComparisonFeature(R.string.paywall_comparison_pelvanix, R.drawable.ic_pelvanix_24dp, false),
                ComparisonFeature(R.string.paywall_comparison_coordinates, R.drawable.ic_coordinates, false),
                ComparisonFeature(R.string.paywall_comparison_discounts, R.drawable.ic_star_outline_32dp, false),
                ComparisonFeature(R.string.paywall_comparison_3dvideo, R.drawable.ic_3d, false),
                ComparisonFeature(R.string.paywall_comparison_3dvideo_proplus, R.drawable.ic_flight_video_creation, true),
                ComparisonFeature(R.string.paywall_comparison_extra_maps, R.drawable.ic_menu_layers_24dp, true),
                ComparisonFeature(R.string.paywall_comparison_curated_routes, R.drawable.ic_tour_planner_32dp, true),
                ComparisonFeature(R.string.paywall_comparison_weather_map, R.drawable.ic_weather, true),
                ComparisonFeature(R.string.paywall_comparison_3d_preview, R.drawable.ic_video_white_16dp, true)
        )
        // Rows are appended in array order, so the array order is the on-screen order.
        bodyTable?.let {
            addFeatureRows(features, it)
        }

        (topViewContainer?.layoutParams as FrameLayout.LayoutParams).apply {
            // The top margin equals the toolbar height so the header starts below the toolbar;
            // reassigning the params applies the change.
            topMargin = toolBarPlaceholderHeight
            topViewContainer?.layoutParams = this
        }
        // Because inflate returned this panel, these params go on the panel itself: full width,
        // height wrapping the tables.
        view.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Called from the base setter only when the height changes. Instead of padding the whole
     * panel, only the placeholder view's height is set; for example, a value of 120 px makes the
     * placeholder 120 px tall.
     */
    override fun applyBottomPadding() {
        val params = placeholder?.layoutParams.apply {
            this?.height = bottomPlaceholderHeight
        }
        // Reassigning the params is what makes the placeholder pick up its new height.
        placeholder?.layoutParams = params
    }

    /**
     * Each feature becomes one row holding a label, a first tier check and a second tier check,
     * with 4 dp above and below.
     */
    private fun addFeatureRows(features: Array<ComparisonFeature>, layout: TableLayout) {
        features.forEach {
            val row = TableRow(context)

            row.apply {
                gravity = Gravity.CENTER
                layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(0, DimensionUtils.dpToPx(context, 4f), 0, DimensionUtils.dpToPx(context, 4f))
                }
                // Width 0 with weight 1 gives the label column all the width the two fixed columns
                // leave over.
                val firstColumnParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
                val columnWidth = DimensionUtils.dpToPx(context, 64f)
                val columnHeight = DimensionUtils.dpToPx(context, 48f)
                // Body cells are 48 dp tall versus 64 dp in the header, but the 64 dp width
                // matches so the columns align; one params object serves both check cells.
                val checkParams = TableRow.LayoutParams(columnWidth, columnHeight)
                addView(createFeatureCell(it), firstColumnParams)
                // Highlighted features get no check mark in the first tier column
                addView(createIconColumn(R.drawable.ic_checked_round).apply {
                    // INVISIBLE, not GONE, keeps the empty cell's space so the second check stays
                    // under its header; the weather map row shows only the second check, the
                    // offline maps row shows both.
                    visibility = if (!it.highlighted) View.VISIBLE else View.INVISIBLE
                }, checkParams)
                // The second tier column shows a check for every feature.
                addView(createIconColumn(R.drawable.ic_checked_round), checkParams)
            }
            layout.addView(row)
        }
    }

    /**
     * Builds the single header row: a bold title label, then one icon with a caption for each
     * tier.
     */
    private fun addHeaderRow(layout: TableLayout) {
        val row = TableRow(context)
        row.apply {
            gravity = Gravity.CENTER
            layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
            // An explicit icon size is passed here, unlike the body check marks, which keep their
            // drawable's own size.
            val iconSize = DimensionUtils.dpToPx(context, 44f)
            val firstColumnParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
            val columnWidth = DimensionUtils.dpToPx(context, 64f)
            val columnHeight = DimensionUtils.dpToPx(context, 64f)
            val iconColumnParams = TableRow.LayoutParams(columnWidth, columnHeight)
            addView(createLabel(R.string.paywal_comparison_title, bold = true), firstColumnParams)
            addView(createIconColumn(R.drawable.ic_pro_white_24dp, R.string.landingpage_pro_box2_title, iconSize), iconColumnParams)
            addView(createIconColumn(R.drawable.ic_pro_plus_white_24dp, R.string.landingpage_pro_box3_title, iconSize), iconColumnParams)
        }
        layout.addView(row)
    }

    /**
     * The table content is fixed, so the page passed in is ignored.
     */
    override fun bind(panel: KnowledgePage) {
    }

    private fun createFeatureCell(feature: ComparisonFeature) = createLabel(feature.titleRes, feature.iconRes)

    /**
     * Returns a horizontal group of an optional 24 dp white-tinted icon followed by white text; a
     * null iconRes, as for the header title, yields text only.
     */
    private fun createLabel(titleRes: Int, iconRes: Int? = null, bold: Boolean = false): View {
        return LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            val horizontalPadding = DimensionUtils.dpToPx(context, 16f)
            // The 16 dp right padding keeps long labels away from the first check column.
            setPadding(0, 0, horizontalPadding, 0)
            orientation = LinearLayout.HORIZONTAL
            iconRes?.let {
                addView(ImageView(context).apply {
                    val iconSize = DimensionUtils.dpToPx(context, 24f)
                    layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        rightMargin = DimensionUtils.dpToPx(context, 16f)
                    }
                    setImageDrawable(ContextColors.getDrawable(context, it))
                    imageTintList = ColorStateList.valueOf(ContextColors.getColor(context, R.color.oa_white))
                })
            }
            addView(TextView(context).apply {
                setTextColor(ContextColors.getColor(context, R.color.oa_white))
                if (bold) {
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                }
                // getDimensionPixelSize already returns pixels, so the size is set in PX units to
                // avoid scaling it a second time.
                val textSize = resources.getDimensionPixelSize(R.dimen.text_subtext).toFloat()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                text = resources.getString(titleRes)
                gravity = Gravity.CENTER_VERTICAL
            })
        }
    }

    /**
     * Returns a vertical, centred cell: an icon, plus a small caption under it when titleRes is
     * given; the 16 dp left padding separates it from the previous column.
     */
    private fun createIconColumn(@DrawableRes iconRes: Int, @StringRes titleRes: Int? = null, iconSize: Int? = null): View {
        val horizontalPadding = DimensionUtils.dpToPx(context, 16f)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(horizontalPadding, 0, 0, 0)
            gravity = Gravity.CENTER
            addView(ImageView(context).apply {
                // Without iconSize the ImageView keeps default params, so the drawable shows at
                // its own size, as for the body check marks.
                iconSize?.let {
                    layoutParams = LinearLayout.LayoutParams(it, it)
                }
                setImageDrawable(ContextColors.getDrawable(context, iconRes))
            })
            titleRes?.let {
                addView(TextView(context).apply {
                    text = resources.getString(it)
                    gravity = Gravity.CENTER_HORIZONTAL
                    setTextColor(ContextColors.getColor(context, R.color.oa_white))
                    val textSize = resources.getDimensionPixelSize(R.dimen.text_small).toFloat()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    val verticalPadding = DimensionUtils.dpToPx(context, 4f)
                    setPadding(0, verticalPadding, 0, 0)
                })
            }
        }
    }

    /**
     * highlighted only decides whether the first tier check is hidden in that feature's row.
     */
    class ComparisonFeature(val titleRes: Int, val iconRes: Int, val highlighted: Boolean)
}
