package helpers

import android.view.View
import android.view.ViewGroup

/** Every view below this group, depth first, parents before their children. */
fun ViewGroup.descendants(): List<View> = (0 until childCount).map { getChildAt(it) }
    .flatMap { child -> listOf(child) + ((child as? ViewGroup)?.descendants() ?: emptyList()) }
