/*
 * Adapts community response mappers, which work on OkHttp Response objects, to the SDK's
 * stream-based request pipeline, and defines the mappers themselves. createBaseRequest wraps the
 * body stream in a built 200 response for the mapper, and chainAny and transformAny add a step
 * that also sees null results. The mappers read the first element of contents, all of contents, a
 * whole IdListAnswer, or a SyncAnswer with id and time of change. SuccessMapper ignores the body.
 * Objects are read with the validating mapper.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JavaType
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.ApiResponse
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ChainedOptionalRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.TransformOptionalRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import java.io.InputStream
import java.util.function.Function
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/*
 * Response mappers of the community requests. A mapper reads the body of a successful response
 * (error statuses never reach it) into an ApiResponse. The server answers {"contents": [...]}: the
 * object created, changed or loaded, or for deletes and actions the object acted on; id lists come
 * as an IdListAnswer.
 */

/** Returns a basic request whose responses are read by the given mapper. */
internal fun <T, V : ApiResponse<T>> BaseApi.createBaseRequest(
    request: Request,
    mapper: Function<Response?, V>,
    defaultCachingOptions: CachingOptions?,
): BaseRequest<List<T>> = createBaseRequest(listOf(request), mapper, defaultCachingOptions)

/** Several requests read by one mapper; their results come in request order. */
internal fun <T, V : ApiResponse<T>> BaseApi.createBaseRequest(
    requests: List<Request>,
    mapper: Function<Response?, V>,
    defaultCachingOptions: CachingOptions?,
): BaseRequest<List<T>> = ApiRequest(
    this, httpClient, requests, configuration.requestDelegate,
    defaultCachingOptions ?: this.defaultCachingOptions,
    object : ObjectParser<V> {
        // The mapper needs an OkHttp Response but the parser gets only a stream, so one is built
        // around the body. Its URL, protocol, code 200 and message are fixed, so mappers can rely
        // on nothing but the body. A null stream yields null without calling the mapper.
        override fun parse(stream: InputStream?): V? = stream?.use {
            // mapper.apply runs inside use, so the stream is closed even when the mapper throws;
            // the whole body is read into memory first.
            mapper.apply(
                Response.Builder()
                    .request(Request.Builder().url("http://localhost/").build())
                    .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(it.readBytes().toResponseBody())
                    .build()
            )
        }
    }
)

/** Chains the next request on the result of this one, null included. */
internal fun <T, V> BaseRequest<T>.chainAny(next: (T?) -> BaseRequest<V>): BaseRequest<V> =
    object : ChainedOptionalRequest<T, V>(this) {
        override fun with(data: T?): BaseRequest<V> = next(data)
    }

/** Transforms the result of the request, null included. */
internal fun <T, V> BaseRequest<T>.transformAny(transform: (T?) -> V): BaseRequest<V> =
    object : TransformOptionalRequest<T, V>(this) {
        override fun to(value: T?): V = transform(value)
    }

/** Reads the body of a response as the given type. */
internal fun <T> parse(response: Response, type: Class<T>): T =
    ObjectMappers.getSharedValidatingMapper().readValue(response.body!!.string(), type)

/** The elements of a {"contents": [...]} answer as the given type. */
internal fun <T> contents(response: Response?, type: JavaType): List<T> {
    // path gives a missing node when there is no "contents", which maps to an empty list. Each
    // element is converted on its own with the validating mapper, so an invalid Validatable
    // element stays in the list as null: no collection deserializer runs to remove it. A null
    // response or body throws NullPointerException.
    val contents = ObjectMappers.getSharedMapper().readTree(response!!.body!!.string()).path("contents")
    return contents.map { ObjectMappers.getSharedValidatingMapper().convertValue<T>(it, type) }
}

/**
 * Holds results already computed; get returns the list as it was given.
 */
internal class ListAnswer<T>(private val values: List<T>) : ApiResponse<T> {
    override fun get(): List<T> = values
}

/** The first of the contents, as the given type. */
internal open class JsonMapper<T>(private val type: JavaType) : Function<Response?, ListAnswer<T>> {
    constructor(type: Class<T>) : this(ObjectMappers.getSharedMapper().constructType(type))

