/*
 * Wraps a Lambda handler call so that one shared profiler is resumed before the handler and paused
 * after it, even when the handler throws. The profiler is created lazily on the first resume, at
 * most once per reset, and only when LambdaProfilerUtils reports profiling as enabled. An
 * exception from resume or pause drops the profiler. Because the creation flag stays set, it is
 * not recreated until reset is called, and the handlers keep running without it.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.logging.Logger;

public final class LambdaProfiler {
    private static final Logger LOG = Logger.getLogger(LambdaProfiler.class.getName());

    /**
     * Static state shared by every wrapped invocation in the JVM; null means disabled, not created
     * or dropped after an error.
     */
    private static ProfilerWithPause profilerWithPause = null;
    private static boolean createProfilerAttempted = false;

    private LambdaProfiler() {}

    /**
     * The overloads differ only in handler shape. Each resumes first and pauses in finally, so the
     * handler's result or exception reaches the caller unchanged.
     */
    public static <I, O> O profile(I input, Context context, BiFunction<I, Context, O> handlerFunction) {
        resumeProfiler(context);
        try {
            return handlerFunction.apply(input, context);
        } finally {
            pauseProfiler(context);
        }
    }

    /**
     * Lets a checked exception of type E from the handler propagate to the caller.
     */
    public static <I, O, E extends Throwable> O profileWithException(I input, Context context, ThrowingBiFunction<I, O, E> handlerFunction) throws E {
        resumeProfiler(context);
        try {
            return handlerFunction.apply(input, context);
        } finally {
            pauseProfiler(context);
        }
    }

    public static <I> void profile(I input, Context context, BiConsumer<I, Context> handlerFunction) {
        resumeProfiler(context);
        try {
            handlerFunction.accept(input, context);
        } finally {
            pauseProfiler(context);
        }
    }

    public static <I, E extends Throwable> void profileWithException(I input, Context context, ThrowingBiConsumer<I, E> handlerFunction) throws E {
        resumeProfiler(context);
        try {
            handlerFunction.apply(input, context);
        } finally {
            pauseProfiler(context);
        }
    }

    public static void profile(InputStream is, OutputStream os, Context context, StreamHandlerFunction handlerFunction) throws IOException {
        resumeProfiler(context);
        try {
            handlerFunction.apply(is, os, context);
        } finally {
            pauseProfiler(context);
        }
    }

    private static void resumeProfiler(Context context) {
        try {
            // The first getProfiler call sets the creation flag, so the second call returns the
            // same field without trying creation again.
            if (getProfiler(context) != null) {
                getProfiler(context).resume(context);
            }
        } catch(Exception e) {
            LOG.info("Exception while starting/resuming profiler, disabling profiler. " + e);
            profilerWithPause = null;
        }
    }

    private static void pauseProfiler(Context context) {
        try {
            if (getProfiler(context) != null) {
                getProfiler(context).pause();
            }
        } catch(Exception e) {
            LOG.info("Exception while pausing profiler, disabling profiler. " + e);
            profilerWithPause = null;
        }
    }

    private static ProfilerWithPause getProfiler(Context context) {
        // Creation is tried only once. If profiling is disabled or creation yields null, later
        // calls return null without retrying.
        if (!createProfilerAttempted) {
            createProfilerAttempted = true;
            if (LambdaProfilerUtils.isProfilerEnabled()) {
                profilerWithPause = LambdaProfilerUtils.attemptToCreateProfiler(context);
            }
        }
        return profilerWithPause;
    }

    /**
     * Stops and drops any existing profiler and clears the flag, so the next getProfiler call
     * tries creation again.
     */
    static void reset() {
        if (null != profilerWithPause) {
            profilerWithPause.stop();
            profilerWithPause = null;
        }
        createProfilerAttempted = false;
    }

    @FunctionalInterface
    public interface ThrowingBiConsumer<I, E extends Throwable> {
        void apply(I input, Context context) throws E;
    }

    @FunctionalInterface
    public interface ThrowingConsumer<I, E extends Throwable> {
        void apply(I input) throws E;
    }

    @FunctionalInterface
    public interface ThrowingBiFunction<I, O, E extends Throwable> {
        O apply(I input, Context context) throws E;
    }

    @FunctionalInterface
    public interface ThrowingFunction<I, O, E extends Throwable> {
        O apply(I input) throws E;
    }

    @FunctionalInterface
    public interface StreamHandlerFunction {
        void apply(InputStream is, OutputStream os, Context context) throws IOException;
    }
}
