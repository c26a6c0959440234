/*
 * A map-module screen that hosts a child PreferenceFragment for one preference subtree, whose root
 * key travels in the arguments. Nested screens and intent-requested subtrees open as new
 * SettingsFragment modules through the module host. Dialog results are routed by tag: copying
 * debug info, logout, sync reset and profile deletion. GPS track files chosen in a selection
 * dialog are shared. The SyncViewModel's loading flag is mirrored into the child. onCreate creates
 * the view model, onCreateView finds or adds the child, and onActivityCreated starts observing.
 */
package com.zendelix.showcase.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.AppNavigation;
import com.zendelix.showcase.framework.MapModuleFragment;
import com.zendelix.showcase.modules.ProfileDeletionFragment;

import de.geomobile.tourinfo.R;

import app.dialog2.AlertDialogFragment;
import app.extensions.FragmentUtilsKt;
import app.view.inflate.LayoutHolder;
import app.login.LogoutFragment;
import app.viewmodel.SyncViewModel;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

public class SettingsFragment extends MapModuleFragment
		implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, AlertDialogFragment.ButtonClickListener, Observer<Boolean>, AlertDialogFragment.SelectionListener {

	public PreferenceFragment preferenceFragment;
	public SyncViewModel viewModel;

	/**
	 * This is called asynchronously with the profile-deletion lookup result. Non-null data is cast
	 * to String and opened in a new module, while null data shows a generic error dialog.
	 */
	private void onProfileDeletionResult(CommunityResult result) {
		if (result.getData() != null) {
			getModuleHost().showModule(ProfileDeletionFragment.newInstance((String) result.getData(), getString(R.string.deleteUserProfile)), null);
		} else {
			showDialog(AlertDialogFragment.builder().cancelable(true)
					.title(getString(R.string.error))
					.message(getString(R.string.error_unknown))
					.positiveButton(getString(R.string.ok))
					.build(), null);
		}
	}

	public static SettingsFragment newInstance(String rootKey, String title) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		// This key is the one PreferenceFragmentCompat reads as its root, and onCreateView passes
		// these arguments to the child, so the child shows only that subtree. The title is stored
		// only when non-null.
		args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
		if (title != null) {
			args.putString("module_title", title);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean handleIntentData(Bundle args) {
		String intentAction = args.getString("intent_action");
		// Only the settings action with a root key is handled here. Every other intent goes to
		// super.
		if ("com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION".equals(intentAction) && args.containsKey("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT")) {
			String domain = args.getString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT");
			if (domain == null) {
				return super.handleIntentData(args);
			}

			String rootKey = getArguments() != null ? getArguments().getString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT") : null;
			// When the requested subtree is the one already shown, the intent is consumed without
			// opening another module.
			if (domain.equals(rootKey)) {
				return true;
			}

			// The title is looked up in the current child's preferences. If the child, its manager
			// or the key is missing, the title is null, and for example newInstance(domain, null)
			// opens a module without module_title. A preference that is found must have a non-null
			// title.
			Preference preference = preferenceFragment == null || preferenceFragment.getPreferenceManager() == null ? null : preferenceFragment.getPreferenceManager()
					.findPreference(domain);
			String title = preference == null ? null : preference.getTitle().toString();
			getModuleHost().showModule(newInstance(domain, title), null);
			return true;
		}

		return super.handleIntentData(args);
	}

	/**
	 * Each dialog is identified by its tag, and value is the button that was pressed.
	 */
	@Override
	public void onButtonClick(AlertDialogFragment dialog, int value) {
		if ("version_info_dialog_fragment".equals(dialog.getTag())) {
			// For this dialog, only button value -2 copies the debug info.
			if (value == -2 && getActivity() != null) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

				String copiedDebugInfo = VersionInfo.getDebugInfo(requireContext());
				ClipData clip = ClipData.newPlainText("Copied Text", copiedDebugInfo);

				// Without a clipboard service, the text is built but nothing is copied.
				if (clipboard == null) {
					return;
				}
				clipboard.setPrimaryClip(clip);
			}
		} else if ("logout_dialog".equals(dialog.getTag())) {
			dialog.dismiss();

			// Only value -1 logs out. The child shows loading, and a LogoutFragment is added
			// without a view. commitAllowingStateLoss lets the commit run even after state has
			// been saved.
			if (value == -1) {
				preferenceFragment.setLoading(true);
				if (FragmentUtilsKt.isFragmentUsable(this)) {
					getChildFragmentManager().beginTransaction()
							.add(LogoutFragment.newInstance(), "logout_fragment")
							.commitAllowingStateLoss();
				}
			}
		} else if ("reset_sync".equals(dialog.getTag())) {
			dialog.dismiss();
			if (value == -1) {
				// The refresh's loading changes reach the child through onChanged.
				viewModel.refresh();
			}
		} else if ("delete_profile".equals(dialog.getTag())) {
			dialog.dismiss();

			if (value == -1) {
				// The URL is fetched off the current call, and its result arrives in
				// onProfileDeletionResult.
				new OAX(requireContext()).communityX()
						.user()
						.getProfileDeletionUrl()
						.async(this::onProfileDeletionResult);
			}
		}
	}

	/**
	 * The dialog's items are file names inside the tracks folder under the app's external files
	 * directory.
	 */
	@Override
	public void onSelectionChanged(AlertDialogFragment dialog, int[] selectedIndices) {
		if ("gps_recording_entries".equals(dialog.getTag())) {
			dialog.dismiss();
			File baseDir = requireContext().getExternalFilesDir(null);
			File tracksDir = new File(baseDir, "tracks");

			String[] itemsFileNameList = dialog.getItems();

			if (itemsFileNameList == null) {
				return;
			}

			ArrayList<File> shareFiles = new ArrayList<File>();
			for (int selectedIndex : selectedIndices) {
				// Indices outside the item array and files that no longer exist are skipped. For
				// example, {0, 5} with three items considers only item 0.
				if (selectedIndex >= 0 && selectedIndex < itemsFileNameList.length) {
					File file = new File(tracksDir, itemsFileNameList[selectedIndex]);
					if (file.exists()) {
						shareFiles.add(file);
					}
				}
			}

			Intent shareIntent = null;
			// One file gets a single share intent with a MIME type guessed from its name, which
			// may be null. Several files get a multi-share intent, and zero files start nothing.
			if (shareFiles.size() == 1) {
				File selectedFile = shareFiles.get(0);
				String mimeType = URLConnection.guessContentTypeFromName(selectedFile.getName());
				shareIntent = AppNavigation.createShareIntent(requireContext(), selectedFile, mimeType, getString(R.string.share));
			} else if (shareFiles.size() > 1) {
				shareIntent = AppNavigation.createMultiShareIntent(requireContext(), shareFiles, getString(R.string.share));
			}
			if (shareIntent == null) {
				return;
			}
			startActivity(shareIntent);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each change to the loading value is passed to onChanged while the lifecycle owner is
		// active.
		viewModel.getLoading().observe(getLifecycleOwner(), this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Scoping to this fragment keeps the same SyncViewModel across configuration changes. It
		// must exist before onActivityCreated observes it.
		viewModel = new ViewModelProvider(this).get(SyncViewModel.class);

		// The impression is counted only on a fresh creation, not on recreation after a
		// configuration change.
		if (!isConfigurationChanged()) {
			AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.SETTINGS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_settings_module, inflater, container);

		// After recreation the fragment manager restores the child, so a new one is added only
		// when none is found.
		preferenceFragment = (PreferenceFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
		if (preferenceFragment == null && FragmentUtilsKt.isFragmentUsable(this)) {
			preferenceFragment = new PreferenceFragment();

			//copy arguments for preference fragment
			Bundle args = getArguments();
			// Passing the same Bundle gives the child the root key that selects its subtree.
			preferenceFragment.setArguments(args);

			getChildFragmentManager().beginTransaction()
					.add(R.id.fragment_container, preferenceFragment)
					.commitAllowingStateLoss();
		}

		final Toolbar toolbar = (Toolbar) holder.findView(R.id.toolbar);
		setupToolbarWithDefaults(toolbar);

		View root = holder.getRoot();
		markInitialized(root);
		return root;
	}

	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preference) {
		// Each nested screen opens as its own module, and returning true tells
		// PreferenceFragmentCompat the navigation is handled. The screen must have a non-null
		// title.
		getModuleHost().showModule(newInstance(preference.getKey(), preference.getTitle().toString()), null);
		return true;
	}

	@Override
	public void onChanged(Boolean loading) {
		// Null values are ignored.
		if (loading != null) {
			preferenceFragment.setLoading(loading);
		}
	}

}
