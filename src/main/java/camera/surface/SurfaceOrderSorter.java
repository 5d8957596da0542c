/*
 * Reorders a session's output configurations, but only on devices where DeviceQuirks reports
 * SurfaceOrderQuirk. On every other device sort leaves the list as it is. The quirk lookup runs
 * once in the constructor and its result is kept in a field. sort changes the caller's list in
 * place. The comparator ranks each output by the container class of its surface.
 */
package camera.surface;

import android.media.MediaCodec;

import androidx.camera.core.Preview;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.internal.compat.quirk.DeviceQuirks;
import androidx.camera.core.internal.compat.quirk.SurfaceOrderQuirk;
import androidx.camera.core.streamsharing.StreamSharing;

import java.util.Collections;
import java.util.List;

public class SurfaceOrderSorter {

    private final boolean hasSurfaceOrderQuirk;

    public SurfaceOrderSorter() {
        hasSurfaceOrderQuirk = DeviceQuirks.get(SurfaceOrderQuirk.class) != null;
    }

    public void sort(List<SessionConfig.OutputConfig> configurations) {
        if (!hasSurfaceOrderQuirk) {
            return;
        }

        // Collections.sort is stable, so equal priorities keep their order. Preview and
        // StreamSharing surfaces sort first (0), others next (1), MediaCodec last (2).
        Collections.sort(configurations, (a, b) -> compareByPriority(a, b));
    }

    private int compareByPriority(SessionConfig.OutputConfig a, SessionConfig.OutputConfig b) {
        // Priorities are only 0, 1 or 2, so the difference stays within -2 to 2. For example, a
        // MediaCodec output compared with a Preview output gives 2 - 0 = 2, which places the
        // MediaCodec output after it.
        return getPriority(a.getSurface()) - getPriority(b.getSurface());
    }

    private int getPriority(DeferrableSurface deferrableSurface) {
        if (deferrableSurface.getContainerClass() == MediaCodec.class) return 2;
        if (deferrableSurface.getContainerClass() == Preview.class || deferrableSurface.getContainerClass() == StreamSharing.class) return 0;
        // Any container class other than the three named ones gets the middle rank.
        return 1;
    }
}
