/*
 * Each record method logs the message and throwable at the given level, then adds one to its own
 * counter; incrementGc counts without logging. The counters are atomic and the SDK map is
 * concurrent, so several threads may record at once. write emits the current values as fields of
 * the caller's struct without resetting them, so each written profile repeats the totals so far.
 * Each counter is read on its own, so a write that races a record may mix older and newer counts.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.IonUtils;
import pririvik.software.amazon.codeguruprofilerjavaagent.profile.ProfileIonKeys;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs errors and counts them by kind; the running counts go into the profile's debug info.
 */
public class ErrorsMetadata {
    /**
     * Only record raises this; the other kinds keep their own counts and are not added here.
     */
    private final AtomicInteger errorsCount = new AtomicInteger();
    private final AtomicInteger profilingCommandErrors = new AtomicInteger();
    private final AtomicInteger gcErrors = new AtomicInteger();
    private final AtomicInteger fargateErrors = new AtomicInteger();
    /**
     * Keyed by the error type's text; merge stores 1 for the first error of a type and adds 1
     * after that.
     */
    private final Map<String, Integer> sdkClientErrors = new ConcurrentHashMap<>();

    public void record(Logger log, Level level, String message, Throwable throwable) {
        log.log(level, message, throwable);
        errorsCount.incrementAndGet();
    }

    public void recordProfiling(Logger log, Level level, String message, Throwable throwable) {
        log.log(level, message, throwable);
        profilingCommandErrors.incrementAndGet();
    }

    public void recordGc(Logger log, Level level, String message, Throwable throwable) {
        log.log(level, message, throwable);
        // Shares incrementGc with callers that count a GC error without a log line.
        incrementGc();
    }

    public void incrementGc() {
        gcErrors.incrementAndGet();
    }

    public void recordFargate(Logger log, Level level, String message, Throwable throwable) {
        log.log(level, message, throwable);
        fargateErrors.incrementAndGet();
    }

    public void recordSdk(ProfileIonKeys.SDK_ERROR_TYPE type, Logger log, Level level, String message,
                          Throwable throwable) {
        log.log(level, message, throwable);
        sdkClientErrors.merge(type.getErrorType(), 1, Integer::sum);
    }

    /**
     * Writes the counts as fields of the current struct.
     */
    public void write(IonWriter out) throws IOException {
        IonUtils.writeInt(out, ProfileIonKeys.ERRORS_COUNT, errorsCount.get());
        IonUtils.writeInt(out, ProfileIonKeys.PROFILING_COMMAND_ERRORS, profilingCommandErrors.get());
        IonUtils.writeInt(out, ProfileIonKeys.GC_ERRORS, gcErrors.get());
        IonUtils.writeInt(out, ProfileIonKeys.FARGATE_ERRORS, fargateErrors.get());
        // The SDK struct is written even when no SDK error was recorded, in which case it has no
        // fields.
        IonUtils.writeStruct(out, ProfileIonKeys.SDK_CLIENT_ERRORS, () -> {
            for (Map.Entry<String, Integer> entry : sdkClientErrors.entrySet()) {
                IonUtils.writeInt(out, entry.getKey(), entry.getValue());
            }
        });
    }
}
