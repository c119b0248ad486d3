/*
 * Builds and controls a profiler and allows at most one started instance per class loader. The
 * Builder splits settings between profiler parameters, final parameters and a CodeGuru client
 * builder, wiring one ErrorsMetadata into both the client and final parameters. start asks for a
 * new ProfilingCommand and schedules it only after this instance claims the static active slot
 * under the Profiler.class lock. stop, under the same lock, stops and clears the command and frees
 * the slot only when called on the active instance. isRunning and isProfiling read the current
 * command and report false when there is none.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.util.function.BiFunction;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

public class Profiler extends ProfilingCommandAccessor implements IProfiler {
    private final static Logger LOG = Logger.getLogger(Profiler.class.getName());

    /**
     * The single started profiler; read and written only while holding the Profiler.class lock.
     */
    private static Profiler singletonActiveProfiler;

    private final ProfilerParametersMerger parametersMerger;
    private final ProfilerParameters parameters;
    private final ProfilerFinalParameters profilerFinalParameters;

    /**
     * The package-level all-args constructor lets package code supply a different client builder
     * and a different constructor function in place of Profiler::new.
     */
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    public static class Builder {
        private final ProfilerParameters.ProfilerParametersBuilder parametersBuilder = ProfilerParameters.builder();
        private final ProfilerFinalParameters.ProfilerFinalParametersBuilder finalParametersBuilder =
                ProfilerFinalParameters.builder();
        private final CodeGuruProfilerSDKClientProvider.CodeGuruProfilerSDKClientProviderBuilder codeGuruClientBuilder;
        private final BiFunction<ProfilerParameters, ProfilerFinalParameters, Profiler> constructor;
        /**
         * One instance is shared so errors from the client and from the running profiler land in
         * the same metadata.
         */
        private final ErrorsMetadata errorsMetadata = new ErrorsMetadata();

        public Builder() {
            this(CodeGuruProfilerSDKClientProvider.builder(), Profiler::new);
            // The delegated this(...) call has set codeGuruClientBuilder by now, so wiring it into
            // the final parameters here is safe.
            codeGuruClientBuilder.errorsMetadata(errorsMetadata);
            finalParametersBuilder
                    .errorsMetadata(errorsMetadata)
                    .codeGuruClientBuilder(codeGuruClientBuilder);
        }

        public Builder awsCredentialsProvider(AwsCredentialsProvider awsCredentialsProvider) {
            codeGuruClientBuilder.awsCredentialsProvider(awsCredentialsProvider);
            return this;
        }

        public Builder awsRegionToReportTo(Region awsRegion) {
            codeGuruClientBuilder.awsRegion(awsRegion);
            return this;
        }

        public Builder enableFleetInfoLookup(boolean enableFleetInfoLookup) {
            finalParametersBuilder.enableFleetInfoLookup(enableFleetInfoLookup);
            return this;
        }

        public Builder profilingGroupName(String profilingGroupName) {
            parametersBuilder.profilingGroupName(profilingGroupName);
            // The name goes to both the profiler parameters and the client builder, which are
            // built separately.
            codeGuruClientBuilder.profilingGroupName(profilingGroupName);
            return this;
        }

        public Builder integrationModeStandalone() {
            parametersBuilder.integrationMode("-standalone");
            // Both parameter sets carry the mode string, so each sees the standalone setting.
            finalParametersBuilder.integrationMode("-standalone");
            return this;
        }

        public Builder withHeapSummary(boolean shouldEnableHeapSummary) {
            parametersBuilder.heapSummaryEnabled(shouldEnableHeapSummary);
            return this;
        }

        Builder withAllocationProfiling(boolean shouldEnableAllocationProfiling) {
            parametersBuilder.allocationProfilingEnabled(shouldEnableAllocationProfiling);
            return this;
        }

        public Profiler build() {
            // Each call builds fresh parameter objects from the builders' current state and passes
            // both to the constructor function.
            return constructor.apply(parametersBuilder.build(), finalParametersBuilder.build());
        }

        public String getProfilingGroupName() {
            return parametersBuilder.getProfilingGroupName();
        }

        public AwsCredentialsProvider getAwsCredentialProvider() {
            return codeGuruClientBuilder.getAwsCredentialsProvider();
        }

        public Region getAwsRegion() {
            return codeGuruClientBuilder.getAwsRegion();
        }
    }

    Profiler(final ProfilerParameters parameters, final ProfilerFinalParameters profilerFinalParameters) {
        // The merger gets the same ErrorsMetadata that the Builder shared with the client.
        parametersMerger = new ProfilerParametersMerger(parameters,profilerFinalParameters.getErrorsMetadata());
        this.parameters = parameters;
        this.profilerFinalParameters = profilerFinalParameters;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void start() {
        // Uses this class's own createNewProfilingCommand as the provider; the overload below
        // accepts a different provider.
        startWithProfilingCommand((parametersMerger, parameters, finalParameters) ->
                createNewProfilingCommand(parametersMerger, parameters, finalParameters));
    }

    @Override
    public void stop() {
        synchronized (Profiler.class) {
            // Calling stop on an instance that is not the active one does nothing, so it cannot
            // stop another profiler.
            if (singletonActiveProfiler == this) {
                getProfilingCommand().ifPresent(command -> {
                    LOG.info("Stopping the profiler!");
                    command.stopProfiling();
                    // Clears the stored command so isRunning and isProfiling report false
                    // afterwards.
                    setProfilingCommand(command, null);
                });
                // Frees the slot so another instance, or this one again, can start later.
                singletonActiveProfiler = null;
            }
        }
    }

    @Override
    public boolean isRunning() {
        // Reports false when no command has been set, for example before start or after stop.
        return getProfilingCommand().map(ProfilingCommands::isProfilingScheduled).orElse(false);
    }

    @Override
    public boolean isProfiling() {
        return getProfilingCommand().map(ProfilingCommands::isProfiling).orElse(false);
    }

    @Override
    ProfilingCommand createNewProfilingCommand(ProfilerParametersMerger parametersMerger,
                                               ProfilerParameters params,
                                               ProfilerFinalParameters finalParams) {
        return new ProfilingCommand(parametersMerger, params, finalParams);
    }

    @Override
    public void startWithProfilingCommand(TriFunction<ProfilerParametersMerger,
                                          ProfilerParameters,
                                          ProfilerFinalParameters,
                                          ProfilingCommands> profilingCommandProvider) {
        // Checked before taking the lock, so a profiler without a group name never claims the
        // active slot.
        if (parameters.getProfilingGroupName() == null) {
            LOG.info("Not starting the profiler as the profiling group name could not be determined automatically " +
                    "and no override was provided");
            return;
        }
        synchronized (Profiler.class) {
            // The first instance to get here becomes active; later calls from the same instance
            // pass the check below.
            if (singletonActiveProfiler == null) {
                singletonActiveProfiler = this;
            }
            if (singletonActiveProfiler != this) {
                LOG.info("Starting multiple instances of profiler agents is not allowed. Please validate the " +
                        "configuration of the profiler. If this is intentional, then stop the active profiler agent " +
                        "before starting a new one.");
                return;
            }
            final ProfilingCommands profilingCommand =
                    profilingCommandProvider.apply(parametersMerger, parameters, profilerFinalParameters);
            // Scheduling happens only when setProfilingCommand(null, ...) returns true, so a
            // repeated start on the active instance does not schedule a second command.
            if (setProfilingCommand(null, profilingCommand)) {
                LOG.info("Starting the profiler : " + parameters);
                profilingCommand.scheduleProfiling();
            }
        }
    }

    ProfilerParameters getParameters() {
        return this.parameters;
    }

    ProfilerFinalParameters getFinalParameters() {
        return this.profilerFinalParameters;
    }

    @Override
    public String toString() {
        return "Profiler{"
                + "profilingGroupName=" + parameters.getProfilingGroupName()
                + ", isRunning=" + isRunning()
                + ", isProfiling=" + isProfiling()
                + '}';
    }
}