    /**
     * take(1) keeps at most one element: contents of [{...}, {...}] give only the first, and empty
     * contents give an empty result. An invalid first element gives [null].
     */
    override fun apply(input: Response?): ListAnswer<T> = ListAnswer(contents<T>(input, type).take(1))
}

/** An id list answer. */
internal open class IdListMapper : Function<Response?, ListAnswer<IdListAnswer>> {
    /**
     * The whole body is read as an IdListAnswer by the validating mapper, with its extra
     * properties going into the context data; a null response throws NullPointerException.
     */
    override fun apply(input: Response?): ListAnswer<IdListAnswer> = ListAnswer(listOf(parse(input!!, IdListAnswer::class.java)))
}

/** The object created or changed, with its backend id and time of change. */
internal open class SyncAnswerMapper<T>(private val type: Class<T>) : Function<Response?, SyncAnswer<T>> {
    override fun apply(input: Response?): SyncAnswer<T> {
        // path(0) gives a missing node when contents is empty or absent, so json.isObject is false
        // and content is null, while asText(null) makes id and timestamp null as well.
        val json = ObjectMappers.getSharedMapper().readTree(input!!.body!!.string()).path("contents").path(0)
        // content goes through the validating mapper, so an invalid Validatable gives null content
        // while id and timestamp are still read from the raw JSON.
        val content = if (json.isObject) ObjectMappers.getSharedValidatingMapper().convertValue(json, type) else null
        return SyncAnswer(
            json.path("id").asText(null),
            json.path("meta").path("timestamp").path("lastModifiedAt").asText(null),
            content
        )
    }
}

/** Any successful answer is a success. */
internal open class SuccessMapper : Function<Response?, ListAnswer<Boolean>> {
    /**
     * The response is not looked at; reaching a mapper at all is taken as success.
     */
    override fun apply(input: Response?): ListAnswer<Boolean> = ListAnswer(listOf(true))
}

internal class LoadProfileMapper : JsonMapper<User>(User::class.java)
internal class LoadProfileTimestampMapper : IdListMapper()
internal class LoadIdsMapper : IdListMapper()
internal class StarBasketMapper : IdListMapper()
internal class UnstarBasketMapper : IdListMapper()
internal class SignupChallengeMapper : JsonMapper<Challenge>(Challenge::class.java)
internal class UpdatePoiChallengeProgressMapper : JsonMapper<ChallengeParticipant>(ChallengeParticipant::class.java)

/** All the contents as users. */
internal class LoadResponsiblesMapper : Function<Response?, ListAnswer<List<User>>> {
    /**
     * All contents become one result: the user list is wrapped as the single element, so the
     * request yields one List<User> rather than one result per user.
     */
    override fun apply(input: Response?): ListAnswer<List<User>> =
        ListAnswer(listOf(contents(input, ObjectMappers.getSharedMapper().constructType(User::class.java))))
}

/** The ids with their timestamps, from an id list answer. */
internal class TimestampsRequestMapper : Function<Response?, ListAnswer<IdObject>> {
    /**
     * Unlike IdListMapper, this returns the answer's contents as separate results, one IdObject
     * per entry.
     */
    override fun apply(input: Response?): ListAnswer<IdObject> = ListAnswer(parse(input!!, IdListAnswer::class.java).contents)
}

internal class OfflineMapsResultMapper : Function<Response?, ListAnswer<OfflineMap>> {
    /**
     * Each element of contents is a separate result, unlike LoadResponsiblesMapper, which wraps
     * the list as one.
     */
    override fun apply(input: Response?): ListAnswer<OfflineMap> =
        ListAnswer(contents(input, ObjectMappers.getSharedMapper().constructType(OfflineMap::class.java)))
}

/**
 * The create and update mappers differ only in the content type; DeleteImageMapper reads its
 * answer the same way, as an Image.
 */
