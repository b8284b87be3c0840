package app.ahelp;

/**
 * Thrown by AHelp.getInstance() when AHelp.Builder.build() has not run yet.
 */
public class InitialException extends RuntimeException {
    /**
     * Unchecked, so callers need no throws clause.
     */
    public InitialException(String message) {
        super(message);
    }
}
