/*
 * Builds the community's CMS requests, each run with the token of a community session. Create and
 * update calls reuse the synchronization API's POST and PUT builders and read the answer through a
 * SyncAnswerMapper. Deletes send DELETE to the content type's path with the id, and id and object
 * loads are passed to the synchronization API outright. Changing the logon organisation builds a
 * POST here and hands it to the user API's handleSessionUpdate.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User
import okhttp3.Request

/**
 * The CMS requests of the community: the facilities and tasks of the user's logon organisation,
 * its responsible users, and the change of the logon organisation.
 */
internal class CmsCommunityAddonApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration),
    CmsCommunityAddonModule {

    /**
     * This is a getter, not a stored property: each access builds a fresh
     * CommunitySynchronizationApi from the current OA and configuration, so nothing is kept
     * between calls.
     */
    private val synchronization: CommunitySynchronizationApi
        get() = CommunitySynchronizationApi(getOA(), configuration)

    /**
     * The request lambda gets the token of the session that createSessionBasedRequest supplies.
     * The mapper reads the first element of contents as the created or changed object together
     * with its backend id and time of change.
     */
    private fun <T> stored(
        mapper: SyncAnswerMapper<T>,
        request: (String) -> Request,
    ): BaseRequest<CommunityResult<SyncAnswer<T>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(createBaseRequest(request(session.token), mapper, defaultCachingOptions))
        }

    /**
     * The path is the base URI, then the type's mRawValue, then the id. DeleteContentMapper
     * answers true without reading the body, so any response that reaches it counts as deleted.
     */
    private fun delete(type: OoiType, id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createHttpDelete(getBaseUriBuilder().appendPath(type.mRawValue).appendPath(id), RequestFactory.createHeaders(session.token)),
                    DeleteContentMapper(),
                    defaultCachingOptions
                )
            )
        }

    /**
     * Create and update share one mapper per type because the answer has the same shape; only the
     * request differs, a POST with the object or a PUT with the id and the object.
     */
    override fun createFacility(facility: ObjectNode) =
        stored(CreateFacilityMapper()) { synchronization.createPostContentRequest(OoiType.FACILITY, facility, it) }

    override fun createTask(task: ObjectNode) =
        stored(CreateTaskMapper()) { synchronization.createPostContentRequest(OoiType.TASK, task, it) }

    override fun updateFacility(facilityId: String, facility: ObjectNode) =
        stored(CreateFacilityMapper()) { synchronization.createPutContentRequest(OoiType.FACILITY, facilityId, facility, it) }

    override fun updateTask(taskId: String, task: ObjectNode) =
        stored(CreateTaskMapper()) { synchronization.createPutContentRequest(OoiType.TASK, taskId, task, it) }

    override fun deleteFacility(facilityId: String) = delete(OoiType.FACILITY, facilityId)

    override fun deleteTask(taskId: String) = delete(OoiType.TASK, taskId)

    /**
     * Id loads and object loads are passed straight through to the synchronization API; for object
     * loads the lambda picks which contents-module call runs with the id list.
     */
    override fun loadFacilityIds(): BaseRequest<CommunityResult<IdListAnswer>> = synchronization.loadContentIds(OoiType.FACILITY)

    override fun loadTaskIds(): BaseRequest<CommunityResult<IdListAnswer>> = synchronization.loadContentIds(OoiType.TASK)

    override fun loadFacilities(facilityIds: List<String>): BaseRequest<CommunityResult<List<Facility>>> =
        synchronization.loadOoisWithToken(facilityIds) { contentsModule, idList -> contentsModule.loadFacilities(idList) }

    override fun loadTasks(taskIds: List<String>): BaseRequest<CommunityResult<List<Task>>> =
        synchronization.loadOoisWithToken(taskIds) { contentsModule, idList -> contentsModule.loadTasks(idList) }

    /**
     * GET cms/responsibles: the users of the logon organisation who can be made responsible.
     */
    override fun fetchResponsibles(): BaseRequest<CommunityResult<List<User>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createHttpGet(getBaseUriBuilder().appendPath("cms").appendPath("responsibles"), RequestFactory.createHeaders(session.token)),
                    LoadResponsiblesMapper(),
                    defaultCachingOptions
                )
            )
        }

    /**
     * POST community/logonorganization with {"organization": ...}; the session the server answers
     * with replaces the stored one.
     */
    override fun setLogonOrganization(organization: String): BaseRequest<LoginResult> {
        // Without an active session no HTTP request is built; the returned request yields
        // LoginResult.fail().
        val session = getOA().community().user().activeSession ?: return RequestFactory.createResultRequest(LoginResult.fail())
        val body = ObjectMappers.getSharedMapper().createObjectNode().put("organization", organization)
        // This overload takes a type reference instead of a response mapper, so the body is read
        // directly as AuthenticateResponse.
        val request = RequestFactory.createSingleResultRequest<AuthenticateResponse>(
            createBaseRequest(
                createHttpPost(
                    getBaseUriBuilder().appendPath("community").appendPath("logonorganization"),
                    RequestFactory.createHeaders(session.token),
                    body
                ),
                object : TypeReference<AuthenticateResponse>() {},
                defaultCachingOptions
            )
        )
        return CommunityUserApi(getOA(), configuration).handleSessionUpdate(session.username, request)
    }
}
