/*
 * Describes an empty-list state as plain values, which the nested Builder collects and build()
 * fixes into an immutable instance. writeToParcel and CREATOR carry the instance across a Parcel
 * and must keep the same field order. createView turns the values into views on demand and adds
 * only the parts that are present. buttonAction is stored and parcelled, but createView does not
 * read it; a button click goes only to the listener passed to createView.
 */
package app.pages

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.menu.MenuType
import app.util.DimensionUtils

/**
 * What a list shows when it has no items: an image, a title, a message and an optional button that
 * leads to another menu. Parcelable, so it travels in a fragment's arguments.
 */
class EmptyStateBuilder private constructor(
    @DrawableRes val imageRes: Int,
    val title: String?,
    val message: String?,
    val showImage: Boolean,
    val showButton: Boolean,
    val buttonText: String?,
    val buttonAction: MenuType?,
) : Parcelable {

    /** The empty state as a centred column; the button (when shown and labelled) calls the listener. */
    fun createView(context: Context, buttonListener: View.OnClickListener? = null): View {
        // 24 dp of padding on every side, converted to pixels for this context's density.
        val pad = DimensionUtils.dpToPx(context, 24f)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            // An imageRes of 0 means no image was set (the Builder's default), so no image view is
            // added even when showImage is true.
            if (showImage && imageRes != 0) addView(ImageView(context).apply { setImageResource(imageRes) })
            title?.let { addView(TextView(context).apply { text = it; gravity = Gravity.CENTER; textSize = 18f }) }
            message?.let { addView(TextView(context).apply { text = it; gravity = Gravity.CENTER; textSize = 14f }) }
            // A button without text is left out even when showButton is true; a null listener
            // leaves the button with no click action.
            if (showButton && buttonText != null) addView(Button(context).apply { text = buttonText; setOnClickListener(buttonListener) })
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order here must match the read order in createFromParcel exactly. Booleans go
        // out as the ints 1 or 0.
        dest.writeInt(imageRes); dest.writeString(title); dest.writeString(message)
        dest.writeInt(if (showImage) 1 else 0); dest.writeInt(if (showButton) 1 else 0)
        // buttonAction is written as its enum name; a null action becomes a null string and is
        // read back as null.
        dest.writeString(buttonText); dest.writeString(buttonAction?.name)
    }

    class Builder {
        /**
         * Defaults: no image resource, image and button both shown, and no texts or action.
         */
        private var imageRes = 0
        private var title: String? = null
        private var message: String? = null
        private var showImage = true
        private var showButton = true
        private var buttonText: String? = null
        private var buttonAction: MenuType? = null

        /**
         * All the image aliases below lead to image(), so they set the same field and the last
         * call wins; the text and flag aliases work the same way.
         */
        fun image(@DrawableRes res: Int) = apply { imageRes = res }
        fun icon(@DrawableRes res: Int) = image(res)
        fun setIcon(@DrawableRes res: Int) = image(res)
        fun setIconRes(@DrawableRes res: Int) = image(res)
        fun setIconResId(@DrawableRes res: Int) = image(res)
        fun setImageRes(@DrawableRes res: Int) = image(res)
        fun setImageResource(@DrawableRes res: Int) = image(res)
        fun title(text: String?) = apply { title = text }
        fun setTitle(text: String?) = title(text)
        fun message(text: String?) = apply { message = text }
        fun setMessage(text: String?) = message(text)
        fun text(text: String?) = message(text)
        fun setText(text: String?) = message(text)
        fun description(text: String?) = message(text)
        fun hint(text: String?) = message(text)
        fun showIcon(show: Boolean) = apply { showImage = show }
        fun setShowIcon(show: Boolean) = showIcon(show)
        fun setShowImage(show: Boolean) = showIcon(show)
        fun showButton(show: Boolean) = apply { showButton = show }
        fun setShowReloadButton(show: Boolean) = showButton(show)
        fun buttonText(text: String?) = apply { buttonText = text }
        fun buttonAction(action: MenuType?) = apply { buttonAction = action }
        fun build() = EmptyStateBuilder(imageRes, title, message, showImage, showButton, buttonText, buttonAction)
    }

    companion object {
        /**
         * builder() and create() both return a new, independent Builder.
         */
        @JvmStatic fun builder() = Builder()
        @JvmStatic fun create() = Builder()

        @JvmField val CREATOR = object : Parcelable.Creator<EmptyStateBuilder> {
            // Fields are read in write order; valueOf throws if a stored name no longer matches a
            // MenuType constant.
            override fun createFromParcel(p: Parcel) = EmptyStateBuilder(
                p.readInt(), p.readString(), p.readString(), p.readInt() == 1, p.readInt() == 1,
                p.readString(), p.readString()?.let { MenuType.valueOf(it) })
            override fun newArray(size: Int) = arrayOfNulls<EmptyStateBuilder>(size)
        }
    }
}
