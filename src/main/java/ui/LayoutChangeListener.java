package ui;

import android.view.View;

/** A layout listener for code that only needs to know that the view was laid out again. */
public abstract class LayoutChangeListener implements View.OnLayoutChangeListener {

    public abstract void onLayoutChanged();

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        onLayoutChanged();
    }
}
