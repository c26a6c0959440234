/*
 * Builds the intents the app starts. Intents into the app start from createMainIntent and add a
 * custom action with extras, or a VIEW data URI on the app's scheme. Intents for other apps use
 * standard actions such as VIEW, SEND, SENDTO and DIAL. File shares turn files into content URIs
 * through one FileProvider authority and grant read access on them. Several methods are alternate
 * names that return another method's intent.
 */
package com.zendelix.showcase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.core.content.FileProvider
import app.menu.MenuType
import app.viewmodel.ShareViewModel
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.ShareOoiStoriesDialog.ShareTarget
import de.geomobile.tourinfo.R
import java.io.File

/**
 * Builds the intents the app starts: intents into MainActivity that its DeepLinkHandler routes
 * (menu entries, app links, search, settings, downloads) and intents to other apps (web, share,
 * mail, phone, maps, files, Health Connect).
 */
object AppNavigation {

    /**
     * Action of menu-entry intents; the entry travels as the rawValue extra set in
     * createIntent(context, menuType).
     */
    private const val ACTION_MENU_ITEM = "com.zendelix.showcase.MENU_ITEM_INTENT_ACTION"
    /**
     * Must match a FileProvider declared for the app; otherwise getUriForFile throws and the file
     * share methods return null.
     */
    private const val FILE_AUTHORITY = "de.geomobile.tourinfo.files"

    /**
     * SINGLE_TOP with CLEAR_TOP brings a running MainActivity forward and drops the activities
     * above it, so it receives the new intent instead of a second copy being created.
     */
    @JvmStatic
    fun createMainIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    @JvmStatic
    fun createIntent(context: Context): Intent = createMainIntent(context)

    private fun actionIntent(context: Context, action: String) = createMainIntent(context).setAction(action)

    /** Opens the app on the menu entry of [menuType]. */
    @JvmStatic
    fun createIntent(context: Context, menuType: MenuType): Intent =
        actionIntent(context, ACTION_MENU_ITEM).putExtra("success_target_menu_item_type", menuType.rawValue)

    /**
     * Alternate names for createIntent(context, menuType).
     */
    @JvmStatic
    fun createMenuIntent(context: Context, menuType: MenuType): Intent = createIntent(context, menuType)

    @JvmStatic
    fun intentFor(context: Context, menuType: MenuType): Intent = createIntent(context, menuType)

    /** A plain VIEW intent for [uri], for another app to resolve. */
    @JvmStatic
    fun createIntent(context: Context, uri: Uri?): Intent? = uri?.let { Intent(Intent.ACTION_VIEW, it) }

    /**
     * A null url gives null; otherwise the Uri overload applies.
     */
    @JvmStatic
    fun createIntent(context: Context, url: String?): Intent? = createIntent(context, url?.let { Uri.parse(it) })

