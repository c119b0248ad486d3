/*
 * Profiler that callers pause and resume around each Lambda invocation.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;

interface PausableProfiler {

    void pause();

    void resume(Context context);

    boolean isSamplingPaused();
}
