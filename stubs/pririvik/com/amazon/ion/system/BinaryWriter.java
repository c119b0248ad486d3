// Stand-in for the Ion library's binary writer: real Ion 1.0 binary encoding. Values are buffered
// (a buffer per open container, as its length comes first); close() writes the version marker,
// the local symbol table and the top-level values. It does not close the caller's stream.
package pririvik.com.amazon.ion.system;

import pririvik.com.amazon.ion.IonType;
import pririvik.com.amazon.ion.IonWriter;
import pririvik.com.amazon.ion.SymbolToken;
import pririvik.com.amazon.ion.Timestamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

final class BinaryWriter implements IonWriter {
    private static final int INT = 2, NEG_INT = 3, DECIMAL = 5, TIMESTAMP = 6, STRING = 8, LIST = 11, STRUCT = 13,
            ANNOTATION = 14;

    private final LocalSymbolTable symbolTable;
    private final OutputStream out;
    private final Deque<ByteArrayOutputStream> buffers = new ArrayDeque<>();
    private final Deque<IonType> containers = new ArrayDeque<>();
    private int fieldSid;

    BinaryWriter(LocalSymbolTable symbolTable, OutputStream out) {
        this.symbolTable = symbolTable;
        this.out = out;
        buffers.push(new ByteArrayOutputStream());
    }

    @Override
    public void setFieldName(String name) {
        fieldSid = symbolTable.intern(name).getSid();
    }

    @Override
    public void setFieldNameSymbol(SymbolToken name) {
        fieldSid = name.getSid();
    }

    @Override
    public void stepIn(IonType containerType) {
        startValue();
        containers.push(containerType);
        buffers.push(new ByteArrayOutputStream());
    }

    @Override
    public void stepOut() {
        byte[] body = buffers.pop().toByteArray();
        // A struct body is never 1 byte long (a field is a sid and a value), so L=1 (sorted) never occurs.
        writeValue(buffers.peek(), containers.pop() == IonType.STRUCT ? STRUCT : LIST, body);
    }

    @Override
    public void writeInt(long value) {
        startValue();
        byte[] magnitude = BigInteger.valueOf(value).abs().toByteArray();
        // toByteArray() may lead with a zero byte; 0 itself becomes the empty magnitude (0x20).
        writeValue(buffers.peek(), value < 0 ? NEG_INT : INT,
                magnitude[0] == 0 ? Arrays.copyOfRange(magnitude, 1, magnitude.length) : magnitude);
    }

    @Override
    public void writeString(String value) {
        startValue();
        if (value == null) {
            buffers.peek().write(STRING << 4 | 15);
        } else {
            writeValue(buffers.peek(), STRING, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void writeDecimal(BigDecimal value) {
        startValue();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeVar(body, -value.scale(), true);
        body.writeBytes(signMagnitude(value.unscaledValue()));
        writeValue(buffers.peek(), DECIMAL, body.toByteArray());
    }

    @Override
    public void writeTimestamp(Timestamp value) {
        startValue();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Integer offset = value.getLocalOffset();
        if (offset == null) {
            body.write(0xC0); // -0: unknown offset
        } else {
            writeVar(body, offset, true);
        }
        OffsetDateTime t = Instant.ofEpochMilli(value.getMillis()).atOffset(ZoneOffset.UTC);
        for (int field : new int[]{t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(),
                t.getSecond()}) {
            writeVar(body, field, false);
        }
        int millis = t.getNano() / 1_000_000;
        if (millis != 0) {
            writeVar(body, -3, true);
            body.writeBytes(signMagnitude(BigInteger.valueOf(millis)));
        }
        writeValue(buffers.peek(), TIMESTAMP, body.toByteArray());
    }

    @Override
    public void close() throws IOException {
        ByteArrayOutputStream symbols = new ByteArrayOutputStream();
        for (String symbol : symbolTable.localSymbols.keySet()) {
            writeValue(symbols, STRING, symbol.getBytes(StandardCharsets.UTF_8));
        }
        // $ion_symbol_table::{symbols:[...]}: annotation sid 3, field sid 7.
        ByteArrayOutputStream struct = new ByteArrayOutputStream();
        struct.write(0x87);
        writeValue(struct, LIST, symbols.toByteArray());
        ByteArrayOutputStream annotated = new ByteArrayOutputStream();
        annotated.write(0x81);
        annotated.write(0x83);
        writeValue(annotated, STRUCT, struct.toByteArray());
        ByteArrayOutputStream symbolTableValue = new ByteArrayOutputStream();
        writeValue(symbolTableValue, ANNOTATION, annotated.toByteArray());

        out.write(new byte[]{(byte) 0xE0, 0x01, 0x00, (byte) 0xEA});
        symbolTableValue.writeTo(out);
        buffers.getLast().writeTo(out);
        out.flush();
    }

    /** Inside a struct, a value is preceded by its field name's symbol id. */
    private void startValue() {
        // A struct value with no field name set reuses the previous sid (0 at first) in this stub.
        // The Ion library instead throws IllegalStateException.
        if (containers.peek() == IonType.STRUCT) {
            writeVar(buffers.peek(), fieldSid, false);
        }
    }

    private static void writeValue(ByteArrayOutputStream target, int type, byte[] body) {
        target.write(type << 4 | Math.min(body.length, 14));
        if (body.length >= 14) {
            writeVar(target, body.length, false);
        }
        target.writeBytes(body);
    }

    /** VarUInt, or VarInt when signed (sign in bit 6 of the first byte); bit 7 marks the last byte. */
    private static void writeVar(ByteArrayOutputStream target, long value, boolean signed) {
        long magnitude = Math.abs(value);
        int size = 1;
        while (magnitude >>> (7 * size - (signed ? 1 : 0)) != 0) {
            size++;
        }
        for (int i = size - 1; i >= 0; i--) {
            int b = (int) (magnitude >>> (7 * i)) & 0x7F;
            if (signed && value < 0 && i == size - 1) {
                b |= 0x40;
            }
            target.write(i == 0 ? b | 0x80 : b);
        }
    }

    /** Ion Int: sign-magnitude, sign in the first byte's top bit; 0 is empty. */
    private static byte[] signMagnitude(BigInteger value) {
        if (value.signum() == 0) {
            return new byte[0];
        }
        byte[] bytes = value.abs().toByteArray(); // leads with a zero byte when the top bit is taken
        if (value.signum() < 0) {
            bytes[0] |= (byte) 0x80;
        }
        return bytes;
    }
}
