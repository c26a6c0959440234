/*
 * Declares the operations on the logged-in user's community account, each returning a BaseRequest
 * typed by its result, which is mostly wrapped in CommunityResult. Most content kinds come as a
 * pair: a parameterless Ids method yields an IdListAnswer, and a loader takes a list of id strings
 * and yields the matching objects, so ids from the first can be passed to the second. Writes take
 * a Jackson ObjectNode as the body. Create methods take no target id, while update and delete
 * methods take the id of the object they change. Creates and updates mostly answer with a
 * SyncAnswer around the stored object, and deletes mostly answer with a Boolean.
 */
package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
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

/**
 * Module to obtain or update objects in the currently logged-in user's account.
 */
public interface CommunitySynchronizationModule : BaseModule {

    /**
     * Load the current user.
     */
    public fun loadProfile(): BaseRequest<CommunityResult<User>>

    /**
     * Yields only the ids of the user's baskets; pass them, or a subset, to loadBaskets to get the
     * Basket objects.
     */
    public fun loadBasketIds(): BaseRequest<CommunityResult<IdListAnswer>>
    /**
     * Takes ids such as those from loadBasketIds and yields the Basket objects as a list inside a
     * CommunityResult; the same ids-then-objects pairing repeats for each content kind down to
     * images.
     */
    public fun loadBaskets(ids: List<String>): BaseRequest<CommunityResult<List<Basket>>>

    public fun loadGastronomyIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadGastronomies(ids: List<String>): BaseRequest<CommunityResult<List<Gastronomy>>>

    public fun loadTourIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadTours(ids: List<String>): BaseRequest<CommunityResult<List<Tour>>>

    public fun loadSocialGroupIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadSocialGroups(ids: List<String>): BaseRequest<CommunityResult<List<SocialGroup>>>

    public fun loadTeamActivityIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadTeamActivities(ids: List<String>): BaseRequest<CommunityResult<List<TeamActivity>>>

    public fun loadCommentIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadComments(ids: List<String>): BaseRequest<CommunityResult<List<Comment>>>

    public fun loadConditionIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadConditions(ids: List<String>): BaseRequest<CommunityResult<List<Condition>>>

    public fun loadTrackIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadTracks(ids: List<String>): BaseRequest<CommunityResult<List<Track>>>

    public fun loadPoiIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadPois(ids: List<String>): BaseRequest<CommunityResult<List<Poi>>>

    /**
     * Images are listed and loaded through the same pair, but their writes further down also take
     * an optional owning OOI id.
     */
    public fun loadImageIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadImages(ids: List<String>): BaseRequest<CommunityResult<List<Image>>>

    /**
     * Load OOIs from community.
     */
    public fun loadOois(ids: List<String>): BaseRequest<CommunityResult<List<OoiDetailed>>>

    /**
     * Load [OoiSnippet]s from the community endpoint.
     */
    public fun loadOoiSnippets(ids: List<String>): BaseRequest<CommunityResult<List<OoiSnippet>>>

