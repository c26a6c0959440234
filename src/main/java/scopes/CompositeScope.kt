/*
 * Combines several Scope instances into one by forwarding each query to every inner scope in list
 * order. Name queries concatenate each scope's list into a fresh ArrayList and keep duplicates.
 * Collect calls let every inner scope append to the caller's single result collection. With an
 * empty list, name queries return empty lists and collect calls leave the result untouched, which
 * is how Scope.EMPTY behaves.
 */
package scopes

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name

class CompositeScope(private val inner: List<Scope>) : Scope {

	override fun getFunctionNames(thisDescriptor: ClassDescriptor): List<Name> {
		var list = ArrayList<Name>()
		inner.forEach { s -> list.addAll(s.getFunctionNames(thisDescriptor)) }
		return list
	}

	override fun collectFunctions(
		thisDescriptor: ClassDescriptor,
		name: Name,
		result: MutableCollection<SimpleFunctionDescriptor>
	) {
		inner.forEach { s -> s.collectFunctions(thisDescriptor, name, result) }
	}

	override fun collectProperties(
		thisDescriptor: ClassDescriptor,
		name: Name,
		result: MutableCollection<SimpleFunctionDescriptor>
	) {
		inner.forEach { s -> s.collectProperties(thisDescriptor, name, result) }
	}

	override fun collectDescriptors(thisDescriptor: ClassDescriptor, result: MutableList<DeclarationDescriptor>) {
		inner.forEach { scope -> scope.collectDescriptors(thisDescriptor, result) }
	}
	override fun getPropertyNames(thisDescriptor: ClassDescriptor): List<Name> {
		var list = ArrayList<Name>()
		inner.forEach { s -> list.addAll(s.getPropertyNames(thisDescriptor)) }
		return list
	}

}
