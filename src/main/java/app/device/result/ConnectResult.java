package app.device.result;

/**
 * Outcome of one device or phone connection step: success, or an error with its code.
 */
public class ConnectResult {
    private final boolean error;
    private final String message;

    public ConnectResult() {
        this(false, null);
    }

    public ConnectResult(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean hasError() {
        return error;
    }

    public boolean isSuccess() {
        return !error;
    }

    public String getMessage() {
        return message;
    }
}
