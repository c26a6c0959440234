/*
 * Creates ViewModels by finding the initializer registered for the requested class and running it
 * with the given extras.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class InitializerFactory constructor(private vararg val initializers: Initializer<*>) : ViewModelProvider.Factory {

    fun <T : ViewModel> create(modelClass: Class<T>, extras: ViewModelExtras): T {
        var existingViewModel: T? = null
        // The last initializer registered for the class wins
        initializers.forEach {
            // Every matching initializer is invoked on each call, not only the last one.
            if (it.clazz == modelClass) {
                val result = it.initializer(extras)
                existingViewModel = result as? T
            }
        }

        existingViewModel?.let {
            return it
        } ?: kotlin.run {
            // Thrown when no initializer matches the class.
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        }
    }
}
