/*
 * Reads one variable through System.getenv, giving null when it is unset.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

/**
 * For accessing environment variables.
 */
public class EnvironmentReader {
    public String get(final String variableName) {
        return System.getenv(variableName);
    }
}
