// Stand-in for the serverless function runtime's invocation context; the runtime (the host) implements it.
package pririvik.com.amazonaws.services.lambda.runtime;

public interface Context {
    String getInvokedFunctionArn();

    int getMemoryLimitInMB();

    String getAwsRequestId();

    int getRemainingTimeInMillis();
}
