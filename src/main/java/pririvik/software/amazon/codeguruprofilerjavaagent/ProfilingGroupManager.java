package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.ProfilingGroupDescription;

import java.util.Optional;

/**
 * The result is empty when no group description is available.
 */
public interface ProfilingGroupManager {

    /**
     * Creates a new ProfilingGroup.
     *
     * @return the description of the created ProfilingGroup, if any.
     */
    Optional<ProfilingGroupDescription> createProfilingGroup();
}
