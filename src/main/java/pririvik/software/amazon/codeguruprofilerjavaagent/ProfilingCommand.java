/*
 * Runs standalone profiling through repeated startSampling calls. Each run checks the kill switch,
 * may refresh configuration, takes one all-thread sample, and flushes when the open profile is old
 * enough. A flush adds synthetic samples for garbage-collection time and the profiler's own
 * overhead, adds memory data, builds the Profile, and reports it through the orchestrator.
 * parameters and the two progress flags are volatile so other threads can read them. Subclasses
 * change behaviour through the protected hooks.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.MetadataField;
import pririvik.software.amazon.awssdk.services.codeguruprofiler.model.ResourceNotFoundException;
import pririvik.software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import pririvik.software.amazon.codeguruprofilerjavaagent.flightrecorder.MemoryProfiler;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.Profile;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileBuilder;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.StateEncodings;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInstanceType;

import java.lang.management.ThreadInfo;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The standalone profiling command. Each run on the profiler thread refreshes the agent configuration
 * when due, samples all threads into the current profile and reports it once the reporting interval
 * has passed.
 */
class ProfilingCommand extends ProfilingCommandExecutor {
    private static final Logger LOG = Logger.getLogger(ProfilingCommand.class.getName());
    /**
     * The encoding used for the synthetic GC and overhead samples, which are counted as running
     * time.
     */
    private static final int RUNNABLE_ENCODING = StateEncodings.getStateEncoding(Thread.State.RUNNABLE);
    /**
     * Synthetic frames from frame(). Each GC sample pairs GC_FRAME with a frame named after the
     * collector label, and overhead samples use OVERHEAD_FRAME alone.
     */
    private static final StackTraceElement GC_FRAME = frame("GC_Activity");
    private static final StackTraceElement OVERHEAD_FRAME = frame("Profiler_Overhead");

    protected final ProfilerFinalParameters profilerFinalParameters;
    private final ProfilerParametersMerger parametersMerger;
    private final ThreadSupport threadSupport = new JvmThreadSupport();
    private final GarbageCollectorMonitor gcMonitor;
    private final CpuTimeMonitor cpuTimeMonitor = new CpuTimeMonitor();
    /**
     * Set when the command is constructed and sent unchanged in every profile's debug info.
     */
    private final Instant agentStartTime = Instant.now();
    /**
     * Random for each command and sent as the agent id in every configure-agent call, so a new
     * command appears as a new agent.
     */
    private final String agentId = UUID.randomUUID().toString();

    /**
     * Volatile because applyParameters replaces it while isProfiling and getParameters may read it
     * from other threads.
     */
    private volatile ProfilerParameters parameters;
    /**
     * Null while no profile is open; the next sample opens one.
     */
    private ProfileBuilder profileBuilder;
    private Instant lastSampleTime;
    private long numberOfTimesSampled;
    /**
     * Stays null until the first run, and that null is how startSampling recognises the first run.
     */
    private Instant lastAgentConfigTime;
    private volatile boolean profileReportingInProgress;
    private volatile boolean agentConfigurationRefreshInProgress;

    ProfilingCommand(ProfilerParametersMerger parametersMerger,
                     ProfilerParameters parameters,
                     ProfilerFinalParameters profilerFinalParameters) {
        super(parameters);
        this.parametersMerger = parametersMerger;
        this.parameters = parameters;
        this.profilerFinalParameters = profilerFinalParameters;
        gcMonitor = new GarbageCollectorMonitor(profilerFinalParameters.getErrorsMetadata());
        // GC support is checked only when heap summary is on at construction, against the labels
        // the GC monitor knows.
        if (parameters.getHeapSummaryEnabled()) {
            MemoryProfiler.Companion.checkIfGcIsSupported(gcMonitor.getAllKnownLabels());
        }
    }

    @Override
    public void startSampling() {
        try {
            // Checked before anything else on every run. When the switch is on, the command stops
            // itself and takes no sample.
            if (killSwitch.isKillSwitchOn(false)) {
                asyncStopProfiling();
                return;
            }
            Instant now = Instant.now();
            boolean isFirstRun = lastAgentConfigTime == null;
            // With a five-minute period: a run at t=0 refreshes, a run at t=299 s skips, and a run
            // at t=300 s refreshes again. The time is stored before the call, so a failed refresh
            // still waits a full period.
            if (isFirstRun || !now.isBefore(lastAgentConfigTime.plus(parameters.getAgentConfigPeriod()))) {
                lastAgentConfigTime = now;
                // false means the group is missing and a stop was requested, so this run ends
                // without sampling.
                if (!refreshAgentConfiguration()) {
                    return;
                }
            }
            // Checked only on the first run, after the first configuration, so a subclass can stop
            // once for the wrong fleet type.
            if (isFirstRun && isFleetTypeIncorrect()) {
                asyncStopProfiling();
                return;
            }
            // While configuration has profiling off, runs keep refreshing configuration but take
            // no samples.
            if (!parameters.getShouldProfile()) {
                return;
            }
            sample(now);
            // sample() has just opened a profile if none was open. With a 5-minute interval and a
            // profile started at t=0, the run at t=300 s flushes and the next sample opens a new
            // profile.
            if (!now.isBefore(profileBuilder.getStart().plus(parameters.getReportingInterval()))) {
                flush(true);
            }
        } catch (RuntimeException e) {
            // Runtime failures are recorded and not rethrown, so one failed run does not throw out
            // of startSampling.
            getErrorsMetadata().recordProfiling(LOG, Level.INFO, "Profiler run failed: " + e, e);
        }
    }

