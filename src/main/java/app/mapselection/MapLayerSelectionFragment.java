/*
 * Bottom-sheet dialog that lets the user pick a base map, style and overlay layers and routes
 * locked choices into help, purchase or community screens. onCreate creates the SDK handle, the
 * billing and map view models from the activity scope, and the adapter with a listener that
 * chooses the follow-up screen. onCreateView inflates the layout, sets up a 12-column grid and the
 * upgrade banner, and assigns loadingView, which onActivityCreated then marks busy before
 * observing location items. Each emitted LocationItems reaches onChanged, which either rebuilds
 * the adapter or shows an error state with a reload action.
 */
package app.mapselection;

import app.viewmodel.UserProfileViewModel;
import app.viewmodel.MapViewModel;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.purchase.BillingService;
import app.purchase.ProductSku;
import app.purchase.PurchaseManager;
import app.common.BillingViewModel;
import app.basemap.LocationItems;
import app.dialog2.SheetDialogFragment;
import app.format2.FormatterFactory;
import app.membership.MembershipGuards;
import app.menu.MenuType;
import app.menu.OoiNavigation;
import app.navigation.NavigationAction;
import app.navigation.NavigationListener;
import app.logging.Logger2;
import app.log.ViewHelpers;
import app.action.KnowledgePageFragment;
import app.view.inflate.LayoutHolder;

import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncAuthority;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.PayFeature;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.community.mypage.views.ProMembershipUpgradeView;
import com.zendelix.showcase.framework.views.LoadingStateView;

import de.geomobile.tourinfo.R;

/**
 * Map selection dialog.
 */
public class MapLayerSelectionFragment extends SheetDialogFragment implements Observer<LocationItems>, NavigationListener {

    public OAX sdk;
    public MapViewModel viewModel;
    public BillingService proHandler;
    public LoadingStateView loadingView;
    public MapLayerAdapter adapter;
    public GridLayoutManager layoutManager;
    /**
     * Latest observed state, kept so onProFeatureClick can check for a selected product.
     */
    public LocationItems mapState;


    /**
     * Feeds the upgrade banner with the loaded user, image requests, a formatter and the community
     * sync status.
     */
    private void bindUpgradeView(ProMembershipUpgradeView view, User user) {
        view.onUserLoaded(sdk,
                OAGlide.with(this),
                FormatterFactory.fromContext(requireContext()),
                user,
                RepositoryManager.instance(getContext()).getSyncStatus(SyncAuthority.COMMUNITY));
    }

