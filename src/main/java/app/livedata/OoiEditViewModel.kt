package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.extensions.metaBuilder
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.utils.CollectionUtils
import de.geomobile.tourinfo.R
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

/**
 * This class helps us with persisting changes for an object on the backend.
 * The goal is to always have a valid object as the [value] even if [ooiId] is `null`.
 */
abstract class OoiEditViewModel<T : OoiDetailed>(
    application: Application,
    primaryRepository: Repository<T>,
    foreignRepository: ForeignContentRepository<T>?,
    ooiId: String?,
    savedArgs: Bundle?,
    vararg filters: IntentFilter
) : PendingLiveData<T>(application, arrayOf(*filters)) {

    /**
     * `true` if the changes to the object are currently being submitted to
     * their [Repository]. Will be set to `false` once the changes have been submitted.
     */
    var isSaving = false
        private set

    // Used as input data for creating a new object
    private val savedArgs: Bundle? = savedArgs

    /**
     * The id for this object on the backend. `null` if the item has
     * been created locally but not been exported to the backend yet.
     */
    var ooiId: String? = ooiId
        private set
    private val primaryRepository: Repository<T> = primaryRepository
    private val foreignRepository: ForeignContentRepository<T>? = foreignRepository

    /**
     * If `true`, the current user's meta is added before a new object is created.
     */
    open val primaryEnabled = true

    /**
     * Callbacks that are run once the running save operation has finished.
     */
    var pendingActions: Queue<() -> Unit> = LinkedList()
        private set

    /**
     * The repository that the [ooiId] refers to.
     */
    var activeRepository: Repository<T> = primaryRepository
        private set

    val activeType: Repository.Type
        get() = activeRepository.type

    /**
     * Images that have been added or changed; they are submitted together with the object.
     */
    private val pendingImages: MutableSet<Image> = mutableSetOf()

    init {
        // The foreign repository is only a fallback, used by onUpdate when the primary one cannot
        // load the id, so the primary one must not be a foreign one itself.
        require(primaryRepository !is ForeignContentRepository<*>) { "repository must not be a ForeignContentRepository" }
    }

    // Adds the image right away and adds the user's meta to it once the user has been loaded.
    fun addImage(image: Image): Boolean {
        val data = value
        oax.configuration.logger.d(javaClass.simpleName, "addImage() called")
        if (data == null) {
            oax.configuration.logger.d(javaClass.simpleName, "data is null")
            return false
        }
        // The first image added to an object without a primary image becomes both primary and
        // gallery image; later ones are gallery images only.
        val isPrimaryImage = data.primaryImage == null
        val imageWithRelations = if (isPrimaryImage) {
            image.newBuilder()
                .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                .addRelation(ImageSnippet.Relation.IS_GALLERY)
                .build()
        } else {
            image.newBuilder()
                .addRelation(ImageSnippet.Relation.IS_GALLERY)
                .build()
        }

        oax.configuration.logger.d(
            javaClass.simpleName,
            "Added Relations: ${ImageSnippet.Relation.IS_GALLERY}, isPrimaryImage: ${data.primaryImage != null}"
        )

        // The image is shown right away; the user's meta is added in a second step once the user
        // has loaded. If no user is loaded, the image keeps no meta.
        putImage(imageWithRelations)

        val liveUser = UserProfileLoader.getInstance(application)
        liveUser.observeForeverOnce { loadedUser ->
            val user = loadedUser ?: return@observeForeverOnce
            // This builds on imageWithRelations, not image, so the relations added above are kept.
            val imageWithMeta =
                imageWithRelations.newBuilder().meta(
                    buildMeta(
                        image.type,
                        image.meta,
                        user
                    )
                ).build()

            // Here we still have the original relation
            putImage(imageWithMeta)
        }

        return true
    }

    /**
     * Applies the changes to the data using [block]. This method must return a new instance
     * of the data. This is used by helper methods like [putImage] to update the internal
     * data of the view model.
     */
    protected abstract fun applyChanges(data: T, block: OoiDetailedBuilder<*, *>.() -> Unit): T

    /**
     * This returns data unchanged without a user. It adds meta when meta, author or source is
     * missing. With DMS enabled, it also adds meta when permissions are empty.
     */
    open fun withMeta(data: T, user: User?): T {

        if (user == null) {
            return data
        }

        if (data.meta == null ||
            data.meta.author == null ||
            data.meta.source == null
        ) {
            // add meta because its missing
            return applyChanges(data) {
                meta(
                    buildMeta(
                        data.type,
                        data.meta,
                        user
                    )
                )
            }
        }
        // DMS

        if (!application.resources.getBoolean(R.bool.dms__enabled)) {
            return data
        }

        if (data.meta?.permissions.isNullOrEmpty()) {
            // add meta because its missing user permissions
            return applyChanges(data) {
                meta(
                    buildMeta(
                        data.type,
                        data.meta,
                        user
                    )
                )
            }
        } else {
            return data
        }

    }

    /**
     * Given the existing [data.meta] and user information, this function creates a [Meta] object
     * that should be used for submitting the data. You don't have to call this method manually,
     * as it will be used in [save] directly.
     */
    fun buildMeta(ooiType: OoiType, meta: Meta?, user: User): Meta {

        // An existing author is kept; a new one uses the user's backend id and falls back to the
        // local user id.
        val author = meta?.author ?: Author
            .builder()
            .id(SyncUtils.getBackendId(user) ?: user.id)
            .workflow(Meta.WorkflowState.PUBLISHED)
            .profileImageId(user.primaryImage?.id)
            .name(user.title)
            .build()

        val source = meta?.source ?: user.meta?.source

        if (!application.resources.getBoolean(R.bool.dms__enabled)) {
            return meta.metaBuilder()
                .author(author)
                .source(source)
                .permissions(meta?.permissions)
                .build()
        }

        // Existing non-empty permissions win. Otherwise they come from the first permission entry
        // of the user that matches the object type. A raw value ending in "Of" is mapped without
        // that suffix, and values Permission.from cannot map are dropped. With no matching entry,
        // permissions stay null.
        val permissions = if (!meta?.permissions.isNullOrEmpty())
            meta?.permissions else {
            user.permissions?.content?.firstOrNull {
                it.type == ooiType
            }?.permissions?.mapNotNull {
                Permission.from(it.mRawValue.removeSuffix("Of"))
            }?.toSet()
        }

        return meta.metaBuilder()
            .author(author)
            .source(source)
            .permissions(permissions)
            .build()
    }

    /**
     * Creates a new [Image] instance for the given [uri] if the current
     * [value] has an id.
     */
    fun newImageFromUri(uri: String): Image? {
        val uuid = value?.id
        return if (uuid != null) {
            RepositoryManager.instance(application).images.newItem(
                Bundle().apply {
                    putString("image_uri", uri)
                }
            )
        } else {
            null
        }
    }

    /** A new object, or one with changes not yet submitted. */
    val isNew: Boolean
        get() = ooiId == null || isPending

    fun setCoverImage(image: Image): Boolean =
        putImage(image.newBuilder().addRelation(ImageSnippet.Relation.IS_PRIMARY).build())

    fun containsImage(image: Image): Boolean = value?.images?.contains(image) == true

    /**
     * Removes the given [image] from the [value].
     */
    fun removeImage(image: Image): Boolean {
        val data = value
        if (data == null) {
            return false
        }

        setPendingValue(
            applyChanges(data) {
                removeImage(image)
                // Dropped from the pending set as well, so a removed image is not uploaded on the
                // next save.
                pendingImages.remove(image)
                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY) ||
                    data.primaryImage == image
                ) {
                    primaryImage(null)
                }
            }
        )

        return true
    }

    /**
     * Adds or updates the [image] in the [value].
     */
    fun putImage(
        image: Image,
    ): Boolean {


        val data = value
        if (data == null) {
            return false
        }

        val newDetailedData = applyChanges(data) {
            addImage(image, true)
            if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                primaryImage(image)
            }
        }

        // Re-add it to the end of the list
        pendingImages.remove(image)
        // Removing first moves the image to the end of the insertion-ordered set. If an equal
        // image is already held, add alone would keep the old instance.
        pendingImages.add(image)

        setPendingValue(newDetailedData)

        return true
    }

    override fun onUpdate() {
        ooiId?.let { id ->
            when {
                // This branch is taken whenever the primary repository returns a load request; the
                // result then arrives via setValue.
                primaryRepository.load(id)
                    ?.async { setValue(it) }
                    ?.let { true }
                    ?: false
                -> {
                }

                oax.context.resources.getBoolean(R.bool.dms__enabled)
                        && foreignRepository
                    ?.let {
                        // From here on, saves go through the foreign repository and activeType
                        // reports its type.
                        activeRepository = it
                        when {
                            // With a value already present the item is loaded again; otherwise
                            // prepareEdit builds the editable copy.
                            hasNonNullValue() -> {
                                // A value is already present, so the existing item is loaded
                                it.load(id)
                                    ?.async { response ->
                                        postValue(response)
                                    }
                                    ?: postValue(null)

                            }

                            else -> {
                                it.prepareEdit(id)
                                    .async { postValue(it) }
                            }
                        }
                        true
                    } ?: false -> {
                }

                else -> {
                    postValue(null)
                }
            }
        } ?: if (hasSavedValue) {
            postValue(value)
        } else {
            postValue(primaryRepository.newItem(savedArgs))
        }
    }

    override fun reset() {
        // isSaving is cleared before the queued callbacks run, so a callback is not treated as
        // arriving during a running save.
        isSaving = false
        val actions = pendingActions.toList()
        pendingActions.clear()
        actions.forEach {
            it()
        }
        super.reset()
    }

    /**
     * Returns whether a create, update or delete request can be built for the
     * current state of the data.
     */
    open fun submitChanges(): Boolean {
        // This only checks that a request can be built for one of the three cases save handles. It
        // runs nothing.
        return when {
            ooiId == null && value != null -> {
                activeRepository.create(value)
                    ?.let {
                        true
                    } ?: false
            }

            hasSavedValue && ooiId != null && value != null -> {
                activeRepository.update(value)
                    ?.let {
                        true
                    } ?: false
            }

            hasSavedValue && ooiId != null && value == null -> {
                activeRepository.delete(savedValue)
                    ?.let {
                        true
                    } ?: false
            }

            else -> {
                false
            }
        }
    }

    /**
     * Attempts to persist the changes made to [value] (and all the images as well).
     * Setting [sync] to `true` will trigger a sync once the changes have been persisted.
     * Setting [noValueUpdate] to `true` keeps the [value] from being replaced with the
     * updated object once an update has been persisted.
     *
     * Calls to this method are ignored if a saving process is already running. In this case,
     * their [onDone] is queued and called once the running operation has ended.
     *
     * Use [isSaving] to find out whether the process has ended.
     *
     */
    open fun save(
        sync: Boolean = true,
        noValueUpdate: Boolean = false,
        onDone: (() -> Unit)?
    ) {

        if (isSaving) { // already saving
            if (onDone != null) {
                pendingActions.add(onDone)
            }
            return // maybe inform the callee
        } else if (!submitChanges()) {
            return
        }

        val data = value

        // Create a new object
        when {
            ooiId == null && data != null -> {

                // This is set before the user loads, so a save call made while loading is queued
                // instead of starting a second create.
                isSaving = true

                if (onDone != null) {
                    pendingActions.add(onDone)
                }

                if (primaryEnabled) {
                    val liveUser = UserProfileLoader.getInstance(application)

                    liveUser.observeForeverOnce { loadedUser ->

                        val dataWithMeta = withMeta(data, loadedUser)
                        // The value holds the added meta before the create request is sent.
                        setValue(dataWithMeta)
                        activeRepository.create(dataWithMeta)
                            .chainImageUpdate(application, activeRepository.type, pendingImages)
                            .async(
                                createResultHandler(this@OoiEditViewModel, sync, false, false)
                            )

                    }
                } else {
                    activeRepository.create(data)
                        .chainImageUpdate(application, activeRepository.type, pendingImages)
                        .async(
                            createResultHandler(this, sync, false, false)
                        )
                }
            }

            hasSavedValue && ooiId != null && data != null -> { // edit object
                isSaving = true

                if (onDone != null) {
                    pendingActions.add(onDone)
                }

                // The local copy keeps the repository and the type passed to chainImageUpdate the
                // same for this request.
                val activeRepository = activeRepository
                activeRepository
                    .update(data)
                    .chainImageUpdate(application, activeRepository.type, pendingImages)
                    .async(
                        createResultHandler(this, sync, !(noValueUpdate), false)
                    )

            }

            hasSavedValue && ooiId != null && data == null -> { // delete object
                isSaving = true

                if (onDone != null) {
                    pendingActions.add(onDone)
                }

                // The value is null here, so the last held value identifies what to delete. No
                // image step is chained for a delete.
                activeRepository.delete(savedValue)
                    .transformOptional { deleted ->
                        Pair(deleted, listOf(activeRepository.type))
                    }
                    .async(
                        createResultHandler(this, sync, isDelete = true)
                    )

            }
            else -> return
        }
    }

    /**
     * Saves the changes with the default arguments of [save].
     */
    open fun saveNow() {
        save(onDone = null)
    }


    companion object RequestFactory2 {
        private fun <T : OoiDetailed> createResultHandler(
            viewModel: OoiEditViewModel<T>,
            sync: Boolean,
            isSuccess: Boolean = true,
            isDelete: Boolean,
        ): (Pair<T?, List<Repository.Type>>?) -> Unit {
            val context = viewModel.application
            // The handler holds the view model only weakly, so a pending request does not keep it
            // alive. The sync below still runs if the view model is gone.
            val weakViewModelReference = WeakReference<OoiEditViewModel<T>>(viewModel)

            return {
                val data = it?.first
                // Without a result or object, only the saving state is cleared.
                if (it != null && data != null) {
                    weakViewModelReference.get()?.let { retainedViewModel ->
                        if (isDelete) {
                            retainedViewModel.ooiId = null
                            if (isSuccess) {
                                retainedViewModel.setValue(null)
                            }
                        } else {
                            // After a create, this is where the backend id becomes ooiId, so the
                            // next save updates instead of creating again.
                            retainedViewModel.ooiId = data.id
                            if (isSuccess) {
                                retainedViewModel.setValue(data)
                            }
                        }

                        // Runs the queued callbacks once the id and value are updated
                        retainedViewModel.reset()
                    }

                    if (sync) {
                        val manager = RepositoryManager.instance(context)
                        manager.requestSync(it.second)
                    }
                } else {
                    // The failed save's callbacks are dropped, so a later save does not run them.
                    weakViewModelReference.get()?.let { retainedViewModel ->
                        retainedViewModel.isSaving = false
                        retainedViewModel.pendingActions.clear()
                    }
                }
            }
        }

        private fun <T : OoiDetailed> BaseRequest<T>.chainImageUpdate(
            application: Application,
            type: Repository.Type,
            imagesToUpdate: Collection<Image>,
        ): BaseRequest<Pair<T, List<Repository.Type>>> {

            return chain { input ->

                val manager = RepositoryManager.instance(application)
                // This runs after the object request succeeds and then uploads the pending images.
                manager.images.createOrUpdateImages(imagesToUpdate.toList())
                    .transformOptional { updateImages ->
                        var ooiChanged = updateImages ?: false

                        // Also check whether any of the object's images are still unsynced
                        if (!ooiChanged) {
                            // Even when no image was changed now, images of this object that are
                            // still unsynced for COMMUNITY mark images as changed.
                            ooiChanged = manager.getSyncStatus(SyncAuthority.COMMUNITY)
                                .unsyncedObjectIds[Repository.Type.IMAGES]
                                ?.intersect(CollectionUtils.asIdSet(input.images))
                                ?.isNotEmpty()
                                ?: false
                        }

                        // For example, a changed image yields [type, IMAGES]; otherwise only
                        // [type] is synced.
                        val changedTypes = if (ooiChanged) {
                            listOf(type, Repository.Type.IMAGES)
                        } else {
                            listOf(type)
                        }
                        Pair(input, changedTypes)
                    }
            }

        }
    }
}
