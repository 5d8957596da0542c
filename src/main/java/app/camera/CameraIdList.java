/*
 * Holds a list of camera IDs as a CameraSetup, keeping the given reference.
 */
package app.camera;

import java.util.List;

final class CameraIdList implements CameraSetup {
    private final List cameraIds;

    CameraIdList(List cameraIds) {
        this.cameraIds = cameraIds;
    }
}
