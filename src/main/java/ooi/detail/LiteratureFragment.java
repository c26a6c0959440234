/*
 * Shows literature and map recommendations for a tour or region. Recommendation texts appear as
 * header views, and referenced items appear as snippet galleries. onCreate reads the literature
 * and map ids from the arguments. onActivityCreated asks the view model for all snippets in one
 * request, literature ids first and then map ids. onSnippetsLoaded stores the result and
 * re-applies the detailed object to this fragment, so the handle overloads return early until the
 * snippets exist and then split the combined list back into its two galleries. The loading view
 * moves between BUSY, IDLE and ERRONEOUS along this path, and retry reloads through the same
 * observer.
 */
package ooi.detail;

import app.viewmodel.OoiSnippetsViewModel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView;
import com.zendelix.showcase.framework.DividerFragment;
import com.zendelix.showcase.framework.DividerStyle;
import com.zendelix.showcase.framework.views.LoadingStateView;

import de.geomobile.tourinfo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.ViewHelpers;

import app.ui.decoration.SnippetListFragment;
import app.ui.decoration.OoiSnippetsGalleryFragment;

import app.menu.OoiNavigation;

import app.extensions.FragmentUtilsKt;

import app.action.OoiDetailedExtractors;

import app.util.DimensionUtils;
import app.util.StringUtils2;

public class LiteratureFragment extends OoiDetailFragment implements SnippetListFragment.SnippetClickListener
{

	/**
	 * Filled in onCreate and never null afterwards. Its size marks where the map snippets begin in
	 * ooiSnippets.
	 */
	public List<String> literatureIds;

	public List<String> mapIds;

	/**
	 * Stays null until the view model delivers a result, and the handle overloads use that null as
	 * their signal to wait.
	 */
	public List<OoiSnippet> ooiSnippets;

	public LoadingStateView loadingView;

	public OoiSnippetsViewModel snippetsViewModel;

