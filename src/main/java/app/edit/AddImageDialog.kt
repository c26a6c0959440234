/*
 * A dialog fragment with no view of its own that runs the flow for adding images: it checks
 * membership, then shows the picker sheet, the camera or the gallery. Camera and gallery results
 * come back through onActivityResult. Gallery files are first copied into new image URIs through
 * CopyFileDialogFragment, and the results reach onFilePicked. Each resulting URI goes to the
 * Listener, and if the Listener does not handle it, ImageUploadViewModel uploads it. The dialog
 * dismisses itself when the view model reports a loaded image list or an uploaded image. The
 * camera target URI is the one piece of state it keeps across recreation.
 */
package app.edit

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.common.CopyFileDialogFragment
import app.dialog2.AlertDialogFragment
import app.dialog2.BaseDialogFragment
import app.image.ImageFileUtils
import app.image.ImagePickerSheet
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.permissions.PermissionHelper
import app.viewmodel.ImageUploadViewModel
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R
import app.location.LocationHelper

/**
 * Dialog for adding new images.
 */
class AddImageDialog : BaseDialogFragment(),
    AlertDialogFragment.ButtonClickListener,
    BaseDialogFragment.RemovalListener,
    CopyFileDialogFragment.ResultListener, ImagePickerSheet.PickerListener {

    /**
     * Receives the outcome of the dialog; every call site uses a safe call, so a missing listener
     * makes camera and gallery images go to the upload path.
     */
    interface Listener {
        /**
         * Called whenever the camera or the external gallery is used to pick an image
         * and the returned [Uri] can be used directly to upload an image file.
         *
         * @param location The current location for camera images, otherwise null
         *
         * @return true if the dialog can be considered done, false to continue uploading the image.
         */
        fun onImagePicked(fragment: AddImageDialog, uri: Uri, location: Location?): Boolean

        /**
         * Called when the picked own images were loaded
         */
        fun onImagesSelected(fragment: AddImageDialog, images: List<Image>)
    }

    /**
     * Created in onCreate, which must run before onActivityCreated registers the observers on it.
     */
    private lateinit var viewModel: ImageUploadViewModel

    /**
     * Target URI handed to the camera app; it is saved under IMAGE_URI so a camera result
     * delivered after recreation still finds the file.
     */
    private var imageUri: Uri? = null

    @BaseFragment.Delegate
    private var listener: Listener? = null

    companion object {
        private const val IMAGE_URI = "image_uri"
        private const val SHOW_OWN_IMAGES = "show_own_images"
        /**
         * Shared tag for the picker sheet and the purchase screen, also checked in onRemoved and
         * onButtonClick to recognise those children.
         */
        private const val TAG_DIALOG = "add_image_dialog"
        private const val TAG_CLIPBOARD_COPY = "copy_file_dialog"
        /**
         * The request codes keep the gallery and camera results apart in onActivityResult.
         */
        private const val REQUEST_CODE_PICK_FILE = 2
        private const val REQUEST_CODE_CAMERA = 1

        /**
         * @param [showOwnImages] Show the option to pick own images
         */
        @JvmStatic
        fun newInstance(showOwnImages: Boolean = true) = AddImageDialog().apply {
            val bundle = Bundle()
            bundle.putBoolean(SHOW_OWN_IMAGES, showOwnImages)
            arguments = bundle
        }
    }

    /**
     * Returning null leaves all visible UI to the child dialogs and activities started from here.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Let the sub-dialogs deal with their own views
        return null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val imageUri = imageUri
        if (imageUri != null) {
            outState.putString(IMAGE_URI, imageUri.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ImageUploadViewModel::class.java)
        if (savedInstanceState != null) {
            // Restores the camera URI written by onSaveInstanceState.
            imageUri = savedInstanceState.getString(IMAGE_URI)?.run { Uri.parse(this) }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The flow starts only on first creation, so a recreated dialog does not reopen the sheet;
        // the observers below are registered every time.
        if (savedInstanceState == null) {
            MembershipGuards.observeUserPresentCompat(this) {
                if (!it) {
                    OoiNavigation.showMenuPurchaseScreenWithTag(this, tag = TAG_DIALOG)
                } else {
                    // Missing arguments count as showing own images.
                    val showOwnImages = arguments?.getBoolean(SHOW_OWN_IMAGES, true) ?: true
                    val hasCamera = context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == true
                    // For example, with showOwnImages false and no camera the sheet would offer
                    // only the gallery, so the gallery opens at once.
                    if (!showOwnImages && !hasCamera) {
                        // Nothing to choose between, open the gallery directly
                        launchGalleryIntent()
                    } else {
                        showDialogSafely(ImagePickerSheet.newInstance(showOwnImages), TAG_DIALOG)
                    }
                }
            }
        }

        // A non-null list means the images chosen on the sheet were loaded, which ends the dialog.
        viewModel.getImageList().observe(lifecycleOwner) {
            if (it != null) {
                listener?.onImagesSelected(this, it)
                dismiss()
            }
        }
        // Uploads started from here finish the dialog once the view model reports the uploaded
        // image.
        viewModel.getUploadedImage().observe(lifecycleOwner) {
            if (it != null) {
                dismiss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PICK_FILE && resultCode == Activity.RESULT_OK) {
            val selected = data?.clipData
            // More than one clip item starts a batch copy; a single item falls through to
            // data.data below.
            if (selected != null && selected.itemCount > 1) {
                val map = LinkedHashMap<Uri, Uri>()
                for (i in 0 until selected.itemCount) {
                    val uri = selected.getItemAt(i).uri
                    val imageFileUtils = ImageFileUtils
                    // A source whose target URI cannot be created is left out of the map, so the
                    // copy covers only the files that have targets.
                    imageFileUtils.createImageUri(this, getFileName(uri))
                        ?.let { targetFile -> map[uri] = targetFile }
                }

                // The return stops the single-file path from also running.
                showDialogSafely(CopyFileDialogFragment.newInstance(map), TAG_CLIPBOARD_COPY)
                return
            }

            val imageUri = data?.data
            if (imageUri != null) {
                // Create a new image file where we can copy the image onto
                val targetFile = ImageFileUtils.createImageUri(this, getFileName(imageUri)) ?: return

                // Copy the picked image into the new image file
                showDialogSafely(CopyFileDialogFragment.newInstance(imageUri, targetFile), TAG_CLIPBOARD_COPY)
            }
        } else if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            val imageUri = imageUri
            if (imageUri != null) {
                // The last known location is passed along only for camera images. The photo is
                // saved to the gallery in both branches: if the listener handled it the dialog
                // closes, otherwise the upload starts and the uploadedImage observer closes the
                // dialog.
                if (listener?.onImagePicked(this, imageUri, LocationHelper.getLastKnownLocation(requireContext())) == true) {
                    // The image itself was handled by the listener
                    ImageFileUtils.saveCameraImageToGallery(requireContext(), imageUri)

                    dismiss()
                } else {
                    ImageFileUtils.saveCameraImageToGallery(requireContext(), imageUri)
                    // Not handled by the listener, upload the image
                    viewModel.uploadImage(imageUri)
                }
            } else {
                // No camera image to handle
                dismiss()
            }
        } else {
            // Cancelled results and unknown request codes close the dialog.
            dismiss()
        }
    }

    /**
     * The camera starts only when the result handler reports success and requestCameraPermission
     * then returns true.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (PermissionHelper.handleCameraResult(
                requireContext(),
                requestCode,
                permissions,
                grantResults,
                R.string.app_no_camera_permission_description
            )
            && PermissionHelper.requestCameraPermission(this)
        ) {
            startCameraCapture()
        }
    }

    /**
     * When requestCameraPermission returns false, the flow resumes in onRequestPermissionsResult.
     */
    private fun startCameraIfPermitted() {
        if (PermissionHelper.requestCameraPermission(this)) {
            startCameraCapture()
        }
    }

    private fun startCameraCapture() {
        val imageFileUtils = ImageFileUtils
        // The camera app writes the picture into this URI
        imageUri = imageFileUtils.createDefaultImageUri(this)
        imageFileUtils.startCameraIntent(this, imageUri, REQUEST_CODE_CAMERA)
    }

    /**
     * Opens a gallery to pick images.
     */
    private fun launchGalleryIntent() {
        // The MIME filter limits the chooser to images; the result returns with
        // REQUEST_CODE_PICK_FILE.
        startActivityForResult(AppNavigation.getGalleryIntent("", "image/*"), REQUEST_CODE_PICK_FILE)
    }

    override fun onTakePhoto(fragment: ImagePickerSheet) {
        startCameraIfPermitted()
    }

    override fun onImagesSelected(fragment: ImagePickerSheet, ids: List<String>) {
        // The loaded list arrives through the getImageList observer, which forwards it and
        // dismisses.
        viewModel.loadImages(ids)
    }

    override fun onPickFromGallery(fragment: ImagePickerSheet) {
        launchGalleryIntent()
    }

    override fun onRemoved(fragment: BaseDialogFragment?) {
        val tag = fragment?.tag ?: return
        // When the picker sheet is removed, this dialog is dismissed with it.
        if (TAG_DIALOG == tag || "image_picker_dialog" == tag) {
            dismiss()
        }
    }

    override fun onButtonClick(fragment: AlertDialogFragment, clickedButtonIndex: Int) {
        if (TAG_DIALOG == fragment.tag) {
            // In an alert tagged TAG_DIALOG, button 0 opens the camera and button 1 the gallery;
            // other indexes are ignored.
            when (clickedButtonIndex) {
                0 -> startCameraIfPermitted()
                1 -> launchGalleryIntent()
            }
        }
    }

    override fun onFilePicked(fragment: CopyFileDialogFragment, file: Uri?) {
        // A null file means the copy failed, so the user sees a generic error and the dialog
        // closes.
        if (file == null) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_LONG).show()
            dismiss()
        } else if (listener?.onImagePicked(this, file, location = null) != true) {
            // The image itself was not handled by the listener, trigger the upload
            viewModel.uploadImage(file)
        } else {
            dismiss()
        }
    }

    private fun getFileName(uri: Uri): String? {
        // Takes the last path segment, for example "/docs/photo.jpg" gives "photo.jpg"; a URI
        // without a path gives null.
        return uri.path?.substringAfterLast("/")
    }
}
