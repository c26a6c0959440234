/*
 * Edits a facility and manages its documents, deferring each action to a callback registered with
 * observeForeverOnce on the repository. applyBuilder copies the delivered facility into a builder,
 * lets the caller change it, and stages the built result as the repository's pending value.
 * Loading, adding and removing documents go through the repository only when it is a
 * FacilityLiveData, and otherwise return without doing anything.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.FacilityLiveData
import app.livedata.OoiEditViewModel
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility

class FacilityViewModel(application: Application) : EditOoiViewModel<Facility, Facility.Builder>(application) {

    override fun createRepository(application: Application, ooiId: String?, intentArgs: Bundle?, savedArgs: Bundle?): OoiEditViewModel<Facility> {
        // Returning a FacilityLiveData here is what lets the document methods below pass their
        // cast; savedArgs is handed on so the repository can restore its state.
        return FacilityLiveData(application, ooiId, savedArgs)
    }

    override fun applyBuilder(block: (Facility.Builder, Facility) -> Unit) {
        // The edit runs in the repository callback, so block receives the facility value the
        // repository delivers.
        repository.observeForeverOnce { facility -> applyEdit(block, this, facility) }
    }

    private fun applyEdit(block: (Facility.Builder, Facility) -> Unit,
                          viewModel: FacilityViewModel,
                          facility: Facility?) {
        // With no facility there is nothing to copy, so the edit is dropped and no pending value
        // is set.
        if (facility == null) return

        val builder = facility.newBuilder()
        block(builder, facility)

        // The built facility is only staged through setPendingValue; the facility passed to block
        // is never the value that gets stored.
        viewModel.repository.setPendingValue(builder.build())
    }

    fun loadDocument(uri: String, callback: (Document) -> Unit) {
        // When the repository is not a FacilityLiveData, callback is never invoked.
        val viewModel = repository as? FacilityLiveData ?: return
        viewModel.observeForeverOnce { facility -> fetchDocument(callback, viewModel, uri, facility) }
    }

    private fun fetchDocument(callback: (Document) -> Unit, viewModel: FacilityLiveData, uri: String, facility: Facility?) {
        // If newDocument returns null, callback is not called at all.
        viewModel.newDocument(uri)?.let(callback)
    }

    fun addDocument(document: Document) {
        val viewModel = repository as? FacilityLiveData ?: return
        viewModel.observeForeverOnce { facility -> addDocumentTo(viewModel, document, facility) }
    }

    private fun addDocumentTo(viewModel: FacilityLiveData, document: Document, facility: Facility?) {
        viewModel.uploadDocument(document)
    }

    fun removeDocument(document: Document) {
        val viewModel = repository as? FacilityLiveData ?: return
        viewModel.observeForeverOnce { facility -> removeDocumentFrom(viewModel, document, facility) }
    }

    private fun removeDocumentFrom(viewModel: FacilityLiveData, document: Document, facility: Facility?) {
        viewModel.removeDocument(document)
    }
}
