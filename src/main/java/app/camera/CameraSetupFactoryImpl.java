/*
 * Creates a device-setup wrapper for each requested camera ID. Every wrapper shares the one
 * CameraManager that is looked up from the context at construction.
 */
package app.camera;

import android.content.Context;
import android.hardware.camera2.CameraManager;

class CameraSetupFactoryImpl implements CameraSetupFactory {
    private final CameraManager cameraManager;

    CameraSetupFactoryImpl(Context context) {
        cameraManager = context.getSystemService(CameraManager.class);
    }

    @Override
    public CameraSetup create(String cameraId) {
        return new CameraDeviceSetupWrapper(cameraManager, cameraId);
    }
}
