// Stand-in for the Ion library's symbol token: a symbol id with its text, when known.
package pririvik.com.amazon.ion;

public interface SymbolToken {
    String getText();

    String assumeText();

    int getSid();
}
