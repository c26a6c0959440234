package com.zendelix.sdk.api.community

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.mutate
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.BaseAnswer
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.UriBuilder
import java.util.function.Function
import okhttp3.Request
import okhttp3.Response

/**
 * Provides methods to create, update and delete objects.
 *
 * ### To create and update objects:
 * * [createPoi], [updatePoi]
 * * [createTrack], [updateTrack]
 * * [createTour], [updateTour]
 * * [createCondition], [updateCondition]
 * * [createGastronomy], [updateGastronomy]
 * * [createBasket], [updateBasket]
 * * [createComment], [updateComment]
 * * [createImage], [updateImage]
 * * [createSocialGroup], [updateSocialGroup]
 * * [createTeamActivity], [updateTeamActivity]
 * * [createOfflineMap], [updateOfflineMap]
 *
 * ### To delete objects:
 * * [deletePoi]
 * * [deleteTrack]
 * * [deleteTour]
 * * [deleteCondition]
 * * [deleteGastronomy]
 * * [deleteBasket]
 * * [deleteComment]
 * * [deleteImage]
 * * [deleteSocialGroup]
 * * [deleteTeamActivity]
 * * [deleteOfflineMap]
 *
 * ### To send the user's objects to connected accounts:
 * * [sendTourToConnectedAccounts]
 */
