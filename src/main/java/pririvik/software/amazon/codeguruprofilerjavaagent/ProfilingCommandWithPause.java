package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.MetadataField;
import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInfo;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInstanceType;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lambda variant that pauses sampling between invocations. In non-standalone mode it also tracks
 * paused wall time so the reported active duration excludes idle time.
 */
class ProfilingCommandWithPause extends ProfilingCommand {

    private static final Logger LOG = Logger.getLogger(ProfilingCommandWithPause.class.getName());

    private final ProfilerParametersMerger parametersMerger;
    private final String agentId;
    private final boolean isStandAloneMode;
    private Instant lastResumeTime;
    private Instant lastPauseTime;
    /**
     * Stays null until the first profile starts; until then the active duration is reported as
     * zero.
     */
    private Instant newReportStartTime = null;
    private Duration timeBeforeNextSample;
    private boolean isPaused;
    private Context context;
    private boolean isLambdaFirstRequest;
    /**
     * Reset by onNewProfileStart; starts at zero so a pause and resume before the first sample work.
     */
    private Duration pausedTime = Duration.ZERO;

    ProfilingCommandWithPause(ProfilerParametersMerger parametersMerger,
                              ProfilerParameters parameters,
                              ProfilerFinalParameters profilerFinalParameters) {
        super(parametersMerger, parameters, profilerFinalParameters);
        this.parametersMerger = parametersMerger;
        lastResumeTime = Instant.now();
        timeBeforeNextSample = parameters.getSamplingInterval();
        agentId = UUID.randomUUID().toString();
        isLambdaFirstRequest = true;
        // In standalone mode, pause timestamps are not kept and durations are derived from the
        // sample count instead.
        isStandAloneMode = "-standalone".equals(getParameters().getIntegrationMode());
    }

    @Override
    protected void onNewProfileStart(final Instant now) {
        pausedTime  = Duration.ZERO;
        newReportStartTime = now;
    }

    @Override
    protected Optional<AgentConfiguration> callConfigureAgent() {
        // Cleared by the first resumeProfiling call, so only calls made before any invocation use
        // the default configuration.
        if (isLambdaFirstRequest) {
            // First invocation of this Lambda sandbox: skip the configureAgent call
            // and use the default agent configuration.
            LOG.info("First invocation of this Lambda sandbox, using default agent configuration.");
        } else {
            Map<String, String> configureAgentMetadata = getConfigureAgentMetadata();
            LOG.info(String.format("Agent metadata for configure agent call : %s", configureAgentMetadata));
            Optional<AgentConfiguration> newAgentConfig = profilerFinalParameters.
                    getAgentOrchestrator().configureAgent(configureAgentMetadata);
            if (newAgentConfig.isPresent()) {
                return newAgentConfig;
            } else {
                // A failed configure call falls through to an empty result, the same as the
                // first-request case.
                notifyFailedAgentConfig();
            }
        }
        return Optional.empty();
    }

    @Override
    protected ProfilerParameters buildProfilerParameters(AgentConfiguration agentConfiguration) {
        return parametersMerger.buildLambdaProfilerParameters(agentConfiguration, context);
    }

    @Override
    protected boolean shouldIgnoreResourceNotFoundException() {
        // Always ignore ResourceNotFoundExceptions for Lambda.
        return true;
    }

    /**
     * A noop if profiling was never started or has terminated.
     */
    void pauseProfiling() {
        // Order matters: the remaining delay is computed before the task is cancelled, so resume
        // can continue the same cadence.
        if (isProfiling()) {
            isPaused = true;
            computeTimeBeforeNextSample();
            cancelTaskInExecutor();
            memoryProfiler.notImplementedPause();
            lastPauseTime = isStandAloneMode ? null : Instant.now();
        }
    }

    /**
     * Resumes paused sampling, or schedules profiling if it is not running yet.
     */
    void resumeProfiling(Context context) {
        this.context = context;
        // Set before scheduling so configure calls made from now on send real metadata.
        isLambdaFirstRequest = false;
        if (isProfiling()) {
            if (isPaused) {
                scheduleTaskInExecutor(timeBeforeNextSample, getParameters().getSamplingInterval());
                memoryProfiler.notImplementedResume();
                lastResumeTime = Instant.now();
                if (!isStandAloneMode) {
                    // Requires lastPauseTime, which is non-null here because standalone mode is
                    // excluded.
                    pausedTime = pausedTime.plus(Duration.between(lastPauseTime, lastResumeTime));
                }
                isPaused = false;
            }
        } else {
            scheduleProfiling();
        }
    }

    boolean isSamplingPaused() {
        return isPaused;
    }

    @Override
    protected Duration getActiveDurationSinceLastReport(Instant now) {
        if (newReportStartTime == null) {
            return Duration.ZERO;
        }

        if (!isStandAloneMode) {
            Duration paused = pausedTime;
            if (isPaused && lastPauseTime != null) {
                // Counts the ongoing pause up to now without storing it: the resume adds the whole
                // pause to pausedTime itself.
                paused = paused.plus(Duration.between(lastPauseTime, now));
            }
            return Duration.between(newReportStartTime, now).minus(paused);
        } else  {
            // For example, a 1 s interval with 30 samples gives 30 s of active time.
            return getParameters().getSamplingInterval().multipliedBy(getNumberOfTimesSampled());
        }
    }

