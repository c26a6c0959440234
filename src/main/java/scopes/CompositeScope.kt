package scopes

/**
 * Forwards each call to every inner scope in list order. Name lists are concatenated with
 * duplicates kept, and the collect methods all append into the caller's result.
 */
class CompositeScope(private val inner: List<Scope>) : Scope {

	override fun getFunctionNames(thisDescriptor: wh.e_2): List<vi.f_2> {
		var list = ArrayList<vi.f_2>()
		inner.forEach { s -> list.addAll(s.getFunctionNames(thisDescriptor)) }
		return list
	}

	override fun collectFunctions(
		thisDescriptor: wh.e_2,
		name: vi.f_2,
		result: MutableCollection<wh.v0_2>
	) {
		inner.forEach { s -> s.collectFunctions(thisDescriptor, name, result) }
	}

	override fun collectProperties(
		thisDescriptor: wh.e_2,
		name: vi.f_2,
		result: MutableCollection<wh.v0_2>
	) {
		inner.forEach { s -> s.collectProperties(thisDescriptor, name, result) }
	}

	override fun collectDescriptors(thisDescriptor: wh.e_2, result: MutableList<wh.d_2>) {
		inner.forEach { scope -> scope.collectDescriptors(thisDescriptor, result) }
	}
	override fun getPropertyNames(thisDescriptor: wh.e_2): List<vi.f_2> {
		var list = ArrayList<vi.f_2>()
		inner.forEach { s -> list.addAll(s.getPropertyNames(thisDescriptor)) }
		return list
	}

}
