/*
 * Defines two string error codes as static fields: NOT_CONNECTED and INTERNAL.
 */
package app.wifi;

public abstract class ErrorCodes {

    public static String errorNotConnected = "NOT_CONNECTED", errorInternal = "INTERNAL";
}
