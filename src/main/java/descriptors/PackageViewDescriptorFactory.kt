package descriptors

import mj.n_2
import vi.c_2
import wh.d0_2
import wh.m0_2
import descriptors.r_2
import descriptors.x_2

interface PackageViewDescriptorFactory {

    companion object FactoryHolder {
        /**
         * Built once, when the companion object is first initialized.
         */
        val FACTORY_KEY = run {
            d0_2<PackageViewDescriptorFactory>("PackageViewDescriptorFactory")
        }
    }

    fun createPackageView(
        module: x_2,
        fqName: c_2,
        storageManager: n_2,
    ): m0_2

    /**
     * Stateless singleton that passes its three arguments straight to r_2.
     */
    object DefaultFactory : PackageViewDescriptorFactory {
        override fun createPackageView(
            module: x_2,
            fqName: c_2,
            storageManager: n_2,
        ): m0_2 = r_2(module, fqName, storageManager)
    }
}
