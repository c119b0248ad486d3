/*
 * A Profiler whose command is a ProfilingCommandWithPause. resume() starts the profiler on its
 * first call and then passes the invocation context to the command. pause() tells the command to
 * stop sampling, and both need a command to exist. The Builder shares one ErrorsMetadata between
 * the client provider and the final parameters, and sends the group name to both the parameters
 * and the client builder.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.awssdk.regions.Region;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.ComputePlatform;
import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

/**
 * Lambda profiler: started by the first invocation, then sampling only while an invocation runs.
 */
public class ProfilerWithPause extends Profiler implements PausableProfiler {

    /**
     * Like Profiler.Builder, with the AWSLambda compute platform and the invocation context.
     */
    public static class Builder {
        private final ProfilerParameters.ProfilerParametersBuilder parametersBuilder = ProfilerParameters.builder();
        /**
         * One ErrorsMetadata instance is shared, so service-call and metadata-lookup errors are
         * counted in one place. Calling build() twice gives profilers that share it and the client
         * builder.
         */
        private final ErrorsMetadata errorsMetadata = new ErrorsMetadata();
        private final CodeGuruProfilerSDKClientProvider.CodeGuruProfilerSDKClientProviderBuilder codeGuruClientBuilder =
                CodeGuruProfilerSDKClientProvider.builder()
                        .errorsMetadata(errorsMetadata);
        private final ProfilerFinalParameters.ProfilerFinalParametersBuilder finalParametersBuilder =
                ProfilerFinalParameters.builder()
                        .errorsMetadata(errorsMetadata)
                        .codeGuruClientBuilder(codeGuruClientBuilder)
                        .computePlatform(ComputePlatform.AWS_LAMBDA.toString());

        /**
         * The name goes to both builders: the parameters carry it, and the client builder uses it
         * for every service call.
         */
        public Builder profilingGroupName(String profilingGroupName) {
            parametersBuilder.profilingGroupName(profilingGroupName);
            codeGuruClientBuilder.profilingGroupName(profilingGroupName);
            return this;
        }

        /**
         * Only the client builder takes the region; the parameters hold none.
         */
        public Builder awsRegionToReportTo(Region awsRegion) {
            codeGuruClientBuilder.awsRegion(awsRegion);
            return this;
        }

        public Builder context(Context context) {
            finalParametersBuilder.context(context);
            return this;
        }

        public Builder withHeapSummary(Boolean shouldEnableHeapSummary) {
            parametersBuilder.heapSummaryEnabled(shouldEnableHeapSummary);
            return this;
        }

        public Builder environmentReader(EnvironmentReader environmentReader) {
            finalParametersBuilder.environmentReader(environmentReader);
            return this;
        }

        public ProfilerWithPause build() {
            // No service client is built here. ProfilerFinalParameters builds it lazily from
            // codeGuruClientBuilder the first time the orchestrator is used.
            return new ProfilerWithPause(parametersBuilder.build(), finalParametersBuilder.build());
        }
    }

    ProfilerWithPause(final ProfilerParameters parameters, final ProfilerFinalParameters profilerFinalParameters) {
        super(parameters, profilerFinalParameters);
    }

    @Override
    ProfilingCommand createNewProfilingCommand(ProfilerParametersMerger parametersMerger,
                                               ProfilerParameters params,
                                               ProfilerFinalParameters finalParams) {
        // getCommand and isSamplingPaused cast the held command to ProfilingCommandWithPause,
        // which this factory supplies.
        return new ProfilingCommandWithPause(parametersMerger, params, finalParams);
    }

    @Override
    public void resume(Context context) {
        // Only the first resume starts the profiler; later calls find a command already held and
        // go straight to resuming.
        if (getProfilingCommand().isEmpty()) {
            start();
        }
        // Throws when start was refused (no group name, another active profiler): the caller
        // then drops this profiler.
        getCommand().resumeProfiling(context);
    }

    @Override
    public void pause() {
        // With no command held, for example pause before any resume, this throws
        // IllegalStateException.
        getCommand().pauseProfiling();
    }

    @Override
    public boolean isSamplingPaused() {
        // With no command held this reports false instead of throwing, unlike pause and resume.
        return getProfilingCommand()
                .map(command -> ((ProfilingCommandWithPause) command).isSamplingPaused())
                .orElse(false);
    }

    /**
     * Shared by resume and pause. A missing command becomes an IllegalStateException.
     */
    private ProfilingCommandWithPause getCommand() {
        return (ProfilingCommandWithPause) getProfilingCommand()
                .orElseThrow(() -> new IllegalStateException("The profiler is not started"));
    }
}
