package scopes

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.incremental.components.NoLookupLocation
import kotlin.reflect.jvm.internal.impl.load.java.components.JavaResolverCache
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaPackageFragmentProvider
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaClass
import kotlin.reflect.jvm.internal.impl.load.java.structure.LightClassOriginKind

/** Resolves Java classes to class descriptors. */
internal class JavaClassResolver(
        val packageFragmentProvider: LazyJavaPackageFragmentProvider,
        private val javaResolverCache: JavaResolverCache) {

    fun resolveClass(javaClass: JavaClass): ClassDescriptor? {
        val fqName = javaClass.fqName
        return if (fqName != null && javaClass.lightClassOriginKind == LightClassOriginKind.SOURCE) {
            // Source classes are taken from the resolver cache by fq-name
            javaResolverCache.getClassResolvedFromSource(fqName)
        } else null ?: run {

            val outerClass = javaClass.outerClass
            // A top-level class is looked up in the first package fragment found for its package.
            // Without an fq-name there is nothing to look up, so the result is null.
            if (outerClass == null) {
                if (fqName == null) {
                    return null
                }

                return packageFragmentProvider.getPackageFragments(fqName.parent())
                        .firstOrNull()?.getMemberScope()
                        ?.getContributedClassifier(javaClass.name, NoLookupLocation.FROM_JAVA_LOADER) as? ClassDescriptor
            }
            else {
                // A nested class is resolved through its outer class, recursively. Its simple name
                // is then looked up from the outer descriptor, and a hit that isn't a ClassDescriptor
                // becomes null.
                return resolveClass(outerClass)?.let { c ->
                    c.unsubstitutedInnerClassesScope.getContributedClassifier(javaClass.name, NoLookupLocation.FROM_JAVA_LOADER)
                } as? ClassDescriptor
            }
        }
    }

}
