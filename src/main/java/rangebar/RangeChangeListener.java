package rangebar;

import com.zendelix.framework.views.rangebar.RangeBar;

/**
 * {@link RangeBar}-Instances deliver their events to concrete implementations of this interface.
 */
public interface RangeChangeListener {

    /**
     * Invoked when the range of the bar changes.
     * @param bar instance of {@link RangeBar} which changed values
     * @param leftIndex index of the left slider
     * @param rightIndex index of the right slider
     */
    void onRangeChanged(RangeBar bar, int leftIndex, int rightIndex);
}
