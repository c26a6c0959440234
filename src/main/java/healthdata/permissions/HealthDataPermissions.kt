/*
 * Declares revoking and requesting health data permissions keyed by RecordAccessKey, plus a
 * factory for the activity-result contract that asks a provider app for them.
 */
package healthdata.permissions

import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.PermissionController
import r1.RecordAccessKey

interface HealthDataPermissions {

    suspend fun revokeAll()

    suspend fun requestPermissions(permissions: Set<RecordAccessKey>): Set<RecordAccessKey>

    companion object {

        @JvmStatic
        fun createContract(providerPackageName: String = "com.google.android.apps.healthdata"): ActivityResultContract<Set<RecordAccessKey>, Set<RecordAccessKey>> {
            // Wraps PermissionController's request contract for the given provider package, typed
            // as RecordAccessKey sets.
            return PermissionController.createRequestPermissionResultContract(providerPackageName) as ActivityResultContract<Set<RecordAccessKey>, Set<RecordAccessKey>>
        }

    }

}
