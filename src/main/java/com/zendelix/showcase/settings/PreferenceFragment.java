/*
 * Builds one settings screen from the preferences XML, starting at the given root key, and wires
 * click and change handlers onto whichever preferences that screen contains. A child lifecycle
 * owner is driven by hand from the fragment's own callbacks. The current-user LiveData and the
 * offline-pack broadcast receiver are bound to that owner, so they follow the preference view's
 * life rather than the fragment's. Dialogs and sub-screens go through the parent fragment, which
 * is cast to SettingsFragment. A loading overlay wraps the list, and sync logs and GPS tracks are
 * deleted in onDestroy when their switches are off.
 */
package com.zendelix.showcase.settings;

import dradezo.DradeZoPrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.AppConfig;
import app.common.CrashlyticsAccess;
import app.common.LazyContextProvider;
import app.common.TokenFetcher;
import app.consent.ConnectedAccountsModule;
import app.consent.EditUserPreferenceFragment;
import app.consent.NotificationSettingsFragment;
import app.consent.PrivacySettingsFragment;
import app.consent.UserPreferenceFragment;
import app.dialog2.AlertDialogFragment;
import app.dialog2.BaseDialogFragment;
import app.format.FormattedText;
import app.image.ImageFileUtils;
import de.psdev.licensesdialog.LicensesDialogFragment;
import app.login.LogoutFragment;
import app.menu.MenuType;
import app.menu.OoiNavigation;
import app.purchase.PurchaseManager;
import receiver.PackDatabaseReceiver;
import app.viewmodel.CurrentUserViewModel;
import app.log.ViewHelpers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentKt;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncUtils;
import com.zendelix.sdk.api.util.DeviceStatistic;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.AppNavigation;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapModuleFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.modules.OfflineDownloadFragment;
import com.zendelix.showcase.offline.OfflineDownloadTask;
import com.zendelix.showcase.offline.PackDatabaseService;

import de.geomobile.tourinfo.R;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * Implements Observer<User> so that onChanged can rebuild the account entries. The fragment
 * registers itself as that observer in onActivityCreated, but only for the screens named in
 * getLoadingScreenKeys.
 */
