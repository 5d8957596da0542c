/*
 * Builds a CameraSetup for one camera identified by string.
 */
package app.camera;

public interface CameraSetupFactory {
    CameraSetup create(String cameraId);
}
