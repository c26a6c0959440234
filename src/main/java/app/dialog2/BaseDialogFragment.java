package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.extensions.FragmentUtilsKt;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.BackPressHandler;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapModuleFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A base dialog fragment that adds a removal listener and some common helpers.
 */
public class BaseDialogFragment extends androidx.appcompat.app.AppCompatDialogFragment implements BackPressHandler {

    /**
     * Generic listener that is notified when the dialog is removed.
     */
    public interface RemovalListener {

        /**
         * Called at most once per setupDialog() cycle, from onDestroy() while the fragment is
         * really being removed.
         */
        void onRemoved(BaseDialogFragment dialogFragment);

    }

    /**
     * Remember all fields annotated with a {@link BaseFragment.Delegate} annotation, so we can clear them in onDetach().
     * Initialized in onAttach(). Remember: this doesn't survive configuration changes
     * (e.g. orientation change), so do not use this to read stateful objects/properties!
     */
    public final List<Field> injectedFields = new ArrayList<>();

    @BaseFragment.Delegate
    public RemovalListener removalListener;

    /**
     * Both flags are reset in setupDialog(), so each new dialog reports its removal and its first
     * resume once.
     */
    public boolean destroyHandled = false;
    public boolean resumeHandled = false;

    public FragmentLifecycleOwner lifecycleOwner = new FragmentLifecycleOwner();

    @Override
    public void dismiss() {
        // The show listener is cleared first, so a subclass listener cannot run against a
        // dismissed fragment.
        clearShowListener(getDialog());

        super.dismiss();
    }

    /**
     * Clears the {@link DialogInterface.OnShowListener} if available.
     */
    public final void clearShowListener(@Nullable DialogInterface dialogInterface) {
        if (dialogInterface != null) {
            ((Dialog) dialogInterface).setOnShowListener(null);
        }
    }

    @Nullable
    public MapModuleFragment.MapHost getMainHost() {
        // Returns null under any other activity and while detached, because instanceof is false
        // for null.
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    @Nullable
    public BaseFragment.HostActivityApi getBaseHost() {
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    public void hideKeyboard() {
        Context context = getContext();
        View focusView = getView();
        // Does nothing before the view exists or after detach.
        if (context == null || focusView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * Show an inner dialog safely, i.e. only while this fragment is usable.
     *
     * @param dialogFragment The {@link BaseDialogFragment} to be shown.
     * @param tag            An optional tag, so the newly created dialog can be distinguished from others of the same type.
     */
    public void showDialogSafely(BaseDialogFragment dialogFragment, String tag) {
        if (!FragmentUtilsKt.isFragmentUsable(this)) {
            return;
        }

        // A null tag skips the duplicate check, so untagged dialogs can be stacked.
        if (tag == null || getChildFragmentManager().findFragmentByTag(tag) == null) {
            // If there is the same tag, we already transacted in this fragment. So, ignore.
            dialogFragment.show(getChildFragmentManager(), tag);
        }
    }

    @Override
    public void onAttach(Context context) {
        BaseFragment.wireDelegates(context, this, injectedFields);
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        // isRemoving() separates a real removal from a destroy caused by a configuration change.
        // The flag keeps the listener call and the event to one per cycle.
        if (!destroyHandled && isRemoving()) {
            destroyHandled = true;
            if (removalListener != null) {
                removalListener.onRemoved(this);
            }

            // Falls back to the class name so the event key always has a tag.
            String tag = getTag() != null ? getTag() : getClass().getName();
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(EventKeyFactory.createDestroyKey(getClass(), tag));
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // End the lifecycle scope
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // A LifecycleRegistry that has reached DESTROYED cannot move again, so the next view needs
        // a fresh owner.
        lifecycleOwner = new FragmentLifecycleOwner();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        BaseFragment.clearDelegates(this, injectedFields);
        super.onDetach();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        clearShowListener(dialogInterface);
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onPause() {
        // The owner is paused before the fragment and resumed after it, mirroring the fragment's
        // own order.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reported only for the first resume after setupDialog(); later resumes only forward the
        // lifecycle event.
        if (!resumeHandled) {
            resumeHandled = true;

            String tag = getTag() != null ? getTag() : getClass().getName();
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(EventKeyFactory.createResumeKey(getClass(), tag));
        }

        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();

        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_STOP);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Start the lifecycle scope
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        destroyHandled = false;
        resumeHandled = false;

        super.setupDialog(dialog, style);

        // Forward back key presses to the back press handling
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> onDialogKey(dialogInterface, keyCode, event));
    }

    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the back key is intercepted; returning false for other keys keeps the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return handleBackPress();
        }
        return false;
    }

    @Override
    public boolean handleBackPress() {
        return BackPressHandler.BackPressDispatcher.dispatchBackPress(this);
    }

    /**
     * This provides a {@link LifecycleOwner} that runs from onViewCreated() to onDestroyView().
     */
    public LifecycleOwner getLifecycleOwner() {
        // The instance is replaced after every onDestroyView(), so fetch it for each view instead
        // of caching it.
        return lifecycleOwner;
    }

    public LifecycleOwner getObserverLifecycleOwner() { return lifecycleOwner; }
    public LifecycleOwner getSafeViewLifecycleOwner() { return lifecycleOwner; }
    public LifecycleOwner observerLifecycleOwner() { return lifecycleOwner; }

    /**
     * The internal {@link LifecycleOwner} for this fragment.
     */
    public static class FragmentLifecycleOwner implements LifecycleOwner {
        public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

        @Override
        public LifecycleRegistry getLifecycle() {
            return lifecycleRegistry;
        }
    }

}
