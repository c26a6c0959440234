package app.healthconnect

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import r1.b_2
import s1.l_2
import s1.m_2
import s1.n_2
import s1.q_2
import s1.u0_2

class HealthConnectPermissions {

  private var permissionLauncher: ActivityResultLauncher<Set<b_2>>? = null
  private lateinit var permissionContract: ActivityResultContract<Set<b_2>, Set<b_2>>

  private var resultCallback: ((Boolean) -> Unit)? = null

  private fun onPermissionsResult(
    required: Set<b_2>,
    granted: Set<b_2>
  ) {
    // A partial grant reports false; success needs every permission in requiredPermissions.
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
    // With no context or no client this returns without ever invoking the callback.
    val context = fragment.context?.applicationContext ?: return
    val healthConnectClient = HealthConnectManager.getInstance(context)
      .getClient() ?: return

    // The coroutine is tied to the fragment lifecycle, so the callback is dropped if the fragment
    // is destroyed first.
    fragment.lifecycleScope.launch {
      val granted = healthConnectClient.d().c(requiredPermissions)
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
    permissionContract = l1.b_2.b()

    // registerForActivityResult must run before the fragment is started, so call this early, e.g.
    // in onCreate.
    permissionLauncher = fragment.registerForActivityResult(permissionContract) { granted ->
      onPermissionsResult(requiredPermissions, granted)
    }
  }

  private fun requestPermissions(callback: (Boolean) -> Unit) {
    // Only one pending callback is kept; a second request before the result replaces the first,
    // which is never called.
    resultCallback = callback  // Set the callback to be called on result
    // If the launcher was never registered, nothing launches and the callback is never called.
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
      healthConnectClient.d().a()
      // Reached only if the preceding call returns without throwing.
      callback(true)
    }
  }

  companion object {
    suspend fun hasAllPermissions(context: Context): Boolean {
      val appContext = context.applicationContext ?: return false
      val healthConnectClient = HealthConnectManager.getInstance(appContext)
        .getClient() ?: return false
      val granted = healthConnectClient.d().c(requiredPermissions)
      return granted.containsAll(requiredPermissions)
    }

    /**
     * True as soon as any one of the required permissions is granted.
     */
    suspend fun hasSomePermission(context: Context): Boolean {
      val appContext = context.applicationContext ?: return false
      val healthConnectClient = HealthConnectManager.getInstance(appContext)
        .getClient() ?: return false
      val granted = healthConnectClient.d().c(requiredPermissions)
      return granted.isNotEmpty()
    }

    val requiredPermissions: Set<b_2> = setOf(
      b_2.a(q_2::class),
      b_2.a(l_2::class),
      b_2.a(u0_2::class),
      b_2.a(m_2::class),
      b_2.a(n_2::class)
    )
  }
}
