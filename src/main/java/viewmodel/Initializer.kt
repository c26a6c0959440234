/*
 * Pairs a ViewModel class with the function that builds it from extras.
 */
package viewmodel

import androidx.lifecycle.ViewModel

class Initializer<T : ViewModel> internal constructor(internal val clazz: Class<T>, internal val initializer: (extras: ViewModelExtras) -> T)
