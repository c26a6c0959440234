package fileutil

/** Base of [ResourceHelper]; holds no members. */
open class ResourceHelperBase
