/*
 * Wraps the camera device-setup object for one camera ID so it can be used as a CameraSetup. A
 * CameraAccessException from the lookup leaves the constructor unchecked, through sneakyThrow.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

class CameraDeviceSetupWrapper implements CameraSetup {
    private final CameraDevice.CameraDeviceSetup deviceSetup;

    CameraDeviceSetupWrapper(CameraManager cameraManager, String cameraId) {
        try {
            deviceSetup = cameraManager.getCameraDeviceSetup(cameraId);
        } catch (CameraAccessException e) {
            // The "throw" keyword here makes the catch branch end abruptly, so the final field
            // counts as definitely assigned. The helper itself never returns.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked because of erasure, so the original checked exception is
        // thrown unchanged.
        throw (T) thrown;
    }
}
