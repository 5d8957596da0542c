package camera.surface;

import A.G0_2;
import A.U_2;

import android.media.MediaCodec;

import androidx.camera.core.internal.compat.quirk.DeviceQuirks;
import androidx.camera.core.internal.compat.quirk.SurfaceOrderQuirk;

import java.util.Collections;
import java.util.List;

import w.E_2;

public class SurfaceOrderSorter {

    private final boolean hasSurfaceOrderQuirk;

    public SurfaceOrderSorter() {
        // The quirk is looked up once, and sort() relies on this cached result.
        hasSurfaceOrderQuirk = DeviceQuirks.get(SurfaceOrderQuirk.class) != null;
    }

    public void sort(List<G0_2.e_2> configurations) {
        // Without the quirk, the list keeps the order it was given.
        if (!hasSurfaceOrderQuirk) {
            return;
        }

        // Collections.sort is stable, so equal priorities keep their order. E_2 and J.a_2 surfaces
        // sort first (0), others next (1), MediaCodec last (2).
        Collections.sort(configurations, (a, b) -> compareByPriority(a, b));
    }

    private int compareByPriority(G0_2.e_2 a, G0_2.e_2 b) {
        // Priorities are only 0 to 2, so this subtraction cannot overflow.
        return getPriority(a.f()) - getPriority(b.f());
    }

    private int getPriority(U_2 deferrableSurface) {
        if (deferrableSurface.f() == MediaCodec.class) return 2;
        if (deferrableSurface.f() == E_2.class || deferrableSurface.f() == J.a_2.class) return 0;
        return 1;
    }
}
