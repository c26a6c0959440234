package viewmodel

abstract class ViewModelExtras {

    /**
     * Backing store that MutableExtras copies entries from when it is built from other extras.
     */
    internal val values: MutableMap<VModelViewExtrasKey<*>, Any?> = mutableMapOf()

    abstract operator fun <T> get(key: VModelViewExtrasKey<T>): T?

    interface VModelViewExtrasKey<T>

    object EmptyExtras : ViewModelExtras() {
        override operator fun <T> get(key: VModelViewExtrasKey<T>): T? = null
    }
}