	public static boolean hasRecommendations(@NonNull OoiDetailed ooiDetailed)
	{
		if (ooiDetailed.getTexts() != null) {
			// Recommendation texts are checked first. A non-empty literature or map text is
			// enough, even when no ids are present.
			boolean hasRecommendedTexts = StringUtils2.isNotEmpty(ooiDetailed.getTexts().getRecommendedLiterature())
				|| StringUtils2.isNotEmpty(ooiDetailed.getTexts().getRecommendedMaps());

			if (hasRecommendedTexts) {
				return true;
			}
		}

		if (!OoiDetailedExtractors.literatureIds(ooiDetailed).isEmpty()) {
			return true;
		}

		if (!OoiDetailedExtractors.mapIds(ooiDetailed).isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 * A null result is treated as a failed load and shows the error state with its retry button. A
	 * non-null list is stored and the detailed object is applied again, which re-enters handle now
	 * that ooiSnippets is set.
	 */
	private void onSnippetsLoaded(List snippetResults)
	{
		if (snippetResults != null) {
			ooiSnippets = snippetResults;
			if (getOoiDetailed() != null) {
				// Apply the ooi again now that the snippets are available
				getOoiDetailed().apply(this);
			}
		} else {
			loadingView.setState(LoadingStateView.State.ERRONEOUS);
		}
	}

	private void onRetryClicked(View view)
	{
		// Goes back to BUSY before reloading. The new result arrives through the observer
		// registered in onActivityCreated.
		loadingView.setState(LoadingStateView.State.BUSY);
		snippetsViewModel.reload();
	}

	/**
	 * Creates a new instance of this fragment using the provided parameters.
	 *
	 * @param context       the current context
	 * @param literatureIds ids for literature snippets
	 * @param mapIds        ids for map snippets
	 *
	 * @return A new instance of this fragment.
	 */
	@NonNull
	public static LiteratureFragment newInstance(@NonNull Context context,
		@NonNull List<String> literatureIds, @NonNull List<String> mapIds)
	{
		Bundle arguments = new Bundle();
		arguments.putInt("module_title_id", R.string.literature);
		// The lists are stored as string arrays so they fit in the Bundle, and onCreate turns them
		// back into lists.
		arguments.putStringArray("literature_ids", literatureIds.toArray(new String[0]));
		arguments.putStringArray("maps_ids", mapIds.toArray(new String[0]));

		LiteratureFragment fragment = new LiteratureFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void handle(@NonNull Tour tour)
	{
		// No header here, wait until we have the snippets from the viewmodel
		if (ooiSnippets == null) {
			return;
		}

		// Got the snippets, we can remove the progressbar now
		loadingView.setState(LoadingStateView.State.IDLE);


		// Records whether any recommendation text was shown, which decides whether a divider goes
		// above the first gallery.
		boolean hasHeader = false;

		if (tour.getTexts() != null) {
			Texts texts = tour.getTexts();

			HeaderDescriptionView bookRecommendations = ViewHelpers.addHeaderDescriptionWithTitle(
				requireContext(),
				getContainer(),
				R.string.bookRecommendations_author,
				texts.getRecommendedLiterature());

			HeaderDescriptionView mapRecommendations = ViewHelpers.addHeaderDescriptionOnly(
				requireContext(),
				getContainer(),
				R.string.mapRecommendations_author,
				texts.getRecommendedMaps(),
				bookRecommendations.hasDescriptionText());

			hasHeader = bookRecommendations.hasDescriptionText() || mapRecommendations.hasDescriptionText();
		}

		// Relies on the combined ordering built in onActivityCreated. With 2 literature ids and 3
		// map ids, a list of 5 snippets gives the literature gallery indices 0 to 1.
		if (!literatureIds.isEmpty()) {
			getOrAddFragment(R.string.bookRecommendations, "literature_fragment", hasHeader)
				.setSnippets(ooiSnippets.subList(0, literatureIds.size()));
		}

		if (!mapIds.isEmpty()) {
			// This is equivalent to hasHeader || !literatureIds.isEmpty(): a divider goes above
			// the map gallery if anything at all is above it. With no text header and no
			// literature it is false, while a literature gallery alone makes it true.
			hasHeader = !(!hasHeader && literatureIds.isEmpty());
			getOrAddFragment(R.string.mapRecommendations, "maps_fragment", hasHeader)
				.setSnippets(ooiSnippets.subList(literatureIds.size(), ooiSnippets.size()));
		}
	}

	/**
	 * Returns null when the fragment is not usable. Otherwise it looks the gallery up by tag, so
	 * repeated handle calls update the existing gallery instead of adding a second one.
	 */
	@Nullable
	public final OoiSnippetsGalleryFragment getOrAddFragment(@StringRes int stringRes, @NonNull String tag, boolean addDivider)
	{
		if (!FragmentUtilsKt.isFragmentUsable(this)) {
			return null;
		}

		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(tag);

		if (fragment == null) {

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			// The divider is added only when the gallery is first created. It goes into the same
			// transaction before the gallery, so it sits directly above it.
			if (addDivider) {
				DividerStyle dividerStyle = DividerStyle.builder()
					.setMarginStart(64)
					.setVisible(true)
					.setMarginTop(16)
					.build();

				fragmentTransaction.add(R.id.linear_layout_container, DividerFragment.newInstance(dividerStyle));
			}

			OoiSnippetsGalleryFragment.GalleryBuilder builder = OoiSnippetsGalleryFragment.newBuilder()
				.title(getString(stringRes))
				.listFragmentBuilder(SnippetListFragment.newBuilder()
					.setMaxVisibleItems(5));

			fragment = builder.build();
			fragmentTransaction.add(R.id.linear_layout_container, fragment, tag);
			// The commit is synchronous, so a later findFragmentByTag with the same tag finds this
			// gallery straight away.
			fragmentTransaction.commitNowAllowingStateLoss();
		}

		return (OoiSnippetsGalleryFragment) fragment;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// BUSY is set before observing so the spinner shows while the request is in flight.
		loadingView.setState(LoadingStateView.State.BUSY);

		List<String> snippetIds = new ArrayList<>();

		// Literature ids come first and map ids second. The handle overloads depend on this order
		// to split the result with subList.
		snippetIds.addAll(literatureIds);
		snippetIds.addAll(mapIds);

		// The observer is bound to the view lifecycle, so results stop arriving once the view is
		// destroyed.
		snippetsViewModel.getOoiSnippets(snippetIds).observe(getViewLifecycleOwner(), this::onSnippetsLoaded);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		snippetsViewModel = new ViewModelProvider(this).get(OoiSnippetsViewModel.class);
		// Both lists start empty, so a fragment created without arguments requests no snippets and
		// shows no galleries.
		literatureIds = new ArrayList<>();
		mapIds = new ArrayList<>();

		if (getArguments() != null) {

			String[] array = getArguments().getStringArray("literature_ids");
			if (array != null && array.length > 0) {
				literatureIds.addAll(Arrays.asList(array));
			}

			String[] mapIdArray = getArguments().getStringArray("maps_ids");
			if (mapIdArray != null && mapIdArray.length > 0) {
				mapIds.addAll(Arrays.asList(mapIdArray));
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// The 16 dp top padding is applied only when the superclass actually returned a root view.
		if (root != null) {
			LinearLayout layout = root.findViewById(R.id.linear_layout_container);
			// Top padding for the container
			layout.setPadding(0, DimensionUtils.dpToPx(requireContext(), 16F), 0, 0);
		}

		// The loading view is added here, before any header or gallery, so it stays at the top of
		// the container.
		loadingView = new LoadingStateView(getContext());
		loadingView.setPaddingRelative(0, (int) getResources().getDimension(R.dimen.activity_vertical_margin), 0, 0);
		loadingView.setOnReloadClickListener(this::onRetryClicked);
		addViewToContainer(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		return root;
	}

	@Override
	public void handle(@NonNull Region region)
	{
		// No header here, wait until we have the snippets from the viewmodel
		if (ooiSnippets == null) {
			return;
		}

		// Got the snippets, we can remove the progressbar now
		loadingView.setState(LoadingStateView.State.IDLE);

		boolean hasHeader = false;

		if (region.getTexts() != null) {
			Texts texts = region.getTexts();

			HeaderDescriptionView bookRecommendations = ViewHelpers.addHeaderDescriptionWithTitle(
				requireContext(),
				getContainer(),
				R.string.bookRecommendations_author,
				texts.getRecommendedLiterature());

			HeaderDescriptionView mapRecommendations = ViewHelpers.addHeaderDescriptionOnly(
				requireContext(),
				getContainer(),
				R.string.mapRecommendations_author,
				texts.getRecommendedMaps(),
				bookRecommendations.hasDescriptionText());

			hasHeader = bookRecommendations.hasDescriptionText() || mapRecommendations.hasDescriptionText();
		}

		if (!literatureIds.isEmpty()) {
			getOrAddFragment(R.string.bookRecommendations, "literature_fragment", hasHeader)
				.setSnippets(ooiSnippets.subList(0, literatureIds.size()));
		}

		if (!mapIds.isEmpty()) {
			hasHeader = !(!hasHeader && literatureIds.isEmpty());
			getOrAddFragment(R.string.mapRecommendations, "maps_fragment", hasHeader)
				.setSnippets(ooiSnippets.subList(literatureIds.size(), ooiSnippets.size()));
		}
	}

	@Override
	public void onSnippetClicked(SnippetListFragment fragment, OoiSnippet snippet)
	{
		// Opening is delegated together with the originating list fragment, so the navigation
		// helper receives the source of the click.
		OoiNavigation.openSnippetWithTracking(fragment, snippet);
	}
}
