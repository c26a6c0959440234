/*
 * Edits a single facility through OoiEditViewModel, backed by the facilities and foreign
 * facilities repositories from RepositoryManager. The constructor picks the broadcasts to listen
 * for once, from whether an id is given. Document edits build a modified copy of the current value
 * and hand it to setPendingValue. uploadDocument creates the document through activeRepository,
 * and when the request delivers a non-null document, onDocumentCreated adds it the same way. Every
 * document method needs a current value and otherwise reports false or null.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class FacilityLiveData(
    application: Application,
    ooiId: String?,
    savedInstanceState: Bundle?
) : OoiEditViewModel<Facility>(
    application,
    RepositoryManager.instance(application).facilities,
    RepositoryManager.instance(application).foreignFacilities,
    ooiId, savedInstanceState, *run {
        /**
         * With an id, six filters are used: both sync manager resets, plus update and delete
         * filters for this id in both the own and the foreign facilities repositories.
         */
        if (ooiId != null) {
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.FACILITIES, ooiId
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.FACILITIES, ooiId
                ),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.FOREIGN_FACILITIES, ooiId
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.FOREIGN_FACILITIES, ooiId
                )
            )
        } else {
            // Without an id, only the resets and the update and delete filters built with "*" for
            // the own facilities repository are used; foreign facilities get no filter here.
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.FACILITIES, "*"
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.FACILITIES, "*"
                )
            )
        }
    }
) {

    // Runs the edit block on a builder obtained from data and returns what that builder builds.
    override fun applyChanges(
        data: Facility,
        block: OoiDetailedBuilder<*, *>.() -> Unit
    ): Facility {
        val builder = data.newBuilder()

        builder.block()

        return builder.build()
    }

    /**
     * Add a document to the [OoiEditViewModel.value]
     *
     * @param document The document to add
     * @return false if the current value is null
     */
    fun addDocument(document: Document): Boolean {
        // The let block yields setPendingValue's result, so the comparison is false whenever value
        // is null and no document is added.
        return value?.let { value ->
            setPendingValue(
                value.newBuilder()
                    .addDocument(document, true)
                    .build()
            )
        } != null
    }

    /*
     * Remove a document from the [OoiEditViewModel.value]
     *
     * @param document The document to remove
     * @return false if the current value is null
     */
    fun removeDocument(document: Document): Boolean {
        // Mirrors addDocument: builds the current value without the document and passes it on as
        // the pending value, or returns false with no current value.
        return value?.let { value ->
            setPendingValue(value.newBuilder().removeDocument(document).build())
        } != null
    }

    // Returns null when there is no current value or the value has no id yet; otherwise
    // activeRepository creates the document for that id from the uri.
    fun newDocument(uri: String): Document? {
        return if (value?.id != null) {
            activeRepository.newDocument(uri, value?.id)
        } else null
    }

    // Returns false when value is null or createDocument yields null; the document is attached to
    // the value only later, in the async callback.
    fun uploadDocument(document: Document): Boolean {
        return value?.let {
            val request = activeRepository.createDocument(document)
            request?.async { created -> onDocumentCreated(this@FacilityLiveData, created) }
        } != null
    }

    companion object {
        /**
         * A null result is dropped, so a failed creation leaves the value unchanged; addDocument's
         * result is ignored, so if the value has become null by then, nothing is added.
         */
        fun onDocumentCreated(facilityLiveData: FacilityLiveData, document: Document?) {
            // When the document has been created, add it to the object
            if (document != null) {
                facilityLiveData.addDocument(document)
            }
        }
    }
}
