package com.zendelix.showcase.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.dialog2.BaseDialogFragment;
import app.extensions.FragmentUtils;
import com.zendelix.sdk.OAX;
import app.menu.MenuType;
import androidx.appcompat.view.ActionMode;
import utils.FragmentStackUtils;

public class BaseFragment extends Fragment implements BackPressHandler {

    /**
     * Callback that receives a {@link BaseFragment}.
     */
    public interface FragmentCallback {
        /**
         * @param fragment the {@link BaseFragment}
         */
        void onAttached(BaseFragment fragment);
    }

    /**
     * Implemented by host activities and only then usable in fragments annotated with
     * the {@link Delegate} annotation which determines which host is in charge.
     */
    public interface HostActivityApi {
        ActionMode beginTransition(@NonNull ActionMode.Callback callback);

        void popBackStackTo(@Nullable String fragmentTag);

        void clearStack();

        MapModuleFragment createTaskBuilder();

        void startElementWithTransitions(@NonNull MapModuleFragment destFragment,
                @Nullable String tag, @Nullable Intent intent, @Nullable List<Pair<View, String>> sharedElements);

        void startWithTransitions(@NonNull MapModuleFragment destFragment, @Nullable List<Pair<View, String>> sharedElements);

        void startIntentWithTransitions(@NonNull MapModuleFragment destFragment, @Nullable Intent destIntent,
                @Nullable List<Pair<View, String>> sharedElements);

        boolean tryOpenIntent(@NonNull MenuType menuType, @Nullable Intent entryIntent);

        boolean openIntent(@NonNull MenuType menuType,
                @Nullable Intent fallbackIntent);

        boolean canOpen(@NonNull MenuType menuType);

        boolean isEntryOpen(@NonNull MenuType menuType);

        MenuType getCurrentEntry();

        void showDialogFragment(@NonNull BaseDialogFragment dialogFragment,
                @Nullable String dialogFragmentTag);

        void closeScreen();

        // The same navigation under the names the screens call it by.
        default void showFragment(@NonNull MapModuleFragment fragment, @Nullable String tag) { startElementWithTransitions(fragment, tag, null, null); }
        default void showFragment(@NonNull BaseDialogFragment dialog, @Nullable String tag) { showDialogFragment(dialog, tag); }
        default void openFragment(@NonNull MapModuleFragment fragment, @Nullable String tag) { showFragment(fragment, tag); }
        default void showModule(@NonNull MapModuleFragment fragment, @Nullable String tag) { showFragment(fragment, tag); }
        default void addFragment(@NonNull MapModuleFragment fragment, @Nullable String tag) { showFragment(fragment, tag); }
        default void show(@NonNull MapModuleFragment fragment, @Nullable String tag) { showFragment(fragment, tag); }
        default void navigate(@NonNull MapModuleFragment fragment, @Nullable List<Pair<View, String>> sharedElements) { startWithTransitions(fragment, sharedElements); }
        default void navigate(@NonNull MapModuleFragment fragment, @Nullable Intent intent, @Nullable List<Pair<View, String>> sharedElements) { startIntentWithTransitions(fragment, intent, sharedElements); }
        default void showDialog(@NonNull BaseDialogFragment dialog, @Nullable String tag) { showDialogFragment(dialog, tag); }
        default void goBack() { closeScreen(); }
        default void navigateBack() { closeScreen(); }
    }

    // -------------------------------------------------------------------------------------------------

    @Delegate(delegation = Delegate.DelegateType.ACTIVITY, mandatory = true)
    public HostActivityApi host;

    /**
     * A lifecycle owner for the fragment's view.
     * <p>
     * The fragment feeds it its lifecycle events and replaces it with a fresh instance once the
     * view is destroyed.
     */
    public FragmentLifecycleOwner lifecycleOwner = new FragmentLifecycleOwner();

    /**
     * Records every field injected by wireDelegates so that onDetach nulls exactly those fields
     * again.
     */
    public final List<Field> injectedFields = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @CallSuper
    public void onAttach(@NonNull Context context) {
        // Delegates are injected before super.onAttach, so host is already set when subclass code
        // after super.onAttach(context) runs. Because host is a mandatory ACTIVITY delegate,
        // attaching to a context that does not implement HostActivityApi throws ClassCastException
        // here.
        wireDelegates(context, this, injectedFields);

        super.onAttach(context);
    }