    /**
     * @return false when profiling was stopped because the profiling group does not exist
     */
    private boolean refreshAgentConfiguration() {
        // The flag is cleared in finally, so it is false again whether the call returns normally,
        // returns early, or throws.
        agentConfigurationRefreshInProgress = true;
        try {
            // An empty Optional leaves the current parameters in place.
            callConfigureAgent().ifPresent(config -> applyParameters(buildProfilerParameters(config)));
            return true;
        } catch (ResourceNotFoundException e) {
            // A subclass may keep running when the group is missing; the base class never does.
            if (shouldIgnoreResourceNotFoundException()) {
                return true;
            }
            LOG.info("The profiling group was not found, stopping the profiler");
            asyncStopProfiling();
            return false;
        } finally {
            agentConfigurationRefreshInProgress = false;
        }
    }

    private void applyParameters(ProfilerParameters newParameters) {
        // The old interval is kept before the swap so a change can be detected.
        Duration oldSamplingInterval = parameters.getSamplingInterval();
        parameters = newParameters;
        if (!newParameters.getShouldProfile()) {
            // Reports what was sampled so far; no profile is opened until profiling is back on.
            flush(true);
        }
        Duration samplingInterval = newParameters.getSamplingInterval();
        // Rescheduling happens only when the interval actually changes, and the new interval is
        // passed as both arguments.
        if (!samplingInterval.equals(oldSamplingInterval)) {
            scheduleTaskInExecutor(samplingInterval, samplingInterval);
        }
    }

    private void sample(Instant now) {
        // The first sample with no open profile opens one, and CPU time and memory recording start
        // at that moment.
        if (profileBuilder == null) {
            profileBuilder = new ProfileBuilder(now, profilerFinalParameters.getAgentMetadata());
            onNewProfileStart(now);
            cpuTimeMonitor.start();
            memoryProfiler.startRecording();
        }
        // Dump time is charged to the overhead timer under dumpAllStackTraces, separately from
        // aggregation.
        ThreadDumpCollection threadDumps = overheadTimer.time(
                () -> threadSupport.dumpAllStackTraces(parameters.getMaxStackDepth()),
                Timer.ProfilingTimes.dumpAllStackTraces);
        // The profiler's own thread is skipped so its work is not counted as application time.
        long profilerThreadId = Thread.currentThread().getId();
        overheadTimer.time(() -> {
            for (ThreadInfo threadInfo : threadDumps.getThreadInfos()) {
                Thread.State state = threadInfo.getThreadState();
                StackTraceElement[] stack = threadInfo.getStackTrace();
                // Threads not yet started or already ended, threads with empty stacks, and the
                // profiler thread add nothing.
                if (state == Thread.State.NEW || state == Thread.State.TERMINATED || stack.length == 0
                        || threadInfo.getThreadId() == profilerThreadId) {
                    continue;
                }
                // A runnable thread whose top frame is native gets the native encoding, which
                // separates time in native code from other runnable time.
                int encoding = state == Thread.State.RUNNABLE && stack[0].isNativeMethod()
                        ? StateEncodings.getNativeStateEncoding() : StateEncodings.getStateEncoding(state);
                // Each remaining thread adds one sample with its whole stack.
                profileBuilder.getCallGraphBuilder().capture(encoding, 1, stack);
            }
        }, Timer.ProfilingTimes.aggregateThreadDumps);
        // Counts runs, not threads, so each run adds 1 however many threads were captured.
        // performFlush uses this count to scale GC time.
        numberOfTimesSampled++;
        lastSampleTime = now;
    }

