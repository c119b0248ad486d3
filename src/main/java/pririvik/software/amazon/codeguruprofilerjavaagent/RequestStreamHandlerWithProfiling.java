package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.com.amazonaws.services.lambda.runtime.Context;
import pririvik.com.amazonaws.services.lambda.runtime.RequestStreamHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for implementing a Lambda function handler with profiling, using streams.
 */
public abstract class RequestStreamHandlerWithProfiling extends LambdaRequestHandler implements RequestStreamHandler {

    @Override
    public void handleRequest(InputStream input, OutputStream output, Context context) throws IOException {
        // The pause is in finally, so sampling stops even when the handler or the stream I/O
        // throws.
        resumeProfiler(context);
        try {
            requestHandler(input, output, context);
        } finally {
            pauseProfiler(context);
        }
    }

    /**
     * A callback to profile the Lambda function invocation. Sampling is enabled before and disabled after
     * {@code requestHandler} executes, also when {@code requestHandler} throws an exception.
     *
     * @param input The stream representing the request object.
     * @param output The stream representing the response object.
     * @param context Runtime information provided by AWS.
     * @throws IOException If a problem occurs while writing to the response stream.
     */
    public abstract void requestHandler(InputStream input, OutputStream output, Context context) throws IOException;
}
