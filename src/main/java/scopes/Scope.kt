package scopes

/**
 * Provides names and members for class descriptors.
 */
interface Scope {
    /**
     * EMPTY is a composite over no scopes, so name lookups return empty lists and the collect
     * methods add nothing.
     */
    companion object {
        /**
         * A scope without contributions.
         */
        val EMPTY = CompositeScope(emptyList())
    }

    fun getFunctionNames(descriptor: wh.e_2): List<vi.f_2>

    fun collectProperties(descriptor: wh.e_2, name: vi.f_2, result: MutableCollection<wh.v0_2>)

    fun collectDescriptors(descriptor: wh.e_2, result: MutableList<wh.d_2>)
    fun collectFunctions(descriptor: wh.e_2, function: vi.f_2, result: MutableCollection<wh.v0_2>)

    fun getPropertyNames(descriptor: wh.e_2): List<vi.f_2>
}
