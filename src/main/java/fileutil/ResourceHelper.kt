/*
 * Declares an open ResourceHelper that adds nothing to ResourceHelperBase.
 */
package fileutil

open class ResourceHelper: ResourceHelperBase()
