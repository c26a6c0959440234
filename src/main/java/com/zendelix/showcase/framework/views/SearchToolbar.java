/*
 * A Toolbar holding one horizontal row: the edit field takes the free width, followed by a small
 * spinner and a clear button, both hidden at first. Field, navigation button and menu events go to
 * the Listener, whose defaults forward many events to a later one, so a screen can handle a whole
 * family in one method. blank tracks whether the trimmed text is empty, so that only its changes
 * are reported. expanded and collapsible decide whether collapse() hides the row and whether the
 * titles show.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.log.TextWatcherAdapter;
import de.geomobile.tourinfo.R;

/**
 * A toolbar with a search field: the navigation button goes back (or shows the search icon), the
 * field reports its text, a clear button empties it and a spinner shows running searches.
 */
public class SearchToolbar extends Toolbar {

    /** Search events; each has a default, so a screen overrides only the ones it handles. */
    public interface Listener {
        default void onSearchSubmitted(@Nullable String query) {}
        default void onTextChanged(@Nullable String text) { onSearchTextChanged(text); }
        default void onSearchTextChanged(@Nullable String text) {}
        default void onSearchBlankChanged(boolean isSearchBlank) {}
        default void onFocusChanged(boolean hasFocus) {}
        default void onClearClick() { onSearchCleared(); }
        default void onSearchCleared() {}
        /**
         * Closing chains onCloseClick to onSearchCancelled to onClose, so onClose also hears the
         * close reported by dismissSearchMenu().
         */
        default void onCloseClick() { onSearchCancelled(); }
        default void onSearchCancelled() { onClose(); }
        /**
         * The arrow chains through onBackClick and onBackRequested to onMenuClicked, so a screen
         * that overrides only onMenuClicked gets arrow taps too.
         */
        default void onArrowClicked() { onBackClick(); }
        default void onBackClick() { onBackRequested(); }
        default void onBackRequested() { onMenuClicked(); }
        default void onVoiceSearchClicked() { onVoiceSearchRequested(); }
        default void onVoiceSearchRequested() {}
        default void onMenuClicked() {}
        default void onOpen() {}
        default void onClose() {}
        default void onCollapseChanged(boolean collapsed) {}
        /**
         * False leaves the menu click unhandled, as it also is when no listener is set.
         */
        default boolean onMenuItemClick(@Nullable MenuItem item) { return false; }
    }

    private final EditText editText;
    private final ProgressBar progress;
    private final ImageButton clearButton;
    @Nullable private Listener listener;
    private boolean arrowOnly;
    private boolean blank = true;
    private boolean collapsible;
    private boolean expanded = true;
    private final LinearLayout row;
    @Nullable private CharSequence title, subtitle;

    public SearchToolbar(Context context) { this(context, null); }