    @Override
    @CallSuper
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view lifecycle owner starts at onViewCreated, not at fragment creation.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    @CallSuper
    public void onStart() {
        super.onStart();

        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    @CallSuper
    public void onResume() {
        super.onResume();

        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    @CallSuper
    public void onPause() {
        // Upward events are sent after super and downward ones before super, so view observers
        // stop before the fragment does.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);

        super.onPause();
    }

    @Override
    @CallSuper
    public void onStop() {
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_STOP);

        super.onStop();
    }

    @Override
    @CallSuper
    public void onDestroyView() {
        // Observers of the old owner receive ON_DESTROY. A destroyed registry cannot be restarted,
        // hence the fresh instance for the next view.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        lifecycleOwner = new FragmentLifecycleOwner();

        super.onDestroyView();
    }

    @Override
    @CallSuper
    public void onDetach() {
        // Nulls only the fields recorded in injectedFields.
        clearDelegates(this, injectedFields);

        super.onDetach();
    }

    /**
     * Allows consuming back presses.
     * @return true if the back press was consumed
     */
    @Override
    public boolean handleBackPress() {
        return BackPressHandler.BackPressDispatcher.dispatchBackPress(this);
    }

    /**
     * Does nothing when the fragment has no context or no view.
     */
    public void hideKeyboard() {
        Context context = getContext();
        View view = getView();

        if (context == null || view == null)
            return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides a fragment.
     *
     * @param fragment    the fragment to hide
     * @param backstackId backstack ID
     */
    public void hideFragment(@NonNull Fragment fragment,
            @NonNull String backstackId) {
        toggleFragment(fragment, backstackId, false);
    }

    /**
     * @param fragment    the fragment to show/hide
     * @param backstackId backstack ID
     * @param show        toggle mode
     */
    public void toggleFragment(@NonNull Fragment fragment,
            @NonNull String backstackId, boolean show) {
        // Does nothing when FragmentHelper reports the fragment as unusable.
        if (!FragmentUtils.isFragmentUsable(this))
            return;

        FragmentManager fm = getChildFragmentManager();

        // Note: The backstack ID must match the ID used to create for the fragment.
        if (isTopTag(backstackId)) {
            if (show) {
                fm.executePendingTransactions();
            }
            else {
                fm.popBackStack();
            }
        }
        else {
            // The fragment is not on top of the back stack, so use a transaction instead.
            if (fragment.isHidden() == show) {
                // Only a fragment whose visibility differs from the requested one gets a
                // transaction; otherwise it is left as is.
                FragmentTransaction transaction = fm
                        .beginTransaction();

                if (show) {
                    transaction.show(fragment).commit();
                }
                else {
                    transaction.hide(fragment).commit();
                }
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    public boolean isTopTag(String wantedTag) {
        // wantedTag must be non-null. Any other top tag, including none, yields false.
        return wantedTag.equals(FragmentStackUtils.getTopTag(getChildFragmentManager()));
    }

    /**
     * Shows a dialog unless a fragment with the same tag has already been added.
     *
     * @param dialog the dialog to add
     * @param tag    the dialog tag
     */
    public void showDialog(@NonNull BaseDialogFragment dialog, @Nullable String tag) {
        if (!FragmentUtils.isFragmentUsable(this))
            return;

        // A null tag skips the duplicate check, so untagged dialogs can be shown more than once.
        if (tag != null && getChildFragmentManager().findFragmentByTag(tag) != null)
            return;

        dialog.show(getChildFragmentManager(), tag);
    }

    /**
     * Dismisses an existing dialog.
     * @param tag the dialog's tag
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean dismissDialog(@NonNull String tag) {
        // findDialog returns only a dialog that is showing and not being removed, so a dialog that
        // is added but not yet shown yields false here.
        DialogFragment dialog = findDialog(tag);
        if (dialog == null) {
            return false;
        }

        dialog.dismiss();

        return true;
    }

    /**
     * Injects the fields of the fragment and its superclasses that are annotated with {@link Delegate}.
     *
     * @param host     the host
     * @param consumer the consumer
     * @param fields   fields that were injected
     */
    public static void wireDelegates(Context host, Fragment consumer, List<Field> fields) {
        // Walks from the concrete class up through every superclass, so fields declared in
        // BaseFragment, such as host, are injected too.
        for (Class<?> clazz = consumer.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            Field[] consumerFields = clazz.getDeclaredFields();
            if (consumerFields.length > 0) {
                for (Field field : consumerFields) {
                    Delegate annotationType = field.getAnnotation(Delegate.class);
                    if (annotationType != null) {
                        Class<?> type = field.getType();
                        String message = "%s must implement " + type.toString();
                        switch (annotationType.delegation()) {
                            // DIRECT tries only the first available source, in the order target
                            // fragment, parent fragment, activity. A type mismatch on that source
                            // does not fall through to the next one.
                            case DIRECT:
                                if (consumer.getTargetFragment() != null) {
                                    if (!assignDelegate(type, consumer.getTargetFragment(), field, consumer, fields) && annotationType.mandatory()) {
                                        throw new ClassCastException(String.format(message, consumer.getTargetFragment().toString()));
                                    }
                                }
                                else if (consumer.getParentFragment() != null) {
                                    if (!assignDelegate(type, consumer.getParentFragment(), field, consumer, fields) && annotationType.mandatory()) {
                                        throw new ClassCastException(String.format(message, consumer.getParentFragment().toString()));
                                    }
                                }
                                else if (!assignDelegate(type, host, field, consumer, fields) && annotationType.mandatory()) {
                                    throw new ClassCastException(String.format(message, host.toString()));
                                }
                                break;
                            // A missing or non-matching source throws only when the field is
                            // mandatory; otherwise the field keeps its current value.
                            case TARGET_FRAGMENT:
                                if (!(consumer.getTargetFragment() != null && assignDelegate(type, consumer.getTargetFragment(), field, consumer, fields)) && annotationType.mandatory()) {
                                    throw new ClassCastException(String.format(message, String.valueOf(consumer.getTargetFragment())));
                                }
                                break;
                            case PARENT_FRAGMENT:
                                if (!(consumer.getParentFragment() != null && assignDelegate(type, consumer.getParentFragment(), field, consumer, fields)) && annotationType.mandatory()) {
                                    throw new ClassCastException(String.format(message, String.valueOf(consumer.getParentFragment())));
                                }
                                break;
                            case ACTIVITY:
                                if (!assignDelegate(type, host, field, consumer, fields) && annotationType.mandatory()) {
                                    throw new ClassCastException(String.format(message, host.toString()));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches a field's type to a provided value and injects the field if they do.
     *
     * @param type     the type of the field (must be assignable by <code>provider</code>)
     * @param provider the delegate
     * @param field    the field to receive the delegate
     * @param consumer the fragment to inject into
     * @param fields   fields that were injected
     * @return true if they match and field was injected
     */
    public static boolean assignDelegate(Class<?> type, Object provider, Field field, Fragment consumer, List<Field> fields) {
        try {
            // The provider must be an instance of the field's type. setAccessible is needed
            // because annotated fields may be private.
            if (type.isAssignableFrom(provider.getClass())) {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                field.set(consumer, provider);
                // Appended on every successful injection, so repeated attaches add the field
                // again. Clearing it twice is harmless.
                fields.add(field);

                return true;
            }
        }
        catch (IllegalAccessException e) {
            // An access failure is only printed and reported as false, which a mandatory field
            // then turns into a ClassCastException.
            e.printStackTrace();
        }

        return false;
    }

    public static void clearDelegates(Fragment consumer, List<Field> fields) {
        for (Field field : fields) {
            try {
                // Relies on the accessibility already set in assignDelegate.
                field.set(consumer, null);
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns info about a single dialog identified by tag.<br>
     * Caveat: This currently does not work with fragments/dialogs created in a par-ent/child style.
     *
     * @param dialogTag the dialog's tag
     * @return the single dialog, otherwise null
     */
    public final DialogFragment findDialog(@NonNull String dialogTag) {
        if (!FragmentUtils.isFragmentUsable(this))
            return null;

        Fragment fragment = getChildFragmentManager().findFragmentByTag(dialogTag);
        // won't work with parent/child fragments
        if (!(fragment instanceof DialogFragment)) {
            return null;
        }
        else {
            DialogFragment dialog = (DialogFragment) fragment;

            // Counts only a dialog that is currently showing and not being removed.
            if (dialog.getDialog() != null && dialog.getDialog().isShowing() && !dialog.isRemoving()) {
                return dialog;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Returns true if a dialog is showing that was registered by calling showDialog()
     * Caveat: This currently does not work with fragments/dialogs created in a par-ent/child style.
     *
     * @param backstackId the dialog's tag, or null if all dialogs should be checked
     * @return true if the matching dialog is visible, false if it is not found
     */
    public boolean isDialogShowing(@Nullable String backstackId) {
        // null means "any dialog".
        if (backstackId == null) {
            return isAnyDialogShowing();
        }
        else {
            return findDialog(backstackId) != null;
        }
    }

    /**
     * Returns true if any dialog is showing that was registered by calling showDialog()
     * Caveat: This currently does not work with fragments/dialogs created in a par-ent/child style.
     *
     * @return true if the any dialog is visible, false if none is found
     */
    public boolean isAnyDialogShowing() {
        if (!FragmentUtils.isFragmentUsable(this))
            return false;

        // Only BaseDialogFragment instances count here, while findDialog accepts any
        // DialogFragment.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseDialogFragment) {
                BaseDialogFragment dialog = (BaseDialogFragment) fragment;

                if (dialog.getDialog() != null && dialog.getDialog().isShowing() && !dialog.isRemoving()) {
                    return true;
                }
            }
        }

        return false;
    }

    // -------------------------------------------------------------------------------------------------

    /**
     * A lifecycle owner whose lifecycle is driven manually by {@link BaseFragment}.
     */
    public static class FragmentLifecycleOwner implements LifecycleOwner {
        public final LifecycleRegistry lifecycleRegistry;

        FragmentLifecycleOwner() {
            lifecycleRegistry = new LifecycleRegistry(this);
        }

        @NonNull
        @Override
        public LifecycleRegistry getLifecycle() {
            return lifecycleRegistry;
        }
    }

    /**
     * Marks a field to be injected with a delegate from the activity or a related fragment.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Delegate {
        enum DelegateType {
            DIRECT,
            TARGET_FRAGMENT,
            PARENT_FRAGMENT,
            ACTIVITY,
        }

        // Fields annotated without arguments use DIRECT and are optional.
        DelegateType delegation() default DelegateType.DIRECT;

        /**
         * If marked as mandatory, a delegate must be implemented in any way, otherwise an exception will be thrown.
         */
        boolean mandatory() default false;
    }

    /**
     * Returns the host activity API injected on attach.
     *
     * @return the host activity API
     */
    public HostActivityApi getHostApi() {
        return host;
    }

    /** Whether this screen keeps the map from going fullscreen under a clear status bar. */
    public boolean isLocked() {
        return false;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    // The host, the view lifecycle owner and the SDK under the names the screens use.
    public HostActivityApi getFragmentHost() { return host; }
    public HostActivityApi getNavigator() { return host; }
    public HostActivityApi navigator() { return host; }
    public HostActivityApi getModuleHost() { return host; }
    public HostActivityApi moduleHost() { return host; }
    public HostActivityApi getNavigationHost() { return host; }
    public LifecycleOwner getSafeViewLifecycleOwner() { return lifecycleOwner; }
    public LifecycleOwner getObserverLifecycleOwner() { return lifecycleOwner; }
    public LifecycleOwner observerLifecycleOwner() { return lifecycleOwner; }

    private OAX oax;

    public OAX getOax() {
        if (oax == null) oax = new OAX(requireContext());
        return oax;
    }
    public OAX oax() { return getOax(); }
    public OAX getSdk() { return getOax(); }
    public OAX getOpenApi() { return getOax(); }

    public Lifecycle getLifecycleRegistry() {
        return lifecycleOwner.getLifecycle();
    }
}