internal class CreatePoiMapper : SyncAnswerMapper<Poi>(Poi::class.java)
internal class CreateTrackMapper : SyncAnswerMapper<Track>(Track::class.java)
internal class CreateTourMapper : SyncAnswerMapper<Tour>(Tour::class.java)
internal class CreateConditionMapper : SyncAnswerMapper<Condition>(Condition::class.java)
internal class CreateGastronomyMapper : SyncAnswerMapper<Gastronomy>(Gastronomy::class.java)
internal class CreateBasketMapper : SyncAnswerMapper<Basket>(Basket::class.java)
internal class CreateCommentMapper : SyncAnswerMapper<Comment>(Comment::class.java)
internal class CreateImageMapper : SyncAnswerMapper<Image>(Image::class.java)
internal class CreateDocumentMapper : SyncAnswerMapper<Document>(Document::class.java)
internal class CreateSocialGroupMapper : SyncAnswerMapper<SocialGroup>(SocialGroup::class.java)
internal class CreateTeamActivityMapper : SyncAnswerMapper<TeamActivity>(TeamActivity::class.java)
internal class CreateFacilityMapper : SyncAnswerMapper<Facility>(Facility::class.java)
internal class CreateTaskMapper : SyncAnswerMapper<Task>(Task::class.java)
internal class UpdatePoiMapper : SyncAnswerMapper<Poi>(Poi::class.java)
internal class UpdateTrackMapper : SyncAnswerMapper<Track>(Track::class.java)
internal class UpdateTourMapper : SyncAnswerMapper<Tour>(Tour::class.java)
internal class UpdateConditionMapper : SyncAnswerMapper<Condition>(Condition::class.java)
internal class UpdateGastronomyMapper : SyncAnswerMapper<Gastronomy>(Gastronomy::class.java)
internal class UpdateBasketMapper : SyncAnswerMapper<Basket>(Basket::class.java)
internal class UpdateCommentMapper : SyncAnswerMapper<Comment>(Comment::class.java)
internal class UpdateImageMapper : SyncAnswerMapper<Image>(Image::class.java)
internal class UpdateSocialGroupMapper : SyncAnswerMapper<SocialGroup>(SocialGroup::class.java)
internal class UpdateTeamActivityMapper : SyncAnswerMapper<TeamActivity>(TeamActivity::class.java)
internal class UpdateProfileMapper : SyncAnswerMapper<User>(User::class.java)
internal class DeleteImageMapper : SyncAnswerMapper<Image>(Image::class.java)

/**
 * None of these read the body: for them only a successful status counts.
 */
internal class CreateOfflineMapMapper : SuccessMapper()
internal class UpdateOfflineMapMapper : SuccessMapper()
internal class DeleteOfflineMapMapper : SuccessMapper()
internal class DeleteContentMapper : SuccessMapper()
internal class LeaveChallengeMapper : SuccessMapper()
internal class JoinSocialGroupMapper : SuccessMapper()
internal class RequestAccessToSocialGroupMapper : SuccessMapper()
internal class LeaveSocialGroupMapper : SuccessMapper()
internal class AcceptInvitationToSocialGroupMapper : SuccessMapper()
internal class RejectInvitationToSocialGroupMapper : SuccessMapper()
internal class InviteToSocialGroupMapper : SuccessMapper()
internal class JoinTeamActivityMapper : SuccessMapper()
internal class RequestToJoinTeamActivityMapper : SuccessMapper()
internal class LeaveTeamActivityMapper : SuccessMapper()
internal class AcceptInvitationToTeamActivityMapper : SuccessMapper()
internal class RejectInvitationToTeamActivityMapper : SuccessMapper()
internal class AcceptJoinRequestToTeamActivityMapper : SuccessMapper()
internal class RejectJoinRequestToTeamActivityMapper : SuccessMapper()
internal class InviteToTeamActivityMapper : SuccessMapper()

/** Answer of sending a tour to the connected accounts: an optional {"success": false}. */
internal class SendTourAnswer @JsonCreator constructor(
    @JsonProperty("success") private val success: Boolean?,
) : ApiResponse<Boolean> {
    // A missing or null "success" counts as success; only an explicit false gives false.
    override fun get(): List<Boolean> = listOf(success ?: true)
}
