/*
 * Shows one of seven layouts built from a progress bar, a message text, a reload button and an
 * error image, chosen by a State value. The constructors inflate the child layout and then call
 * setState(IDLE). After that, setState is the single place that changes the visibility of the
 * children and of the view itself. On save, the current state is written into a SavedState parcel
 * as its enum ordinal. On restore, that value is read back and applied again through setState.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.geomobile.tourinfo.R;

/**
 * Manages an view that shows all possible states which are represented by a loading view.
 */
public class LoadingStateView extends LinearLayout {

    /**
     * Carries the current State through a parcel round trip, alongside the superclass state.
     */
    public static class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        public State state;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);

            // Reads back the ordinal that writeToParcel wrote, so a saved value maps to whichever
            // constant has that position; reordering the enum changes what old parcels restore to.
            state = State.values()[in.readInt()];
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // Written after the superclass data, matching the order in which the Parcel
            // constructor reads it back.
            out.writeInt(state.ordinal());
        }
    }

    /**
     * Enum for all possible states of a loading view.
     */
    public enum State {
        IDLE,
        BUSY,
        ERRONEOUS,
        IDLE_MESSAGE,
        BUSY_MESSAGE,
        ERRONEOUS_MESSAGE,
        ERRONEOUS_ICON;

        /**
         * Only IDLE and IDLE_MESSAGE count as idle and only BUSY and BUSY_MESSAGE as busy; the
         * three ERRONEOUS variants match neither check.
         */
        public boolean isIdle() {
            return this == IDLE || this == IDLE_MESSAGE;
        }

        public boolean isBusy() {
            return this == BUSY || this == BUSY_MESSAGE;
        }

    }

    /**
     * Stays null until initView calls setState(IDLE), and it can never become null again because
     * setState ignores null.
     */
    private State state;
    public TextView messageView;
    public ProgressBar progressBar;
    public Button reloadButton;
    public ImageView errorImage;

    public LoadingStateView(Context context) {
        super(context);

        initView(context, null);
    }

    public LoadingStateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    public final void initView(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.ooi_details_module_loading_state, this);

        setOrientation(LinearLayout.VERTICAL);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        reloadButton = (Button) findViewById(R.id.button_reload);
        messageView = (TextView) findViewById(R.id.text_message);
        errorImage = (ImageView) findViewById(R.id.error_image);

        progressBar.setVisibility(VISIBLE);
        reloadButton.setVisibility(GONE);

        // Because state is still null here, the early return in setState cannot skip this call, so
        // IDLE hides every child and the view itself.
        setState(State.IDLE);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.state = state;

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any Parcelable that is not a SavedState goes straight to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);

            return;
        }

        SavedState savedState = (SavedState) state;
        // If the restored state equals the current one, setState returns early; the children
        // already show that layout.
        setState(savedState.state);
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    public State getState() {
        return state;
    }

    /**
     * Sets the {@link State} of this view.
     *
     * @param newState the state
     */
    public void setState(State newState) {
        // Setting the current state again does nothing, and a null argument leaves the previous
        // state and visibilities in place.
        if (state == newState || newState == null) {
            return;
        }

        state = newState;

        switch (newState) {
            // Default is grouped with IDLE_MESSAGE, so a constant without its own case shows only
            // the message; each of the seven current constants has its own case.
            default:
            case IDLE_MESSAGE:
                progressBar.setVisibility(GONE);
                messageView.setVisibility(VISIBLE);
                reloadButton.setVisibility(GONE);
                errorImage.setVisibility(GONE);
                setVisibility(VISIBLE);
                break;
            case BUSY_MESSAGE:
                progressBar.setVisibility(VISIBLE);
                messageView.setVisibility(VISIBLE);
                reloadButton.setVisibility(GONE);
                errorImage.setVisibility(GONE);
                setVisibility(VISIBLE);
                break;
            case ERRONEOUS_MESSAGE:
                progressBar.setVisibility(GONE);
                messageView.setVisibility(VISIBLE);
                reloadButton.setVisibility(VISIBLE);
                errorImage.setVisibility(GONE);
                setVisibility(VISIBLE);
                break;
            case ERRONEOUS_ICON:
                progressBar.setVisibility(GONE);
                messageView.setVisibility(VISIBLE);
                reloadButton.setVisibility(VISIBLE);
                errorImage.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                break;
            // IDLE is the only case that sets the whole view to GONE; every other case makes it
            // VISIBLE.
            case IDLE:
                progressBar.setVisibility(GONE);
                messageView.setVisibility(GONE);
                reloadButton.setVisibility(GONE);
                errorImage.setVisibility(GONE);
                setVisibility(GONE);
                break;
            case BUSY:
                progressBar.setVisibility(VISIBLE);
                messageView.setVisibility(GONE);
                reloadButton.setVisibility(GONE);
                errorImage.setVisibility(GONE);
                setVisibility(VISIBLE);
                break;
            case ERRONEOUS:
                progressBar.setVisibility(GONE);
                messageView.setVisibility(GONE);
                reloadButton.setVisibility(VISIBLE);
                errorImage.setVisibility(GONE);
                setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Sets the message of this view.
     *
     * @param message the new message
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * The listener sits on the reload button, so it can only be tapped in ERRONEOUS,
     * ERRONEOUS_MESSAGE and ERRONEOUS_ICON, the states that show the button.
     */
    public void setOnReloadClickListener(final View.OnClickListener onReloadClickListener) {
        reloadButton.setOnClickListener(onReloadClickListener);
    }
}