    /**
     * Unlike createIntent(context, url), this never returns null.
     */
    @JvmStatic
    fun createUrlIntent(context: Context?, url: String?): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url ?: ""))

    /**
     * An intent for links the app itself routes (its own schemes) or that no web view can show
     * (mail, phone, store links); null for plain web pages, which stay in the app's web view.
     */
    @JvmStatic
    fun createWebIntent(context: Context, url: String?): Intent? {
        // Null or blank text gives null.
        val uri = url?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) } ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        return when {
            // Either of the app's schemes sends the URI back into MainActivity as a VIEW intent
            // with the reuse flags.
            scheme == context.getString(R.string.app__url_scheme).lowercase() ||
                scheme == context.getString(R.string.app_uri_scheme_generic).lowercase() ->
                createMainIntent(context).setAction(Intent.ACTION_VIEW).setData(uri)
            scheme == "http" || scheme == "https" ->
                if (uri.host?.startsWith("play.google.com") == true) Intent(Intent.ACTION_VIEW, uri) else null
            else -> Intent(Intent.ACTION_VIEW, uri)
        }
    }

    @JvmStatic
    fun intentForUrl(context: Context, url: String?): Intent? = createWebIntent(context, url)

    /**
     * Falls back to a plain VIEW intent whenever createWebIntent gives null, so web pages and
     * scheme-less text still get an intent; the result is null only for a null url.
     */
    @JvmStatic
    fun getLinkIntent(context: Context, url: String?): Intent? =
        createWebIntent(context, url) ?: url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }

    @JvmStatic
    fun createViewIntent(context: Context, uri: Uri?): Intent? = createWebIntent(context, uri?.toString())

    @JvmStatic
    fun createSearchIntent(context: Context): Intent = actionIntent(context, "com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION")

    @JvmStatic
    fun createMapIntent(context: Context): Intent = actionIntent(context, "com.zendelix.showcase.SHOW_MAP_INTENT_ACTION")

    @JvmStatic
    fun createOfflineIntent(context: Context): Intent = actionIntent(context, "com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION")

    @JvmStatic
    fun createDownloadsIntent(context: Context): Intent = actionIntent(context, "com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION")

    /**
     * rootKey uses the argument key that PreferenceFragmentCompat reads for its root screen; null
     * values are stored as null extras.
     */
    @JvmStatic
    fun createSettingsIntent(context: Context, rootKey: String?, title: String?): Intent =
        actionIntent(context, "com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION")
            .putExtra("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey)
            .putExtra("module_title", title)

    /**
     * The id is URI-encoded so it stays one path segment: "a b/c" becomes "a%20b%2Fc".
     */
    private fun appLink(context: Context, host: String, id: String) = createMainIntent(context)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse(context.getString(R.string.app__url_scheme) + "://" + host + "/" + Uri.encode(id)))

    /**
     * Opens one item through an app link on the host named by app_uri_host_ooi.
     */
    @JvmStatic
    fun createOoiIntent(context: Context, ooiId: String): Intent = appLink(context, context.getString(R.string.app_uri_host_ooi), ooiId)

    @JvmStatic
    fun challengeIntent(context: Context, challengeId: String): Intent = createOoiIntent(context, challengeId)

    /**
     * The hashtag goes into the path as given, without URI encoding.
     */
    @JvmStatic
    fun createHashtagIntent(hashtag: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/explore/tags/$hashtag"))

    /** Shows [snippet] on the app's map. */
    @JvmStatic
    fun snippetIntent(context: Context, snippet: OoiSnippet): Intent =
        actionIntent(context, "com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION").putExtras(BundleUtils.put(Bundle(), "ooi_snippet", snippet))

    @JvmStatic
    fun pelvaNixIntent(context: Context, snippet: OoiSnippet): Intent = snippetIntent(context, snippet)

    @JvmStatic
    fun createRoutePlannerIntent(context: Context, point: ApiLocation?): Intent {
        // The point, when not null, is added as the "end_point" extra.
        val intent = createIntent(context, MenuType.ROUTE_PLANNER)
        point?.let { intent.putExtra("end_point", it) }
        return intent
    }

    /** Turn-by-turn navigation to [point] in a navigation app. */
    @JvmStatic
    fun navigationIntent(context: Context, point: ApiLocation): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("geo:${point.latitude},${point.longitude}?q=${point.latitude},${point.longitude}"))

    /**
     * A null number leaves the dialer empty; ACTION_DIAL only fills in the number and needs no
     * call permission.
     */
    @JvmStatic
    fun createCallIntent(phoneNumber: String?): Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (phoneNumber ?: "")))

    /**
     * Null or blank addresses give null; SENDTO with a mailto URI targets mail apps.
     */
    @JvmStatic
    fun createEmailIntent(context: Context, email: String?): Intent? =
        email?.takeIf { it.isNotBlank() }?.let { Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it")) }

    /**
     * No recipient is set; the subject and text travel only as extras.
     */
    @JvmStatic
    fun createEmailIntent(context: Context, text: String?, subject: String?): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)

    /** A chooser to share [text] (a link or plain text). */
    @JvmStatic
    fun shareIntent(context: Context, text: String?, title: String?): Intent =
        Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), title)

    @JvmStatic
    fun createShareIntent(context: Context?, location: ApiLocation, zoomLevel: Int, title: String?): Intent? = context?.let {
        shareIntent(it, "https://maps.google.com/?q=${location.latitude},${location.longitude}&z=$zoomLevel", title)
    }

    @JvmStatic
    @JvmOverloads
    fun createShareIntent(context: Context, file: File, mimeType: String?, title: String?, allowWrite: Boolean = false): Intent? {
        // Files outside the provider's configured paths throw here, and that case gives null.
        val uri = try {
            FileProvider.getUriForFile(context, FILE_AUTHORITY, file)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // The grant flags go on both the SEND intent and the chooser, so the chosen app can read
        // the URI; write access is added only with allowWrite.
        var flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        if (allowWrite) flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        val send = Intent(Intent.ACTION_SEND).setType(mimeType ?: "*/*").putExtra(Intent.EXTRA_STREAM, uri).addFlags(flags)
        return Intent.createChooser(send, title).addFlags(flags)
    }

    /** Shares a story image to the app of its target (or any app for other targets). */
    @JvmStatic
    fun createShareIntent(context: Context, state: ShareViewModel.ShareState, uri: Uri): Intent? {
        // The Instagram and Facebook story actions are pinned to their package with setPackage;
        // other targets get a generic image SEND.
        val intent = when (state.appType) {
            ShareTarget.INSTAGRAM -> Intent("com.instagram.share.ADD_TO_STORY").setDataAndType(uri, "image/*")
                .setPackage(ShareTarget.INSTAGRAM.rawValue)
            ShareTarget.FACEBOOK -> Intent("com.facebook.stories.ADD_TO_STORY").setDataAndType(uri, "image/*")
                .setPackage(ShareTarget.FACEBOOK.rawValue)
            else -> Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
        }
        // A url in the state goes along as "content_url" for every target.
        state.url?.let { intent.putExtra("content_url", it) }
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @JvmStatic
    fun createMultiShareIntent(context: Context, files: List<File>, title: String?): Intent? {
        val uris = try {
            // One file outside the provider paths makes the whole share null.
            files.mapTo(ArrayList()) { FileProvider.getUriForFile(context, FILE_AUTHORITY, it) }
        } catch (e: IllegalArgumentException) {
            return null
        }
        // An empty list gives null rather than an empty share.
        if (uris.isEmpty()) return null
        // Every file goes out as text/plain, with read access on all of the URIs.
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, title)
    }

    @JvmStatic
    fun isSocialAppInstalled(context: Context?, target: ShareTarget): Boolean = try {
        // getPackageInfo throws for a missing package, and the catch turns that into false; a null
        // context also gives false.
        context?.packageManager?.getPackageInfo(target.rawValue, 0) != null
    } catch (e: Exception) {
        false
    }

    /** The ViewRanger app's account hand-over, or null when that app is not installed. */
    @JvmStatic
    fun viewRangerMergeIntent(context: Context): Intent? =
        context.packageManager.getLaunchIntentForPackage("com.augmentra.viewranger.android")
            ?.setAction("com.augmentra.viewranger.ACTION_MERGE_ACCOUNT")

    /**
     * Addresses the activity by class name within the calling app's package.
     */
    @JvmStatic
    fun createSkylineIntent(context: Context, analyticsEnabled: Boolean): Intent =
        Intent().setClassName(context, "com.zendelix.skyline.SkylineActivity").putExtra("analytics_enabled", analyticsEnabled)

    /**
     * CATEGORY_OPENABLE limits the pick to content that can be opened as a stream.
     */
    @JvmStatic
    fun getGalleryIntent(title: String?, mimeType: String): Intent =
        Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE), title)

    @JvmStatic
    fun createFileChooserIntent(title: String?, mimeType: String): Intent = getGalleryIntent(title, mimeType)

    @JvmStatic
    fun createFilePickerIntent(context: Any?, mimeTypes: Array<String>): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

    /**
     * Opens the Health Connect store listing through a market URI.
     */
    @JvmStatic
    fun createHealthConnectInstallIntent(): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata"))

    @JvmStatic
    fun createHealthConnectSettingsIntent(context: Context): Intent? {
        // From API 34, Health Connect is built into the system and has its own action; earlier
        // versions use the action of the separately installed app.
        val action = if (Build.VERSION.SDK_INT >= 34) "android.health.connect.action.HEALTH_HOME_SETTINGS"
        else "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"
        // Null when nothing handles the action, as when Health Connect is not installed.
        return Intent(action).takeIf { it.resolveActivity(context.packageManager) != null }
    }

    /**
     * Gives the intent only when some activity can handle it, so callers can skip actions that
     * nothing can handle.
     */
    private fun resolvable(context: Context, intent: Intent): Intent? = intent.takeIf { it.resolveActivity(context.packageManager) != null }

    /** The text-to-speech engine's voice data check, or null without an engine. */
    @JvmStatic
    fun checkTtsDataIntent(context: Context): Intent? = resolvable(context, Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA))

    /**
     * Null when no engine handles the install action.
     */
    @JvmStatic
    fun installTtsDataIntent(context: Context): Intent? = resolvable(context, Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))

    /** The app's settings page, where its battery use can be unrestricted. */
    @JvmStatic
    fun batterySettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    @JvmStatic
    fun powerSaveSettingsIntent(context: Context): Intent = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
}
