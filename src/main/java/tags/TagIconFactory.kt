package tags

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.Tag

/**
 * Creates the icon of a tag (such as a seal): its image, loaded by the tag's id.
 */
object TagIconFactory {

    /** The icon view of the tag, or null when the tag has no id to load an image by. */
    @JvmStatic
    fun createIconView(context: Context, tag: Tag): View? {
        val id = tag.id ?: return null
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        OAGlide.with(context).load(OAImage.builder(id).build()).into(image)
        return image
    }
}
