package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.com.amazonaws.services.lambda.runtime.RequestHandler;

/**
 * Base class for implementing a type-safe Lambda function handler with profiling.
 * @param <I> The request type of the GenericHandler implementation.
 * @param <O> The response type of the GenericHandler implementation.
 */
public abstract class RequestHandlerWithProfiling<I, O>
        extends LambdaRequestHandler implements RequestHandler<I, O>{
    @Override
    public O handleRequest(I input, Context context) {
        // Profiling resumes before the handler and always pauses afterwards, even if the handler
        // throws, so no sampling happens between invocations.
        resumeProfiler(context);
        try {
            return requestHandler(input, context);
        } finally {
            pauseProfiler(context);
        }
    }

    /**
     * A callback to profile the Lambda function invocation. Sampling is enabled before and disabled after
     * {@code requestHandler} executes, also when {@code requestHandler} throws an exception.
     * @param input The request object.
     * @param context Runtime information provided by AWS.
     * @return Response object.
     */
    public abstract O requestHandler(I input, Context context);
}
