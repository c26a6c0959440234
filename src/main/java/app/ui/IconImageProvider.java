/*
 * Builds the transition name that links an image view on one screen to the same image on the next,
 * as "image_", the image id, an underscore and the owner id. All static builders forward to one
 * formatter. Instances hold a ready name, made from a snippet's id and its primary image, or null
 * when there is no image.
 */
package app.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.Collections;
import java.util.List;

/**
 * Transition names that tie an image view to the same image on the next screen (shared element
 * transitions): one name per image id and owner id.
 */
public final class IconImageProvider {

    /** Views that hand their image views, paired with transition names, to a starting screen. */
    public interface ImageUrlListener {
        /**
         * Returns an immutable empty list unless overridden, and the four defaults below all
         * forward here, so overriding this one method serves every name.
         */
        default List<Pair<View, String>> getSharedElements(Object... extras) { return Collections.emptyList(); }
        default List<Pair<View, String>> getTransitionElements(Object... extras) { return getSharedElements(extras); }
        default List<Pair<View, String>> getTransitionViews(Object... extras) { return getSharedElements(extras); }
        default List<Pair<View, String>> getTransitionPairs(Object... extras) { return getSharedElements(extras); }
        default List<Pair<View, String>> sharedElements(Object... extras) { return getSharedElements(extras); }
    }

    @Nullable private final String transitionName;

    private IconImageProvider(@Nullable String transitionName) { this.transitionName = transitionName; }

    @Nullable public String getTransitionName() { return transitionName; }

    @NonNull
    public static String createTransitionName(@Nullable String imageId, @Nullable Object ownerId) {
        // Java concatenation writes a null id as the text "null", so a name is still produced;
        // image "7" with owner 42 gives "image_7_42".
        return "image_" + imageId + "_" + ownerId;
    }
    @NonNull public static String transitionNameFor(@Nullable String imageId, @Nullable Object ownerId) { return createTransitionName(imageId, ownerId); }
    @NonNull public static String getIcon(@Nullable String imageId, @Nullable Object ownerId) { return createTransitionName(imageId, ownerId); }
    /**
     * Takes the owner id first, unlike the builders above, and swaps the two back when forwarding.
     */
    @NonNull public static String iconUrl(@Nullable String ownerId, @Nullable String imageId) { return createTransitionName(imageId, ownerId); }
    @NonNull public static String createImageUrl(@Nullable String ownerId, @Nullable String imageId) { return createTransitionName(imageId, ownerId); }

    @NonNull
    public static IconImageProvider forIdAndImage(@Nullable String id, @Nullable Identifiable image) {
        // A null image leaves the name null, so callers must check getTransitionName before using
        // it.
        return new IconImageProvider(image == null ? null : createTransitionName(image.getId(), id));
    }

    @NonNull
    public static IconImageProvider forSnippet(@NonNull OoiSnippet snippet) {
        return forIdAndImage(snippet.getId(), snippet.getPrimaryImage());
    }
}