    public SearchToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        // With an id, the field's text is saved and restored with the view, as after Back to its screen.
        editText.setId(R.id.search_toolbar_text);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setBackground(null);
        // Width 0 with weight 1: the field takes whatever width the spinner and the clear button
        // leave.
        row.addView(editText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setVisibility(GONE);
        row.addView(progress);
        clearButton = new ImageButton(context);
        clearButton.setImageResource(R.drawable.ic_clear_24dp);
        clearButton.setBackground(null);
        clearButton.setVisibility(GONE);
        clearButton.setOnClickListener(v -> clearSearch());
        row.addView(clearButton);
        addView(row, new Toolbar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                boolean isBlank = text.trim().isEmpty();
                // The clear button shows for any text, even spaces only, while blankness counts
                // trimmed text: a single space shows the button but keeps the search blank.
                clearButton.setVisibility(text.isEmpty() ? GONE : VISIBLE);
                if (listener == null) return;
                listener.onTextChanged(text);
                // blank starts true, matching the empty field, so only the switches between blank
                // and non-blank are reported, not each keystroke.
                if (isBlank != blank) listener.onSearchBlankChanged(isBlank);
                blank = isBlank;
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            // A hardware Enter arrives as IME_NULL with a key event, and only its key-down
            // submits, so one press submits once. Other actions, such as search, submit too.
            if (actionId == EditorInfo.IME_NULL && !enter) return false;
            if (listener != null) listener.onSearchSubmitted(editText.getText().toString());
            return true;
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (listener == null) return;
            listener.onFocusChanged(hasFocus);
            // Gaining focus reports onOpen after the focus change; losing it reports only the
            // change.
            if (hasFocus) listener.onOpen();
        });
        setOnMenuItemClickListener(item -> listener != null && listener.onMenuItemClick(item));
        setNavigationOnClickListener(v -> {
            if (listener == null) return;
            // The icon set by setArrowOnly matches the path: the back arrow leads to
            // onArrowClicked, the search icon to onCloseClick.
            if (arrowOnly) listener.onArrowClicked(); else listener.onCloseClick();
        });
        setArrowOnly(false);
    }

    @Nullable public Listener getListener() { return listener; }
    public void setListener(@Nullable Listener listener) { this.listener = listener; }

    public boolean isArrowOnly() { return arrowOnly; }

    /** With the arrow only, the navigation button goes back; otherwise it shows the search icon and cancels. */
    public void setArrowOnly(boolean arrowOnly) {
        this.arrowOnly = arrowOnly;
        setNavigationIcon(arrowOnly ? R.drawable.ic_arrow_back_24dp : R.drawable.ic_menu_search_32dp);
    }

    @Nullable public CharSequence getHint() { return editText.getHint(); }
    public void setHint(@Nullable CharSequence hint) { editText.setHint(hint); }

    public CharSequence getText() { return editText.getText(); }

    /** Puts the query into the field; with submit, it is also reported as submitted. */
    public void setQuery(@Nullable String query, boolean submit) {
        // setText fires the text watcher, so onTextChanged and any blank change come before the
        // submit. A null query empties the field but is submitted as null.
        editText.setText(query);
        // The cursor goes to the end, so further typing appends to the query.
        editText.setSelection(editText.getText().length());
        if (submit && listener != null) listener.onSearchSubmitted(query);
    }

    public void setSearchText(@Nullable String text, boolean submit) { setQuery(text, submit); }

    public void clearSearch() {
        // Emptying the field reports onTextChanged with empty text, and a blank change if the text
        // was not blank, before onClearClick.
        editText.setText("");
        if (listener != null) listener.onClearClick();
    }

    /** Focuses the field and opens the keyboard. */
    public void initialize() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Leaves the field, closes the keyboard and, if the field was open, reports the search closed: once per open. */
    public void dismissSearchMenu() {
        // Read before clearFocus(), which itself reports onFocusChanged(false) before onClose.
        boolean open = editText.hasFocus();
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (open && listener != null) listener.onClose();
    }

    public void setProgressVisible(boolean visible) { progress.setVisibility(visible ? VISIBLE : GONE); }
    public void setEditTextWidth(int width) { editText.getLayoutParams().width = width; editText.requestLayout(); }
    public void setImeOptions(int imeOptions) { editText.setImeOptions(imeOptions); }
    public void setToolbarTitle(@Nullable String title) { this.title = title; showTitles(); }
    public void setToolbarSubtitle(@Nullable String subtitle) { this.subtitle = subtitle; showTitles(); }

    /** The titles show on a collapsed bar only: beside the open field, which takes the bar's width, they have none. */
    private void showTitles() {
        // A bar never made collapsible stays expanded, so its titles are kept but never shown.
        setTitle(expanded ? null : title);
        setSubtitle(expanded ? null : subtitle);
    }

    public void setDarkTheme(boolean dark) {
        int color = dark ? Color.WHITE : Color.BLACK;
        editText.setTextColor(color);
        // The hint uses the text colour at alpha 153 of 255, which is 60 % opacity.
        editText.setHintTextColor(Color.argb(153, Color.red(color), Color.green(color), Color.blue(color)));
        setTitleTextColor(color);
        setSubtitleTextColor(color);
    }

    @Override
    public void setCollapsible(boolean collapsible) {
        super.setCollapsible(collapsible);
        // Kept here as well, because setExpanded() reads this flag to decide whether the bar may
        // collapse.
        this.collapsible = collapsible;
    }

    public boolean isExpanded() { return expanded; }

    /** Closes the search; a collapsible bar also hides its field. */
    public void collapse() { setExpanded(false); }

    public void expand() { setExpanded(true); }

    private void setExpanded(boolean expand) {
        // Collapsing always leaves the field and closes the keyboard, even on a bar that cannot
        // collapse or is already collapsed; the rest runs only on a real change.
        if (!expand) dismissSearchMenu();
        if (expanded == expand || (!expand && !collapsible)) return;
        expanded = expand;
        row.setVisibility(expand ? VISIBLE : GONE);
        showTitles();
        // Reports the new collapsed state: true when the row was just hidden.
        if (listener != null) listener.onCollapseChanged(!expand);
    }

    public void setMenuResource(int menuResId) {
        // inflateMenu adds to the existing menu, so clearing first keeps a second call from
        // doubling the items.
        getMenu().clear();
        inflateMenu(menuResId);
    }

    public android.view.Menu getActionMenu() { return getMenu(); }

    public boolean isSearchFocused() { return editText.hasFocus(); }
}
