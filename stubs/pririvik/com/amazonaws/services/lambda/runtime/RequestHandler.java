// Stand-in for the serverless function runtime's handler interface; the runtime (the host) calls it.
package pririvik.com.amazonaws.services.lambda.runtime;

public interface RequestHandler<I, O> {
    O handleRequest(I input, Context context);
}
