// Stand-in for the Ion library's system: the factory of local symbol tables.
package pririvik.com.amazon.ion;

public interface IonSystem {
    SymbolTable newLocalSymbolTable();
}
