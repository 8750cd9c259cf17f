package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Error reports of the equation interpreter. GraphCanvas.errorMessage is set by the caller; the
 * report goes to the message line through GraphCanvas.raiseError, which sets the error flag.
 */
public class ErrorReporter {

    // An unknown name: the name, still in bufferE up to '\n', is put before the message.
    public static void report() {
        String name = "";
        for (int i = 0; GraphCanvas.bufferE[i] != '\n'; i++) {
            name = name + GraphCanvas.bufferE[i];
        }
        GraphCanvas.errorMessage = name + GraphCanvas.errorMessage;
        GraphCanvas.raiseError();
        GraphCanvas.error = true;
    }

    // An error in the statement that starts at index: the statement text is put before the message.
    public static void reportAt(Graphics g, int index) {
        String statement = "";
        for (int i = index; DisplayState.source[i] != GraphCanvas.separatorChar && DisplayState.source[i] != '\r'
                && DisplayState.source[i] != '\f'; i++) {
            statement = statement + DisplayState.source[i];
        }
        if (!GraphCanvas.errorMessage.startsWith(" ")) {
            statement = statement + ' ';
        }
        GraphCanvas.errorMessage = statement + GraphCanvas.errorMessage;
        GraphCanvas.raiseError();
        GraphCanvas.error = true;
    }
}
