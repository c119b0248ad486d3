// Stand-in for the profiling service's error for a missing profiling group.
package pririvik.software.amazon.awssdk.services.codeguruprofiler.model;

/**
 * Extends RuntimeException directly, not the SDK's service exception hierarchy.
 */
public class ResourceNotFoundException extends RuntimeException {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