public class PreferenceFragment
        extends PreferenceFragmentCompat
        implements Observer<User>
{
    /**
     * Fragment tag used when the recorded-CSV dialog is shown through showDialogFragment.
     */
    public static final String GPS_DIALOG = "gps_recording_entries";

    /**
     * Subfolder of the app's external files directory that holds recorded track files.
     * getCsvFileNames lists the .csv files in it, and clearGpsTracks empties it.
     */
    private static final String GPS_FOLDER = "tracks";
    /**
     * Tag of the LogoutFragment child that is added after an API server switch or a profile
     * deletion. onChanged keeps the loading overlay on for as long as a child with this tag
     * exists.
     */
    public static final String PROFILE_DELETION_LOADING_TAG = "logout_fragment";

    /**
     * Request key registered on the parent in onCreate; results sent under this key arrive in
     * onProfileDeleted.
     */
    public static final String PROFILE_DELETED_EVENT_NAME = "profile_deletion_module_fragment_profile_deleted";
    /**
     * Boolean key inside the result bundle. Only true starts the logout; a missing key counts as
     * false.
     */
    public static final String PROFILE_DELETED_EVENT_RESULT = "profile_deleted";

    /**
     * Created in onCreateView and centred over the list. While it is null, setLoading does
     * nothing.
     */
    public LoadingStateView loadingView;
    /**
     * Kept so that showCacheProgress neither stacks a second progress bar nor loses track of the
     * one to dismiss; it is set back to null after hiding.
     */
    public Snackbar snackbar;
    /**
     * Created in onCreate and scoped to this fragment; its user LiveData feeds onChanged.
     */
    public CurrentUserViewModel userViewModel;
    /**
     * Replaced with a fresh instance in onDestroyView, because a registry that has reached
     * DESTROYED cannot move back to CREATED for the next view. Register observers through
     * getPreferenceViewLifecycleOwner so they pick up the current instance.
     */
    public ViewLifecycleOwner viewLifecycleOwner = new ViewLifecycleOwner();
    /**
     * The list view returned by the superclass. setLoading makes it INVISIBLE, rather than GONE,
     * so the layout keeps its size while loading.
     */
    public View contentView;

    /**
     * Collects the log file of each non-confidential FileLogger inside the shared configuration's
     * StackedLogger and offers them through a share intent. Every path returns true, so the click
     * always counts as handled, including the silent return when there is no shared configuration.
     */
    private boolean shareSupportLog(Preference preference) {
        final List<File> logFiles = new ArrayList<>();

        final Configuration configuration = OA.getSharedConfiguration();
        if (configuration == null) {
            return true;
        }

        final Logger logger = configuration.getLogger();
        // Only a StackedLogger is searched. A lone logger of any other type adds no files, which
        // leads to the "no support log" toast.
        if (logger instanceof StackedLogger) {
            for (Logger l : ((StackedLogger) logger).getLoggers()) {
                // Confidential loggers are skipped, so their files are never added to the shared
                // set.
                if (l.isConfidentialLogger()) {
                    continue;
                }
                if (l instanceof FileLogger) {
                    final FileLogger fileLogger = ((FileLogger) l);
                    final File file = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
                    if (file != null) {
                        logFiles.add(file);
                    }
                }
            }
        }
        if (logFiles.isEmpty()) {
            Toast.makeText(getContext(), "There is no support log available yet. Please try again later...", Toast.LENGTH_LONG).show();
            return true;
        }
        else if (logFiles.size() > 1) {
            final Intent send = AppNavigation.createMultiShareIntent(requireContext(), logFiles, getString(R.string.share));
            if (send != null) {
                startActivity(send);
                return true;
            }
        }
        final File file = logFiles.get(0);
        // The MIME type is guessed from the file name alone and is null for an unknown extension;
        // it is passed on unchanged.
        final String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        final Intent intent = AppNavigation.createShareIntent(requireContext(), file, mimeType, getString(R.string.share), Boolean.TRUE);
        if (intent == null) {
            Toast.makeText(getContext(), "Sharing the log failed.", Toast.LENGTH_LONG).show();
            return true;
        }
        startActivity(intent);

        return true;
    }

    /**
     * Lists the .csv files in the tracks folder and shows them in a multi-choice dialog in which
     * every item starts unchecked. Returns false, so the click counts as unhandled, when the
     * folder is missing, listing fails or no CSV is found.
     */
    private boolean getCsvFileNames(Preference preference) {
        final ArrayList<String> csvItems = new ArrayList<>();
        final File mediaFolder = requireContext().getExternalFilesDir(null);
        final File gpsFolder = new File(mediaFolder, GPS_FOLDER);
        if (!gpsFolder.exists()) {
            Toast.makeText(getContext(), "No track csv files found.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // listFiles returns null when the path is not a directory or an I/O error occurs, which is
        // why null is checked separately from an empty result.
        final File[] fileList = gpsFolder.listFiles(PreferenceFragment::isCsvFile);
        if (fileList == null) {
            return false;
        }
        for (File f : fileList) {
            csvItems.add(f.getName());
        }
        if (csvItems.size() > 0) {
            final boolean[] checkedItems = new boolean[csvItems.size()];
            Arrays.fill(checkedItems, false);
            final BaseDialogFragment fragment = AlertDialogFragment.builder()
                    .setCancelableOnTouchOutside(true)
                    .setTitle("CSV files")
                    .setMultiChoiceItems(csvItems, checkedItems)
                    .setMessage("Recorded CSV Log files")
                    .setPositiveButton(getString(R.string.export_pois))
                    .build();
            showDialogFragment(fragment, GPS_DIALOG);
        }
        else {
            Toast.makeText(getContext(), "No track csv files found.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Joins the device statistics into "description: value" lines, with a newline between entries
     * but none after the last. For example, two entries A=1 and B=2 give "A: 1\nB: 2". Line order
     * follows the iteration order of the map that getAllStatistics returns.
     */
    private boolean showDeviceStatistics(Preference preference) {
        final StringBuilder sb = new StringBuilder();
        final Map<DeviceStatistic, String> deviceStatistics = DeviceStatistic.getAllStatistics(getContext());
        // The last key is taken from the key set in its own iteration order, so its ordinal marks
        // the final line for the loop below.
        final DeviceStatistic lastKey = (DeviceStatistic) deviceStatistics.keySet().toArray()[deviceStatistics.keySet().toArray().length - 1];
        for (Map.Entry<DeviceStatistic, String> entry : deviceStatistics.entrySet()) {
            sb.append(entry.getKey().getDescription());
            sb.append(": ");
            sb.append(entry.getValue());
            if (lastKey.ordinal() != entry.getKey().ordinal()) {
                sb.append("\n");
            }
        }
        final BaseDialogFragment fragment = AlertDialogFragment.builder()
                .setCancelableOnTouchOutside(true)
                .setTitle("Device statistics")
                .setMessage(sb.toString())
                .setPositiveButton(getString(R.string.ok))
                .setNeutralButton(getString(R.string.action_copy_to_clipboard))
                .build();
        showDialogFragment(fragment, "device_statistics");
        return true;
    }

    /**
     * The new checkbox value enables or disables the log-priority list and the send-log entry;
     * either may be null. Returning true lets the framework store the checkbox value.
     */
    public static boolean onWriteLogToggled(ListPreference listPreference, Preference sendLog, final Preference preference, Object object) {
        final boolean switchState = (boolean) object;
        if (listPreference != null) {
            listPreference.setEnabled(switchState);
        }
        if (sendLog != null) {
            sendLog.setEnabled(switchState);
        }
        return true;
    }

    /**
     * Shares the plain-text files in the logger folder, using a multi-share for several files and
     * a single share for one. With zero files nothing happens and true is still returned. False is
     * returned when the folder or listing is null or an intent could not be built.
     */
    private boolean shareLogFiles(Preference preference) {
        final File folder = FileLogger.getLogFolder(getContext());
        if (folder == null) {
            Toast.makeText(getContext(), "There is no log available yet which can be shared.", Toast.LENGTH_LONG).show();
            return false;
        }
        final File[] logFiles = folder.listFiles(PreferenceFragment::isPlainTextLog);
        if (logFiles == null) {
            Toast.makeText(getContext(), "There is no log available yet which can be shared.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (logFiles.length > 1) {
            final Intent send = AppNavigation.createMultiShareIntent(requireContext(), Arrays.asList(logFiles), getString(R.string.share));
            if (send == null) {
                return false;
            }
            startActivity(send);
        }
        else if (logFiles.length == 1) {
            final String mimeType = URLConnection.guessContentTypeFromName(logFiles[0].getName());
            final Intent share = AppNavigation.createShareIntent(requireContext(), logFiles[0], mimeType, getString(R.string.share));
            if (share == null) {
                return false;
            }
            startActivity(share);
        }
        return true;
    }

    /**
     * Decides by the MIME type that URLConnection guesses from the name, for example text/plain
     * for a name ending in ".txt". File contents are not read.
     */
    public static boolean isPlainTextLog(File file) {
        return "text/plain".equals(URLConnection.guessContentTypeFromName(file.getName()));
    }

    /**
     * Copies the switch value into the sync repository setting. Returning true also lets the
     * preference store it, so both places hold the same value.
     */
    private boolean onSyncImagesMobileDataChanged(Preference preference, Object object) {
        final boolean isChecked = (boolean) object;
        final RepositoryManager repositoryManager = RepositoryManager.instance(getContext());
        repositoryManager.set(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA, isChecked);
        return true;
    }

    /**
     * The same name-based text/plain test as isPlainTextLog; deleteLogFiles uses it as its filter.
     */
    public static boolean isPlainTextFile(File file) {
        return "text/plain".equals(URLConnection.guessContentTypeFromName(file.getName()));
    }

    /**
     * Has the FilenameFilter shape, so it can be passed to listFiles. The directory argument is
     * ignored and the match is case-sensitive, so "track.CSV" is left out.
     */
    public static boolean isCsvFile(File dir, String name) {
        return name.endsWith(".csv");
    }

    /**
     * Deletes every plain-text file in the log folder and ignores single delete failures. It then
     * tries to remove the folder, which File.delete only manages when the folder is empty. For
     * example, a leftover non-text file keeps the folder, so no toast appears, yet true is still
     * returned.
     */
    private boolean deleteLogFiles(Preference preference) {
        boolean success = false;
        final File folder = FileLogger.getLogFolder(requireContext());

        if (folder != null) {
            final File[] fileList = folder.listFiles(PreferenceFragment::isPlainTextFile);
            if (fileList != null) {
                for (File f : fileList) {
                    f.delete();
                }
                // the log files were handled, even if the folder itself could not be removed
                success = true;
                if (folder.delete()) {
                    Toast.makeText(getContext(), "Logfiles deleted successfully.", Toast.LENGTH_LONG).show();
                }
            }
        }
        return success;
    }

    /**
     * Hands the chosen path to FileSource, which reports back through the callback, and returns
     * true so the list stores the value at once. On error the list is reset to the path FileSource
     * still reports, and the message is shown only in developer mode. Because the method runs
     * inside bindSummaryListener's wrapper, it is also called once at bind time with the stored
     * value.
     */
    private boolean onOfflineDirectoryChanged(final ListPreference offlineDirectory, Preference preference, Object object) {

        final String newPath = object.toString();

        FileSource.setResourcesCachePath(newPath, new FileSource.ResourcesCachePathChangeCallback()
        {
            @Override
            public void onError(String message) {
                Context context = getContext();
                // The callback can arrive after the fragment has been detached; in that case
                // nothing is reverted.
                if (context == null) {
                    return;
                }
                final AppConfig services = OAApplication.getServices(context);
                if (services != null && services.isDeveloperMode()) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
                offlineDirectory.setValue(FileSource.getResourcesCachePath(context));
            }

            // Nothing to do on success, because the new value was already stored when the listener
            // returned true.
            @Override
            public void onSuccess(String newPath) {
            }
        });
        return true;
    }

    /**
     * Opens the system app-details screen for this package through a "package:" URI. The intent is
     * only started while an activity is attached. Returns false either way.
     */
    private boolean openAppSettings(final Preference preference) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        if (getActivity() != null) {
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            requireContext().startActivity(intent);
        }
        return false;
    }

    /**
     * The dialog title is formatted with the version name, and the message holds the debug info
     * text. Both buttons are offered through the parent's dialog host.
     */
    private boolean showVersionInfo(Preference preference) {
        showDialogFragment(AlertDialogFragment.builder()
                .setCancelableOnTouchOutside(true)
                .setTitle(getString(R.string.version_info, VersionInfo.getVersionName()))
                .setMessage(VersionInfo.getDebugInfo(requireContext()))
                .setPositiveButton(getString(R.string.ok))
                .setNeutralButton(getString(R.string.action_copy_to_clipboard))
                .build(), "version_info_dialog_fragment");
        return true;
    }

    /**
     * Shows the license notices from the raw resource in a child-fragment dialog tagged with the
     * preference key.
     */
    private boolean showLicenses(Preference preference) {
        new LicensesDialogFragment.Builder(requireContext())
                .setNotices(R.raw.notices)
                .build()
                .show(getChildFragmentManager(), preference.getKey());
        return true;
    }

    /**
     * Clears four separate stores of suppressed-dialog, onboarding and knowledge-page flags
     * through the application context. The toast confirms it, and nothing happens while the
     * fragment is not attached. Returns false.
     */
    private boolean resetDialogs(Preference preference) {
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            new DialogSettings(getActivity().getApplicationContext()).clearSuppressedDialogs();
            new OnboardingPreferences(getActivity().getApplicationContext()).resetOnboarding();
            new ChallengePreferences(getActivity().getApplicationContext()).resetOnboarding();
            new DradeZoPrefs(getActivity().getApplicationContext()).clearKnowledgePagesShown();
            Toast.makeText(getContext(), R.string.settings_dialogs_toast, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Only shows the confirmation dialog tagged "reset_sync"; this method starts no sync itself.
     * Returns false.
     */
    private boolean confirmResync(Preference preference) {
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            final BaseDialogFragment fragment = AlertDialogFragment.builder()
                    .setCancelableOnTouchOutside(true)
                    .setTitle(getString(R.string.reset))
                    .setMessage(getString(R.string.dialog_resync))
                    .setPositiveButton(getString(R.string.ok))
                    .setNeutralButton(getString(R.string.cancel))
                    .build();

            showDialogFragment(fragment, "reset_sync");
        }

        return false;
    }

    /**
     * Copies the switch into the sync repository setting. clearSyncLogFiles reads that same
     * setting in onDestroy to decide whether to delete the sync logs.
     */
    private boolean onWriteSyncLogToFileChanged(Preference preference, Object object) {
        final boolean isChecked = (boolean) object;
        final RepositoryManager repositoryManager = RepositoryManager.instance(getContext());
        repositoryManager.set(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE, isChecked);
        return true;
    }

    /**
     * Gathers sync log files from the repository's sync logger, which may be a StackedLogger of
     * FileLoggers or a single FileLogger, and shares them. Returns false when there is no file or
     * an intent could not be built, and true after starting a share.
     */
    private boolean shareSyncLog(Preference preference) {
        final List<File> logFiles = new ArrayList<>();
        final RepositoryManager repositoryManager = RepositoryManager.instance(getContext());
        final Logger logger = repositoryManager.getSyncLogger();
        if (logger instanceof StackedLogger) {
            for (Logger l : ((StackedLogger) logger).getLoggers()) {
                if (l instanceof FileLogger) {
                    final FileLogger fileLogger = ((FileLogger) l);
                    final File file = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
                    if (file != null) {
                        logFiles.add(file);
                    }
                }
            }
        }
        else if (logger instanceof FileLogger) {
            final FileLogger fileLogger = (FileLogger) logger;
            final File file = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
            if (file != null) {
                logFiles.add(file);
            }
        }
        if (logFiles.isEmpty()) {
            Toast.makeText(getContext(), "There is no sync log available yet. Please start syncing...", Toast.LENGTH_LONG).show();
            return false;
        }
        else if (logFiles.size() > 1) {
            final Intent send = AppNavigation.createMultiShareIntent(requireContext(), logFiles, getString(R.string.share));
            if (send == null) {
                return false;
            }
            startActivity(send);
        }
        else {
            final File file = logFiles.get(0);
            final String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            final Intent intent = AppNavigation.createShareIntent(requireContext(), file, mimeType, getString(R.string.share));
            if (intent == null) {
                return false;
            }
            startActivity(intent);
        }
        return true;
    }

    /**
     * Gives each non-confidential FileLogger in the shared StackedLogger a supplier that returns
     * the switch value captured at toggle time, so logging follows the switch from then on.
     * Returns true in every case, so the switch value is stored even without a shared
     * configuration.
     */
    public static boolean onSupportDebugToggled(Preference preference, Object newValue) {
        final boolean switchState = (boolean) newValue;

        final Configuration configuration = OA.getSharedConfiguration();
        if (configuration == null) {
            return true;
        }

        final Logger logger = configuration.getLogger();
        if (logger instanceof StackedLogger) {
            for (Logger l : ((StackedLogger) logger).getLoggers()) {
                if (l.isConfidentialLogger()) {
                    continue;
                }
                if (l instanceof FileLogger) {
                    l.setLogEnabled(() -> switchState);
                }
            }
        }
        return true;
    }

    /**
     * Posting to the main looper defers the hint refresh until after this listener has returned,
     * by which point the preference framework has stored the new switch value.
     */
    private boolean onSaveImagesChanged(final Preference preference, Object object) {
        new Handler(Looper.getMainLooper()).post(() -> updateSaveImagesHint());
        return true;
    }

    /**
     * Deletes the sync logger's files only while the write-to-file setting is off. A StackedLogger
     * contributes each FileLogger's file, and a lone FileLogger contributes its own. Called from
     * onDestroy.
     */
    public final void clearSyncLogFiles() {
        if (!RepositoryManager.instance(requireContext()).get(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE)) {
            final Logger logger = RepositoryManager.instance(requireContext()).getSyncLogger();
            if (logger instanceof StackedLogger) {
                for (Logger l : ((StackedLogger) logger).getLoggers()) {
                    if (l instanceof FileLogger) {
                        final FileLogger fileLogger = ((FileLogger) l);
                        final File file = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
            else if (logger instanceof FileLogger) {
                final FileLogger fileLogger = (FileLogger) logger;
                final File file = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Callback for the token fetch. A null token shows "-" as the summary and a placeholder as the
     * edit text. The Unit return type fits the Kotlin function type of the fetch call.
     */
    public static Unit updateAbTestingTokenSummary(EditTextPreference tokenPreference, String result) {
        if (result != null) {
            tokenPreference.setSummary(result);
            tokenPreference.setText(result);
        }
        else {
            tokenPreference.setSummary("-");
            tokenPreference.setText("No token available");
        }
        return null;
    }

    /**
     * Same display rule as updateAbTestingTokenSummary, but for the push token; a null token shows
     * "-".
     */
    public static void updatePushTokenSummary(EditTextPreference preference, String pushToken) {
        if (pushToken != null) {
            preference.setSummary(pushToken);
            preference.setText(pushToken);
        }
        else {
            preference.setSummary("-");
            preference.setText("No token available");
        }
    }

    /**
     * Installs the summary-updating wrapper and then calls it once with the stored string, or ""
     * when nothing is stored, so the summary is correct as soon as the screen opens. This first
     * call also runs the inner listener, so any side effect it has runs at bind time too.
     */
    public static void bindSummaryListener(Preference preference, Preference.OnPreferenceChangeListener listener) {
        final Preference.OnPreferenceChangeListener summaryListener = wrapChangeListener(listener);
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Summary-only binding; the wrapper with a null inner listener accepts every value.
     */
    public static void bindSummary(Preference preference) {
        bindSummaryListener(preference, null);
    }

    // Lifecycle owner driven manually by this fragment's view callbacks
    public static class ViewLifecycleOwner
            implements LifecycleOwner
    {

        /**
         * Starts in INITIALIZED. onViewCreated sends ON_CREATE, onStart ON_START, onResume
         * ON_RESUME, onPause ON_PAUSE, onStop ON_STOP and onDestroyView ON_DESTROY.
         */
        public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

        @Override
        public LifecycleRegistry getLifecycle() {
            return lifecycleRegistry;
        }
    }

    /**
     * Runs the inner listener first and updates the summary only when it accepts the change or is
     * null; the inner result is then passed on. A ListPreference shows the display entry that
     * matches the value, or no summary when there is no match. For example, value "/data/x" with
     * entry "Internal: /data/x" shows the label. Other preferences show newValue.toString().
     */
    public static Preference.OnPreferenceChangeListener wrapChangeListener(Preference.OnPreferenceChangeListener listener) {
        return (preference, newValue) -> {
            if (listener == null || listener.onPreferenceChange(preference, newValue)) {
                final String summary = newValue.toString();
                if (preference instanceof ListPreference) {
                    final ListPreference listPreference = (ListPreference) preference;
                    final int index = listPreference.findIndexOfValue(summary);
                    preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                }
                else {
                    preference.setSummary(summary);
                }
                return true;
            }
            else {
                return false;
            }
        };
    }

    /**
     * Always returns false, so the framework does not store the choice here. applyApiServerChange
     * stores it later through setValue, once the asynchronous canAutoLogin check has answered.
     */
    private boolean onApiServerChanged(final ListPreference apiServer, final String defaultValue, final EditTextPreference hostName,
            final Configuration.ApiServer currentServer, final String defaultLabel,
            final String approvalLabel, final String developmentLabel, final String other,
            Preference preference, final Object object) {
        new OAX(getContext()).communityX().user().canAutoLogin().async(enabled -> applyApiServerChange(apiServer,
                object,
                defaultValue,
                hostName,
                currentServer,
                defaultLabel,
                approvalLabel,
                developmentLabel,
                other,
                enabled));
        return false;
    }

    /**
     * With the dms__enabled flag off, a logged-in user is refused with a toast and the value is
     * left unchanged. Otherwise the value is stored and the summaries are set per server. A login,
     * which at that point can only exist with the flag on, is then ended by adding a
     * LogoutFragment under the loading overlay.
     */
    private void applyApiServerChange(final ListPreference apiServer, final Object object, final String defaultValue, final EditTextPreference hostName,
            final Configuration.ApiServer currentServer, final String defaultLabel, final String approvalLabel, final String developmentLabel,
            final String other, Boolean loggedIn) {

        if (!getResources().getBoolean(R.bool.dms__enabled) && loggedIn != null && loggedIn) {
            Toast.makeText(getContext(), "Error: you must logout from your user-account before changing the server", Toast.LENGTH_LONG).show();
        }
        else {
            apiServer.setValue(object.toString());
            // Choosing "other" is the only branch that enables hostname editing; the hostname then
            // shows its current text. Every other choice locks it and shows the fixed host of that
            // server.
            if (object.equals(defaultValue)) {
                hostName.setEnabled(false);
                hostName.setSummary(currentServer.getValue());
                apiServer.setSummary(object.toString().concat(" (").concat(defaultLabel).concat(")"));
            }
            else if (object.equals(approvalLabel)) {
                hostName.setEnabled(false);
                hostName.setSummary(Configuration.ApiServer.approval().getValue());
                apiServer.setSummary(object.toString());
            }
            else if (object.equals(developmentLabel)) {
                hostName.setEnabled(false);
                hostName.setSummary(Configuration.ApiServer.development().getValue());
                apiServer.setSummary(object.toString());
            }
            else if (object.equals(other)) {
                hostName.setEnabled(true);
                hostName.setSummary(hostName.getText());
                apiServer.setSummary(object.toString());
            }
            else {
                hostName.setEnabled(false);
                hostName.setSummary(Configuration.ApiServer.production().getValue());
                apiServer.setSummary(object.toString());
            }
            Toast.makeText(getContext(), "Api-Server changed: You should force-restart the application", Toast.LENGTH_LONG).show();

            if (loggedIn != null && loggedIn) {
                setLoading(true);
                // commitAllowingStateLoss is used because this runs from an asynchronous callback
                // that can arrive after the fragment's state has been saved.
                getChildFragmentManager().beginTransaction().add(LogoutFragment.newInstance(), PROFILE_DELETION_LOADING_TAG).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Writes the session's token, username, ids and last login as key=value lines to the
     * clipboard. A failed or null result writes "No valid session". A successful result without a
     * session leaves clip null, and the clipboard is left untouched.
     */
    private void copySessionToClipboard(LoginResult authenticationResult) {
        ClipData clip = null;
        final ClipboardManager clipboard = (ClipboardManager) requireContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (authenticationResult != null && authenticationResult.isSuccess()) {

            final Session session = authenticationResult.getSession();

            if (session != null) {
                clip = ClipData.newPlainText("Copied Text", "token=" + session.getToken() + "\n"
                        + "username=" + session.getUsername() + "\n"
                        + "userId=" + session.getUserId() + "\n"
                        + "accountId=" + session.getAccountId() + "\n"
                        + "lastLogin=" + session.getLastAuthenticationAt());
            }
        }
        else {
            clip = ClipData.newPlainText("Copied Text", "No valid session");
        }
        if (clipboard != null && clip != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Reacts to two exact command strings: one forces a crash, the other runs auto-login and
     * copies the session. The toast appears for any input. Returning false means the typed text is
     * never stored in the preference.
     */
    private boolean onDebugCommandEntered(Preference preference, Object object) {
        if (object instanceof String) {
            switch ((String) object) {
                case "#Chuck#Crash":
                    CrashlyticsAccess.produceCrash();
                    break;
                case "#Chuck#DumpSession":
                    new OAX(getContext()).communityX().user().autoLogin().async(PreferenceFragment.this::copySessionToClipboard);
            }
        }
        Toast.makeText(getContext(), "Chuck Norris knows what happened", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Stores the value itself with setValue and returns false, so the framework does not store it
     * again. The custom option shows the custom hostname; any other choice shows the default
     * string on both preferences.
     */
    public static boolean onNavigationServerChanged(ListPreference navigationServer, final String customConfigString,
            EditTextPreference customNavigation, final String defaultConfigString, Preference preference, Object object) {
        navigationServer.setValue(object.toString());
        if (object.equals(customConfigString)) {
            customNavigation.setSummary(customNavigation.getText());
            navigationServer.setSummary(object.toString());
        }
        else {
            customNavigation.setSummary(defaultConfigString);
            navigationServer.setSummary(defaultConfigString);
        }
        return false;
    }

    /**
     * Does nothing until onCreateView has created both views. True hides the list and sets the
     * overlay to BUSY, and false reverses both.
     */
    public void setLoading(final boolean state) {
        if (contentView == null || loadingView == null) {
            return;
        }
        if (state) {
            contentView.setVisibility(View.INVISIBLE);
            loadingView.setState(LoadingStateView.State.BUSY);
        }
        else {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setState(LoadingStateView.State.IDLE);
        }
    }

    /**
     * Opens the community list through the parent fragment; nothing happens when there is no
     * parent.
     */
    private void onSignInClicked(final View view) {
        final SettingsFragment fragment = ((SettingsFragment) getCallbackFragment());

        if (fragment != null) {
            OoiNavigation.showFilteredListForType(fragment, false, MenuType.COMMUNITY);
        }
    }

    /**
     * Each of the following account handlers opens its screen through showBaseDialog, which does
     * nothing when no host is available. The return value tells the framework whether the click
     * was handled.
     */
    private boolean onLanguageRegionClicked(final Preference preference) {
        showBaseDialog(UserPreferenceFragment.newInstance());
        return true;
    }

    private boolean onMembershipClicked(final Preference preference) {
        showBaseDialog(MembershipFragment.newInstance());
        return false;
    }

    private boolean onNotificationsClicked(final Preference preference) {
        showBaseDialog(NotificationSettingsFragment.newInstance());
        return true;
    }

    private boolean onAccountLanguageClicked(final Preference preference) {
        showBaseDialog(UserPreferenceFragment.newInstance());
        return true;
    }

    private boolean onPrivacyClicked(final Preference preference) {
        showBaseDialog(PrivacySettingsFragment.newInstance());
        return true;
    }

    private boolean onPelvaNixClicked(final Preference preference) {
        showBaseDialog(EditUserPreferenceFragment.newInstance());
        return true;
    }

    private boolean onConnectedAccountsClicked(final Preference preference) {
        showBaseDialog(ConnectedAccountsModule.newInstance());
        return true;
    }

    /**
     * Only shows the yes/no confirmation tagged "delete_profile"; the deletion itself is not
     * started here.
     */
    private void onDeleteAccountClicked(final View view) {
        final BaseDialogFragment deleteProfile = AlertDialogFragment.builder()
                .setMessage(getResources().getString(R.string.alert_delete_account))
                .setPositiveButton(getString(R.string.yes))
                .setNeutralButton(getString(R.string.no))
                .build();
        showDialogFragment(deleteProfile, "delete_profile");
    }

    /**
     * Only shows the yes/no confirmation tagged "logout_dialog".
     */
    private void onSignOutClicked(final View view) {
        final BaseDialogFragment logout = AlertDialogFragment.builder()
                .setMessage(getResources().getString(R.string.alert_signout))
                .setPositiveButton(getString(R.string.yes))
                .setNeutralButton(getString(R.string.no))
                .build();
        showDialogFragment(logout, "logout_dialog");
    }

    /**
     * Receives the parent's fragment result. A true flag shows the loading overlay and adds the
     * LogoutFragment, the same way applyApiServerChange does. Returns Unit.INSTANCE for the Kotlin
     * listener type.
     */
    private Unit onProfileDeleted(String requestKey, Bundle bundle) {
        if (bundle.getBoolean(PROFILE_DELETED_EVENT_RESULT, false)) {
            setLoading(true);
            getChildFragmentManager().beginTransaction().add(LogoutFragment.newInstance(), PROFILE_DELETION_LOADING_TAG).commitAllowingStateLoss();
        }
        return Unit.INSTANCE;
    }

    /**
     * Starts the given screen with transitions through the parent's host API, and does nothing
     * when there is no host.
     */
    public final void showBaseDialog(MapModuleFragment dialogFragment) {
        BaseFragment.HostActivityApi activity = getDialogHost();
        if (activity != null) {
            activity.startWithTransitions(dialogFragment, null);
        }
    }

    /**
     * Opens the offline download screen in OOI mode.
     */
    private boolean openOfflineContent(Preference preference) {
        showBaseDialog(OfflineDownloadFragment.newInstance(requireContext(), OfflineDownloadTask.OfflineType.OOI));
        return true;
    }

    /**
     * Opens the offline download screen in MAP mode.
     */
    private boolean openOfflineMaps(Preference preference) {
        showBaseDialog(OfflineDownloadFragment.newInstance(requireContext(), OfflineDownloadTask.OfflineType.MAP));
        return true;
    }

    /**
     * Starts PackDatabaseService; progress and result come back to PackDatabaseObserver as local
     * broadcasts. Returns false.
     */
    private boolean startCacheClear(Preference preference) {
        requireActivity().startService(new Intent(requireActivity(), PackDatabaseService.class));
        return false;
    }

    /**
     * Receiver bound to the custom lifecycle owner, added only for the storage screen. It is
     * registered for local broadcasts while that owner is resumed and unregistered on pause.
     */
    public class PackDatabaseObserver
            extends PackDatabaseReceiver
            implements LifecycleObserver
    {

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void registerBroadcastReceiver() {
            // Syncs the snackbar with the service state before registering, so a cache clear that
            // started while the screen was paused still shows progress.
            updateCacheProgress(PreferenceFragment.this, PackDatabaseService.isServiceRunning());
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(this, PackDatabaseReceiver.getIntentFilter());
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void unregisterBroadcastReceiver() {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(this);
        }

        @Override
        public void onCacheStarted() {
            updateCacheProgress(PreferenceFragment.this, true);
        }

        /**
         * A null result means success and shows the cleared message; any non-null result shows the
         * generic error.
         */
        @Override
        public void onCacheResult(String result) {
            updateCacheProgress(PreferenceFragment.this, false);
            Context context = getContext();
            if (context == null) {
                return;
            }
            Toast
                    .makeText(context, getString(result == null ?
                            R.string.cache_setting_cleared :
                            R.string.unknown_error), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Static route into the instance method, used by the inner receiver.
     */
    public static void updateCacheProgress(PreferenceFragment preferenceFragment, boolean showProgress) {
        preferenceFragment.showCacheProgress(showProgress);
    }

    /**
     * Showing only builds a snackbar when none is visible and the view exists. Hiding dismisses
     * any visible snackbar and clears the field, so the next show builds a new one.
     */
    public final void showCacheProgress(boolean showProgress) {
        if (showProgress) {
            final View view = getView();
            if (snackbar == null || !snackbar.isShown()) {
                if (view != null) {
                    snackbar = ViewHelpers.makeProgressSnackbar(requireContext(), view, getString(R.string.cache_setting_progress), true, 0);
                    snackbar.show();
                }
            }
        }
        else {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            snackbar = null;
        }
    }

    /**
     * Sets the hint summary to the formatted media folder path, or to an empty string when no
     * media folder is returned. Does nothing when the hint preference is not on this screen.
     */
    public final void updateSaveImagesHint() {
        Preference pref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage_hint));
        if (pref != null) {
            File mediaDir = ImageFileUtils.getMediaFolder(this, false);
            pref.setSummary(mediaDir != null ?
                    FormattedText.createFromResource(requireContext(), R.string.settings_save_photo_android_hint)
                            .setValue(mediaDir.getPath())
                            .build() :
                    "");
        }
    }

    /**
     * Routes the dialog through the parent SettingsFragment; without a parent the dialog is never
     * shown.
     */
    public final void showDialogFragment(BaseDialogFragment dialogFragment, String tag) {

        final SettingsFragment settingsFragment = (((SettingsFragment) getCallbackFragment()));

        if (settingsFragment != null) {
            settingsFragment.showDialog(dialogFragment, tag);
        }
    }

    /**
     * Null when there is no parent, which callers use to skip navigation.
     */
    public final BaseFragment.HostActivityApi getDialogHost() {
        final SettingsFragment settingsFragment = ((SettingsFragment) getCallbackFragment());
        if (settingsFragment != null) {
            return settingsFragment.getHostApi();
        }
        return null;
    }

    /**
     * Sets the initial summaries and the hostname's enabled state from the stored server choice,
     * then installs the change listener. The default entry is labelled with the configured server;
     * for example, with an approval server configured its summary reads "<default value>
     * (<approval value>)". Without a shared configuration, production is assumed.
     */
    public final void bindApiServerPreference(final ListPreference apiServer, final EditTextPreference other) {
        String defaultValue;
        String defaultLabel;
        String approvalValue;
        String developmentValue;
        String otherValue;
        Configuration configuration = OA.getSharedConfiguration();
        final Configuration.ApiServer currentServer = (configuration != null) ? configuration.getApiServer() : Configuration.ApiServer.production();
        defaultValue = getString(R.string.preference_value_app_developer_api_server_default);
        defaultLabel = getString(R.string.preference_value_app_developer_api_server_production);
        approvalValue = getString(R.string.preference_value_app_developer_api_server_approval);
        developmentValue = getString(R.string.preference_value_app_developer_api_server_development);
        otherValue = getString(R.string.preference_value_app_developer_api_server_other);
        // the default entry is labelled with the server that is currently configured
        if (!currentServer.isProduction()) {
            if (currentServer.isApproval()) {
                defaultLabel = approvalValue;
            }
            else if (currentServer.isDevelopment()) {
                defaultLabel = developmentValue;
            }
            else {
                defaultLabel = otherValue;
            }
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        if (apiServer.getValue().equals(defaultValue)) {
            other.setEnabled(false);
            other.setSummary(currentServer.getValue());
            apiServer.setSummary(defaultValue.concat(" (").concat(defaultLabel).concat(")"));
        }
        else if (apiServer.getValue().equals(approvalValue)) {
            other.setEnabled(false);
            other.setSummary(Configuration.ApiServer.approval().getValue());
            apiServer.setSummary(apiServer.getValue());
        }
        else if (apiServer.getValue().equals(developmentValue)) {
            other.setEnabled(false);
            other.setSummary(Configuration.ApiServer.development().getValue());
            apiServer.setSummary(apiServer.getValue());
        }
        else if (apiServer.getValue().equals(otherValue)) {
            // The hostname can be edited only in developer mode. When no AppConfig is returned,
            // its enabled state is left as it was.
            final AppConfig appConfig = OAApplication.getServices(getContext());
            if (appConfig != null) {
                other.setEnabled(appConfig.isDeveloperMode());
            }
            other.setSummary(sharedPreferences.getString(
                    getString(R.string.preference_key_app_developer_api_server_other_hostname), null));
            apiServer.setSummary(apiServer.getValue());
        }
        else {
            other.setEnabled(false);
            other.setSummary(Configuration.ApiServer.production().getValue());
            apiServer.setSummary(apiServer.getValue());
        }
        // A final copy is needed because defaultLabel is reassigned above and the lambda can only
        // capture effectively final locals.
        final String serverLabel = defaultLabel;
        apiServer.setOnPreferenceChangeListener((preference, object) -> onApiServerChanged(apiServer, defaultValue, other,
                currentServer, serverLabel,
                approvalValue,
                developmentValue, otherValue, preference, object));
    }

    /**
     * Same pattern as bindApiServerPreference with two cases: the custom option shows the stored
     * custom hostname, and any other value shows the default string on both preferences.
     */
    public final void bindNavigationServerPreference(final ListPreference serverPreference, final EditTextPreference customPreference) {
        String defaultConfigString = getString(R.string.preference_value_app_developer_navigation_server_default);
        String customConfigString = getString(R.string.preference_value_app_developer_navigation_server_custom);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        if (serverPreference.getValue().equals(customConfigString)) {
            customPreference.setSummary(sharedPreferences.getString(
                    getString(R.string.preference_key_app_developer_navigation_server_other_hostname), null));
            serverPreference.setSummary(serverPreference.getValue());
        }
        else {
            customPreference.setSummary(defaultConfigString);
            serverPreference.setSummary(defaultConfigString);
        }
        serverPreference.setOnPreferenceChangeListener((preference, object) -> onNavigationServerChanged(serverPreference, customConfigString,
                customPreference, defaultConfigString, preference, object));
    }

    /**
     * Root keys of screens whose content depends on the signed-in user; onActivityCreated shows
     * the overlay and observes the user only on these screens.
     */
    public final Set<String> getLoadingScreenKeys() {
        final Set<String> result = new HashSet<>();
        result.add(getString(R.string.preference_key_root_screen));
        result.add(getString(R.string.preference_key_account_membership_screen));
        result.add(getString(R.string.preference_key_account_change_password));
        result.add(getString(R.string.preference_key_account_notifications));
        result.add(getString(R.string.preference_key_app_general_screen));
        result.add(getString(R.string.preference_key_app_options));
        return result;
    }

    /**
     * Runs after onCreateView, so setLoading finds its views. The user LiveData delivers to
     * onChanged once the custom owner reaches STARTED in onStart, and onChanged then lifts the
     * overlay.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getLoadingScreenKeys().contains(getPreferenceScreen().getKey())) {
            setLoading(true);
            userViewModel.getUser().observe(getPreferenceViewLifecycleOwner(), this);
        }
        // Only the storage screen tracks offline pack database progress.
        if (getString(R.string.preference_key_app_storage_screen).equals(getPreferenceScreen().getKey())) {
            getPreferenceViewLifecycleOwner().getLifecycle().addObserver(packDatabaseObserver);
        }
    }

    /**
     * The result listener is attached to the parent fragment, so profile-deletion results are
     * received through the parent's fragment manager. It is skipped when the fragment has no
     * parent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userViewModel = new ViewModelProvider(this).get(CurrentUserViewModel.class);
        if (getParentFragment() != null) {
            FragmentKt.setFragmentResultListener(getParentFragment(), PROFILE_DELETED_EVENT_NAME, this::onProfileDeleted);
        }
    }

    /**
     * Each preference lookup is null-checked because only the preferences under rootKey exist on a
     * given screen. Account entries start hidden, and onChanged reveals the right ones once the
     * user is known.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        final PreferenceCategory mAccount = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        if (mAccount != null) {
            for (int i = 0; i < mAccount.getPreferenceCount(); i++) {
                mAccount.getPreference(i).setVisible(false);
            }
            // The pelvanix entry is removed outright when the buddy_beacon__enabled flag is off.
            if (!getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                mAccount.removePreference(getPreferenceScreen().findPreference(getString(R.string.preference_key_app_pelvanix_screen)));
            }
        }

        final Preference saveImages = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage));
        if (saveImages != null) {
            saveImages.setOnPreferenceChangeListener(this::onSaveImagesChanged);
        }
        // Called directly so the hint is correct before any switch change.
        updateSaveImagesHint();

        final Preference mobileDataSyncImages = (SwitchPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_mobile_data_sync_images));
        if (mobileDataSyncImages != null) {
            mobileDataSyncImages.setOnPreferenceChangeListener(this::onSyncImagesMobileDataChanged);
        }

        final Preference resetDialogs = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_reset_dialogs));
        if (resetDialogs != null) {
            resetDialogs.setOnPreferenceClickListener(PreferenceFragment.this::resetDialogs);
        }

        final Preference resync = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_resync));
        if (resync != null) {
            resync.setOnPreferenceClickListener(PreferenceFragment.this::confirmResync);
        }
        final Preference clearCache = findPreference(getString(R.string.preference_key_app_storage_clear_map_cache));
        if (clearCache != null) {
            clearCache.setOnPreferenceClickListener(PreferenceFragment.this::startCacheClear);
        }
        final Preference writeToSyncLog = findPreference(getString(R.string.preference_key_app_general_activate_sync_debug));
        final Preference syncLog = findPreference(getString(R.string.preference_key_app_general_show_sync_debug));
        // While the sync-log switch is off, both it and the share entry are hidden. The pair is
        // visible only when the switch was already on when the screen was built.
        if (writeToSyncLog != null) {
            if (!((SwitchPreference) writeToSyncLog).isChecked() && syncLog != null) {
                writeToSyncLog.setVisible(false);
                syncLog.setVisible(false);
            }
            writeToSyncLog.setOnPreferenceChangeListener((preference, object) -> onWriteSyncLogToFileChanged(preference, object));
        }
        if (syncLog != null) {
            syncLog.setOnPreferenceClickListener(PreferenceFragment.this::shareSyncLog);
        }
        final Preference writeSupportLog = findPreference(getString(R.string.preference_key_app_general_activate_support_debug));
        final Preference showSupportLog = findPreference(getString(R.string.preference_key_app_general_show_support_debug));
        // Same rule for the support log, except that the parent group is hidden as well.
        if (writeSupportLog != null) {
            if (!((SwitchPreference) writeSupportLog).isChecked() && showSupportLog != null) {
                writeSupportLog.setVisible(false);
                showSupportLog.setVisible(false);
                Preference group = writeSupportLog.getParent();
                if (group != null) {
                    group.setVisible(false);
                }
            }
            writeSupportLog.setOnPreferenceChangeListener((preference, object) -> onSupportDebugToggled(preference, object));
        }
        if (showSupportLog != null) {
            showSupportLog.setOnPreferenceClickListener(PreferenceFragment.this::shareSupportLog);
        }
        boolean written = false;
        final Preference writeGpsDebug = findPreference(getString(R.string.preference_key_app_tracking_gps_debugging_enabled));
        final Preference exportCSV = findPreference(getString(R.string.preference_key_app_tracking_recorded_gps_csv));
        // While GPS debugging is off, the whole parent group is hidden. Without a parent, the
        // switch and the CSV export entry are hidden one by one.
        if (writeGpsDebug != null) {
            written = ((SwitchPreference) writeGpsDebug).isChecked();
            if (!written) {
                final Preference group = writeGpsDebug.getParent();
                if (group != null) {
                    group.setVisible(written);
                }
                else {
                    writeGpsDebug.setVisible(written);
                    if (exportCSV != null) {
                        exportCSV.setVisible(written);
                    }
                }
            }
        }
        if (exportCSV != null) {
            exportCSV.setOnPreferenceClickListener(PreferenceFragment.this::getCsvFileNames);
        }

        final Preference offlineContent = findPreference(getString(R.string.preference_key_app_storage_offline_content));
        if (offlineContent != null) {
            offlineContent.setOnPreferenceClickListener(PreferenceFragment.this::openOfflineContent);
        }

        final Preference offlineMaps = findPreference(getString(R.string.preference_key_app_storage_offline_maps));
        if (offlineMaps != null) {
            offlineMaps.setOnPreferenceClickListener(PreferenceFragment.this::openOfflineMaps);
        }

        final Preference developerMode = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_mode_screen));
        // The developer screen is shown only when AppConfig reports developer mode; a null
        // AppConfig hides it.
        if (developerMode != null) {
            final AppConfig appConfig = OAApplication.getServices(getContext());
            developerMode.setVisible(appConfig != null && appConfig.isDeveloperMode());
        }
        final Preference deviceStatistics = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_show_device_statistics));
        if (deviceStatistics != null) {
            deviceStatistics.setOnPreferenceClickListener(PreferenceFragment.this::showDeviceStatistics);
        }
        final CheckBoxPreference writeLog = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_write_log));
        final ListPreference logPriority = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_log_priority));
        final Preference sendLog = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_send_log));
        // The initial enabled state comes from the developer-build flag, not from the stored
        // checkbox; later toggles follow the checkbox value through onWriteLogToggled.
        if (writeLog != null) {
            final boolean state = AppConfig.isDeveloperBuild();
            if (logPriority != null) {
                logPriority.setEnabled(state);
            }
            if (sendLog != null) {
                sendLog.setEnabled(state);
            }
            writeLog.setOnPreferenceChangeListener((preference, object) -> onWriteLogToggled(logPriority, sendLog, preference, object));
        }
        if (logPriority != null) {
            bindSummary(logPriority);
        }
        if (sendLog != null) {
            sendLog.setOnPreferenceClickListener(PreferenceFragment.this::shareLogFiles);
            final Preference deleteLog = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_delete_log));
            if (deleteLog != null) {
                deleteLog.setOnPreferenceClickListener(PreferenceFragment.this::deleteLogFiles);
            }
        }

        // Tablets hide the force-split option and phones hide the suppress-split option, so only
        // the option that changes the default is offered.
        final boolean isTablet = getResources().getBoolean(R.bool.use_split_screen);
        final Preference forceSplitScreen = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_force_split_screen));
        if (forceSplitScreen != null && isTablet) {
            forceSplitScreen.setVisible(false);
        }
        final Preference suppressSplitScreen = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_suppress_split_screen));
        if (suppressSplitScreen != null && !isTablet) {
            suppressSplitScreen.setVisible(false);
        }

        final ListPreference offlineDirectory = (ListPreference) findPreference(getString(R.string.preference_key_app_developer_offline_directory));
        // Lists internal storage and then each external files directory, labelled "External N"
        // with N taken from the map size at insertion. For example, internal plus [A, null, B]
        // gives External 1 for A, External 2 for the null entry, which is dropped below, and
        // External 3 for B. The LinkedHashMap keeps entries and values aligned in insertion order.
        if (offlineDirectory != null) {
            offlineDirectory.setSummary(FileSource.getResourcesCachePath(requireContext()));

            final Map<String, File> externalStorages = new LinkedHashMap<>();
            externalStorages.put("Internal", requireContext().getFilesDir());

            final File externalDirs[] = requireContext().getExternalFilesDirs(null);

            if (externalDirs != null && externalDirs.length > 0) {
                for (final File entry : externalDirs) {
                    externalStorages.put("External " + externalStorages.size(), entry);
                }
            }
            final List<String> friendly = new ArrayList<>();
            final List<String> entries = new ArrayList<>();
            for (final Map.Entry<String, File> pathEntry : externalStorages.entrySet()) {
                if (pathEntry != null && pathEntry.getValue() != null) {
                    String pathLabel = pathEntry.getKey().concat(": ").concat(pathEntry.getValue().getAbsolutePath());
                    friendly.add(pathLabel);
                    entries.add(pathEntry.getValue().getAbsolutePath());
                }
            }
            offlineDirectory.setEntries(friendly.toArray(new CharSequence[0]));
            offlineDirectory.setEntryValues(entries.toArray(new CharSequence[0]));
            bindSummaryListener(offlineDirectory, (preference, object) -> onOfflineDirectoryChanged(offlineDirectory, preference, object));
        }

        final ListPreference apiServer = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server));
        final EditTextPreference other = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server_other_hostname));
        // bindSummary sets the hostname summary first, and bindApiServerPreference then overwrites
        // it according to the selected server.
        if (apiServer != null && other != null) {
            bindSummary(other);
            bindApiServerPreference(apiServer, other);
        }
        final EditTextPreference apiDebugRequestParameters = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_debug_request_parameters));
        final ListPreference navigationServer = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_navigation_server));
        final EditTextPreference customNavigation = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_navigation_server_other_hostname));
        // bindSummary sets the initial summary, and bindNavigationServerPreference then replaces
        // its listener, so only the navigation-specific listener remains.
        if (navigationServer != null && customNavigation != null) {
            bindSummary(navigationServer);
            bindNavigationServerPreference(navigationServer, customNavigation);
        }

        final EditTextPreference helpChuck = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_help_me_chuck));
        if (helpChuck != null) {
            bindHelpMeChuck(helpChuck);
        }

        // Both token entries are filled asynchronously, and only when the provider reports it is
        // available.
        final EditTextPreference pushToken = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_push_token));
        if (pushToken != null && LazyContextProvider.isAvailable(requireContext())) {
            bindPushToken(pushToken);
        }

        final EditTextPreference firebaseAbTestingToken = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_firebase_ab_testing_token));
        if (firebaseAbTestingToken != null && LazyContextProvider.isAvailable(requireContext())) {
            bindFirebaseAbToken(firebaseAbTestingToken);
        }

        final ListPreference mapViewFps = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_custom_map_view_fps));
        if (mapViewFps != null) {
            bindSummary(mapViewFps);
        }

        final ListPreference mapViewTheme = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_map_theme));
        if (mapViewTheme != null) {
            bindSummary(mapViewTheme);
        }

        final Preference permissions = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_permissions));
        if (permissions != null) {
            permissions.setOnPreferenceClickListener(PreferenceFragment.this::openAppSettings);
        }

        final Preference version = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_version));
        if (version != null) {
            version.setSummary(VersionInfo.versionSummary());
            version.setOnPreferenceClickListener(PreferenceFragment.this::showVersionInfo);
        }

        final Preference licenses = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_licenses));
        if (licenses != null) {
            licenses.setOnPreferenceClickListener(PreferenceFragment.this::showLicenses);
        }
    }

    /**
     * Wraps the preference list in a FrameLayout with the loading view centred on top. Item
     * animations are set to zero so that the visibility changes made in onChanged apply without
     * animation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout wrapper = new FrameLayout(requireContext());
        wrapper.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingView = new LoadingStateView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        wrapper.addView(loadingView, params);

        if (getListView().getItemAnimator() != null) {
            getListView().getItemAnimator().setAddDuration(0);
            getListView().getItemAnimator().setChangeDuration(0);
            getListView().getItemAnimator().setRemoveDuration(0);
            getListView().getItemAnimator().setMoveDuration(0);
        }

        return wrapper;
    }

    /**
     * Both cleanups call requireContext; this still works in onDestroy because the fragment is
     * only detached afterwards.
     */
    @Override
    public void onDestroy() {
        clearSyncLogFiles();
        clearGpsTracks();
        super.onDestroy();
    }

    /**
     * Sending DESTROY removes every observer bound to this owner, including the user observer and
     * the pack receiver. A new owner is then created for the next view.
     */
    @Override
    public void onDestroyView() {
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        viewLifecycleOwner = new ViewLifecycleOwner();
        super.onDestroyView();
    }

    /**
     * PAUSE is sent before the superclass call and RESUME after it, so observers on the custom
     * owner see the fragment's own order.
     */
    @Override
    public void onPause() {
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    /**
     * Returns the owner that is current when called. An owner fetched before onDestroyView is
     * already destroyed afterwards.
     */
    public LifecycleOwner getPreferenceViewLifecycleOwner() {
        return viewLifecycleOwner;
    }

    /**
     * Moves the custom owner to CREATED once the view exists, before onActivityCreated registers
     * observers.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    /**
     * The overlay stays on while a LogoutFragment child is present. On the root screen, where the
     * account category exists, the entries switch between sign-in only and the account entries. On
     * the account screen, where the sign-in category exists, the welcome summary and the sign-out
     * and delete buttons are updated instead.
     */
    @Override
    public void onChanged(User user) {

        setLoading(getChildFragmentManager().findFragmentByTag(PROFILE_DELETION_LOADING_TAG) != null);

        final String signinKey = getString(R.string.preference_key_account_sign_in);
        final PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        final PreferenceCategory appGeneralCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_category));
        final ButtonPreference signOut = ((ButtonPreference) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_account_sign_out)));

        final MultilinePreferenceCategory signInPreferenceCategory = (MultilinePreferenceCategory) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_account_sign_in_category));

        final PreferenceCategory appHelpPreferenceCategory = (PreferenceCategory) getPreferenceScreen()
                .findPreference(getString(R.string.preference_key_app_category));

        if (accountCategory != null) {
            // With no user, only the entry whose key is the sign-in key stays visible, and the
            // app-level language entry gets its click handler.
            if (user == null) {
                for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                    Preference preference = accountCategory.getPreference(i);
                    preference.setVisible(preference.getKey().equals(signinKey));
                }

                ButtonPreference signIn = (ButtonPreference) accountCategory.findPreference(getString(R.string.preference_key_account_sign_in));
                signIn.setVisible(true);
                signIn.setSingleLineTitle(false);
                signIn.setClickListener(PreferenceFragment.this::onSignInClicked);
                final Preference appRegion = appGeneralCategory.findPreference(getString(R.string.preference_key_app_language_region));
                if (appRegion != null) {
                    appRegion.setOnPreferenceClickListener(PreferenceFragment.this::onLanguageRegionClicked);
                }
            }
            else {
                // With a user, every entry except sign-in is shown, membership is shown only when
                // the pro upgrade is enabled, and the app-level language entry is hidden in favour
                // of the account one.
                for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                    Preference preference = accountCategory.getPreference(i);
                    preference.setVisible(!preference.getKey().equals(signinKey));
                }

                final Preference membership = accountCategory.findPreference(getString(R.string.preference_key_account_membership_screen));
                membership.setVisible(PurchaseManager.isProUpgradeEnabled(requireContext()));
                membership.setOnPreferenceClickListener(PreferenceFragment.this::onMembershipClicked);
                final Preference accountLanguage = accountCategory.findPreference(getString(R.string.preference_key_account_language_region));
                if (accountLanguage != null) {
                    accountLanguage.setOnPreferenceClickListener(PreferenceFragment.this::onAccountLanguageClicked);
                }
                appGeneralCategory.findPreference(getString(R.string.preference_key_app_language_region)).setVisible(false);
                accountCategory.findPreference(getString(R.string.preference_key_account_notifications)).setOnPreferenceClickListener(PreferenceFragment.this::onNotificationsClicked);
                accountCategory.findPreference(getString(R.string.preference_key_app_privacy_screen)).setOnPreferenceClickListener(PreferenceFragment.this::onPrivacyClicked);

                final Preference pelvaNix = accountCategory.findPreference(getString(R.string.preference_key_app_pelvanix_screen));
                if (pelvaNix != null) {
                    pelvaNix.setOnPreferenceClickListener(PreferenceFragment.this::onPelvaNixClicked);
                }

                final Preference connectedAccounts = accountCategory.findPreference(getString(R.string.preference_key_account_connected_accounts));
                if (connectedAccounts != null) {
                    // Connected accounts are shown, and become clickable, only when the user has
                    // at least one.
                    if (user.getConnectedAccounts().isEmpty()) {
                        connectedAccounts.setVisible(false);
                    }
                    else {
                        connectedAccounts.setVisible(true);
                        connectedAccounts.setOnPreferenceClickListener(PreferenceFragment.this::onConnectedAccountsClicked);
                    }
                }
            }
        }
        else if (signInPreferenceCategory != null) {

            if (user != null) {
                // The summary reads the salutation, then the email, then the backend id on a third
                // line when it is non-empty.
                String welcomeStr = getString(R.string.salutation_welcome) + "\n" + user.getContact().getEmail();

                String backendId = SyncUtils.getBackendId(user);

                if (backendId != null && !backendId.isEmpty()) {
                    welcomeStr = welcomeStr + "\n" + backendId;
                }

                signInPreferenceCategory.setSummary(welcomeStr);
            }

            if (signOut != null) {
                if (user != null) {
                    final ButtonPreference buttonPreference = (ButtonPreference) findPreference(getString(R.string.preference_key_account_delete));
                    if (buttonPreference != null && getDialogHost() != null) {
                        buttonPreference.setEnabled(true);
                        buttonPreference.setClickListener(PreferenceFragment.this::onDeleteAccountClicked);
                    }
                    signOut.setEnabled(true);
                    signOut.setSingleLineTitle(false);
                    signOut.setClickListener(PreferenceFragment.this::onSignOutClicked);
                }
                else {
                    // Signing out on the account screen closes it through the host. Without a
                    // host, both buttons are disabled instead.
                    if (getDialogHost() != null) {
                        getDialogHost().closeScreen();
                    }
                    else {
                        signOut.setEnabled(false);
                        Preference accountDeletion = (ButtonPreference) findPreference(getString(R.string.preference_key_account_delete));
                        if (accountDeletion != null) {
                            accountDeletion.setEnabled(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes every file in the tracks folder, not only CSVs, but only when the GPS debugging
     * switch is on this screen and off. Non-empty subfolders survive, because File.delete fails on
     * them. Called from onDestroy.
     */
    public final void clearGpsTracks() {
        final Preference writeGpsDebug = findPreference(getString(R.string.preference_key_app_tracking_gps_debugging_enabled));
        if (writeGpsDebug != null && !((SwitchPreference) writeGpsDebug).isChecked()) {
            final File mediaFolder = requireContext().getExternalFilesDir(null);
            final File gpsFolder = new File(mediaFolder, GPS_FOLDER);
            if (gpsFolder.exists()) {
                File[] rootFiles = gpsFolder.listFiles();
                if (rootFiles == null) {
                    return;
                }
                for (File file : rootFiles) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Created with the fragment and added to the custom owner in onActivityCreated for the storage
     * screen.
     */
    public final PackDatabaseObserver packDatabaseObserver = new PackDatabaseObserver();

    /**
     * The parent fragment serves as the callback fragment; showDialogFragment, getDialogHost and
     * onSignInClicked cast it to SettingsFragment.
     */
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }

    /**
     * onDebugCommandEntered returns false, so the entered command is never stored.
     */
    public final void bindHelpMeChuck(EditTextPreference chuck) {
        chuck.setOnPreferenceChangeListener(this::onDebugCommandEntered);
    }

    /**
     * The summary is filled asynchronously once the push token arrives.
     */
    public final void bindPushToken(EditTextPreference pushToken) {
        LazyContextProvider.Companion.getInstance(requireContext())
                .fetch(token -> updatePushTokenSummary(pushToken, token));
    }

    /**
     * The summary is filled asynchronously by updateAbTestingTokenSummary once the token fetch
     * completes.
     */
    public final void bindFirebaseAbToken(EditTextPreference abToken) {
        TokenFetcher.Companion.getInstance(requireContext())
                .fetchToken(token -> updateAbTestingTokenSummary(abToken, token));
    }
}
