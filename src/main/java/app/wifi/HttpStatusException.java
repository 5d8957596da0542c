package app.wifi;

/**
 * Класс исключения для HTTP.
 */
public class HttpStatusException extends Exception {
}