    /**
     * Takes no user id because it changes the logged-in user's own profile; the result wraps the
     * updated User in a SyncAnswer, like the other create and update methods.
     */
    public fun updateProfile(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<User>>>

    /**
     * Loads Challenge objects by id; the matching id listing is loadChallengeIds further down
     * rather than a method beside this one.
     */
    public fun loadChallenges(ids: List<String>): BaseRequest<CommunityResult<List<Challenge>>>

    /**
     * The body carries the new track's fields, and no id is passed because the track does not
     * exist yet.
     */
    public fun createTrack(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Track>>>
    public fun updateTrack(trackId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Track>>>
    /**
     * Deletion answers with a Boolean inside CommunityResult rather than a SyncAnswer, as do the
     * other deletes except deleteImage.
     */
    public fun deleteTrack(trackId: String): BaseRequest<CommunityResult<Boolean>>

    public fun createBasket(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Basket>>>
    public fun updateBasket(basketId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Basket>>>
    public fun deleteBasket(basketId: String): BaseRequest<CommunityResult<Boolean>>

    public fun createTour(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Tour>>>
    public fun updateTour(tourId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Tour>>>
    public fun deleteTour(tourId: String): BaseRequest<CommunityResult<Boolean>>
    /**
     * Unlike the tour writes above, the Boolean here is not wrapped in a CommunityResult.
     */
    public fun sendTourToConnectedAccounts(tourId: String): BaseRequest<Boolean>

    public fun createCondition(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Condition>>>
    public fun updateCondition(conditionId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Condition>>>
    public fun deleteCondition(conditionId: String): BaseRequest<CommunityResult<Boolean>>

    public fun createPoi(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Poi>>>
    public fun updatePoi(poiId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Poi>>>
    public fun deletePoi(poiId: String): BaseRequest<CommunityResult<Boolean>>

    /**
     * Takes the progress as a Jackson ArrayNode rather than an ObjectNode body, and answers with
     * the ChallengeParticipant instead of a SyncAnswer.
     */
    public fun updatePoiChallengeProgress(poiId: String, progress: ArrayNode): BaseRequest<CommunityResult<ChallengeParticipant>>

    public fun createSocialGroup(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<SocialGroup>>>
    public fun updateSocialGroup(socialGroupId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<SocialGroup>>>
    public fun deleteSocialGroup(socialGroupId: String): BaseRequest<CommunityResult<Boolean>>

    /**
     * Takes the ids of the users to invite as a list, while the request, accept, reject, join and
     * leave calls below take only the group id.
     */
    public fun inviteToSocialGroup(socialGroupId: String, userIds: List<String>): BaseRequest<CommunityResult<Boolean>>
    public fun requestAccessToSocialGroup(socialGroupId: String): BaseRequest<CommunityResult<Boolean>>
    public fun acceptInvitationToSocialGroup(socialGroupId: String): BaseRequest<CommunityResult<Boolean>>
    public fun rejectInvitationToSocialGroup(socialGroupId: String): BaseRequest<CommunityResult<Boolean>>
    public fun joinSocialGroup(socialGroupId: String): BaseRequest<CommunityResult<Boolean>>
    public fun leaveSocialGroup(socialGroupId: String): BaseRequest<CommunityResult<Boolean>>

    /**
     * Team activities follow the same create, update and delete shape as social groups, with their
     * own membership calls below.
     */
    public fun createTeamActivity(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<TeamActivity>>>
    public fun updateTeamActivity(teamActivityId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<TeamActivity>>>
    public fun deleteTeamActivity(teamActivityId: String): BaseRequest<CommunityResult<Boolean>>

    public fun inviteToTeamActivity(teamActivityId: String, userIds: List<String>): BaseRequest<CommunityResult<Boolean>>
    public fun requestToJoinTeamActivity(teamActivityId: String): BaseRequest<CommunityResult<Boolean>>
    /**
     * Accepting or rejecting join requests takes the ids of the requesting users, whereas
     * accepting or rejecting an invitation needs only the activity id.
     */
    public fun acceptJoinRequestToTeamActivity(teamActivityId: String, userIds: List<String>): BaseRequest<CommunityResult<Boolean>>
    public fun rejectJoinRequestToTeamActivity(teamActivityId: String, userIds: List<String>): BaseRequest<CommunityResult<Boolean>>
    public fun acceptInvitationToTeamActivity(teamActivityId: String): BaseRequest<CommunityResult<Boolean>>
    public fun rejectInvitationToTeamActivity(teamActivityId: String): BaseRequest<CommunityResult<Boolean>>
    public fun joinTeamActivity(teamActivityId: String): BaseRequest<CommunityResult<Boolean>>
    public fun leaveTeamActivity(teamActivityId: String): BaseRequest<CommunityResult<Boolean>>

    /**
     * Offline map create and update answer with a Boolean rather than a SyncAnswer, so the stored
     * OfflineMap can be read back through loadOfflineMapIds and loadOfflineMaps.
     */
    public fun createOfflineMap(body: ObjectNode): BaseRequest<CommunityResult<Boolean>>
    public fun updateOfflineMap(offlineMapId: String, body: ObjectNode): BaseRequest<CommunityResult<Boolean>>
    public fun deleteOfflineMap(offlineMapId: String): BaseRequest<CommunityResult<Boolean>>
    public fun loadOfflineMapIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadOfflineMaps(ids: List<String>): BaseRequest<CommunityResult<List<OfflineMap>>>

    /**
     * Takes CachingOptions and returns a plain list of ConnectedAccount, without the
     * CommunityResult wrapper used by most methods here.
     */
    public fun loadConnectedAccounts(
        cachingOptions: CachingOptions
    ): BaseRequest<List<ConnectedAccount>>

    /**
     * Takes the ids of objects and yields an IdListAnswer, the same answer type the id listings
     * use, rather than the objects themselves.
     */
    public fun loadTimestamps(ids: List<String>): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Uses the same answer type as loadTimestamps but for the profile, so it takes no ids.
     */
    public fun loadProfileTimestamp(): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Returns a list of starred baskets.
     */
    public fun loadStarredBasketIds(): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Starring and unstarring answer with an IdListAnswer rather than a Boolean.
     */
    public fun starBasket(basketId: String): BaseRequest<CommunityResult<IdListAnswer>>
    public fun unstarBasket(basketId: String): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Blocking and blocker ids come as two separate listings, as do following and follower ids
     * below; each yields an IdListAnswer.
     */
    public fun loadBlockingIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadBlockerIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun loadFollowingIds(): BaseRequest<CommunityResult<IdListAnswer>>
    public fun loadFollowerIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun loadChallengeIds(): BaseRequest<CommunityResult<IdListAnswer>>
    /**
     * Yields purchase ids; no loader taking these ids is declared in this interface.
     */
    public fun loadPurchaseIds(): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Send tracking events/aspects to the Community Tracking endpoint.
     */
    public fun track(aspects: List<ContentReachAspect>): BaseRequest<Boolean>

    /**
     * Signing up answers with the Challenge itself, whereas leaving answers only with a Boolean.
     */
    public fun signupChallenge(challengeId: String): BaseRequest<CommunityResult<Challenge>>
    public fun leaveChallenge(challengeId: String): BaseRequest<CommunityResult<Boolean>>

    /**
     * The owning OOI id is nullable here, unlike createDocument, which requires one.
     */
    public fun createImage(ooiId: String?, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Image>>>
    public fun updateImage(ooiId: String?, imageId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Image>>>
    /**
     * Unlike the other deletes, this answers with a SyncAnswer around the Image instead of a
     * Boolean.
     */
    public fun deleteImage(ooiId: String?, imageId: String): BaseRequest<CommunityResult<SyncAnswer<Image>>>

    public fun createComment(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Comment>>>
    public fun updateComment(commentId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Comment>>>
    public fun deleteComment(commentId: String): BaseRequest<CommunityResult<Boolean>>

    public fun createGastronomy(body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>>
    public fun updateGastronomy(gastronomyId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>>
    public fun deleteGastronomy(gastronomyId: String): BaseRequest<CommunityResult<Boolean>>

    /**
     * Takes a non-null OOI id alongside the body; no update or delete for documents is declared
     * here.
     */
    public fun createDocument(ooiId: String, body: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Document>>>

    /**
     * For internal use
     */
    public fun invalidateCachedOoi(ooiId: String): BaseRequest<OoiDetailed>

    /**
     * For internal use
     */
    public fun invalidateCachedOoiWithType(ooiId: String, type: OoiType): BaseRequest<OoiDetailed>

    /**
     * For internal use
     */
    public fun invalidateCachedRelatedContentIds(
        mainOoiId: String,
        query: RelatedQuery
    ): BaseRequest<IdListResponse>

    /**
     * For internal use
     */
    public fun invalidateCachedUserRecommendationIds(query: UserRecommendationsQuery): BaseRequest<CommunityResult<IdListResponse>>
}
