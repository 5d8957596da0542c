package app.camera;

/**
 * What CameraSetupFactory builds for one camera ID.
 */
public interface CameraSetup {
}
