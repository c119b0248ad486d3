/*
 * Implements the writer by appending text instead of encoding. Stepping in and out adds braces,
 * whatever the container type, so lists and structs look the same. A field name becomes "name:",
 * and each scalar is followed by a space. Timestamps appear as epoch milliseconds.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.profile;

import pririvik.com.amazon.ion.IonType;
import pririvik.com.amazon.ion.IonWriter;
import pririvik.com.amazon.ion.SymbolToken;
import pririvik.com.amazon.ion.Timestamp;

import java.math.BigDecimal;

/** Test writer that records what it is told as text, e.g. {@code a:{b:1 }}. */
public class RecordingIonWriter implements IonWriter {
    private final StringBuilder text = new StringBuilder();

    public void stepIn(IonType type) { text.append('{'); }
    public void stepOut() { text.append('}'); }
    public void setFieldName(String name) { text.append(name).append(':'); }
    /**
     * Only the token's text is used, and its sid is ignored.
     */
    public void setFieldNameSymbol(SymbolToken name) { setFieldName(name.getText()); }
    public void writeInt(long value) { text.append(value).append(' '); }
    public void writeString(String value) { text.append(value).append(' '); }
    public void writeDecimal(BigDecimal value) { text.append(value).append(' '); }
    public void writeTimestamp(Timestamp value) { text.append(value.getMillis()).append(' '); }
    /**
     * There is nothing to release, because the text stays readable through toString after close.
     */
    public void close() { }

    @Override
    public String toString() { return text.toString(); }
}
