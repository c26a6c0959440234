/*
 * Shows a search toolbar, themed light or dark, and acts as its listener, turning its callbacks
 * into SearchListener calls. Text changes, open, close, collapse, menu clicks and menu-item clicks
 * are forwarded; voice requests start the system speech recognizer, and the first match is fed
 * back into the toolbar. Submitted queries go first to the app services' search-command handler,
 * and only when that declines does the fragment just hide the keyboard. The arrow-only flag comes
 * from the arguments on first creation and from saved state after that. Most public methods do
 * nothing until onCreateView has created the toolbar.
 */
package app.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.SearchToolbar;

import app.common.AppConfig;
import app.view.inflate.LayoutHolder;

import de.geomobile.tourinfo.R;

import java.util.List;

/**
 * A fragment to show a search bar inside an activity.
 */
public class SearchFragment extends BaseFragment implements SearchToolbar.Listener {

    /**
     * Passed to onStateChanged: OPEN and CLOSE from toolbar open and close, MENU from the menu
     * button, and COLLAPSED or EXPANDED from onCollapseChanged.
     */
    public enum SearchEvent {
        OPEN,
        CLOSE,
        MENU,
        COLLAPSED,
        EXPANDED
    }

    public interface SearchListener {
        /**
         * @param fragment
         *         the {@link SearchFragment} instance
         * @param newQuery
         *         the current query in the search field
         */
        void onQueryChanged(SearchFragment fragment, String newQuery);

        /**
         * @param fragment
         *         the {@link SearchFragment} instance
         * @param state
         *         the new search state
         */
        void onStateChanged(SearchFragment fragment, SearchEvent state);

        /**
         * The result is returned from this fragment's onMenuItemClick, so the toolbar sees it
         * directly; with no listener the fragment returns false.
         */
        boolean onMenuItemClick(MenuItem menuItem);
    }

    /**
     * Checked in onActivityResult, so only results started by startVoiceSearch are read as speech.
     */
    private static final int REQUEST_CODE_SPEECH_INPUT = 12;

    /**
     * Null until onCreateView; the public methods check for null before using it.
     */
    public SearchToolbar searchToolbar;

    /**
     * Saved under the same "arrow_only" key that newInstance uses, so onCreate reads one key from
     * whichever bundle it takes.
     */
    public boolean arrowOnly;

    @BaseFragment.Delegate
    public SearchListener listener;

