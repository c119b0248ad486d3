/*
 * Holds the current ProfilingCommands in an AtomicReference. Readers get it as an Optional, and
 * writers replace it only by compare-and-set against the value they expect, so two racing starts
 * cannot both install a command. Subclasses define how a command is made and how starting uses a
 * supplied command factory.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the active profiling command; null while none is active.
 */
abstract class ProfilingCommandAccessor {
    private final AtomicReference<ProfilingCommands> profilingCommand = new AtomicReference<>();

    Optional<ProfilingCommands> getProfilingCommand() {
        return Optional.ofNullable(profilingCommand.get());
    }

    /**
     * Returns false when the held value is not the expected one, for example when another thread
     * installed a command first. Passing null as expected claims an empty slot.
     */
    boolean setProfilingCommand(ProfilingCommands expected, ProfilingCommands newCommand) {
        return profilingCommand.compareAndSet(expected, newCommand);
    }

    abstract ProfilingCommand createNewProfilingCommand(ProfilerParametersMerger parametersMerger,
                                                        ProfilerParameters params,
                                                        ProfilerFinalParameters finalParams);

    public abstract void startWithProfilingCommand(TriFunction<ProfilerParametersMerger,
                                                   ProfilerParameters,
                                                   ProfilerFinalParameters,
                                                   ProfilingCommands> profilingCommandProvider);
}
