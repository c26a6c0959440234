package descriptors

import wh.d_2
import wh.l_2

interface PackageProvider : l_2 {

    /**
     * Takes no arguments, so the descriptor comes from the provider itself.
     */
    fun getPackageDescriptor(): d_2
}
