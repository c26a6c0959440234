package app.action;

/** Receives the actions (open gallery, follow, book, ...) that the parts of a detail screen request. */
public interface VerboseActionListener {

    void onActionRequested(OoiAction action);

    default void onAction(OoiAction action) { onActionRequested(action); }

    default void onActionSelected(OoiAction action) { onActionRequested(action); }

    default void onActionClicked(OoiAction action) { onActionRequested(action); }

    default void dispatchOoiAction(OoiAction action) { onActionRequested(action); }
}
