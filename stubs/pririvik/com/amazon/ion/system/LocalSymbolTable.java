// Stand-in for the Ion library's local symbol table: system symbols keep ids 1-9, new symbols
// get ids from 10 on in the order they are interned.
package pririvik.com.amazon.ion.system;

import pririvik.com.amazon.ion.SymbolTable;
import pririvik.com.amazon.ion.SymbolToken;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocalSymbolTable implements SymbolTable {
    private static final List<String> SYSTEM_SYMBOLS = List.of("$ion", "$ion_1_0", "$ion_symbol_table", "name",
            "version", "imports", "symbols", "max_id", "$ion_shared_symbol_table");

    final Map<String, Integer> localSymbols = new LinkedHashMap<>();

    @Override
    public synchronized SymbolToken intern(String text) {
        int systemIndex = SYSTEM_SYMBOLS.indexOf(text);
        int sid = systemIndex >= 0 ? systemIndex + 1
                : localSymbols.computeIfAbsent(text, t -> SYSTEM_SYMBOLS.size() + 1 + localSymbols.size());
        return new SymbolToken() {
            public String getText() {
                return text;
            }

            public String assumeText() {
                return text;
            }

            public int getSid() {
                return sid;
            }
        };
    }
}
