// Stand-in for the Ion library's binary writer builder; the writer takes the local symbol table
// made by IonSystemBuilder's system.
package pririvik.com.amazon.ion.system;

import pririvik.com.amazon.ion.IonWriter;
import pririvik.com.amazon.ion.SymbolTable;

import java.io.OutputStream;

public final class IonBinaryWriterBuilder {
    private SymbolTable symbolTable;

    public static IonBinaryWriterBuilder standard() {
        return new IonBinaryWriterBuilder();
    }

    public IonBinaryWriterBuilder withInitialSymbolTable(SymbolTable symbolTable) {
        this.symbolTable = symbolTable;
        return this;
    }

    public IonWriter build(OutputStream out) {
        // Only this stub's LocalSymbolTable passes the cast; the library accepts other symbol
        // tables.
        return new BinaryWriter((LocalSymbolTable) symbolTable, out);
    }
}
