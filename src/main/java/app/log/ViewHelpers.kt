package app.log

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import app.dialog2.BaseDialogFragment
import app.extensions.ViewUtils
import app.extensions.isFragmentUsable
import app.image.ImageRequests
import app.util.DimensionUtils
import app.util.DisplayMetricsHolder
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView
import com.zendelix.showcase.framework.AdMobHelper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.AdMobView
import de.geomobile.tourinfo.R
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Helpers regarding Androids view system: View sizing and colors.
 */
object ViewHelpers {

    /**
     * Returns true if the supplied context is in landscape orientation.
     */
    @JvmStatic
    fun isLandscape(context: Context): Boolean {
        // Undefined or square orientations count as not landscape.
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Width of the side pane: 38.2% of the display width.
     */
    @JvmStatic
    fun getPaneWidth(context: Context): Int = (
        context.resources.displayMetrics.widthPixels * 0.382f
    ).roundToInt()

    @JvmStatic
    fun isTabletLayout(activity: Activity): Boolean {
        val appConfig = OAApplication.getServices(activity)

        return if (appConfig != null) {
            // With services present, tablet layout needs landscape plus one more condition. When
            // split screen is enabled, that condition is that the app is not a tablet app;
            // otherwise it is that tablet layout is enabled.
            if (isLandscape(activity) && (if (isSplitScreenEnabled(activity)) !appConfig.isTabletApp() else appConfig.isTabletLayoutEnabled())) {
                true
            } else false
        } else {
            // Without services, landscape plus the split-screen resource flag is enough, and
            // multi-window mode still rules it out.
            if (isLandscape(activity) && isInSplitScreen(activity)) true else false
        }
    }

    @JvmStatic
    fun isInSplitScreen(activity: Activity): Boolean = isSplitScreenEnabled(activity)

    fun isSplitScreenEnabled(activity: Activity?): Boolean {
        if (activity != null) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24+ multi-window mode turns split screen off even when the resource flag
                // is true. isInMultiWindowMode does not exist below API 24, so older devices use
                // the flag alone.
                !activity.isInMultiWindowMode && activity.resources.getBoolean(R.bool.use_split_screen)
            } else {
                activity.resources.getBoolean(R.bool.use_split_screen)
            }
        }
        return false
    }

    /**
     * Half the difference between display and window width, or 0 without tablet layout.
     */
    @JvmStatic
    fun getSplitScreenGap(activity: Activity): Int {
        // Outside tablet layout the gap is 0, whatever the window size.
        if (!isTabletLayout(activity)) {
            return 0
        }
        val displayHelper = DisplayMetricsHolder.from(activity)
        // abs makes the result independent of which width is larger. Example: display 2560, window
        // 1280 gives 640. Integer division drops the half pixel of an odd difference.
        return abs(displayHelper.getDisplayWidth() - displayHelper.getWindowWidth()) / 2
    }

    /**
     * Applies padding for two column layout on tablets.
     */
    @JvmStatic
    fun applyPanePadding(activity: Activity?, view: View?, isLandscape: Boolean? = null) {
        if (activity != null && view != null) {
            // A non-null isLandscape replaces only the second orientation check. isTabletLayout
            // still reads the configuration's orientation itself.
            val paneWidth = if (isTabletLayout(activity) && (isLandscape ?: ViewHelpers.isLandscape(activity)))
                // Half the pane width goes on each side. Example: a 1920 px wide display gives a
                // pane of round(733.44) = 733, so each side gets 366 px.
                getPaneWidth(activity) / 2
            else 0

            // Top and bottom padding are always reset to 0. Outside tablet landscape the
            // horizontal padding also drops to 0, undoing an earlier call.
            view.setPadding(paneWidth, 0, paneWidth, 0)
        }
    }

    /**
     * Sets the layout width to the width of the pane and applies the gravity.
     */
    @JvmStatic
    fun setWidthToPane(view: View, contentGravity: Int) {
        val layoutParams = applyGravity(view, contentGravity)
        layoutParams.width = getPaneWidth(view.context)
        // Assigning the params back makes the view request a new layout. Changing the fields alone
        // would not.
        view.layoutParams = layoutParams
    }

    /**
     * Sets the layout width to the display width minus the pane and applies the gravity.
     */
    @JvmStatic
    fun setWidthMinusPane(view: View, contentGravity: Int) {
        val layoutParams = applyGravity(view, contentGravity)
        val activitySize = view.context.resources.displayMetrics.widthPixels
        // Example: 1080 - 413 = 667. Together with setWidthToPane the two widths fill the display
        // exactly.
        layoutParams.width = activitySize - getPaneWidth(view.context)
        view.layoutParams = layoutParams
    }

    /**
     * Sets a layout width and always applies match parent
     */
    @JvmStatic
    fun setMatchParentWidth(view: View, contentGravity: Int) {
        val layoutParams = applyGravity(view, contentGravity)
        layoutParams.width = MATCH_PARENT
        view.layoutParams = layoutParams
    }

    /**
     * Gravity is set only for FrameLayout, CoordinatorLayout and LinearLayout params. Other params
     * are returned untouched. The same object is returned, so the view must already have layout
     * params before callers write a width on it.
     */
    fun applyGravity(view: View, contentGravity: Int): ViewGroup.LayoutParams {
        val layoutParams = view.layoutParams
        if (layoutParams is FrameLayout.LayoutParams) {
            layoutParams.gravity = contentGravity
        } else if (layoutParams is CoordinatorLayout.LayoutParams) {
            layoutParams.gravity = contentGravity
        } else if (layoutParams is LinearLayout.LayoutParams) {
            layoutParams.gravity = contentGravity
        }
        return layoutParams
    }

    @JvmStatic
    fun createLabelViewFromResource(context: Context, @StringRes resId: Int): View {
        val text = context.resources.getString(resId)

        return createLabelView(context, text)
    }

    @JvmStatic
    fun createLabelView(context: Context, textToSet: String): View {
        val paddingVert = DimensionUtils.dpToPx(context, 6f)
        val paddingHori = DimensionUtils.dpToPx(context, 10f)

        val labelView = TextView(context)
        labelView.text = textToSet
        labelView.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        labelView.maxLines = 1
        labelView.setPadding(paddingHori, paddingVert, paddingHori, paddingVert)
        labelView.ellipsize = TextUtils.TruncateAt.END

        // The label style is applied after the settings above, so anything it sets wins over them.
        ViewUtils.applyLabelStyle(labelView)

        return labelView
    }

    /**
     * @param context the current context
     * @param keyRes  title
     * @param value   value text
     * @param startImageRes ID of the start image, if 0 no image is set
     * @param secondaryActionText secondary text passed along with the value
     * @return the created [SelectionButton] instance
     */
    @JvmStatic
    fun createSelectionButton(
        context: Context,
        keyRes: String,
        value: String,
        @DrawableRes startImageRes: Int = 0,
        secondaryActionText: String? = null,
    ): View {
        val button = SelectionButton(context, null, true)
        button.setNonClickable()
        button.setTextSize(16f)

        button.text = keyRes
        // A resource id of 0 means no start image.
        if (startImageRes != 0) {
            button.setStartImage(startImageRes)
        }

        button.setValueWithSecondaryText(value, secondaryActionText)
        button.setDividerColor(ColorDrawable(ContextCompat.getColor(context, R.color.oa_transparent)))

        return button
    }

    @JvmStatic
    fun setSnackbarTextColors(snackbar: Snackbar?, @ColorRes textColor: Int, @ColorRes actionTextColor: Int) {
        if (snackbar != null) {
            val view = snackbar.view

            if (view != null) {
                // The ids are looked up in the snackbar's view. Either lookup can return null, and
                // then that color is skipped.
                val text = view.findViewById<TextView>(R.id.snackbar_text)
                val action = view.findViewById<TextView>(R.id.snackbar_action)

                text?.setTextColor(ContextCompat.getColor(view.context, textColor))
                action?.setTextColor(ContextCompat.getColor(view.context, actionTextColor))
            }
        }
    }

    @JvmStatic
    fun setSnackbarMaxLines(snackbar: Snackbar?, maxLines: Int) {
        val view = snackbar?.view
        val text = view?.findViewById<TextView>(R.id.snackbar_text)
        text?.maxLines = maxLines
    }

    /**
     * Creates a horizontal, centered layout with the dark callout background.
     *
     * @param context the current [Context]
     * @return the created [LinearLayout]
     */
    @JvmStatic
    fun createCalloutLayout(
        context: Context,
    ): LinearLayout {
        val calloutLayout = LinearLayout(context)
        calloutLayout.orientation = LinearLayout.HORIZONTAL
        calloutLayout.gravity = Gravity.CENTER
        calloutLayout.setBackgroundResource(R.drawable.dark_callout)

        return calloutLayout
    }

    /**
     * Creates a vertical divider view of 1dp x 20dp. Must be added to a parent view manually.
     *
     * @param context the current [Context]
     * @return the divider view instance
     */
    @JvmStatic
    fun createVerticalDivider(
        context: Context,
    ): View {
        val divider = View(context)
        // Plain ViewGroup params of 1dp by 20dp. A parent may convert them when the divider is
        // added.
        divider.layoutParams = ViewGroup.LayoutParams(
            DimensionUtils.dpToPx(context, 1f),
            DimensionUtils.dpToPx(context, 20f)
        )
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_d7))

        return divider
    }

    @JvmStatic
    fun makeProgressSnackbar(
        context: Context,
        container: View,
        label: String,
        showProgress: Boolean,
        bottomMargin: Int = 0,
    ): Snackbar {
        // LENGTH_INDEFINITE keeps the snackbar up until the caller dismisses it or replaces it.
        val snackbar = Snackbar.make(
            container,
            label,
            Snackbar.LENGTH_INDEFINITE
        )
        setSnackbarTextColors(
            snackbar,
            R.color.oa_white,
            R.color.oa_white
        )

        // The snackbar text's parent is the row the progress bar goes into. If the text view is
        // not found, no progress bar is added, the lookup further down returns null and the
        // visibility change is skipped.
        val snackbarText = snackbar.view.findViewById<View>(R.id.snackbar_text)
        val frameLayout = snackbarText?.parent as ViewGroup?

        val progressFrameLayout = FrameLayout(context)

        val progressBar = ProgressBar(context)
        // updateProgressSnackbar finds the bar again on the same snackbar through this id.
        progressBar.id = R.id.progress_bar

        val progressBarSize = DimensionUtils.dpToPx(context, 20f)
        val layoutParams = FrameLayout.LayoutParams(progressBarSize, progressBarSize)
        layoutParams.gravity = Gravity.CENTER

        progressBar.layoutParams = layoutParams

        progressFrameLayout.addView(progressBar)
        // Index 0 puts the progress bar before the text in that row. Its height matches the row
        // and its width wraps the 20dp bar.
        frameLayout?.addView(progressFrameLayout, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
            .MATCH_PARENT))

        if (bottomMargin > 0) {
            // The bottom margin is changed only when the snackbar view has CoordinatorLayout
            // params. Otherwise the existing params are assigned back unchanged. A margin of 0 or
            // less leaves the current margin as it is.
            snackbar.view.layoutParams = (snackbar.view.layoutParams as? CoordinatorLayout.LayoutParams)?.let { lp ->
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, bottomMargin)

                lp
            } ?: snackbar.view.layoutParams
        }

        snackbar.show()

        val progressBarView = snackbar.view.findViewById<View>(R.id.progress_bar)

        progressBarView?.visibility = if (showProgress) View.VISIBLE else View.GONE

        return snackbar
    }

    @JvmStatic
    fun updateProgressSnackbar(
        snackbar: Snackbar,
        updateLabel: String,
        showProgress: Boolean,
        bottomMargin: Int = 0,
    ) {
        // This expects a snackbar built by makeProgressSnackbar. On any other snackbar no
        // progress_bar view is found and showProgress has no effect.
        snackbar.setText(updateLabel)

        if (bottomMargin > 0) {
            snackbar.view.layoutParams = (snackbar.view.layoutParams as? CoordinatorLayout.LayoutParams)?.let { lp ->
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, bottomMargin)

                lp
            } ?: snackbar.view.layoutParams
        }

        snackbar.show()

        val progressBarView = snackbar.view.findViewById<View>(R.id.progress_bar)

        progressBarView?.visibility = if (showProgress) View.VISIBLE else View.GONE
    }

    /**
     * Adds a header view with a string resource header, an optional background and separator.
     */
    @JvmStatic
    fun addHeaderResource(
        context: Context,
        parent: ViewGroup?,
        @StringRes headerResId: Int,
        @DrawableRes backgroundResId: Int = 0,
        topSeparator: Boolean = false,
    ): HeaderDescriptionView {
        val headerView = HeaderDescriptionView(context)
        headerView.setHeaderResource(headerResId, true)

        if (backgroundResId != 0) headerView.setBackgroundResource(backgroundResId)

        headerView.configureSeparator(topSeparator, true)
        addViewWithSize(parent, headerView, MATCH_PARENT, WRAP_CONTENT)

        return headerView
    }

    /**
     * Adds a header view with a text header, an optional background and separator.
     */
    @JvmStatic
    fun addHeaderText(
        context: Context,
        parent: ViewGroup?,
        header: String,
        @DrawableRes backgroundResId: Int = 0,
        topSeparator: Boolean = false,
    ): HeaderDescriptionView {
        val headerView = HeaderDescriptionView(context)
        headerView.setHeaderText(header, true)

        if (backgroundResId != 0) headerView.setBackgroundResource(backgroundResId)

        headerView.configureSeparator(topSeparator, true)
        addViewWithSize(parent, headerView, MATCH_PARENT, WRAP_CONTENT)

        return headerView
    }

    /**
     * Adds a header view with a string resource header and a description.
     */
    @JvmStatic
    fun addHeaderDescriptionWithTitle(
        context: Context,
        parent: ViewGroup?,
        @StringRes headerResId: Int,
        headerText: String?,
    ): HeaderDescriptionView {
        // The title resource becomes the header and headerText the description. There is no
        // background, and the top separator stays off.
        return addHeaderDescriptionOnly(context, parent, headerResId, headerText)
    }

    /**
     * Adds a divider view to the parent.
     */
    @JvmStatic
    fun addDivider(context: Context, parent: ViewGroup?): View {
        val dividerView = DividerView(context)
        addViewWithSize(parent, dividerView, MATCH_PARENT, WRAP_CONTENT)

        return dividerView
    }

    /**
     * Adds a header view with a string resource header, a description and a background.
     */
    @JvmStatic
    fun addHeaderDescriptionBackground(
        context: Context,
        parent: ViewGroup?,
        @StringRes headerResId: Int,
        description: String,
        @DrawableRes backgroundResId: Int
    ): HeaderDescriptionView {
        return addHeaderSection(
            context = context,
            parent = parent,
            headerResId = headerResId,
            shortDescription = null,
            description = description,
            backgroundResId = backgroundResId,
            topSeparatorEnabled = false
        )
    }

    /**
     * Adds a header view with a string resource header and an optional description.
     */
    @JvmStatic
    fun addHeaderDescriptionOnly(
        context: Context,
        parent: ViewGroup?,
        @StringRes headerResId: Int,
        description: String?,
        topSeparatorEnabled: Boolean = false
    ): HeaderDescriptionView {
        return addHeaderSection(
            context = context,
            parent = parent,
            headerResId = headerResId,
            shortDescription = null,
            description = description,
            backgroundResId = 0,
            topSeparatorEnabled = topSeparatorEnabled
        )
    }

    /**
     * Returns a header view with applied params.
     */
    @JvmStatic
    fun addHeaderSection(
        context: Context,
        parent: ViewGroup?,
        @StringRes headerResId: Int,
        shortDescription: String?,
        description: String?,
        @DrawableRes backgroundResId: Int,
        topSeparatorEnabled: Boolean,
    ): HeaderDescriptionView {
        val headerView = HeaderDescriptionView(context)
        headerView.setHeader(headerResId)

        shortDescription?.let(headerView::setShortDescription)
        description?.let(headerView::setDescription)

        if (backgroundResId != 0) {
            headerView.setBackgroundResource(backgroundResId)
        }

        headerView.setTopSeparatorEnabled(topSeparatorEnabled)

        // Unlike addHeaderResource and addHeaderText, this adds the header with wrap_content
        // width.
        addViewWithSize(parent, headerView, WRAP_CONTENT, WRAP_CONTENT)

        return headerView
    }

    /**
     * Adds a header view with an optional text header and description.
     */
    @JvmStatic
    fun addTextHeaderSection(
        context: Context,
        parent: ViewGroup?,
        header: String?,
        description: String?,
        topSeparatorEnabled: Boolean
    ): HeaderDescriptionView {
        val headerView = HeaderDescriptionView(context)
        header?.let(headerView::setHeader)
        description?.let(headerView::setDescription)
        headerView.setTopSeparatorEnabled(topSeparatorEnabled)

        addViewWithSize(parent, headerView, WRAP_CONTENT, WRAP_CONTENT)

        return headerView
    }

    /**
     * Adds a button with a string resource text and a start image.
     */
    @JvmStatic
    fun addIconButton(
        context: Context,
        parent: ViewGroup?,
        @StringRes textRes: Int,
        @DrawableRes imageRes: Int
    ): View {
        val buttonView = SelectionButton(context)
        buttonView.text = buttonView.resources.getString(textRes)
        buttonView.setStartImage(imageRes)
        buttonView.setDividerColor(buttonView.resources.getDrawable(R.color.oa_transparent))

        addViewWithSize(parent, buttonView, WRAP_CONTENT, WRAP_CONTENT)

        return buttonView
    }

    /**
     * Adds a button row with default style and an optional image.
     *
     * @param keyRes StringRes for the button text
     * @param value  value text of the button
     * @param startImageRes ID of the start image, if 0 no image is set
     * @param secondaryActionText secondary text passed along with the value
     */
    @JvmStatic
    fun addButtonRowRes(
        context: Context,
        parent: ViewGroup?,
        @StringRes keyRes: Int,
        value: String,
        @DrawableRes startImageRes: Int,
        secondaryActionText: String? = null,
    ) {
        val title = context.getString(keyRes)

        addButtonRow(context, parent, title, value, startImageRes, secondaryActionText)
    }

    /**
     * Adds a button row with default style and an optional image.
     *
     * @param context the current [Context]
     * @param parent  the parent layout [ViewGroup]
     * @param title   the button text
     * @param value   value text of the button
     * @param startImageRes ID of the start image, if 0 no image is set
     * @param secondaryActionText secondary text passed along with the value
     */
    @JvmStatic
    fun addButtonRow(
        context: Context,
        parent: ViewGroup?,
        title: String,
        value: String,
        @DrawableRes startImageRes: Int,
        secondaryActionText: String? = null,
    ) {
        val buttonView = createSelectionButton(context, title, value, startImageRes, secondaryActionText)

        addViewWithSize(parent, buttonView, MATCH_PARENT, WRAP_CONTENT)
    }

    /**
     * Checks if you are in "dark" screen mode.
     */
    @JvmStatic
    fun isDarkMode(context: Context?): Boolean {
        if (context == null) return false

        // Only the night bits of uiMode are compared. UI_MODE_NIGHT_UNDEFINED counts as not dark,
        // as does a null context.
        return when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> true
            else -> false
        }
    }

    /**
     * Adds a button row with default style with a string resource.
     *
     * @param context the current [Context]
     * @param parent  the parent layout [ViewGroup]
     * @param keyRes  StringRes for the key of the row
     * @param value   value of the row
     */
    @JvmStatic
    fun addValueButtonSimple(
        context: Context,
        parent: ViewGroup?,
        @StringRes keyRes: Int,
        value: String
    ) {
        addValueButtonRes(context, parent, keyRes, value)
    }

    /**
     * Adds a button row with default style with string resources.
     *
     * @param context the current [Context]
     * @param parent  the parent layout [ViewGroup]
     * @param keyRes  StringRes for the key of the row
     * @param value   value of the row
     */
    @JvmStatic
    fun addValueButtonRes(
        context: Context,
        parent: ViewGroup?,
        @StringRes keyRes: Int,
        value: String,
        @DrawableRes backgroundResId: Int = 0,
        clickListener: View.OnClickListener? = null,
        infoListener: View.OnClickListener? = null
    ) {
        val key = context.getString(keyRes)

        addValueButton(context, parent, key, value, backgroundResId, clickListener, infoListener)
    }

    /**
     * Adds a button row with default style with text values.
     *
     * @param context    the current [Context]
     * @param parent     the parent layout [ViewGroup]
     * @param key        text for the button
     * @param value      value for the text button
     * @param clickListener optional click listener for the button
     * @param infoListener optional click listener for the info icon
     */
    @JvmStatic
    fun addValueButton(
        context: Context, parent: ViewGroup?,
        key: String,
        value: String,
        @DrawableRes backgroundResId: Int,
        clickListener: View.OnClickListener?,
        infoListener: View.OnClickListener?
    ) {
        val buttonView = SelectionButton(context)
        buttonView.text = key
        buttonView.setValueText(value)
        buttonView.setDividerColor(ColorDrawable(ContextCompat.getColor(context, R.color.oa_gray_divider)))

        // A row without a click listener is made non-clickable. With a listener the row takes the
        // click.
        if (clickListener == null) {
            buttonView.setNonClickable()
        } else {
            buttonView.setOnClickListener(clickListener)
        }

        if (backgroundResId != 0) {
            buttonView.setBackgroundResource(backgroundResId)
        }

        // The info icon is shown only when there is a listener for it.
        if (infoListener != null) {
            buttonView.setEndIcon(R.drawable.ic_info_blue_gray_24dp, infoListener)
        }

        // Unlike the other rows, this one is added with match_parent height.
        addViewWithSize(parent, buttonView, MATCH_PARENT, MATCH_PARENT)
    }

    @JvmStatic
    fun setAppBarForceDark(view: AppBarLayout?) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Force dark is allowed only when the app bar color resolves to exactly Color.WHITE.
            // Any other color, near-white included, disables it.
            view.isForceDarkAllowed = ContextCompat.getColor(view.context, R.color.customer_colors__app_bar) == Color.WHITE
        }
    }

    /**
     * Colors the navigation bar with the bottom bar color, or uses a light navigation bar
     * when that color has too little contrast to white.
     */
    @JvmStatic
    fun applyNavigationBarColor(window: Window, context: Context) {
        val bottomBarColor = ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar)
        val white = ContextCompat.getColor(context, R.color.oa_white)
        val ratio = ColorUtils.calculateContrast(bottomBarColor, white)
        // A contrast ratio below 4.0 against white selects a light navigation bar with dark icons.
        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR needs API 26, so older devices keep their current
        // navigation bar color in this case.
        if (ratio < 4.0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This adds the flag to the systemUiVisibility flags set before it.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                window.navigationBarColor = ContextCompat.getColor(context, androidx.appcompat.R.color.background_material_light)
            }
        } else {
            window.navigationBarColor = bottomBarColor
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // navigationBarDividerColor exists from API 28, so the divider keeps the bar color
                // only there.
                window.navigationBarDividerColor = ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar)
            }
        }
    }

    /**
     * Sets the status bar to a darkened app bar color.
     */
    @JvmStatic
    fun applyStatusBarColor(window: Window, context: Context) {
        val statusBarColor = ContextCompat.getColor(context, R.color.customer_colors__app_bar)

        window.statusBarColor = ColorUtils.darken(statusBarColor)
    }

    @JvmStatic
    fun setImmersiveLayout(window: Window) {
        // LAYOUT_FULLSCREEN lets content draw behind the status bar. LAYOUT_STABLE keeps the
        // reported insets the same when system bars are shown or hidden.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Applies the immersive layout flags and the navigation bar color.
     */
    @JvmStatic
    fun applyWindowColors(window: Window, context: Context) {
        // setImmersiveLayout runs before applyNavigationBarColor.
        setImmersiveLayout(window)
        applyNavigationBarColor(window, context)
    }

    /**
     * Sets the scroll flags if the view has [AppBarLayout.LayoutParams].
     */
    @JvmStatic
    fun setScrollFlags(view: View, flags: Int) {
        // Nothing happens unless the view's params are AppBarLayout params, meaning its parent is
        // an AppBarLayout.
        val layoutParams = view.layoutParams as? AppBarLayout.LayoutParams ?: return
        layoutParams.scrollFlags = flags
        view.layoutParams = layoutParams
    }

    /**
     * Sets the height and the minimum height of the [ImageView] to the
     * default image target height.
     */
    @JvmStatic
    fun fitImageToScreenHeight(imageView: ImageView) {
        val imageRequestSize = ImageRequests.getDefaultTargetSize(imageView.context)
        // The second entry of the default target size is used as the height.
        val imageHeight = imageRequestSize[1]
        // The minimum height and the layout height are both set to the same value.
        imageView.minimumHeight = imageHeight
        val layoutParams = imageView.layoutParams
        layoutParams.height = imageHeight
        imageView.layoutParams = layoutParams
    }

    /**
     * Adds an advertisement view to the parent view.
     *
     * @param fragment used to resolve the context for the view
     * @param parent the parent [ViewGroup] of the ads
     * @param ooiDetailed the [OoiDetailed] passed to the ad view
     */
    @JvmStatic
    fun addAdView(
        fragment: BaseFragment,
        parent: ViewGroup?,
        ooiDetailed: OoiDetailed,
    ) {

        val adMobView = AdMobView(fragment.requireContext(), ooiDetailed)

        // The 20dp padding is applied relative to layout direction, on top and bottom only.
        val padding = DimensionUtils.dpToPx(fragment.requireContext() ,20f)
        adMobView.setPaddingRelative(0, padding, 0, padding)

        addViewWithSize(
            parent,
            adMobView,
            MATCH_PARENT,
            WRAP_CONTENT
        )

        // The view is already attached before banner display is handed to AdMobHelper.
        AdMobHelper.showBannerOnConsent(fragment, adMobView)
    }

    /**
     * Tints the icon and the title of the menu item with the given color.
     */
    @JvmStatic
    fun tintMenuItem(context: Context, item: MenuItem, @ColorRes colorRes: Int) {
        // Despite its name, this holds the resolved color int and shadows the parameter. Both the
        // icon tint and the title span use it. Context.getColor needs API 23.
        val context = context.getColor(colorRes)

        item.icon?.let { drawable ->
            val wrapped = DrawableCompat.wrap(drawable.mutate())
            DrawableCompat.setTint(wrapped, context)
            item.icon = wrapped
        }

        item.title?.let { title ->
            val spannableTitle = SpannableString(title.toString())
            // The span covers the whole title, so any styling already on the title is replaced by
            // a plain colored string.
            spannableTitle.setSpan(ForegroundColorSpan(context), 0, spannableTitle.length, 0)
            item.setTitle(spannableTitle)
        }
    }

    /**
     * Title from the string resource in the arguments, else the title string in the arguments.
     */
    @JvmStatic
    fun getModuleTitle(fragment: Fragment): String {
        // Missing arguments count as id 0. A non-zero resource id takes precedence over the title
        // string.
        val resIdTitle = fragment.arguments?.getInt("module_title_id", 0) ?: 0

        if (resIdTitle != 0) {
            // A fragment without a context yields an empty title rather than falling back to the
            // argument string.
            return fragment.context?.getString(resIdTitle) ?: ""
        }

        return fragment.arguments?.getString("module_title", "") ?: ""
    }

    @JvmStatic
    fun initFragmentToolbar(
        fragment: MapModuleFragment,
        toolbar: Toolbar?,
        title: String? = null,
        menuListener: Toolbar.OnMenuItemClickListener? = null,
    ) {
        if (toolbar == null) return

        // Bottom bar items show the menu icon and its description, while all other fragments show
        // a back arrow.
        toolbar.setNavigationIcon(if (fragment.isBottomBarItem) R.drawable.ic_menu_24dp else R.drawable.ic_arrow_back_24dp)
        toolbar.setNavigationContentDescription(if (fragment.isBottomBarItem) R.string.accessibility_menu else R.string.back)
        toolbar.title = title ?: getModuleTitle(fragment)

        toolbar.setTitleTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.customer_colors__app_bar_text))

        toolbar.setNavigationOnClickListener { view ->
            if (!isFragmentUsable(fragment)) {
                return@setNavigationOnClickListener
            }

            // Child fragments are popped one at a time. The fragment handles back itself only when
            // its child back stack is empty.
            if (fragment.childFragmentManager.backStackEntryCount > 0) {
                fragment.childFragmentManager.popBackStack()
            } else {
                fragment.handleBack()
            }
        }

        // inflateMenu adds items to the existing menu, so each call with a menu id adds that
        // menu's items again.
        val menuId = fragment.arguments?.getInt("module_toolbar_menu_id", 0) ?: 0

        if (menuId != 0) {
            toolbar.inflateMenu(menuId)
        }
        // A null listener leaves any listener already set on the toolbar in place.
        if (menuListener != null) {
            toolbar.setOnMenuItemClickListener(menuListener)
        }
    }

    /**
     * Pops the child back stack or dismisses the dialog.
     */
    private fun onDialogNavigationClick(fragment: BaseDialogFragment, view: View) {
        if (!isFragmentUsable(fragment)) {
            return
        }

        // Same order as the fragment toolbar, except that an empty child back stack dismisses the
        // dialog.
        if (fragment.childFragmentManager.backStackEntryCount > 0) {
            fragment.childFragmentManager.popBackStack()
        } else {
            fragment.dismiss()
        }
    }

    @JvmStatic
    fun initDialogToolbarWithTitle(fragment: BaseDialogFragment, toolbar: Toolbar?, menuTitle: String?) {
        initDialogToolbar(fragment, toolbar, menuTitle)
    }

    @JvmStatic
    fun initDialogToolbarSimple(fragment: BaseDialogFragment, toolbar: Toolbar?) {
        initDialogToolbar(fragment, toolbar)
    }

    @JvmStatic
    fun initDialogToolbar(
        fragment: BaseDialogFragment,
        toolbar: Toolbar?,
        title: String? = null,
        menuListener: Toolbar.OnMenuItemClickListener? = null,
    ) {
        if (toolbar == null) return

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
        toolbar.setNavigationContentDescription(R.string.back)
        toolbar.title = title ?: getModuleTitle(fragment)

        toolbar.setTitleTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.customer_colors__app_bar_text))

        toolbar.setNavigationOnClickListener { view ->
            onDialogNavigationClick(fragment, view)
        }

        val menuId = fragment.arguments?.getInt("module_toolbar_menu_id", 0) ?: 0

        if (menuId != 0) {
            toolbar.inflateMenu(menuId)
        }
        if (menuListener != null) {
            toolbar.setOnMenuItemClickListener(menuListener)
        }
    }

    /**
     * Adds the child to the parent, if there is one, with [LinearLayoutCompat.LayoutParams]
     * of the given size. `-2` is wrap_content and `-1` is match_parent.
     */
    @JvmStatic
    fun addViewWithSize(parent: ViewGroup?, child: View, width: Int, height: Int) {
        // With a null parent nothing is added, yet the add* helpers still return the detached
        // view. A parent that rejects LinearLayoutCompat params has them converted by
        // ViewGroup.addView through generateLayoutParams.
        parent?.addView(child, LinearLayoutCompat.LayoutParams(width, height))
    }

    /**
     * Same as the sized version of this method but allows customized layout params.
     */
    @JvmStatic
    fun addViewWithParams(parent: ViewGroup?, child: View, layoutParams: ViewGroup.LayoutParams) {
        parent?.addView(child, layoutParams)
    }
}
