/*
 * Orders Size values by pixel area, ascending or descending as chosen in the constructor.
 */
package app.compat;

import android.util.Size;

import java.util.Comparator;

public final class SizeComparator implements Comparator<Size> {
    private boolean descending;

    public SizeComparator(boolean descending) {
        this.descending = descending;
    }

    public int compareArea(Size lhs, Size rhs) {
        // Width and height are widened to long before multiplying so that large sizes cannot
        // overflow int. For example, 1920x1080 against 1280x720 gives 2073600 - 921600, whose
        // signum is 1, or -1 when descending.
        long signedArea = ((long) lhs.getWidth() * lhs.getHeight()) - ((long) rhs.getWidth() * rhs.getHeight());
        return (int) (Long.signum(signedArea) * (this.descending ? -1 : 1));
    }

    @Override
    public int compare(Size lhs, Size rhs) {
        return compareArea(lhs, rhs);
    }
}
