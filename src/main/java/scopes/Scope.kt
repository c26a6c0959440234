/*
 * Defines the queries a scope answers for a class descriptor: listing function and property names,
 * and appending matching functions, properties or all declarations to a collection the caller
 * supplies.
 */
package scopes

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name

/**
 * Provides names and members for class descriptors.
 */
interface Scope {
    /**
     * EMPTY is a CompositeScope over no scopes, so it returns empty name lists and adds nothing to
     * results.
     */
    companion object {
        /**
         * A scope without contributions.
         */
        val EMPTY = CompositeScope(emptyList())
    }

    fun getFunctionNames(descriptor: ClassDescriptor): List<Name>

    fun collectProperties(descriptor: ClassDescriptor, name: Name, result: MutableCollection<SimpleFunctionDescriptor>)

    fun collectDescriptors(descriptor: ClassDescriptor, result: MutableList<DeclarationDescriptor>)
    fun collectFunctions(descriptor: ClassDescriptor, function: Name, result: MutableCollection<SimpleFunctionDescriptor>)

    fun getPropertyNames(descriptor: ClassDescriptor): List<Name>
}
