package app.pages

import android.content.Context
import androidx.annotation.StringRes
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import de.geomobile.tourinfo.R

/**
 * Titles of a detail page: the content's title, with the user's predefined lists named in the
 * app's language, and the details tab's title by content type.
 */
object PageHelper {

    @JvmStatic
    @StringRes
    fun getDetailsTabTitleRes(snippet: OoiSnippet?): Int = when (snippet?.type) {
        OoiType.TOUR -> R.string.tour
        OoiType.TRACK -> R.string.track
        OoiType.BASKET -> R.string.list
        else -> R.string.details
    }

    @JvmStatic
    fun getTitle(context: Context?, snippet: OoiSnippet?): String? =
        snippet?.let { getTitleForId(context, it.id, it.title) }

    /** A predefined list gets its localized name; any other content keeps its title. */
    @JvmStatic
    fun getTitleForId(context: Context?, id: String?, title: String?): String? {
        val resId = when (BasketId.asBasketId(id)) {
            BasketId.DEFAULT -> R.string.basket_defaultTitle
            BasketId.MY_MAP -> R.string.mymap
            BasketId.DONE -> R.string.basket_done_short
            BasketId.PLANNED -> R.string.basket_planned_short
            BasketId.RECENTLY_VIEWED -> R.string.recentlyViewed
            null -> return title
        }
        return context?.getString(resId) ?: title
    }
}
