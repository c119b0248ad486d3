// Stand-in for the Ion library's error for a symbol id whose text is unknown.
package pririvik.com.amazon.ion;

public class UnknownSymbolException extends RuntimeException {
    public UnknownSymbolException(int sid) {
        super("Unknown text for symbol id $" + sid);
    }
}
