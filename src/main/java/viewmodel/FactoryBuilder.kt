/*
 * Collects ViewModel initializers keyed by class and turns them into an InitializerFactory.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class FactoryBuilder {

    private val initializers: MutableList<Initializer<*>> = mutableListOf()

    fun build(): ViewModelProvider.Factory {
        // Registration order is kept, which matters because the last match wins.
        return InitializerFactory(*initializers.toTypedArray())
    }

    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (extras: ViewModelExtras) -> T) {
        initializers.add(Initializer(clazz.java, initializer))
    }
}