    /**
     * @param context context the context to get the display metrics from
     * @return a new instance of a MapLayerSelectionFragment
     */
    public static MapLayerSelectionFragment newInstance(Context context) {
        // Example: a 1080 x 1920 display gives a portrait limit of round(1920 / 1.5) = 1280 and a
        // landscape limit of min(1920, 1080) = 1080 pixels.
        Bundle arguments = new Bundle();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        arguments.putInt("max_height_portrait", Math.round(metrics.heightPixels / 1.5f));
        arguments.putInt("max_height_landscape", Math.round(Math.min(metrics.heightPixels, metrics.widthPixels)));

        MapLayerSelectionFragment fragment = new MapLayerSelectionFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows a busy state until the first value reaches onChanged.
        loadingView.setState(LoadingStateView.State.BUSY);
        // The fragment itself is the observer, tied to the view lifecycle, so updates stop when
        // the view is destroyed.
        viewModel.getLocationItems().observe(getViewLifecycleOwner(), this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = new OAX(requireContext());
        // Both view models come from the activity scope and are therefore shared with the activity
        // rather than owned by this dialog.
        proHandler = new ViewModelProvider(requireActivity()).get(BillingViewModel.class);
        viewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        adapter = new MapLayerAdapter(this, proHandler, new MapLayerAdapter.SelectionListener() {

            @Override
            public void onErrorCode(int errorCode) {
                final Context context = requireContext();
                if (PurchaseManager.isProUpgradeEnabled(context)) {
                    // The impression is tracked for every error code while upgrades are enabled.
                    AnalyticsFacade.trackImpressionType(AnalyticsFacade.ImpressionType.MAP_LAYER_PRO_FEATURE);

                    // Codes 1 and 2 open the default help screen; every other code opens the
                    // purchase screen.
                    if (errorCode == 2 || errorCode == 1) {
                        OoiNavigation.showMenuDefaultHelp(MapLayerSelectionFragment.this);
                    } else {
                        OoiNavigation.showMenuPurchaseScreen(MapLayerSelectionFragment.this);
                    }
                } else {
                    // With upgrades disabled, the purchase screen opens only when no user is
                    // present.
                    MembershipGuards.observeUserPresentCompat(MapLayerSelectionFragment.this, present -> {
                        if (!present) {
                            OoiNavigation.showMenuPurchaseScreen(MapLayerSelectionFragment.this);
                        }
                        return null;
                    });
                }
            }

            @Override
            public void onUrlClick(@NonNull String url) {
                OoiNavigation.showMenuKnowledgePage(MapLayerSelectionFragment.this, new KnowledgePageFragment.Config(url));
            }

            @Override
            public void onProFeatureClick(@NonNull PayFeature proFeature) {
                // Nothing happens at all when purchases are disabled.
                if (PurchaseManager.isPurchasesEnabled(requireContext())) {
                    ProductSku proSku = ProductSku.findByRawValue(proFeature.getName());
                    FragmentActivity activity = getActivity();
                    // If any piece needed to buy the product is missing, the community list is
                    // shown instead; otherwise the dialog closes and the purchase starts with the
                    // store id, product type and plan id.
                    if (mapState == null ||
                            mapState.getSelectedProduct() == null ||
                            proSku == null || proSku.toSubscriptionPlan() == null ||
                            activity == null) {
                        OoiNavigation.showMenuFilteredListForType(MapLayerSelectionFragment.this, MenuType.COMMUNITY);
                    } else {
                        dismiss();
                        proHandler.purchase(activity, proSku.getStoreId(activity),
                            proSku.getProductType(activity), proSku.toSubscriptionPlan().getId(), null);
                    }
                }
            }

            @Override
            public void onChangeApplied(boolean fromCallback) {
                // The adapter reports changes with false, so a normal layer change leaves the
                // dialog open.
                if (fromCallback) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_map_layers, inflater, container);

        // initialize toolbar
        ViewHelpers.initDialogToolbarWithTitle(this, layoutHolder.findView(R.id.toolbar), getString(R.string.map_and_layers));

        // Configure the list
        RecyclerView layerList = layoutHolder.findView(R.id.map_layers_recycler_view);

        // Create GridLayoutManager so that we can divide a row into 12 columns.
        // Base map items occupy 4 columns, header items 12 columns
        // and all other items 3 columns.
        layoutManager = new GridLayoutManager(getActivity(), /*columns*/ 12);
        // On 12 columns a header fills a row, three base maps share a row (4 + 4 + 4) and four
        // other rows share one (3 + 3 + 3 + 3).
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItemViewType(position) == LayerItem.LayerType.HEADER.getValue()) {
                    return /*long, whole row*/ 12;
                } else if (adapter.getItemViewType(position) == LayerItem.LayerType.BASE_MAP.getValue()) {
                    return /*small, 1/3 of a row*/ 4;
                } else {
                    return /*normal 1/4 of a row*/ 3;
                }
            }
        });

        layerList.setLayoutManager(layoutManager);
        layerList.setAdapter(adapter);

        // Must be set here because onActivityCreated runs afterwards and uses it straight away.
        loadingView = layoutHolder.findView(R.id.loading_state);

        // Map membership plan
        ProMembershipUpgradeView planView = layoutHolder.findView(R.id.pro_upgrade_view);
        planView.onItemOpened(this);
        // Rebinds the banner each time the user profile emits, for as long as the view lives.
        UserProfileViewModel.userFor(this).observe(getViewLifecycleOwner(), user -> bindUpgradeView(planView, user));

        return layoutHolder.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the SDK handle created in onCreate once the fragment is gone.
        sdk.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNavigate(NavigationAction action) {
        // Only OPEN_PRO_LANDING is handled; any other action is logged as a warning.
        switch (action) {
            case OPEN_PRO_LANDING:
                OoiNavigation.showMenuDefaultHelp(this);
                break;
            default:
                Logger2.warn(
                        MapLayerSelectionFragment.class.getName(),
                        "Missing implementation for action " + action);
                break;
        }
    }

    /**
     * Handles changes of the map state, gets fired from within viewModel.
     */
    @Override
    public void onChanged(LocationItems mapState) {
        // Stored even when null, so a later pro click with a null state falls back to the
        // community list.
        this.mapState = mapState;

        if (mapState != null) {
            // A non-null state clears the loading indicator and redraws the list from it.
            loadingView.setState(LoadingStateView.State.IDLE);
            adapter.rebuildItems(this.mapState);
        } else {
            loadingView.setState(LoadingStateView.State.ERRONEOUS);
            // The reload handler is attached only in the error state.
            loadingView.setOnReloadClickListener(this::onReloadClick);
        }
    }

    private void onReloadClick(View view) {
        // Asks the view model to refresh its locations.
        viewModel.refreshLocations();
    }

    @Override
    public int getTheme() {
        return R.style.AppTheme_Dialog_MapLayerSelection;
    }
}
