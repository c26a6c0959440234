/*
 * Wraps a package name string so that two wrappers are equal, and hash alike, exactly when their
 * strings are equal.
 */
package records

class PackageName(val packageName: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PackageName) return false

        if (packageName != other.packageName) return false

        return true
    }

    override fun hashCode(): Int = packageName.hashCode()
}
