package app.menu

import android.content.Context
import android.view.Menu
import android.view.View
import androidx.annotation.MenuRes
import androidx.appcompat.widget.PopupMenu

/** Helper class to build a menu from a menu resource */
class PopupMenuHolder(context: Context) {
    /**
     * The detached View only anchors the PopupMenu, which serves to inflate resources into a Menu
     * and is not shown here.
     */
    private val popupMenu: PopupMenu = PopupMenu(context, View(context))

    // getter methods

    val menu: Menu
        get() = this.popupMenu.menu

    // builder methods

    fun setMenuResource(@MenuRes menuRes: Int): PopupMenuHolder {
        // Returns this for chaining; inflating again adds items to the same menu.
        this.popupMenu.inflate(menuRes)
        return this
    }
}
