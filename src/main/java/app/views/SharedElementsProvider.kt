package app.views

import android.view.View
import androidx.core.util.Pair

/** A view that names its views for a shared element transition to the screen of [extras]. */
interface SharedElementsProvider {
    fun getSharedElements(vararg extras: Any?): List<Pair<View, String>>
}
