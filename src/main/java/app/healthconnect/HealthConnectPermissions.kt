/*
 * Manages the Health Connect write permissions for exercise sessions, distance, speed and
 * elevation gained. A caller registers the launcher on a fragment first, then asks to check and
 * run. The check reads the granted set and reports true at once, or else launches the system
 * request and reports through the stored callback. Companion helpers check all or any of the
 * permissions without a fragment, and revoking drops every grant of the app.
 */
package app.healthconnect

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SpeedRecord

class HealthConnectPermissions {

  /**
   * Stays null until the launcher is registered; a request made before then launches nothing and
   * its callback never fires.
   */
  private var permissionLauncher: ActivityResultLauncher<Set<String>>? = null
  private lateinit var permissionContract: ActivityResultContract<Set<String>, Set<String>>

  /**
   * Only one pending callback is kept, so a second request before a result replaces the first.
   */
  private var resultCallback: ((Boolean) -> Unit)? = null

  private fun onPermissionsResult(
    required: Set<String>,
    granted: Set<String>
  ) {
    // Extra grants beyond the required set do not matter; a single missing one reports false.
    if (granted.containsAll(required)) {
      // All permissions are granted, call the callback with success
      resultCallback?.invoke(true)
    } else {
      // Not all permissions are granted, call the callback with failure
      resultCallback?.invoke(false)
    }
  }

  fun checkHealthConnectPermissionsAndRun(
    fragment: Fragment,
    callback: (Boolean) -> Unit
  ) {
    // With no context or no client, this returns without ever calling the callback.
    val context = fragment.context?.applicationContext ?: return
    val healthConnectClient = HealthConnectManager.getInstance(context)
      .getClient() ?: return

    fragment.lifecycleScope.launch {
      val granted = healthConnectClient.permissionController.getGrantedPermissions()
      if (granted.containsAll(requiredPermissions)) {
        callback(true)
      } else {
        requestPermissions(callback)
      }
    }
  }

  /**
   * Registers the permission-request launcher.
   */
  fun registerPermissionLauncher(fragment: Fragment) {
    // AndroidX requires this registration before the fragment is started, so it must run early in
    // the fragment's lifecycle.
    permissionContract = PermissionController.createRequestPermissionResultContract()

    permissionLauncher = fragment.registerForActivityResult(permissionContract) { granted ->
      onPermissionsResult(requiredPermissions, granted)
    }
  }

  private fun requestPermissions(callback: (Boolean) -> Unit) {
    resultCallback = callback  // Set the callback to be called on result
    permissionLauncher?.launch(requiredPermissions)
  }

  fun revokeHealthConnectPermissions(
    fragment: Fragment,
    callback: (Boolean) -> Unit
  ) {
    val context = fragment.context?.applicationContext ?: return
    val healthConnectClient = HealthConnectManager.getInstance(context)
      .getClient() ?: return

    fragment.lifecycleScope.launch {
      // Revokes all of the app's Health Connect permissions, not only the required ones, and then
      // always reports true.
      healthConnectClient.permissionController.revokeAllPermissions()
      callback(true)
    }
  }

  companion object {
    suspend fun hasAllPermissions(context: Context): Boolean {
      val appContext = context.applicationContext ?: return false
      val healthConnectClient = HealthConnectManager.getInstance(appContext)
        .getClient() ?: return false
      val granted = healthConnectClient.permissionController.getGrantedPermissions()
      return granted.containsAll(requiredPermissions)
    }

    suspend fun hasSomePermission(context: Context): Boolean {
      val appContext = context.applicationContext ?: return false
      val healthConnectClient = HealthConnectManager.getInstance(appContext)
        .getClient() ?: return false
      val granted = healthConnectClient.permissionController.getGrantedPermissions()
      // True if even one required permission is granted, e.g. only the distance write, while
      // hasAllPermissions would then return false.
      return granted.any { it in requiredPermissions }
    }

    /**
     * Only write permissions are requested; the payload builder's heart rate samples have no
     * permission listed here.
     */
    val requiredPermissions: Set<String> = setOf(
      HealthPermission.getWritePermission(ExerciseSessionRecord::class),
      HealthPermission.getWritePermission(DistanceRecord::class),
      HealthPermission.getWritePermission(SpeedRecord::class),
      HealthPermission.getWritePermission(ElevationGainedRecord::class)
    )
  }
}
