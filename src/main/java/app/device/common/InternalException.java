package app.device.common;

/**
 * Checked exception for a device call that failed inside the device or its API; only its type
 * informs.
 */
public class InternalException extends Exception {
}
