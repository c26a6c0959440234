/*
 * Requests Android runtime permissions for storage, camera, location and notifications, and
 * interprets the results. Each request method returns true at once when the grant is already held
 * (or, for notifications, not needed below API 33). Otherwise it starts a request with a fixed
 * code and returns false, so the answer arrives later in the result callback. The codes are 11 and
 * 12 for location, 13 for storage, 14 for camera and 15 for notifications.
 * onRequestPermissionsResult and handleCameraResult route their codes into
 * processPermissionResult, which checks that every permission was granted and, for location codes,
 * clears the location provider, cache and buffer.
 */
package app.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.location.LocationBuffer
import app.location.LocationCache
import app.location.LocationProvider

public object PermissionHelper {

    /**
     * A false result means a request with code 13 was started and the caller must wait for the
     * permission result.
     */
    public fun requestStoragePermission(fragment: Fragment): Boolean {
        val context = fragment.requireContext()
        if (!hasStoragePermission(context)) {
            val requestedPermissions = mutableListOf<String>()
            // From API 33 (TIRAMISU) image access is requested as READ_MEDIA_IMAGES and on older
            // versions as READ_EXTERNAL_STORAGE, matching the check in hasStoragePermission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestedPermissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                requestedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            fragment.requestPermissions(requestedPermissions.toTypedArray(), 13)
            return false
        }
        return true
    }

    public fun processPermissionResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        messageRes: Int = 0
    ): Boolean {
        // Empty arrays, as Android delivers when a request is interrupted, count as not granted
        // and skip both the location reset and the toast.
        if (permissions.isEmpty() || grantResults.isEmpty()) {
            return false
        }
        // Every result must be granted. For example, grantResults [GRANTED, DENIED] with code 12
        // gives granted false, so the location rationale toast is shown and false is returned.
        val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // Location access was just granted: reset the location sources
        if (granted && (requestCode == 12 || requestCode == 11)) {
            LocationProvider.forContext(context).clear()
            LocationCache.forContext(context).clear()
            LocationBuffer.forContext(context).clear()
        }
        // A messageRes of 0 is the default and suppresses the toast on denial, which is the case
        // for code 11 results.
        if (!granted && messageRes != 0) {
            Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show()
        }
        return granted
    }

    public fun hasStoragePermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    @JvmStatic
    public fun requestCameraPermission(fragment: Fragment): Boolean {
        val context = fragment.requireContext()
        if (!hasCameraPermission(context)) {
            // Code 14 is the only code handleCameraResult processes.
            fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), 14)
            return false
        }
        return true
    }

    @JvmStatic
    public fun requestLocationPermissionDefault(fragment: Fragment): Boolean {
        // Uses the default request code 12, whose denial shows the location rationale.
        return requestLocationPermission(fragment)
    }

    @JvmStatic
    public fun requestLocationPermission(
        fragment: Fragment,
        requestCode: Int = 12
    ): Boolean {
        val context = fragment.requireContext()
        // Returns false after starting the request, so the caller has to route the result to
        // onRequestPermissionsResult with the same requestCode.
        if (!hasLocationPermission(context)) {
            fragment.requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                requestCode
            )
            return false
        }
        return true
    }

    @JvmStatic
    public fun requestFineLocationPermission(fragment: Fragment): Boolean {
        // Asks for the same two permissions as the default request, but with code 11, so a denial
        // produces no toast.
        return requestLocationPermission(fragment, 11)
    }

    @JvmStatic
    public fun requestNotificationPermission(activity: Activity): Boolean {
        // Below API 33 there is no runtime notification permission, so true is returned without a
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        return if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The request goes through the activity with code 15, which neither result method here
            // handles.
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 15)
            false
        } else {
            true
        }
    }

    @JvmStatic
    public fun onRequestPermissionsResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // Only codes 11 and 12 are processed. Any other code, including the storage and camera
        // codes, returns false without looking at the results.
        return when (requestCode) {
            11 -> {
                processPermissionResult(
                    context,
                    requestCode,
                    permissions,
                    grantResults
                )
            }
            12 -> {
                processPermissionResult(
                    context,
                    requestCode,
                    permissions,
                    grantResults,
                    PermissionMessages.locationRationale
                )
            }
            else -> false
        }
    }

    @JvmStatic
    public fun hasLocationPermission(context: Context): Boolean {
        // Both permissions in the set must be granted, so holding only coarse location gives false
        // and triggers a new request for both.
        return setOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    @JvmStatic
    public fun handleCameraResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        messageRes: Int
    ): Boolean {
        // Only code 14 is processed, and the caller's messageRes is shown as a toast on denial
        // when it is non-zero.
        return when (requestCode) {
            14 -> {
                processPermissionResult(
                    context,
                    requestCode,
                    permissions,
                    grantResults,
                    messageRes
                )
            }
            else -> false
        }
    }

    @JvmStatic
    public fun hasCameraPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }
}
