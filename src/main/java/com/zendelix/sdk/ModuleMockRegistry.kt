/*
 * Maps module classes to MockProvider objects for tests. A Builder gathers the map. build()
 * freezes it with toMap, and newBuilder() copies it into a new mutable map, so later changes leave
 * existing registries alone. getModuleMock asks the provider for a new object on every call.
 */
package com.zendelix.sdk

/**
 * A registry class to be able to return mock modules for tests.
 */
class ModuleMockRegistry private constructor(
    builder: Builder,
) {

    val providers: Map<Class<*>, MockProvider<*>> = builder.providers?.toMap().orEmpty()

    /**
     * A builder class for the [ModuleMockRegistry].
     */
    class Builder internal constructor() {
        // Stays null in a builder made by builder() until the first registration.
        internal var providers: MutableMap<Class<*>, MockProvider<*>>? = null

        internal constructor(moduleMockRegistry: ModuleMockRegistry?) : this() {
            providers = moduleMockRegistry?.providers?.toMutableMap() ?: mutableMapOf()
        }

        fun <T : BaseModule> registerProvider(moduleClass: Class<T>, provider: MockProvider<T>): Builder {
            providers = providers?.apply { put(moduleClass, provider) }
                ?: mutableMapOf<Class<*>, MockProvider<*>>(moduleClass to provider)

            return this
        }

        fun <T : BaseModule> unregisterProvider(moduleClass: Class<T>): Builder {
            // On a builder with no providers yet, this does nothing.
            providers?.remove(moduleClass)

            return this
        }

        fun build(): ModuleMockRegistry {
            return ModuleMockRegistry(this)
        }
    }

    fun <T : BaseModule> getMockProvider(moduleClass: Class<T>): MockProvider<T>? {
        // The generic type isn't checked at runtime; the provider is typed by the class key it was
        // registered under.
        return providers[moduleClass] as? MockProvider<T>
    }

    fun <T : BaseModule> getModuleMock(moduleClass: Class<T>): T? {
        return getMockProvider(moduleClass)?.create()
    }

    fun newBuilder(): Builder {
        return Builder(this)
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
