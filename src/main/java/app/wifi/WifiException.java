/*
 * Declares a checked exception type with no fields or extra constructors.
 */
package app.wifi;

public class WifiException extends Exception {
}
