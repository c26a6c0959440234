package app.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.widget.TextViewCompat
import app.log.ViewHelpers
import app.util.DimensionUtils
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.R as MR

/** Styles, small view factories and view-tree helpers shared by the screens. */
object ViewUtils {

    private fun appearance(view: TextView, style: Int) = TextViewCompat.setTextAppearance(view, style)

    @JvmStatic fun applyDefaultStyle(view: TextView) = appearance(view, MR.style.TextAppearance_MaterialComponents_Body2)
    @JvmStatic fun styleTextView(view: TextView) = applyDefaultStyle(view)
    @JvmStatic fun applyTextStyle(view: TextView) = applyDefaultStyle(view)
    @JvmStatic fun applyListItemStyle(view: TextView) = appearance(view, MR.style.TextAppearance_MaterialComponents_Body1)
    @JvmStatic fun applyItemStyle(view: View) = setClickableFeedback(view)
    @JvmStatic fun applyHeadlineStyle(view: TextView) = appearance(view, MR.style.TextAppearance_MaterialComponents_Headline6)
    @JvmStatic fun styleHeadline(view: TextView) = applyHeadlineStyle(view)
    @JvmStatic fun applyHeadingStyle(view: TextView) = appearance(view, MR.style.TextAppearance_MaterialComponents_Subtitle1)
    @JvmStatic fun styleAsTitle(view: TextView) = applyHeadingStyle(view)
    @JvmStatic fun applyLabelStyle(view: TextView) = appearance(view, MR.style.TextAppearance_MaterialComponents_Caption)
    @JvmStatic fun styleAsLabel(view: TextView) = applyLabelStyle(view)
    @JvmStatic fun applyEmphasis(view: TextView) = view.setTypeface(view.typeface, Typeface.BOLD)

    /** Link look: the theme's accent colour, underlined. */
    @JvmStatic fun applyLinkStyle(view: TextView) {
        val tv = TypedValue()
        if (view.context.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, tv, true)) view.setTextColor(tv.data)
        view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    /** A light halo so text stays readable on a map. */
    @JvmStatic fun applyTextOutline(view: TextView) = view.setShadowLayer(4f, 0f, 0f, Color.WHITE)

    @JvmStatic fun setClickableFeedback(view: View) {
        val tv = TypedValue()
        if (view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) view.setBackgroundResource(tv.resourceId)
    }
    @JvmStatic fun makeClickable(view: View) { view.isClickable = true; view.isFocusable = true; setClickableFeedback(view) }

    @JvmStatic fun setUpIconView(view: ImageView) {
        view.scaleType = ImageView.ScaleType.CENTER_INSIDE
        view.adjustViewBounds = true
    }

    @JvmStatic fun createActionContainer(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /** An ImageView without a picture asks for no width, so the container is as wide as its widest button, not the window. */
    @JvmStatic fun createActionDivider(context: Context) = ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(context, 1f))
        setBackgroundColor(0x1F000000)
    }
    @JvmStatic fun createActionButton(context: Context, @StringRes text: Int) = TextView(context).apply {
        setText(text)
        gravity = Gravity.CENTER_VERTICAL
        val pad = DimensionUtils.dpToPx(context, 16f)
        setPadding(pad, pad, pad, pad)
        applyListItemStyle(this)
        makeClickable(this)
    }
    @JvmStatic fun createButtonContainer(context: Context) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END
    }
    @JvmStatic fun createTextButton(context: Context, @StringRes text: Int) =
        Button(context, null, android.R.attr.borderlessButtonStyle).apply { setText(text) }

    @JvmStatic fun isLandscape(context: Context) = ViewHelpers.isLandscape(context)
    @JvmStatic fun isPortrait(context: Context) = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    @JvmStatic fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600
    @JvmStatic fun isInMultiWindow(activity: Activity) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode
    @JvmStatic fun supportsFabTint(context: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    @JvmStatic fun getActivity(view: View): Activity? {
        var context: Context? = view.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    @JvmStatic fun children(group: ViewGroup): List<View> = (0 until group.childCount).map { group.getChildAt(it) }
    @JvmStatic fun childViews(group: ViewGroup): List<View> = children(group)

    /** The bitmap mirrored left to right. */
    @JvmStatic fun flip(bitmap: Bitmap): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { preScale(-1f, 1f) }, true)

    /** A copy of the bitmap with every visible pixel in the colour. */
    @JvmStatic fun tint(bitmap: Bitmap, color: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(bitmap, 0f, 0f, Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) })
        return result
    }

    @JvmStatic fun setScrollFlags(view: View, flags: Int) = ViewHelpers.setScrollFlags(view, flags)
    @JvmStatic fun fitImageToScreenHeight(view: ImageView) = ViewHelpers.fitImageToScreenHeight(view)

    @JvmStatic fun styleSnackbar(snackbar: Snackbar?, @ColorRes textColor: Int, @ColorRes actionColor: Int) =
        ViewHelpers.setSnackbarTextColors(snackbar, textColor, actionColor)
    @JvmStatic fun makeProgressSnackbar(context: Context, container: View, text: String, showProgress: Boolean, duration: Int): Snackbar =
        ViewHelpers.makeProgressSnackbar(context, container, text, showProgress).apply { setDuration(duration) }
    @JvmStatic fun createSnackbar(context: Context, container: View, text: String, showProgress: Boolean, bottomMargin: Int): Snackbar =
        ViewHelpers.makeProgressSnackbar(context, container, text, showProgress, bottomMargin)
    @JvmStatic fun updateSnackbar(snackbar: Snackbar, text: String, showProgress: Boolean, bottomMargin: Int) =
        ViewHelpers.updateProgressSnackbar(snackbar, text, showProgress, bottomMargin)

}

fun ViewGroup.childViews(): List<View> = ViewUtils.children(this)
