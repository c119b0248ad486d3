// Stand-in for the Ion library's writer interface; only the calls the profiler makes.
package pririvik.com.amazon.ion;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;

public interface IonWriter extends Closeable {
    void stepIn(IonType containerType) throws IOException;

    void stepOut() throws IOException;

    void setFieldName(String name);

    void setFieldNameSymbol(SymbolToken name);

    void writeInt(long value) throws IOException;

    /** A null value is written as null.string. */
    void writeString(String value) throws IOException;

    void writeDecimal(BigDecimal value) throws IOException;

    void writeTimestamp(Timestamp value) throws IOException;
}
