/**
 * Prints an exception that was caught, with the place it was caught.
 */
public final class Debug {
    /**
     * Prints only the exception's toString to standard error, without a stack trace.
     */
    public static void logError(Exception e, String where) {
        System.err.println("Error in " + where + ": " + e);
    }
}
