/*
 * Reads derived values from SDK user and membership objects: profile and background images by
 * relation, consent settings, permission sets, logon organizations and display names. The helpers
 * with a nullable receiver return null for a missing user, while the others need a user.
 */
@file:JvmName("UserUtilsKt")
package app.extensions

import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User

fun User?.getBackgroundImage(): Image? {
    return this?.images?.find { it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }
}

/**
 * Returns the first consent setting with [consentKey], searching the attributes named
 * [consentName] first and all attributes if none of them matches.
 */
fun User?.findConsentSetting(consentName: String?, consentKey: String): ConsentSetting? {
    // Names match case-insensitively, and a null consentName matches no attribute, which sends the
    // search to the fallback below.
    var consentAttributes = this?.consentAttributes?.filter {
        it.name.equals(consentName, ignoreCase = true)
    }

    if (consentAttributes.isNullOrEmpty()) {
        consentAttributes = this?.consentAttributes
    }

    val consentSettings = mutableListOf<ConsentSetting>()

    // Matches are gathered in attribute, section, option and setting order, so the first one found
    // in that order is returned.
    consentAttributes?.forEach { attribute ->
        attribute.sections.forEach { section ->
            section.options.forEach { option ->
                option.settings.forEach { setting ->
                    if (setting.key == consentKey) {
                        consentSettings.add(setting)
                    }
                }
            }
        }
    }

    return consentSettings.firstOrNull()
}

fun User?.getProfileImage(): Image? {
    return this?.images?.find { it.hasRelation(ImageSnippet.Relation.IS_PROFILE) }
}

val User?.displayName: String?
    get() {
        // A non-empty title wins. Otherwise the first and last names are joined by a space, or
        // whichever one is non-empty is used. With both names empty or null, firstName is returned
        // as is, so the result may be "" or null.
        return if (this?.title.isNullOrEmpty()) {
            if (this?.lastName.isNullOrEmpty()) {
                this?.firstName
            } else if (this?.firstName.isNullOrEmpty()) {
                this?.lastName
            } else {
                "${this?.firstName} ${this?.lastName}"
            }
        } else {
            this?.title
        }
    }

fun User.getPermissionsOfType(ooiType: OoiType): Set<Permission> {
    // Only the first permission entry of the requested type counts, and no matching entry gives an
    // empty set.
    val permission = permissions?.content?.find { it.type == ooiType }
    return permission?.permissions ?: emptySet()
}

fun User.findLogonOrganization(organizationId: String?): LogonOrganization? {
    return logonOrgs?.find { it.id == organizationId }
}

val User.displayTitle: String?
    get() {
        // Unlike displayName, a blank title falls through here, and missing names become empty
        // strings. First name "Ana" with no last name gives "Ana", and no names at all gives "".
        return if (title.isNullOrBlank()) {
            "${firstName ?: ""} ${lastName ?: ""}".trim()
        } else {
            title
        }
    }

val Membership.hasHigherLevel: Boolean
    get() {
        // Levels 2 and above count as higher, and level 1 or below does not.
        return level > 1
    }
