package app.livedata

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * A LiveData that combines several sources through a mediator. Values and observers are passed on to the mediator,
 * and its active state changes are forwarded to this object.
 */
open class CompositeLiveData<T>(
        application: Application,
        filters: Array<IntentFilter>? = null
) : BroadcastLiveData<T>(application, filters) {
    /**
     * All sources added through [addSource]. No need to impose the type restraints here though.
     */
    private val sources: MutableList<LiveData<*>> = ArrayList()

    /**
     * False only while the mediator's active-state callback runs. This stops onActive and
     * onInactive from being dispatched back to the mediator.
     */
    private var active: Boolean = true

    /**
     * This mediator holds the sources and observers. Its active state changes call our onActive and onInactive,
     * with [active] cleared meanwhile so they are not dispatched back to the mediator.
     */
    private val mediator = ActiveStateLiveData<T>({ isActive ->
        setActive(false)
        if (isActive) {
            onActive()
        } else {
            onInactive()
        }
        // Restores forwarding, so later active-state changes reach the mediator again.
        setActive(true)
    })

    /**
     * Register all children that are [BroadcastLiveData] objects
     */
    override fun register() {
        // Only the children are registered. This object's own filters are not registered here, and
        // its onUpdate is not called.
        sources.forEach {
            // instanceOf returns false if it's null too
            if (it is BroadcastLiveData<*>)
                it.register()
        }
    }

    override fun unregister() {
        sources.forEach {
            // instanceOf returns false if it's null too
            if (it is BroadcastLiveData<*>)
                it.unregister()
        }
    }

    /**
     * Call this method to add an arbitrary source to the composite LiveData object
     */
    fun <S> addSource(source: LiveData<S>, onChanged: (S) -> Unit) {
        // The mediator observes the source. The list is kept for register, unregister, update and
        // refresh.
        mediator.addSource(source, onChanged)
        sources.add(source)
    }

    /**
     * Called to update all the children, which will dispatch a new value.
     */
    fun updateChildren() {
        sources.forEach {
            // instanceOf returns false if it's null too
            if (it is BroadcastLiveData<*>)
                it.onUpdate()
        }
    }

    /**
     * Calls the refresh method on the children, which will in turn cause them to dispatch new values
     */
    fun refreshChildren() {
        sources.forEach {
            // instanceOf returns false if it's null too
            if (it is BroadcastLiveData<*>)
                it.refresh()
        }
    }

    /**
     * Intentionally empty: the composite value is set from the source callbacks.
     */
    override fun onUpdate() {
    }

    /**
     * Both are posted, so the inherited flags and the mediator, which observers watch, receive the
     * value.
     */
    override fun postValue(value: T?) {
        super.postValue(value)
        mediator.postValue(value)
    }

    fun <S> removeSource(source: LiveData<S>) {
        mediator.removeSource(source)
        sources.remove(source)
    }

    /**
     * super keeps valueSet and hasValue current. The mediator holds the value that observers and
     * getValue see.
     */
    override fun setValue(value: T?) {
        super.setValue(value)
        mediator.value = value
    }

    private fun setActive(active: Boolean) {
        this.active = active
    }

    override fun getValue() = mediator.getValue()

    override fun hasActiveObservers(): Boolean = mediator.hasActiveObservers()

    override fun hasObservers(): Boolean = mediator.hasObservers()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) = mediator.observe(owner, observer)

    override fun observeForever(observer: Observer<in T>) = mediator.observeForever(observer)

    /**
     * Skipped while the mediator callback is running, which prevents forwarding the change back to
     * the mediator.
     */
    override fun onActive() {
        if (active) {
            mediator.dispatchActive()
        }
    }

    override fun onInactive() {
        if (active) {
            mediator.dispatchInactive()
        }
    }

    override fun removeObserver(observer: Observer<in T>) = mediator.removeObserver(observer)

    override fun removeObservers(owner: LifecycleOwner) = mediator.removeObservers(owner)
}
