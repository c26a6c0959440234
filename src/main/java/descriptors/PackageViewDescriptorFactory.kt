/*
 * Builds package view descriptors for a module. The companion's capability key lets a module carry
 * a chosen factory, and DefaultFactory builds lazy views.
 */
package descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.ModuleCapability
import kotlin.reflect.jvm.internal.impl.descriptors.PackageViewDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.impl.LazyPackageViewDescriptorImpl
import kotlin.reflect.jvm.internal.impl.descriptors.impl.ModuleDescriptorImpl
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.storage.StorageManager

interface PackageViewDescriptorFactory {

    companion object FactoryHolder {
        /**
         * Created once with the companion, so every user shares a single key instance; the string
         * only names the key.
         */
        val FACTORY_KEY = run {
            ModuleCapability<PackageViewDescriptorFactory>("PackageViewDescriptorFactory")
        }
    }

    /**
     * Receives the owning module, the fully qualified package name and the storage manager, and
     * returns the view for that package.
     */
    fun createPackageView(
        module: ModuleDescriptorImpl,
        fqName: FqName,
        storageManager: StorageManager,
    ): PackageViewDescriptor

    /**
     * Stateless singleton that passes its three arguments straight to LazyPackageViewDescriptorImpl.
     */
    object DefaultFactory : PackageViewDescriptorFactory {
        override fun createPackageView(
            module: ModuleDescriptorImpl,
            fqName: FqName,
            storageManager: StorageManager,
        ): PackageViewDescriptor = LazyPackageViewDescriptorImpl(module, fqName, storageManager)
    }
}
