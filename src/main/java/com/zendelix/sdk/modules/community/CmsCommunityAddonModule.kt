/*
 * Declares CMS-only requests for facilities, tasks, responsible users and the logon organization,
 * each returned as a BaseRequest. Create and update take a raw Jackson ObjectNode body and yield a
 * SyncAnswer wrapped in CommunityResult, while delete yields a Boolean. loadFacilityIds and
 * loadTaskIds return an IdListAnswer, but loadFacilities and loadTasks take their ids as a plain
 * List<String>.
 */
package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Requests that are specific for the CMS
 */
interface CmsCommunityAddonModule : BaseModule {

    fun createFacility(facility: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Facility>>>

    fun createTask(task: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Task>>>

    /**
     * Delete reports only a Boolean, not the SyncAnswer that create and update return.
     */
    fun deleteFacility(facilityId: String): BaseRequest<CommunityResult<Boolean>>

    fun deleteTask(taskId: String): BaseRequest<CommunityResult<Boolean>>

    fun fetchResponsibles(): BaseRequest<CommunityResult<List<User>>>

    fun loadFacilities(facilityIds: List<String>): BaseRequest<CommunityResult<List<Facility>>>

    fun loadFacilityIds(): BaseRequest<CommunityResult<IdListAnswer>>

    fun loadTaskIds(): BaseRequest<CommunityResult<IdListAnswer>>

    fun loadTasks(taskIds: List<String>): BaseRequest<CommunityResult<List<Task>>>

    /**
     * The only request here whose LoginResult is not wrapped in CommunityResult.
     */
    fun setLogonOrganization(organization: String): BaseRequest<LoginResult>

    /**
     * The facility id is passed apart from the ObjectNode body.
     */
    fun updateFacility(facilityId: String, facility: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Facility>>>

    fun updateTask(taskId: String, task: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Task>>>
}
