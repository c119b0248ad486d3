// Stand-in for the serverless function runtime's stream handler interface; the runtime (the host) calls it.
package pririvik.com.amazonaws.services.lambda.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface RequestStreamHandler {
    void handleRequest(InputStream input, OutputStream output, Context context) throws IOException;
}
