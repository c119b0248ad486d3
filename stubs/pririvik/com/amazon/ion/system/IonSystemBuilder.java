// Stand-in for the Ion library's system builder.
package pririvik.com.amazon.ion.system;

import pririvik.com.amazon.ion.IonSystem;

public final class IonSystemBuilder {
    public static IonSystemBuilder standard() {
        return new IonSystemBuilder();
    }

    public IonSystem build() {
        // Unlike the library's system, this one only creates empty local symbol tables.
        return LocalSymbolTable::new;
    }
}
