/*
 * The image ids travel in the fragment arguments. onCreateDialog returns a plain message dialog at
 * once and starts a background thread that loads each image through Glide, then hands the bitmap
 * to ImageFileUtils.saveImage. When the loop ends, one post to the main looper shows a single
 * toast and dismisses the dialog if the fragment is still added.
 */
package app.image;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;

import java.util.ArrayList;
import java.util.List;

import app.dialog2.BaseDialogFragment;
import de.geomobile.tourinfo.R;

/**
 * Saves the images of the given ids in full size to the public image folder, showing a progress
 * dialog until all are written.
 */
public class ImageDownloadDialog extends BaseDialogFragment {

    private static final String ARG_IDS = "image_ids";

    public static ImageDownloadDialog newInstance(List<String> imageIds) {
        ImageDownloadDialog dialog = new ImageDownloadDialog();
        Bundle args = new Bundle();
        // The ids are copied into an ArrayList because putStringArrayList takes only that type.
        args.putStringArrayList(ARG_IDS, new ArrayList<>(imageIds));
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> ids = requireArguments().getStringArrayList(ARG_IDS);
        // The application context is kept because the thread and the toast can run after the
        // fragment is gone.
        Context context = requireContext().getApplicationContext();
        GlideRequests glide = OAGlide.with(context);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int saved = 0;
            for (String id : ids) {
                try {
                    // submit().get() blocks until the bitmap is loaded, which is why this runs off
                    // the main thread; any failure lands in the catch and only lowers the count.
                    Bitmap bitmap = glide.asBitmap().load(OAImage.builder(id).build()).submit().get();
                    if (ImageFileUtils.saveImage(context, bitmap, id + ".jpg")) {
                        saved++;
                    }
                } catch (Exception e) {
                    // this image is skipped
                }
            }
            // A final copy of the counter, since the posted lambda can only capture effectively
            // final values.
            int count = saved;
            main.post(() -> {
                // Success shows only when every id was saved: with 3 ids and 2 saved, the error
                // text appears; an empty list gives 0 == 0 and shows the finished text.
                Toast.makeText(context, count == ids.size() ? R.string.download_finished : R.string.error_unknown, Toast.LENGTH_SHORT).show();
                // The fragment may have been removed meanwhile; dismissAllowingStateLoss also
                // works after its state was saved.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            });
        }).start();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.download)
                .setMessage(R.string.download_in_progress)
                .create();
    }
}
