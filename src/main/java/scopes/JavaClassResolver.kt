package scopes

/** Resolves Java classes to class descriptors. */
internal class JavaClassResolver(
        val packageFragmentProvider: ii.g_2,
        private val javaResolverCache: gi.g_2) {

    fun resolveClass(javaClass: mi.g_2): wh.e_2? {
        val fqName = javaClass.d()
        return if (fqName != null && javaClass.O() == mi.d0_2.SOURCE) {
            // Source classes are taken from the resolver cache by fq-name
            javaResolverCache.c(fqName)
        } else null ?: run {

            val outerClass = javaClass.m()
            // A top-level class is looked up in the first package fragment found for its package.
            // Without an fq-name there is nothing to look up, so the result is null.
            if (outerClass == null) {
                if (fqName == null) {
                    return null
                }

                return packageFragmentProvider.c(fqName.e())
                        .firstOrNull()?.U0(javaClass)
            }
            else {
                // A nested class is resolved through its outer class, recursively. Its simple name
                // is then looked up from the outer descriptor, and a hit that isn't a wh.e_2
                // becomes null.
                return resolveClass(outerClass)?.let { c ->
                    c.H0().e(javaClass.name, ei.d_2.FROM_JAVA_LOADER)
                } as? wh.e_2
            }
        }
    }

}
