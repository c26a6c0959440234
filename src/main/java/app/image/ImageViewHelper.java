package app.image;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import app.ui.IconImageProvider;

/** Sets and reads the transition names of image views. */
public final class ImageViewHelper {
    private ImageViewHelper() {}

    public static String getTransitionName(View view) { return ViewCompat.getTransitionName(view); }
    public static String transitionName(View view) { return getTransitionName(view); }
    public static void setTransitionName(View view, @Nullable String name) { ViewCompat.setTransitionName(view, name); }

    /** Names the view after the image the provider stands for; null clears the name. */
    public static void setProvider(View view, @Nullable IconImageProvider provider) {
        setTransitionName(view, provider == null ? null : provider.getTransitionName());
    }

    /** Names the view after an image transition name from {@link IconImageProvider}. */
    public static void loadImage(View view, @Nullable String transitionName) { setTransitionName(view, transitionName); }
}
