package menu

/**
 * What the activity tells the current screen and the map about the bottom bar: whether it is
 * shown ([enabled]) and the room it takes ([offset], in pixels), which the map adds to its bottom
 * padding and a module applies as its bottom padding.
 */
class MapInsets(@JvmField val enabled: Boolean, @JvmField val offset: Int) {

    class Builder {
        private var bottomBarVisible = false
        private var inset = 0

        fun bottomBarVisible(visible: Boolean) = apply { bottomBarVisible = visible }

        fun topInset(inset: Int) = apply { this.inset = inset }

        fun build() = MapInsets(bottomBarVisible, inset)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
