/*
 * Answers membership questions about the signed-in user for a social group snippet.
 * findParticipant reads the current user id from UserProfileLoader and looks it up among the
 * snippet's participants through the repository utils. Each predicate repeats that lookup and
 * reads one flag from the match. A null context, an applicationContext that is not an Application,
 * or a user who is not listed all yield false.
 */
@file:JvmName("SocialGroupsKt")
package app.extensions

import android.app.Application
import android.content.Context
import app.livedata.UserProfileLoader
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet

fun SocialGroupSnippet.isParticipantVisible(
    context: Context?,
): Boolean {
    val participantData = this.findParticipant(context) ?: return false
    // Visible means accepted, or listed with neither a pending invitation nor a pending request,
    // so an invited but unaccepted user gets false.
    return participantData.isAccepted || (!participantData.isInvited && !participantData.isRequestor)
}

fun SocialGroupSnippet.findParticipant(
    context: Context?,
): SocialGroupParticipant? {
    val application = context?.applicationContext as? Application ?: return null
    val userId = UserProfileLoader.getInstance(application).value
    return RepositoryManager.instance(context).utils().getObjectByIdIfContained(userId, participants)
}

fun SocialGroupSnippet.isAccepted(
    context: Context?,
): Boolean {
    val participantData = findParticipant(context)
    return participantData?.isAccepted ?: false
}

fun SocialGroupSnippet.isAdmin(
    context: Context?,
): Boolean {
    val participantData = findParticipant(context)
    return participantData?.isAdmin ?: false
}

fun SocialGroupSnippet.isInvited(
    context: Context?,
): Boolean {
    val participantData = findParticipant(context)
    return participantData?.isInvited ?: false
}

fun SocialGroupSnippet.isRequestor(
    context: Context?,
): Boolean {
    val participantData = findParticipant(context)
    return participantData?.isRequestor ?: false
}

/**
 * These aliases map group roles onto flags: membership and comment access need acceptance, editing
 * needs admin, and a pending request means requestor.
 */
fun SocialGroupSnippet.isMember(context: Context?): Boolean = isAccepted(context)
fun SocialGroupSnippet.canViewComments(context: Context?): Boolean = isAccepted(context)
fun SocialGroupSnippet.canEdit(context: Context?): Boolean = isAdmin(context)
fun SocialGroupSnippet.hasPendingRequest(context: Context?): Boolean = isRequestor(context)
