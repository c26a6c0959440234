package app.util

/** Holds the one instance of T, made on first use from an argument (usually a Context). */
open class PlayerHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator!!(arg).also { instance = it; creator = null }
    }
    operator fun get(arg: A): T = getInstance(arg)
    fun instance(arg: A): T = getInstance(arg)
    fun create(arg: A): T = getInstance(arg)
    fun obtain(arg: A): T = getInstance(arg)
    fun getPlayer(arg: A): T = getInstance(arg)
}
