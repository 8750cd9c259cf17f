package unnamed;

/**
 * Error in a line handed to the expression engine: bad syntax, an unknown name or a wrong call.
 * The message is short and is shown to the user as it is.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
