// Stand-in for the Ion library's symbol table.
package pririvik.com.amazon.ion;

public interface SymbolTable {
    SymbolToken intern(String text);
}
