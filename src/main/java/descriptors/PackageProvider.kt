/*
 * A package fragment provider that also exposes a declaration descriptor for its package.
 */
package descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PackageFragmentProvider

interface PackageProvider : PackageFragmentProvider {

    fun getPackageDescriptor(): DeclarationDescriptor
}
