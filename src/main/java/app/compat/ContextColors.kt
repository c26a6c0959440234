package app.compat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Colours, drawables and services of a context, for all API levels. */
object ContextColors {
    @JvmStatic fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)
    @JvmStatic fun color(context: Context, @ColorRes id: Int): Int = getColor(context, id)
    @JvmStatic fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)

    /** The drawable, mutated and tinted white (for icons on coloured backgrounds). */
    @JvmStatic fun tintDrawable(context: Context, @DrawableRes id: Int): Drawable? =
        getDrawable(context, id)?.let { DrawableCompat.wrap(it).mutate().apply { DrawableCompat.setTint(this, Color.WHITE) } }

    @JvmStatic fun <T> getService(context: Context, serviceClass: Class<T>): T? = ContextCompat.getSystemService(context, serviceClass)
}
