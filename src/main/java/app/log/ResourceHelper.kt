package app.log

import android.content.Context
import android.net.Uri

object ResourceHelper {

    @JvmStatic
    fun getStringResource(context: Context, resourceName: String?): String? =
        getResourceIdOrNull(context, resourceName, "string")?.let {
            context.getString(it)
        }

    /**
     * getIdentifier returns 0 when no resource matches the name and type.
     */
    @JvmStatic
    fun getResourceId(context: Context, resourceName: String?, resourceType: String?): Int =
        context.resources.getIdentifier(
            resourceName,
            resourceType,
            context.packageName
        )

    /**
     * Maps the 0 returned for a missing resource to null.
     */
    @JvmStatic
    fun getResourceIdOrNull(context: Context, resourceName: String?, resourceType: String?): Int? =
        getResourceId(context, resourceName, resourceType).takeIf { it != 0 }

    @JvmStatic
    fun hasResource(context: Context, resourceName: String?, resourceType: String?): Boolean =
        getResourceId(context, resourceName, resourceType) != 0

    @JvmStatic
    fun isAndroidResourceUri(uriString: String?): Boolean {
        // A null string is never a resource URI.
        return null != uriString && uriString.startsWith("android.resource://")
    }

    @JvmStatic
    fun getResourceUri(context: Context, id: Int): String {
        return Uri.parse("android.resource://${context.packageName}/$id").toString()
    }
}
