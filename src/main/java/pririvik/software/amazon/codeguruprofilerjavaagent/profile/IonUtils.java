/*
 * Helpers that write named fields into the struct an IonWriter is currently inside: each sets the
 * field name and then writes one value. writeStruct steps into a new struct, runs the body and
 * steps out, so nested structs come from nested bodies. The named variant makes the new struct a
 * field of the enclosing one.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

import pririvik.com.amazon.ion.IonType;
import pririvik.com.amazon.ion.IonWriter;
import pririvik.com.amazon.ion.Timestamp;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;

/**
 * Writes fields of the current Ion struct.
 */
public class IonUtils {

    /**
     * Holds only static helpers, so it has no instances.
     */
    private IonUtils() {
    }

    /**
     * Unlike Runnable, the body may throw IOException, which the writer calls need.
     */
    public interface IonWriteBody {
        void write() throws IOException;
    }

    public static void writeStruct(IonWriter out, IonWriteBody body) throws IOException {
        out.stepIn(IonType.STRUCT);
        body.write();
        // If the body throws, this step-out is skipped and the writer stays inside the struct.
        out.stepOut();
    }

    public static void writeStruct(IonWriter out, String fieldName, IonWriteBody body) throws IOException {
        out.setFieldName(fieldName);
        writeStruct(out, body);
    }

    public static void writeString(IonWriter out, String key, String value) throws IOException {
        out.setFieldName(key);
        out.writeString(value);
    }

    public static void writeInt(IonWriter out, String key, long value) throws IOException {
        out.setFieldName(key);
        out.writeInt(value);
    }

    public static void writeDecimal(IonWriter out, String key, BigDecimal value) throws IOException {
        out.setFieldName(key);
        out.writeDecimal(value);
    }

    /**
     * Only milliseconds survive: an Instant ending in .123456789 is written as .123.
     */
    public static void writeTimestamp(IonWriter out, String key, Instant value) throws IOException {
        out.setFieldName(key);
        // Offset 0: the timestamp is written in UTC.
        out.writeTimestamp(Timestamp.forMillis(value.toEpochMilli(), 0));
    }
}