    @Override
    void performFlush(boolean memoryRefresh) {
        // There is nothing to report when no profile is open, for example when a second flush
        // follows another with no sample between them.
        if (profileBuilder == null) {
            return;
        }
        Instant now = Instant.now();
        // The lambdas use this local because the field is cleared before reporting.
        ProfileBuilder builder = profileBuilder;
        overheadTimer.time(() -> {
            for (GarbageCollectorMonitor.GCTimeSpent gc : gcMonitor.pollAndReportDiff()) {
                // GC time since the last poll becomes samples, scaled by the number of samples
                // this profile took. Results of zero add nothing.
                int samples = ProfilingCommandUtils.convertGCTimeToSamples(gc, numberOfTimesSampled, 1.0);
                if (samples > 0) {
                    builder.getCallGraphBuilder().capture(RUNNABLE_ENCODING, samples, frame(gc.getLabel()), GC_FRAME);
                }
            }
        }, Timer.ProfilingTimes.captureGarbageCollection);
        overheadTimer.time(() -> {
            // The summed runProfiler time is turned into samples at the current sampling interval
            // and recorded under OVERHEAD_FRAME, so the profile shows what profiling cost.
            long overheadNanos = overheadTimer.getProfilingTimes()
                    .get(Timer.ProfilingTimes.runProfiler.name() + Timer.TIMINGS_SUFFIX).getSum();
            int samples = ProfilingCommandUtils.convertProfilingTimeToSamples(
                    overheadNanos, 1, parameters.getSamplingInterval().toMillis(), 1.0);
            if (samples > 0) {
                builder.getCallGraphBuilder().capture(RUNNABLE_ENCODING, samples, OVERHEAD_FRAME);
            }
        }, Timer.ProfilingTimes.captureProfilerProcessing);
        overheadTimer.time(() -> memoryProfiler.flush(builder), Timer.ProfilingTimes.flushMemoryProfiler);

        // Synthetic samples and memory data are added before build. The debug info carries the
        // error counts, the start time, and this profile's timings.
        Profile profile = builder.build(now, getActiveDurationSinceLastReport(now), numberOfTimesSampled,
                cpuTimeMonitor.end(), new AgentDebugInfo(getErrorsMetadata(), agentStartTime,
                        overheadTimer.getProfilingTimes()));
        // The builder is cleared before reporting, so a failed post drops this profile and the
        // next sample opens a fresh one.
        profileBuilder = null;
        // True only around the report call and cleared in finally.
        profileReportingInProgress = true;
        try {
            overheadTimer.time(() -> profilerFinalParameters.getAgentOrchestrator().report(profile),
                    Timer.ProfilingTimes.submitProfilingData);
        } finally {
            profileReportingInProgress = false;
        }
        // Timings and the sample count restart after a report, so each profile's overhead and GC
        // scaling cover only its own period.
        overheadTimer.reset();
        numberOfTimesSampled = 0;
    }

    private static StackTraceElement frame(String name) {
        // A synthetic frame with only the class-name slot set: empty method, no file, and line -1.
        return new StackTraceElement(name, "", null, -1);
    }

    /**
     * Hook that runs when a profile opens, before CPU and memory recording start. It does nothing
     * in this class.
     */
    protected void onNewProfileStart(Instant now) {
    }

    protected Optional<AgentConfiguration> callConfigureAgent() {
        Map<String, String> metadata = new HashMap<>();
        metadata.put(MetadataField.AGENT_ID.toString(), agentId);
        // The platform value sent is the fleet instance type's name, or Unknown when the fleet
        // lookup found nothing.
        metadata.put(MetadataField.COMPUTE_PLATFORM.toString(), profilerFinalParameters.getAgentMetadata()
                .getFleetInfo().map(fleetInfo -> fleetInfo.getFleetInstanceType())
                .orElse(FleetInstanceType.Unknown).name());
        metadata.put(MetadataField.EXECUTION_ENVIRONMENT.toString(),
                profilerFinalParameters.getAgentMetadata().getRuntimeVersion());
        Optional<AgentConfiguration> agentConfiguration =
                profilerFinalParameters.getAgentOrchestrator().configureAgent(metadata);
        // An empty result also calls notifyFailedAgentConfig, which subclasses may override.
        if (!agentConfiguration.isPresent()) {
            notifyFailedAgentConfig();
        }
        return agentConfiguration;
    }

    protected ProfilerParameters buildProfilerParameters(AgentConfiguration agentConfiguration) {
        return parametersMerger.buildProfilerParameters(agentConfiguration);
    }

    /**
     * In this class a missing group always stops profiling.
     */
    protected boolean shouldIgnoreResourceNotFoundException() {
        return false;
    }

    /**
     * In this class the fleet type is never wrong, so the first run never stops for it.
     */
    protected boolean isFleetTypeIncorrect() {
        return false;
    }

    /**
     * Wall time since the open profile began. It is called from performFlush after the null check,
     * so profileBuilder is set.
     */
    protected Duration getActiveDurationSinceLastReport(Instant now) {
        return Duration.between(profileBuilder.getStart(), now);
    }

    void notifyFailedAgentConfig() {
        LOG.info("Could not get the agent configuration, the current parameters stay in use");
    }

    Instant getLastSampleTime() {
        return lastSampleTime;
    }

    long getNumberOfTimesSampled() {
        return numberOfTimesSampled;
    }

    ErrorsMetadata getErrorsMetadata() {
        return profilerFinalParameters.getErrorsMetadata();
    }

    @Override
    public boolean isProfiling() {
        // false while configuration has profiling off, even though scheduled runs continue.
        return isProfilingScheduled() && parameters.getShouldProfile();
    }

    @Override
    public boolean isProfileReportingInProgress() {
        return profileReportingInProgress;
    }

    @Override
    public boolean isAgentConfigurationRefreshInProgress() {
        return agentConfigurationRefreshInProgress;
    }

    @Override
    ProfilerParameters getParameters() {
        return parameters;
    }

    @Override
    ProfilerFinalParameters getFinalParameters() {
        return profilerFinalParameters;
    }
}
