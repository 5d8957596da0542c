package app.layout;

/**
 * Extra layout data that Settings carries; Settings.Builder passes none.
 */
public final class Extra {
}
