// Stand-in for the profiling service's profiling group description (no member is read).
package pririvik.software.amazon.awssdk.services.codeguruprofiler.model;

/**
 * Empty, unlike the SDK class's fields and builder.
 */
public class ProfilingGroupDescription {
}
