/*
 * Unchecked exception for reporter setup failures, carrying a message and optionally the
 * underlying cause.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

public class ReporterInitializationException extends RuntimeException {
    public ReporterInitializationException(String message , Throwable cause) {
        super(message, cause);
    }

    public ReporterInitializationException(String message) {
        super(message);
    }
}