public class CommunitySynchronizationApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration),
    CommunitySynchronizationModule {

    /**
     * Parsed from a body with the keys "connectedAccounts" and "errors". Either may be absent,
     * since both parameters are nullable, and both are passed on to ContentsAnswer.
     */
    public class ConnectedAccountsAnswer @JsonCreator constructor(
        @JsonProperty("connectedAccounts") connectedAccounts: List<ConnectedAccount>?,
        @JsonProperty("errors") errors: List<BaseAnswer.Error>?,
    ) : ContentsAnswer<ConnectedAccount>(connectedAccounts, errors)

    /**
     * Lets each typed load method pass a lambda that picks the ContentsModule call, so one loader
     * serves every object type.
     */
    fun interface OoiRequestProvider<T> {

        /**
         * Builds the contents request for the given IDs, using the module handed in by the loader.
         */
        fun provideRequest(contentsModule: ContentsModule, idList: List<String>): BaseRequest<List<T>>
    }

    /// MARK: Load methods

    /**
     * Loads the user's profile data.
     *
     * @return A request for use with the returned synchronization result
     * @see User
     */
    override fun loadProfile(): BaseRequest<CommunityResult<User>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createLoadProfileRequest(session.token),
                    mapper = LoadProfileMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Loads the user's profile data timestamp using the
     * session's user token.
     *
     * @return The request
     */
    override fun loadProfileTimestamp(): BaseRequest<CommunityResult<IdListAnswer>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createLoadProfileTimestampRequest(session.token),
                    mapper = LoadProfileTimestampMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Loads all configured connected accounts and credentials for the
     * current user.
     *
     * @param cachingOptions The caching options for this request
     * @return The request
     * @see CachingOptions
     */
    override fun loadConnectedAccounts(
        cachingOptions: CachingOptions
    ): BaseRequest<List<ConnectedAccount>> =
        (RequestFactory.createSessionBasedRequest(getOA()) { session ->
                createBaseRequest(
                    request = createConnectedAccountsRequest(session.token),
                    mapper = ConnectedAccountsMapper(),
                    defaultCachingOptions = cachingOptions,
                )
            }).transform(ConnectedAccountsTransformer)

    /**
     * Load a list of IDs of POIs in my profile.
     *
     * A Session must be set first before calling this method.
     *
     * Number of IDs is limited to [ID_REQUEST_MAX_SIZE].
     *
     * @return A request for use with the returned IDs
     */
    override fun loadPoiIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.POI)

    /**
     * Load a list of IDs of Tracks in my profile.
     *
     * A Session must be set first before calling this method.
     *
     * Number of IDs is limited to [ID_REQUEST_MAX_SIZE].
     *
     * @return A request for use with the returned IDs
     */
    override fun loadTrackIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.TRACK)

    /**
     * Load a list of IDs of Tours in my profile.
     *
     * A Session must be set first before calling this method.
     *
     * Number of IDs is limited to [ID_REQUEST_MAX_SIZE].
     *
     * @return A request for use with the returned IDs
     */
    override fun loadTourIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.TOUR)

    /**
     * Load a list of IDs of Conditions in my profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadConditionIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.CONDITION)

    /**
     * Load a list of IDs of Images in my profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadImageIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.IMAGE)

    /**
     * Sends the given Tour to the user's connected accounts.
     *
     * @param id The tour ID as a string
     * @return A request for use with the boolean response that indicates
     * success or failure
     */
    override fun sendTourToConnectedAccounts(id: String): BaseRequest<Boolean> =
        (RequestFactory.createSessionBasedRequest(getOA()) { session ->
                createBaseRequest(
                    request = createSendToConnectedAccountsRequest(session.token, id),
                    mapper = SendTourMapper(),
                    defaultCachingOptions = null
                )
            }).transform(SendTourTransformer)

    /**
     * Load a list of IDs of Gastronomies in my profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadGastronomyIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.GASTRONOMY)

    /**
     * Load a list of IDs of Baskets in my profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadBasketIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.BASKET)

    /**
     * Load a list of IDs of Comments in my profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadCommentIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.COMMENT)

    /**
     * Load a list of IDs of Challenges in my profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadChallengeIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.CHALLENGE)

    /**
     * Load a list of IDs of Social Groups in my profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadSocialGroupIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.SOCIAL_GROUP)

    /**
     * Load a list of IDs of Team Activities in my profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadTeamActivityIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(OoiType.TEAM_ACTIVITY)

    /**
     * Load a list of IDs of Basket in my profile that are starred.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadStarredBasketIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds("starred")

    /**
     * Load a list of IDs of Offline maps in my profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadOfflineMapIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds("offlinemap")

    /**
     * Load a list of IDs of purchases in my profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadPurchaseIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds("purchase")

    /**
     * Load a list of IDs of profiles that this profile is following.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadFollowingIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadSocialIds("following")

    /**
     * Load a list of IDs of profiles that are following this profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadFollowerIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadSocialIds("followers")

    /**
     * Load a list of IDs of profiles that this profile has blocked.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadBlockingIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadSocialIds("blocking")

    /**
     * Load a list of IDs of profiles that have blocked this profile.
     *
     * @return A request for use with the returned IDs
     */
    override fun loadBlockerIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        loadSocialIds("blockers")

    /**
     * Loads timestamps for multiple object keys.
     *
     * @param ids A list of IDs
     * @return A request for use with the returned timestamps
     */
    override fun loadTimestamps(ids: List<String>): BaseRequest<CommunityResult<IdListAnswer>> =
        RequestFactory.createSessionBasedRequest(getOA(), TimestampsRequestProvider(ids, this))

    /// MARK: Load OOI methods

    /**
     * Requests the [ContentsModule] to load the POI objects with the
     * given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the POI objects
     * @see ContentsModule.loadPois
     */
    override fun loadPois(ids: List<String>): BaseRequest<CommunityResult<List<Poi>>> =
        loadOoisWithToken(ids) { contentsModule, idList -> contentsModule.loadPois(idList) }

    /**
     * Requests the [ContentsModule] to load the Track objects with the
     * given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the Track objects
     * @see ContentsModule.loadTracks
     */
    override fun loadTracks(ids: List<String>): BaseRequest<CommunityResult<List<Track>>> =
        loadOoisWithToken(ids) { contentsModule, idList -> contentsModule.loadTracks(idList) }

    /**
     * Requests the [ContentsModule] to load the Tour objects with the
     * given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the Tour objects
     * @see ContentsModule.loadTours
     */
    override fun loadTours(ids: List<String>): BaseRequest<CommunityResult<List<Tour>>> =
        loadOoisWithToken(ids) { contentsModule, idList -> contentsModule.loadTours(idList) }

    /**
     * Requests the [ContentsModule] to load the Condition objects
     * with the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the Condition objects
     * @see ContentsModule.loadConditions
     */
    override fun loadConditions(ids: List<String>): BaseRequest<CommunityResult<List<Condition>>> =
        loadOoisWithToken(ids) { contentsModule, idList -> contentsModule.loadConditions(idList) }

    /**
     * Requests the [ContentsModule] to load the Gastronomy objects
     * with the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the Gastronomy objects
     * @see ContentsModule.loadGastronomies
     */
    override fun loadGastronomies(ids: List<String>): BaseRequest<CommunityResult<List<Gastronomy>>> =
        loadOoisWithToken(ids) { contentsModule, idList -> contentsModule.loadGastronomies(idList) }

    /**
     * Requests the [ContentsModule] to load the Basket objects with
     * the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the Basket objects
     * @see ContentsModule.loadBaskets
     */
    override fun loadBaskets(ids: List<String>): BaseRequest<CommunityResult<List<Basket>>> =
        loadOoisWithToken(ids) { contentsModule, idList -> contentsModule.loadBaskets(idList) }

    /**
     * Requests the [ContentsModule] to load the Comment objects with
     * the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the Comment objects
     * @see ContentsModule.loadComments
     */
    override fun loadComments(ids: List<String>): BaseRequest<CommunityResult<List<Comment>>> =
        loadOoisWithToken(ids) { contentsModule, idList -> contentsModule.loadComments(idList) }

    /**
     * Requests the [ContentsModule] to load the Challenge objects with
     * the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the Challenge objects
     * @see ContentsModule.loadChallenges
     */
    override fun loadChallenges(ids: List<String>): BaseRequest<CommunityResult<List<Challenge>>> =
        loadOoisWithToken(ids) { contentsModule, idList -> contentsModule.loadChallenges(idList) }

    /**
     * Requests the [ContentsModule] to load the Social Group objects
     * with the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the Social Group objects
     * @see ContentsModule.loadSocialGroups
     */
    override fun loadSocialGroups(ids: List<String>): BaseRequest<CommunityResult<List<SocialGroup>>> =
        loadOoisWithToken(false, ids) { contentsModule, idList -> contentsModule.loadSocialGroups(idList) }

    /**
     * Requests the [ContentsModule] to load the Team Activity objects
     * with the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the Team Activity objects
     * @see ContentsModule.loadTeamActivities
     */
    override fun loadTeamActivities(ids: List<String>): BaseRequest<CommunityResult<List<TeamActivity>>> =
        loadOoisWithToken(false, ids) { contentsModule, idList -> contentsModule.loadTeamActivities(idList) }

    /**
     * Requests the [ContentsModule] to load the Image objects with
     * the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the Image objects
     * @see ContentsModule.loadImages
     */
    override fun loadImages(ids: List<String>): BaseRequest<CommunityResult<List<Image>>> =
        loadOoisWithToken(ids) { contentsModule, idList -> contentsModule.loadImages(idList) }

    /**
     * Requests the [ContentsModule] to load the OOI objects with
     * the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the OOI objects
     * @see ContentsModule.loadOois
     */
    override fun loadOois(ids: List<String>): BaseRequest<CommunityResult<List<OoiDetailed>>> =
        loadOoisWithToken(false, ids) { contentsModule, idList -> contentsModule.loadOois(idList) }

    /**
     * Requests the [ContentsModule] to load the OOI snippets with
     * the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the OOI snippets
     * @see ContentsModule.loadOoiSnippets
     */
    override fun loadOoiSnippets(ids: List<String>): BaseRequest<CommunityResult<List<OoiSnippet>>> =
        loadOoisWithToken(false, ids) { contentsModule, idList -> contentsModule.loadOoiSnippets(idList) }

    /**
     * Loads the offline maps with the given IDs.
     *
     * @param ids A list with IDs
     * @return A request for use with the offline map objects
     */
    override fun loadOfflineMaps(ids: List<String>): BaseRequest<CommunityResult<List<OfflineMap>>> =
        RequestFactory.createSessionBasedRequest(getOA(), OfflineMapsRequestProvider(ids, this))

    /**
     * Puts the changed profile of the logged-in user; the stored profile comes back.
     */
    override fun updateProfile(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<User>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutProfileRequest(body, session.token),
                    mapper = UpdateProfileMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /// MARK: Create methods

    /**
     * Create a Poi at the Community side.
     *
     * The newly created object is returned with the assigned ID.
     *
     * @param json The POI data as JSON
     * @return A request for use with the created object
     */
    override fun createPoi(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Poi>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostContentRequest(OoiType.POI, json, session.token),
                    mapper = CreatePoiMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create a Track at the Community side.
     *
     * The newly created object is returned with the assigned ID.
     *
     * @param json The Track data as JSON
     * @return A request for use with the created object
     */
    override fun createTrack(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Track>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostContentRequest(OoiType.TRACK, json, session.token),
                    mapper = CreateTrackMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create a Tour at the Community side.
     *
     * The newly created object is returned with the assigned ID.
     *
     * @param json The Tour data as JSON
     * @return A request for use with the created object
     */
    override fun createTour(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Tour>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostContentRequest(OoiType.TOUR, json, session.token),
                    mapper = CreateTourMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create a Condition at the Community side.
     *
     * The newly created object is returned with the assigned ID.
     * @param json The object's data as JSON
     * @return A request for use with the created object
     */
    override fun createCondition(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Condition>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostContentRequest(OoiType.CONDITION, json, session.token),
                    mapper = CreateConditionMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create a Gastronomy object at the Community side.
     *
     * The newly created object is returned with the assigned ID.
     * @param json The object's data as JSON
     * @return A request for use with the created object
     */
    override fun createGastronomy(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostContentRequest(OoiType.GASTRONOMY, json, session.token),
                    mapper = CreateGastronomyMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create a Basket object at the Community side.
     *
     * The newly created object is returned with the assigned ID.
     *
     * The ID can be used with the [loadBaskets]
     * method to get a verbose Basket object.
     *
     * @param json The object's data as JSON
     * @return A request for use with the created object
     */
    override fun createBasket(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Basket>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostContentRequest(OoiType.BASKET, json, session.token),
                    mapper = CreateBasketMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create a `Comment` at the Community side.
     *
     * The newly created object is returned with the assigned ID.
     *
     * @param json The Comment data as JSON
     * @return A request for use with the created Comment object
     */
    override fun createComment(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Comment>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostContentRequest(OoiType.COMMENT, json, session.token),
                    mapper = CreateCommentMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create an Image at the Community side.
     *
     * @param ooiId The ID of the object the image belongs to, or null
     * @param json The object's data as JSON
     * @return A request for use with the created Image object
     */
    override fun createImage(
        ooiId: String?,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<Image>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostImageRequest(ooiId, json, session.token),
                    mapper = CreateImageMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create a Document at the Community side.
     *
     * @param ooiId The ID of the object to which the document is to be
     * uploaded to
     * @param json The document data as JSON
     * @return A request for use with the created one
     */
    override fun createDocument(
        ooiId: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<Document>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostDocumentRequest(ooiId, json, session.token),
                    mapper = CreateDocumentMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create an offline map at the Community side.
     *
     * @param json The object's data as JSON
     * @return A request for use with the result value
     */
    override fun createOfflineMap(json: ObjectNode): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostOfflineMapRequest(json, session.token),
                    mapper = CreateOfflineMapMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create a Social Group at the Community side.
     *
     * @param json The object's data as JSON
     * @return A request for use with the created and returned Social
     * Group
     */
    override fun createSocialGroup(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<SocialGroup>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostContentRequest(OoiType.SOCIAL_GROUP, json, session.token),
                    mapper = CreateSocialGroupMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Create a Team Activity at the Community side.
     *
     * @param json The object's data as JSON
     * @return A request for use with the created and returned Team
     * Activity
     */
    override fun createTeamActivity(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<TeamActivity>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPostContentRequest(OoiType.TEAM_ACTIVITY, json, session.token),
                    mapper = CreateTeamActivityMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /// MARK: Update methods

    /**
     * Update a POI on the Community side using a valid Session.
     *
     * @param id The POI ID
     * @param json The POI data as JSON
     * @return A request for use with the changed and returned object
     */
    override fun updatePoi(
        id: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<Poi>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutContentRequest(OoiType.POI, id, json, session.token),
                    mapper = UpdatePoiMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Update a poi challenge progress.
     *
     * @param challengeParticipantId The participant id to check for the
     * achievement
     * @param newlyAchievedPoisAsJson The list with newly achieved poi
     * ids to check
     * @see ChallengeParticipant
     */
    override fun updatePoiChallengeProgress(
        challengeParticipantId: String,
        newlyAchievedPoisAsJson: ArrayNode,
    ): BaseRequest<CommunityResult<ChallengeParticipant>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createUpdatePoiChallengeProgressRequest(
                        id = challengeParticipantId,
                        json = newlyAchievedPoisAsJson,
                        userToken = session.token
                    ),
                    mapper = UpdatePoiChallengeProgressMapper(),
                    defaultCachingOptions = null
                )
            )
        }

    /**
     * Update a Track on the Community side using a valid Session.
     *
     * @param id The Track ID
     * @param json The Track data as JSON
     * @return A request for use with the changed and returned object
     */
    override fun updateTrack(
        id: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<Track>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutContentRequest(OoiType.TRACK, id, json, session.token),
                    mapper = UpdateTrackMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Update a Tour on the Community side using a valid Session.
     *
     * @param id The Tour ID
     * @param json The object's data as JSON
     * @return A request for use with the changed and returned object
     */
    override fun updateTour(
        id: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<Tour>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutContentRequest(OoiType.TOUR, id, json, session.token),
                    mapper = UpdateTourMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Update a Condition on the Community side using a valid Session.
     *
     * @param id The Condition ID
     * @param json The Condition data as JSON
     * @return A request for use with the changed and returned object
     */
    override fun updateCondition(
        id: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<Condition>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutContentRequest(OoiType.CONDITION, id, json, session.token),
                    mapper = UpdateConditionMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Update a Gastronomy on the Community side using a valid Session.
     *
     * @param id The Gastronomy ID
     * @param json The Gastronomy data as a JSON dictionary
     * @return A request for use with the changed and returned object
     */
    override fun updateGastronomy(
        id: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutContentRequest(OoiType.GASTRONOMY, id, json, session.token),
                    mapper = UpdateGastronomyMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Update a Basket on the Community side using a valid Session.
     *
     * @param id The Basket ID
     * @param json The Basket data as a JSON dictionary
     * @return A request for use with the changed and returned object
     */
    override fun updateBasket(
        id: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<Basket>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutContentRequest(OoiType.BASKET, id, json, session.token),
                    mapper = UpdateBasketMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Update a Comment on the Community side using a valid Session.
     *
     * @param id The Comment ID
     * @param json The object's data as JSON
     * @return A request for use with the changed and returned object
     */
    override fun updateComment(
        id: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<Comment>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutContentRequest(OoiType.COMMENT, id, json, session.token),
                    mapper = UpdateCommentMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Update an Image on the Community side using a valid Session.
     *
     * @param ooiId The ID of the object the image belongs to, or null
     * @param imageId The Image ID
     * @param json The object's data as JSON
     * @return A request for use with the changed and returned object
     * @see Image
     */
    override fun updateImage(
        ooiId: String?,
        imageId: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<Image>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutImageRequest(ooiId, imageId, json, session.token),
                    mapper = UpdateImageMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Update an offline map on the Community side using a valid Session.
     *
     * @param id The offline map ID
     * @param json The object's data as JSON
     * @return A request for use with the result value
     */
    override fun updateOfflineMap(
        id: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutOfflineMapRequest(json, session.token),
                    mapper = UpdateOfflineMapMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Update a Social Group on the Community side using a valid Session.
     *
     * @param id The Social Group ID
     * @param json The Social Group data as JSON
     * @return A request for use with the changed and returned object
     */
    override fun updateSocialGroup(
        id: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<SocialGroup>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutContentRequest(OoiType.SOCIAL_GROUP, id, json, session.token),
                    mapper = UpdateSocialGroupMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Update a Team Activity on the Community side using a valid
     * Session.
     *
     * @param id The Team Activity ID
     * @param json The Team Activity data as JSON
     * @return A request for use with the changed and returned object
     */
    override fun updateTeamActivity(
        id: String,
        json: ObjectNode,
    ): BaseRequest<CommunityResult<SyncAnswer<TeamActivity>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createPutContentRequest(OoiType.TEAM_ACTIVITY, id, json, session.token),
                    mapper = UpdateTeamActivityMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /// MARK: Delete methods

    override fun deletePoi(id: String): BaseRequest<CommunityResult<Boolean>> =
        deleteContentRequest(OoiType.POI, id)

    /**
     * Deletes the Track with the given ID through deleteContentRequest.
     */
    override fun deleteTrack(id: String): BaseRequest<CommunityResult<Boolean>> =
        deleteContentRequest(OoiType.TRACK, id)

    /**
     * Deletes the Tour with the given ID through deleteContentRequest.
     */
    override fun deleteTour(id: String): BaseRequest<CommunityResult<Boolean>> =
        deleteContentRequest(OoiType.TOUR, id)

    /**
     * Deletes the Condition with the given ID through deleteContentRequest.
     */
    override fun deleteCondition(id: String): BaseRequest<CommunityResult<Boolean>> =
        deleteContentRequest(OoiType.CONDITION, id)

    /**
     * Deletes the Gastronomy object with the given ID through deleteContentRequest.
     */
    override fun deleteGastronomy(id: String): BaseRequest<CommunityResult<Boolean>> =
        deleteContentRequest(OoiType.GASTRONOMY, id)

    /**
     * Deletes the Basket with the given ID through deleteContentRequest.
     */
    override fun deleteBasket(id: String): BaseRequest<CommunityResult<Boolean>> =
        deleteContentRequest(OoiType.BASKET, id)

    /**
     * Deletes the Comment with the given ID through deleteContentRequest.
     */
    override fun deleteComment(id: String): BaseRequest<CommunityResult<Boolean>> =
        deleteContentRequest(OoiType.COMMENT, id)

    /**
     * Deletes the Social Group with the given ID through deleteContentRequest.
     */
    override fun deleteSocialGroup(id: String): BaseRequest<CommunityResult<Boolean>> =
        deleteContentRequest(OoiType.SOCIAL_GROUP, id)

    /**
     * Deletes the Team Activity with the given ID through deleteContentRequest.
     */
    override fun deleteTeamActivity(id: String): BaseRequest<CommunityResult<Boolean>> =
        deleteContentRequest(OoiType.TEAM_ACTIVITY, id)

    /**
     * Deletes the content object of the given [type] with the given ID.
     *
     * @param type The content type
     * @param id The object ID
     * @return A request for use with the result value
     */
    fun deleteContentRequest(type: OoiType, id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createDeleteContentRequest(type, id, session.token),
                    mapper = DeleteContentMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Deletes the given Image on the Community side.
     *
     * @param ooiId The ID of the object the image belongs to, or null
     * @param imageId The Image ID
     * @return A request for use with the returned object
     */
    override fun deleteImage(
        ooiId: String?,
        imageId: String,
    ): BaseRequest<CommunityResult<SyncAnswer<Image>>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createDeleteImageRequest(ooiId, imageId, session.token),
                    mapper = DeleteImageMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /// MARK: Basket operations

    /**
     * Marks a Basket as favorite for a user.
     *
     * @param id The Basket ID
     * @return A request for use with the IDs of starred Baskets
     */
    override fun starBasket(id: String): BaseRequest<CommunityResult<IdListAnswer>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createStarBasketRequest(id, session.token),
                    mapper = StarBasketMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Remove a Basket from the "starred" favorites.
     *
     * @param id The Basket ID
     * @return A request for use with the IDs of starred Baskets
     */
    override fun unstarBasket(id: String): BaseRequest<CommunityResult<IdListAnswer>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createUnstarBasketRequest(id, session.token),
                    mapper = UnstarBasketMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /// MARK: Challenges

    /**
     * Join the given challenge.
     *
     * @param id The Challenge ID
     * @return A request for use with the [Challenge]
     */
    override fun signupChallenge(id: String): BaseRequest<CommunityResult<Challenge>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createSignupChallengeRequest(id, session.token),
                    mapper = SignupChallengeMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Leave the given challenge.
     *
     * @param id The Challenge ID
     * @return A request for use with success of this challenge leave
     * operation
     */
    override fun leaveChallenge(id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createLeaveChallengeRequest(id, session.token),
                    mapper = LeaveChallengeMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /// MARK: Social Group

    override fun joinSocialGroup(id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createSocialGroupParticipateRequest(
                        type = OoiType.SOCIAL_GROUP,
                        id = id,
                        action = "join",
                        userToken = session.token
                    ),
                    mapper = JoinSocialGroupMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Posts the "request" action to the group's participate endpoint. This asks for access,
     * whereas joinSocialGroup joins directly with "join".
     */
    override fun requestAccessToSocialGroup(groupId: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createSocialGroupParticipateRequest(
                        type = OoiType.SOCIAL_GROUP,
                        id = groupId,
                        action = "request",
                        userToken = session.token
                    ),
                    mapper = RequestAccessToSocialGroupMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Leaving is the "remove" action on the same participate endpoint.
     */
    override fun leaveSocialGroup(id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createSocialGroupParticipateRequest(
                        type = OoiType.SOCIAL_GROUP,
                        id = id,
                        action = "remove",
                        userToken = session.token
                    ),
                    mapper = LeaveSocialGroupMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Posts the "accept" action without participantIds.
     */
    override fun acceptInvitationToSocialGroup(id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createSocialGroupParticipateRequest(
                        type = OoiType.SOCIAL_GROUP,
                        id = id,
                        action = "accept",
                        userToken = session.token
                    ),
                    mapper = AcceptInvitationToSocialGroupMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Posts the "reject" action without participantIds.
     */
    override fun rejectInvitationToSocialGroup(groupId: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createSocialGroupParticipateRequest(
                        type = OoiType.SOCIAL_GROUP,
                        id = groupId,
                        action = "reject",
                        userToken = session.token
                    ),
                    mapper = RejectInvitationToSocialGroupMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * The only social group action that carries participantIds. They are joined with commas into
     * one query parameter, e.g. ["u1", "u2"] gives participantIds=u1,u2.
     */
    override fun inviteToSocialGroup(
        groupId: String,
        participantIds: List<String>,
    ): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createSocialGroupParticipateRequest(
                        type = OoiType.SOCIAL_GROUP,
                        id = groupId,
                        action = "invite",
                        userToken = session.token,
                        participantIds = participantIds
                    ),
                    mapper = InviteToSocialGroupMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /// MARK: Team Activity

    override fun joinTeamActivity(id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createTeamActivityParticipateRequest(
                        type = OoiType.TEAM_ACTIVITY,
                        id = id,
                        action = "join",
                        userToken = session.token
                    ),
                    mapper = JoinTeamActivityMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Posts the "request" action, as opposed to the direct "join" of joinTeamActivity.
     */
    override fun requestToJoinTeamActivity(id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createTeamActivityParticipateRequest(
                        type = OoiType.TEAM_ACTIVITY,
                        id = id,
                        action = "request",
                        userToken = session.token
                    ),
                    mapper = RequestToJoinTeamActivityMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Leaving is the "remove" action on the participate endpoint.
     */
    override fun leaveTeamActivity(id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createTeamActivityParticipateRequest(
                        type = OoiType.TEAM_ACTIVITY,
                        id = id,
                        action = "remove",
                        userToken = session.token
                    ),
                    mapper = LeaveTeamActivityMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Posts "accept" with no participantIds; compare acceptJoinRequestToTeamActivity, which sends
     * the same action with participants.
     */
    override fun acceptInvitationToTeamActivity(id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createTeamActivityParticipateRequest(
                        type = OoiType.TEAM_ACTIVITY,
                        id = id,
                        action = "accept",
                        userToken = session.token
                    ),
                    mapper = AcceptInvitationToTeamActivityMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Posts "reject" with no participantIds; compare rejectJoinRequestToTeamActivity.
     */
    override fun rejectInvitationToTeamActivity(id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createTeamActivityParticipateRequest(
                        type = OoiType.TEAM_ACTIVITY,
                        id = id,
                        action = "reject",
                        userToken = session.token
                    ),
                    mapper = RejectInvitationToTeamActivityMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Sends the same "accept" action as acceptInvitationToTeamActivity. The two calls differ only
     * in that this one adds the participantIds query parameter, which names the participants being
     * accepted.
     */
    override fun acceptJoinRequestToTeamActivity(
        id: String,
        participantIds: List<String>,
    ): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createTeamActivityParticipateRequest(
                        type = OoiType.TEAM_ACTIVITY,
                        id = id,
                        action = "accept",
                        userToken = session.token,
                        participantIds = participantIds
                    ),
                    mapper = AcceptJoinRequestToTeamActivityMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Uses the "reject" action like rejectInvitationToTeamActivity. The only difference is the
     * participantIds parameter added here.
     */
    override fun rejectJoinRequestToTeamActivity(
        id: String,
        participantIds: List<String>,
    ): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createTeamActivityParticipateRequest(
                        type = OoiType.TEAM_ACTIVITY,
                        id = id,
                        action = "reject",
                        userToken = session.token,
                        participantIds = participantIds
                    ),
                    mapper = RejectJoinRequestToTeamActivityMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Posts "invite" together with the comma-joined participantIds.
     */
    override fun inviteToTeamActivity(
        id: String,
        participantIds: List<String>,
    ): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createTeamActivityParticipateRequest(
                        type = OoiType.TEAM_ACTIVITY,
                        id = id,
                        action = "invite",
                        userToken = session.token,
                        participantIds = participantIds
                    ),
                    mapper = InviteToTeamActivityMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /// MARK: Offline Maps

    /**
     * Deletes the given offline map on the Community side.
     *
     * @param id The offline map ID
     * @return A request for use with the result value
     */
    override fun deleteOfflineMap(id: String): BaseRequest<CommunityResult<Boolean>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createDeleteOfflineMapRequest(id, session.token),
                    mapper = DeleteOfflineMapMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Creates the request that loads the profile offline maps for the
     * given offline map IDs.
     *
     * @param ids The list of offline maps IDs
     * @return The offline map api request
     */
    internal fun createLoadOfflineMapsRequest(
        ids: List<String>,
        userToken: String,
    ): Request = createHttpGet(
        getBaseUriBuilder().appendPath("user").appendPath("profile").appendPath("offlinemap")
            .appendPath(UriBuilder.joinTokens(",", ids)),
        RequestFactory.createHeaders(userToken)
    )

    /**
     * PUT of the given JSON to user/profile, without the sync prefix that the profile load uses.
     */
    private fun createPutProfileRequest(json: ObjectNode, userToken: String): Request =
        createHttpPut(
            getBaseUriBuilder().appendPath("user").appendPath("profile"),
            RequestFactory.createHeaders(userToken),
            json
        )

    /**
     * GET user/profile/connectedaccounts with the session token in the headers.
     */
    private fun createConnectedAccountsRequest(userToken: String): Request =
        createHttpGet(
            getBaseUriBuilder().appendPath("user").appendPath("profile").appendPath("connectedaccounts"),
            RequestFactory.createHeaders(userToken)
        )

    /**
     * Profile reads go through sync/user/profile, while the other profile requests here use
     * user/profile.
     */
    private fun createLoadProfileRequest(userToken: String): Request =
        createHttpGet(
            getBaseUriBuilder().appendPath("sync").appendPath("user").appendPath("profile"),
            RequestFactory.createHeaders(userToken)
        )

    /**
     * DELETE user/profile/offlinemap/<id>.
     */
    private fun createDeleteOfflineMapRequest(id: String, userToken: String): Request =
        createHttpDelete(
            getBaseUriBuilder().appendPath("user").appendPath("profile").appendPath("offlinemap")
                .appendPath(id),
            RequestFactory.createHeaders(userToken)
        )

    /**
     * The tour ID is the second argument here, after the token, the reverse of most builders in
     * this class. The send is issued as a GET on tour/<id>/sendToConnectedAccounts.
     */
    private fun createSendToConnectedAccountsRequest(userToken: String, id: String): Request =
        createHttpGet(
            getBaseUriBuilder().appendPath("tour").appendPath(id).appendPath("sendToConnectedAccounts")
                .appendQueryParameter("key", "sdfs"),
            RequestFactory.createHeaders(userToken)
        )

    /**
     * The profile timestamp comes from sync/user/slice, not from the profile path itself.
     */
    private fun createLoadProfileTimestampRequest(userToken: String): Request =
        createHttpGet(
            getBaseUriBuilder().appendPath("sync").appendPath("user").appendPath("slice"),
            RequestFactory.createHeaders(userToken)
        )

    /**
     * One GET covers all IDs: they are joined with commas into a single path segment, e.g. ["1",
     * "2"] gives sync/ooi/content/1,2.
     */
    internal fun createLoadTimestampsRequest(ids: List<String>, userToken: String): Request =
        createHttpGet(
            getBaseUriBuilder().appendPath("sync").appendPath("ooi").appendPath("content")
                .appendPath(UriBuilder.joinTokens(",", ids)),
            RequestFactory.createHeaders(userToken)
        )

    /**
     * DELETE <type raw value>/<id>; the type's raw value is the first path segment.
     */
    private fun createDeleteContentRequest(type: OoiType, id: String, userToken: String): Request =
        createHttpDelete(
            getBaseUriBuilder().appendPath(type.mRawValue).appendPath(id),
            RequestFactory.createHeaders(userToken)
        )

    /**
     * Deletes one image. When an owning object is given, its ID goes into the path in front of
     * media/images.
     */
    private fun createDeleteImageRequest(ooiId: String?, imageId: String, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
        // With an owning object the path becomes <ooiId>/media/images/<imageId>. Without one it
        // starts directly with media/images. The owner must be appended before "media", so this
        // step cannot move below the next line.
        if (ooiId != null) {
            uriBuilder.appendPath(ooiId)
        }
        uriBuilder.appendPath("media").appendPath("images").appendPath(imageId)
        return createHttpDelete(
            uriBuilder,
            RequestFactory.createHeaders(userToken)
        )
    }

    /**
     * POST to the type's raw path with no ID in it. The create methods document that the new
     * object comes back with its assigned ID.
     */
    fun createPostContentRequest(
        type: OoiType,
        json: ObjectNode,
        userToken: String,
    ): Request =
        createHttpPost(
            getBaseUriBuilder().appendPath(type.mRawValue),
            RequestFactory.createHeaders(userToken),
            json
        )

    /**
     * PUT to <type raw value>/<id>. The JSON is sent as the body unchanged, not wrapped in an
     * array as image, document and offline map bodies are.
     */
    fun createPutContentRequest(
        type: OoiType,
        id: String,
        json: ObjectNode,
        userToken: String,
    ): Request =
        createHttpPut(
            getBaseUriBuilder().appendPath(type.mRawValue).appendPath(id),
            RequestFactory.createHeaders(userToken),
            json
        )

    /**
     * Same path rule as createDeleteImageRequest: <ooiId>/media/images/<imageId>, or
     * media/images/<imageId> when ooiId is null.
     */
    private fun createPutImageRequest(
        ooiId: String?,
        imageId: String,
        json: ObjectNode,
        userToken: String,
    ): Request {
        val uriBuilder = getBaseUriBuilder()
        // Same ordering rule as for deletion: the owner segment has to precede media/images.
        if (ooiId != null) {
            uriBuilder.appendPath(ooiId)
        }
        uriBuilder.appendPath("media").appendPath("images").appendPath(imageId)
        // The single image JSON is sent inside a one-element array, e.g. {...} goes out as
        // [{...}].
        return createHttpPut(
            uriBuilder,
            RequestFactory.createHeaders(userToken),
            ObjectMappers.getSharedMapper().createArrayNode().add(json)
        )
    }

    private fun createPostImageRequest(ooiId: String?, json: ObjectNode, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
        // With ooiId set the path is <ooiId>/media/images; with null it is media/images. No image
        // ID is appended when creating.
        if (ooiId != null) {
            uriBuilder.appendPath(ooiId)
        }
        uriBuilder.appendPath("media").appendPath("images")
        // As with updates, the image JSON goes out as a one-element array.
        return createHttpPost(
            uriBuilder,
            RequestFactory.createHeaders(userToken),
            ObjectMappers.getSharedMapper().createArrayNode().add(json)
        )
    }

    /**
     * ooiId is non-null here, unlike in the image builders. Documents therefore always go under
     * <ooiId>/media/documents, with the JSON wrapped in a one-element array.
     */
    private fun createPostDocumentRequest(
        ooiId: String,
        json: ObjectNode,
        userToken: String,
    ): Request = createHttpPost(
        getBaseUriBuilder().appendPath(ooiId).appendPath("media").appendPath("documents"),
        RequestFactory.createHeaders(userToken),
        ObjectMappers.getSharedMapper().createArrayNode().add(json)
    )

    /**
     * Creating and updating an offline map build the identical request: a PUT to
     * user/profile/offlinemap with the map wrapped in a one-element array.
     */
    private fun createPostOfflineMapRequest(json: ObjectNode, userToken: String): Request =
        createPutOfflineMapRequest(json, userToken)

    /**
     * PUT user/profile/offlinemap with the map JSON in a one-element array.
     */
    private fun createPutOfflineMapRequest(json: ObjectNode, userToken: String): Request =
        createHttpPut(
            getBaseUriBuilder().appendPath("user").appendPath("profile").appendPath("offlinemap"),
            RequestFactory.createHeaders(userToken),
            ObjectMappers.getSharedMapper().createArrayNode().add(json)
        )

    /**
     * POST <type>/<id>/participate?action=<action>, with no request body.
     */
    private fun createSocialGroupParticipateRequest(
        type: OoiType,
        id: String,
        action: String,
        userToken: String,
        participantIds: List<String>? = null,
    ): Request {
        // The type's raw value and the ID come before "participate". For example, group g1 with
        // action join gives <type>/g1/participate?action=join.
        val uriBuilder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(id)
            .appendPath("participate")

        uriBuilder.appendQueryParameter("action", action)
        // The parameter is added only when participantIds is non-null. An empty list still adds
        // it, with an empty value, because joinToString on an empty list yields "". Example: ["a",
        // "b"] becomes participantIds=a,b.
        participantIds?.let { ids ->
            uriBuilder.appendQueryParameter(
                "participantIds",
                ids.joinToString(",")
            )
        }

        return createHttpPost(
            uriBuilder,
            RequestFactory.createHeaders(userToken)
        )
    }

    /**
     * Same URL scheme as createSocialGroupParticipateRequest; only the body differs.
     */
    private fun createTeamActivityParticipateRequest(
        type: OoiType,
        id: String,
        action: String,
        userToken: String,
        participantIds: List<String>? = null,
    ): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(id)
            .appendPath("participate")

        uriBuilder.appendQueryParameter("action", action)
        // Same rule as for social groups. Null omits participantIds, an empty list sends it with
        // an empty value, and IDs are joined with commas without spaces.
        participantIds?.let { ids ->
            uriBuilder.appendQueryParameter(
                "participantIds",
                ids.joinToString(",")
            )
        }

        // Unlike createSocialGroupParticipateRequest, which posts with no body, this always posts
        // the literal body "[]". The participate parameters travel only in the query string.
        return createHttpPost(
            uriBuilder,
            RequestFactory.createHeaders(userToken),
            "[]",
        )
    }

    /**
     * PUT challenge/<id>/checkPois?display=<verbose raw value>, with the array of newly achieved
     * POI IDs as the body. updatePoiChallengeProgress passes null caching options for it.
     */
    private fun createUpdatePoiChallengeProgressRequest(
        id: String,
        json: ArrayNode,
        userToken: String,
    ): Request = createHttpPut(
        getBaseUriBuilder().appendPath("challenge").appendPath(id).appendPath("checkPois")
            .appendQueryParameter("display", DisplayOption.VERBOSE.rawValue),
        RequestFactory.createHeaders(userToken),
        json
    )

    /**
     * POST challenge/<id>/signup with no body. Leaving is a DELETE on challenge/<id>/leave.
     */
    private fun createSignupChallengeRequest(
        id: String,
        userToken: String,
    ): Request = createHttpPost(
        getBaseUriBuilder().appendPath("challenge").appendPath(id).appendPath("signup"),
        RequestFactory.createHeaders(userToken)
    )

    private fun createLeaveChallengeRequest(id: String, userToken: String): Request =
        createHttpDelete(
            getBaseUriBuilder().appendPath("challenge").appendPath(id).appendPath("leave"),
            RequestFactory.createHeaders(userToken)
        )

    /**
     * Builds GET sync/user/<path>?type=<type>&count=20000. Example: loadFollowerIds gives
     * sync/user/social?type=followers&count=20000, while loadTourIds puts the tour type's raw
     * value into type.
     */
    private fun createLoadIdsRequest(path: String, type: String, userToken: String): Request =
        createHttpGet(
            getBaseUriBuilder().appendPath("sync").appendPath("user").appendPath(path)
                .appendQueryParameter("type", type)
                .appendQueryParameter("count", ID_REQUEST_MAX_SIZE.toString()),
            RequestFactory.createHeaders(userToken),
        )

    /**
     * Starring and unstarring share the path list/<id>/star: POST adds the star and DELETE removes
     * it.
     */
    private fun createStarBasketRequest(id: String, userToken: String): Request =
        createHttpPost(
            getBaseUriBuilder().appendPath("list").appendPath(id).appendPath("star"),
            RequestFactory.createHeaders(userToken),
        )

    private fun createUnstarBasketRequest(id: String, userToken: String): Request =
        createHttpDelete(
            getBaseUriBuilder().appendPath("list").appendPath(id).appendPath("star"),
            RequestFactory.createHeaders(userToken),
        )

    /**
     * Load a list of IDs of content objects in my profile with the
     * given [type].
     *
     * @param type The content type, cf. [OoiType]
     * @return A request for use with the returned IDs
     */
    fun loadContentIds(type: OoiType): BaseRequest<CommunityResult<IdListAnswer>> =
        loadContentIds(type.mRawValue)

    /**
     * Takes raw type strings, so types without an OoiType, such as "starred", "offlinemap" and
     * "purchase", use the same content ID request.
     */
    private fun loadContentIds(type: String): BaseRequest<CommunityResult<IdListAnswer>> =
        loadIds("content", type)

    /**
     * Follow and block lists use the social path, e.g. loadBlockingIds sends type=blocking.
     */
    private fun loadSocialIds(type: String): BaseRequest<CommunityResult<IdListAnswer>> =
        loadIds("social", type)

    /**
     * Every ID list load shares this: it is session-based and single-result, parsed by
     * LoadIdsMapper, and uses the default caching options.
     */
    private fun loadIds(path: String, type: String): BaseRequest<CommunityResult<IdListAnswer>> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createLoadIdsRequest(path = path, type = type, userToken = session.token),
                    mapper = LoadIdsMapper(),
                    defaultCachingOptions = defaultCachingOptions
                )
            )
        }

    /**
     * Every typed OOI load goes through OoisWithTokenLoader. It is handed the IDs, this module and
     * the provider that builds the actual contents request. The two-argument overload passes
     * withToken = true. Social groups, team activities, generic OOIs and snippets call this one
     * directly with false.
     */
    private fun <T> loadOoisWithToken(
        withToken: Boolean,
        ids: List<String>,
        provider: OoiRequestProvider<T>,
    ): BaseRequest<CommunityResult<List<T>>> =
        RequestFactory.createSessionBasedRequest(
            getOA(),
            OoisWithTokenRequestProvider(
                editable = withToken,
                provider = provider,
                api = this,
                ids = ids
            )
        )

    /**
     * Shorthand with withToken = true, used by most typed loads.
     */
    internal fun <T> loadOoisWithToken(
        ids: List<String>,
        provider: OoiRequestProvider<T>,
    ): BaseRequest<CommunityResult<List<T>>> =
        loadOoisWithToken(true, ids, provider)

    /**
     * UPDATE policy with maxStale -1. This is used for every request built with
     * getDefaultCachingOptions, and the invalidate methods build the same pair inline.
     */
    override val defaultCachingOptions: CachingOptions get() =
        CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

    /**
     * Tracking runs with or without a session. With one, the session token goes into the headers
     * together with an empty parameter map. Without one, both headers and parameters are null.
     */
    override fun track(aspects: List<ContentReachAspect>): BaseRequest<Boolean> =
        RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
            if (session != null) {
                getOA().contentReach().mutate(
                    RequestFactory.createHeaders(session.token),
                    mutableMapOf(),
                    defaultCachingOptions,
                    true
                ).track(aspects)
            } else {
                getOA().contentReach().mutate(
                    null,
                    null,
                    defaultCachingOptions,
                    true
                ).track(aspects)
            }
        }

    /**
     * Re-issues loadOoi through the contents module with the UPDATE policy and maxStale -1, the
     * same values getDefaultCachingOptions returns, built inline here. No session is looked up and
     * no headers are passed.
     */
    override fun invalidateCachedOoi(ooiId: String): BaseRequest<OoiDetailed> =
        getOA().contents().mutate(
            null,
            null,
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .maxStale(-1)
                .build(),
            true
        ).loadOoi(ooiId)

    /**
     * As invalidateCachedOoi, but passes the known type along with the ID.
     */
    override fun invalidateCachedOoiWithType(ooiId: String, ooiType: OoiType): BaseRequest<OoiDetailed> =
        getOA().contents().mutate(
            null,
            null,
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .maxStale(-1)
                .build(),
            true
        ).loadOoi(ooiId, ooiType)

    /**
     * count and startIndex are overwritten, so the refreshed request is always the first block of
     * ooiRequestBlockSize(SNIPPET) IDs starting at index 0, whatever paging the passed query
     * carried. The query's other settings come over through newBuilder.
     */
    override fun invalidateCachedRelatedContentIds(ooiId: String, relatedQuery: RelatedQuery): BaseRequest<IdListResponse> =
        getOA().contents().related.mutate(
            null,
            null,
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .maxStale(-1)
                .build(),
            true
        ).findIds(
            relatedQuery.newBuilder()
                .count(Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))
                .startIndex(0)
                .build()
        )

    /**
     * Same paging reset as invalidateCachedRelatedContentIds: the first block of snippet size,
     * starting at index 0, is requested again.
     */
    override fun invalidateCachedUserRecommendationIds(
        recommendationsQuery: UserRecommendationsQuery
    ): BaseRequest<CommunityResult<IdListResponse>> =
        getOA().community().recommendations().mutate(
            null,
            null,
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .maxStale(-1)
                .build(),
            true
        ).findIds(
            recommendationsQuery
                .newBuilder()
                .count(Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))
                .startIndex(0)
                .build()
        )

    /** Mapper [Function] for conversion to [ConnectedAccountsAnswer]. */
    private class ConnectedAccountsMapper : Function<Response?, ConnectedAccountsAnswer> {

        // The response must be non-null; a null input throws NullPointerException before any
        // parsing. The body is parsed with the shared ObjectMappers into ConnectedAccountsAnswer.
        override fun apply(input: Response?): ConnectedAccountsAnswer =
            parse(input!!, ConnectedAccountsAnswer::class.java)
    }

    /** Extracts the connected accounts from the community result. */
    private object ConnectedAccountsTransformer :
        (CommunityResult<List<ConnectedAccount>>) -> List<ConnectedAccount> {

        /**
         * Unwraps the list, so callers of loadConnectedAccounts get a plain List instead of a
         * CommunityResult.
         */
        override fun invoke(result: CommunityResult<List<ConnectedAccount>>): List<ConnectedAccount> =
            result.data
    }

    /** Mapper [Function] for conversion to [SendTourAnswer]. */
    private class SendTourMapper : Function<Response?, SendTourAnswer> {

        /**
         * Same non-null rule as ConnectedAccountsMapper: a null response throws before parsing
         * into SendTourAnswer.
         */
        override fun apply(input: Response?): SendTourAnswer =
            parse(input!!, SendTourAnswer::class.java)
    }

    /** Extracts the success flag from the community result. */
    private object SendTourTransformer : (CommunityResult<List<Boolean>>) -> Boolean {

        /**
         * Yields false when the result list is null or empty. Otherwise only the first element
         * counts, and any further elements are ignored.
         */
        override fun invoke(result: CommunityResult<List<Boolean>>): Boolean =
            result.data?.firstOrNull() ?: false
    }

    /**
     * Sent as the count query parameter of every ID list request, so each call asks for at most
     * 20000 IDs.
     */
    companion object {

        /**
         * This limits the maximum number of IDs that can be
         * delivered by [loadIds]
         */
        private const val ID_REQUEST_MAX_SIZE = 20000
    }
}
