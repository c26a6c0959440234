/*
 * Answers questions about the signed-in user for a team activity snippet, using the user id from
 * UserProfileLoader. Authorship compares that id with the snippet's meta author id. Participant
 * checks look the id up among the snippet's participants and read one flag from the match, and
 * each predicate repeats the lookup. A missing context, a non-Application applicationContext or no
 * stored user id yields null or false.
 */
@file:JvmName("TeamActivitiesKt")
package app.extensions

import android.app.Application
import android.content.Context
import app.livedata.UserProfileLoader
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet

fun TeamActivitySnippet.isAuthor(
    context: Context?,
): Boolean {
    val application = context?.applicationContext as? Application ?: return false
    val userId = UserProfileLoader.getInstance(application).value ?: return false
    // A missing meta or author passes null as the id to compare.
    return RepositoryManager.instance(context).utils().checkObjectIdMatches(userId, meta?.author?.id)
}

fun TeamActivitySnippet.isParticipantVisible(
    context: Context?,
): Boolean {
    val participantData = this.findParticipant(context) ?: return false
    // Same rule as for social groups: accepted, or listed without a pending invitation or request.
    return participantData.isAccepted || (!participantData.isInvited && !participantData.isRequestor)
}

fun TeamActivitySnippet.findParticipant(
    context: Context?,
): TeamActivityParticipant? {
    val application = context?.applicationContext as? Application ?: return null
    val userId = UserProfileLoader.getInstance(application).value ?: return null
    return RepositoryManager.instance(context).utils().getObjectByIdIfContained(userId, participants)
}

fun TeamActivitySnippet.isAccepted(
    context: Context?,
): Boolean {
    val participantData = findParticipant(context)
    return participantData?.isAccepted ?: false
}

fun TeamActivitySnippet.isInvited(
    context: Context?,
): Boolean {
    val participantData = findParticipant(context)
    return participantData?.isInvited ?: false
}

fun TeamActivitySnippet.isRequestor(
    context: Context?,
): Boolean {
    val participantData = findParticipant(context)
    return participantData?.isRequestor ?: false
}

fun TeamActivitySnippet.isParticipant(context: Context?): Boolean = isAccepted(context)
/**
 * Management rights follow authorship only, so an accepted participant who is not the author gets
 * false.
 */
fun TeamActivitySnippet.canManage(context: Context?): Boolean = isAuthor(context)
fun TeamActivitySnippet.hasPendingRequest(context: Context?): Boolean = isRequestor(context)