    /**
     * Hint and title are stored only when non-null, so onCreateView can use containsKey to leave
     * the toolbar's own hint in place when none was given.
     */
    public static SearchFragment newInstance(@Nullable String hintText, @Nullable String title, boolean showDrawerAsBack, boolean isDarkTheme, boolean collapsible) {
        Bundle args = new Bundle();
        if (hintText != null) {
            args.putString("hint", hintText);
        }
        if (title != null) {
            args.putString("toolbar_title", title);
        }
        args.putBoolean("arrow_only", showDrawerAsBack);
        args.putBoolean("dark_theme", isDarkTheme);
        args.putBoolean("collapsible_search_bar", collapsible);

        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSearchSubmitted(String query) {
        // When services is null, or handleSearchCommand returns false, the only effect is hiding
        // the keyboard. When it returns true, the bar is collapsed and its search menu dismissed.
        AppConfig services = OAApplication.getServices(getContext());
        if (services != null && services.handleSearchCommand(query, this)) {
            collapseIfNeeded();
            searchToolbar.dismissSearchMenu();
        } else {
            hideKeyboard();
        }
    }

    /**
     * A missing toolbar, a null text and an empty text all give false.
     */
    public boolean hasText() {
        CharSequence text = searchToolbar != null ? searchToolbar.getText() : null;
        return text != null && text.length() > 0;
    }

    public void clearSearch() {
        if (searchToolbar != null) {
            searchToolbar.clearSearch();
        }
    }

    /**
     * The field is updated only while the toolbar exists, so a call before onCreateView is dropped
     * and its value is not saved either.
     */
    public void setArrowOnly(boolean arrowOnly) {
        if (searchToolbar != null) {
            this.arrowOnly = arrowOnly;
            searchToolbar.setArrowOnly(arrowOnly);
        }
    }

    public void setEditTextWidth(int width) {
        if (searchToolbar != null) {
            searchToolbar.setEditTextWidth(width);
        }
    }

    public void setProgressVisible(boolean show) {
        if (searchToolbar != null) {
            searchToolbar.setProgressVisible(show);
        }
    }

    /**
     * Passes false as the second argument to setQuery, where submitSpeechResult passes true.
     */
    public void setSearchText(String query) {
        if (searchToolbar != null) {
            searchToolbar.setQuery(query,false);
        }
    }

    public void setSubtitle(String subtitle) {
        if (searchToolbar != null) {
            searchToolbar.setToolbarSubtitle(subtitle);
        }
    }

    /**
     * Asks for one free-form result with the talk_now prompt; the answer comes back to
     * onActivityResult under REQUEST_CODE_SPEECH_INPUT.
     */
    public final void startVoiceSearch() {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk_now));
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        startActivityForResult(intent, REQUEST_CODE_SPEECH_INPUT);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, so a value changed through setArrowOnly
        // survives recreation; with no arguments the flag is false.
        if (savedInstanceState != null) {
            arrowOnly = savedInstanceState.getBoolean("arrow_only", false);
        } else {
            arrowOnly = getArguments() != null && getArguments().getBoolean("arrow_only",
                    false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isDarkTheme = false;

        Bundle arguments = getArguments();
        if (arguments != null && getArguments().getBoolean("dark_theme", false)) {
            isDarkTheme = true;
        }

        // change theme of inflater
        int theme = isDarkTheme ? R.style.AppThemeDark : R.style.AppTheme;
        // The cloned inflater resolves every theme attribute in fragment_search against
        // AppThemeDark or AppTheme without changing the activity's own theme.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), theme));

        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_search, inflater, container);

        searchToolbar = (SearchToolbar) layoutHolder.findView(R.id.search_view);
        searchToolbar.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // arrowOnly is already set, because onCreate runs before onCreateView.
        searchToolbar.setArrowOnly(arrowOnly);

        searchToolbar.setToolbarTitle(getArguments() != null ? getArguments().getString("toolbar_title", null) : null);
        searchToolbar.setCollapsible(getArguments() != null && getArguments().getBoolean("collapsible_search_bar", false));

        // The hint is overridden only when newInstance was given a non-null one.
        if (getArguments() != null && getArguments().containsKey("hint")) {
            searchToolbar.setHint(getArguments().getString("hint", ""));
        }

        searchToolbar.setDarkTheme(isDarkTheme);
        searchToolbar.setListener(this);

        return layoutHolder.getRoot();
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard against the fragment view's window token before pausing, so it
        // does not stay open once the fragment leaves the foreground; this is skipped when there
        // is no view.
        InputMethodManager imm =
                (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the current flag, including changes made after creation, for onCreate to restore.
        outState.putBoolean("arrow_only", arrowOnly);
        super.onSaveInstanceState(outState);
    }

    public void dismissSearchMenu() {
        if (searchToolbar != null) {
            searchToolbar.dismissSearchMenu();
        }
    }

    public void collapseIfNeeded() {
        // isExpanded returns false without a toolbar, so collapse is only reached when a toolbar
        // exists.
        if (isExpanded()) {
            searchToolbar.collapse();
        }
    }

    public void expand() {
        if (searchToolbar != null) {
            searchToolbar.expand();
        }
    }

    public void setMenuResource(int menuResourceId) {
        if (searchToolbar != null) {
            searchToolbar.setMenuResource(menuResourceId);
        }
    }

    public void clearMenu() {
        // Does nothing when there is no toolbar or it has no action menu.
        Menu menu = getActionMenu();
        if (menu != null) {
            menu.clear();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return listener != null && listener.onMenuItemClick(item);
    }

    @Override
    public void onCollapseChanged(boolean collapsed) {
        if (listener != null) {
            // For example, collapsed true gives COLLAPSED, and false gives EXPANDED.
            listener.onStateChanged(this, collapsed ? SearchEvent.COLLAPSED : SearchEvent.EXPANDED);
        }
    }

    @Override
    public void onClose() {
        // CLOSE is reported only while the fragment is resumed, so closes during pause or teardown
        // do not reach the listener.
        if (isResumed() && listener != null) {
            listener.onStateChanged(this, SearchEvent.CLOSE);
        }
    }

    @Override
    public void onOpen() {
        // OPEN is suppressed once the fragment is detached, being removed, or has saved its state.
        if (!isDetached() && !isRemoving() && !isStateSaved() && listener != null) {
            listener.onStateChanged(this, SearchEvent.OPEN);
        }
    }

    @Override
    public void onSearchTextChanged(String query) {
        // Text recognized as a search command is not forwarded as a query change; it is acted on
        // at submit time in onSearchSubmitted.
        if (AppConfig.isSearchCommand(query)) {
            return;
        }
        if (listener != null) {
            listener.onQueryChanged(this, query);
        }
    }

    @Override
    public void onVoiceSearchRequested() {
        startVoiceSearch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancelled recognizer, an empty match list and an empty first
        // match are all ignored; only the first match is used, matching EXTRA_MAX_RESULTS of 1.
        if (requestCode == REQUEST_CODE_SPEECH_INPUT && resultCode == Activity.RESULT_OK) {
            List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                String finalResult = matches.get(0);
                if (!TextUtils.isEmpty(finalResult)) {
                    if (searchToolbar != null) {
                        // The query is set from a task posted to the toolbar's message queue, not
                        // within the result callback.
                        searchToolbar.post(() -> submitSpeechResult(finalResult));
                    }
                }
            }
        }
    }

    @Override
    public void onMenuClicked() {
        if (listener != null) {
            listener.onStateChanged(this, SearchEvent.MENU);
        }
    }

    private void submitSpeechResult(String finalResult) {
        searchToolbar.setQuery(finalResult, true);
    }

    @Nullable
    public Menu getActionMenu() {
        // Null before onCreateView has created the toolbar.
        return searchToolbar != null ? searchToolbar.getActionMenu() : null;
    }

    public boolean isSearchFocused() {
        return searchToolbar != null && searchToolbar.isSearchFocused();
    }

    public boolean isExpanded() {
        return searchToolbar != null && searchToolbar.isExpanded();
    }

}