    private void computeTimeBeforeNextSample() {
        Duration samplingInterval = getParameters().getSamplingInterval();
        if (!isStandAloneMode) {
            // Last sample time is used for better estimating the time before next sample.
            // However, it isn't always the case that samples are taken during an invocation.
            // In that case, last sample time would be from a previous invocation (already paused)
            // or non existent (0 invocations recorded in previous minute), which would cause
            // timeBeforeNextSample to be negative if -[now - lastSampleTime] is blindly applied
            // (i.e. [samplingInterval - elapsed time] > samplingInterval). Therefore to accomodate
            // for this case, we treat it the same way using last resume time if that's the case
            // (either due to paused or nonexistance of a sample).
            Instant now = Instant.now();
            Instant lastSampleTime = getLastSampleTime();
            if (lastSampleTime != null && !lastSampleTime.isBefore(lastResumeTime)) {
                // The last sample falls within this invocation. For example, a 1 s interval with
                // the last sample 300 ms ago gives 700 ms.
                timeBeforeNextSample = samplingInterval.minus(Duration.between(lastSampleTime, now));
            } else {
                // No sample since resume, so the elapsed invocation time is subtracted from the
                // previously remaining delay; the result can reach zero or go negative.
                timeBeforeNextSample = timeBeforeNextSample.minus(Duration.between(lastResumeTime, now));
            }
        } else {
            // randomize the sleep time to introduce randomness in sampling time between invocations
            long randomSamplingInterval = ThreadLocalRandom.current().nextLong(1, samplingInterval.toMillis() + 1);
            timeBeforeNextSample = Duration.ofMillis(randomSamplingInterval);
        }
    }

    private Map<String, String> getConfigureAgentMetadata() {
        Map<String, String> configureAgentMetadata = new HashMap<>();
        // Any failure is recorded but still returns whatever fields were added before it.
        try {
            configureAgentMetadata.put(MetadataField.AGENT_ID.toString(), agentId);
            configureAgentMetadata.put(MetadataField.COMPUTE_PLATFORM.toString(),
                    FleetInstanceType.AWSLambda.name());
            getRuntimeVersion().ifPresent(runtimeVersion -> configureAgentMetadata.put(
                    MetadataField.EXECUTION_ENVIRONMENT.toString(), runtimeVersion));
            getPreviousExecutionTimeInMilliseconds().ifPresent(previousExecutionTime -> configureAgentMetadata.put(
                    MetadataField.LAMBDA_PREVIOUS_EXECUTION_TIME_IN_MILLISECONDS.toString(),
                    String.valueOf(previousExecutionTime)));
            if (context != null) {
                configureAgentMetadata.put(MetadataField.LAMBDA_FUNCTION_ARN.toString(),
                        context.getInvokedFunctionArn());
                configureAgentMetadata.put(MetadataField.LAMBDA_MEMORY_LIMIT_IN_MB.toString(),
                        String.valueOf(context.getMemoryLimitInMB()));
                configureAgentMetadata.put(MetadataField.AWS_REQUEST_ID.toString(),
                        context.getAwsRequestId());
                configureAgentMetadata.put(MetadataField.LAMBDA_REMAINING_TIME_IN_MILLISECONDS.toString(),
                        String.valueOf(context.getRemainingTimeInMillis()));
            }
        } catch (Exception e) {
            getErrorsMetadata().recordProfiling(LOG, Level.INFO, "Exception thrown while generating configure " +
                    "agent metadata" + e, e);
        }
        return configureAgentMetadata;
    }

    private Optional<String> getRuntimeVersion() {
        return profilerFinalParameters.getAgentMetadata().getRuntimeVersion() != null ?
                Optional.of(profilerFinalParameters.getAgentMetadata().getRuntimeVersion()) : Optional.empty();
    }

    private Optional<Long> getPreviousExecutionTimeInMilliseconds() {
        return lastPauseTime != null && lastResumeTime != null ?
                Optional.of(Duration.between(lastResumeTime, lastPauseTime).abs().toMillis()) : Optional.empty();
    }

    @Override
    protected boolean isFleetTypeIncorrect() {
        FleetInstanceType fleetType = profilerFinalParameters.getAgentMetadata().getFleetInfo()
                .map(FleetInfo::getFleetInstanceType).orElse(FleetInstanceType.Unknown);
        // An absent fleet info is treated as Unknown and therefore stops profiling.
        if (!FleetInstanceType.AWSLambda.equals(fleetType)) {
            LOG.info("CodeGuru Profiler agent was found to be running on a compute platform other than "
                            + "AWS Lambda. Profiling will be terminated. Please refer to CodeGuru Profiler's "
                            + "documentation to learn more about how to profile AWS Lambda functions");
            return true;
        }
        return false;
    }

}
