package unnamed;

import TouchMaths_V2.TextInputMIDlet;

import java.util.Hashtable;
import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas for the equation editor and program runner. It keeps the editing text in
 * marker-delimited char buffers and runs programs on its own thread.
 */
public final class GraphCanvas extends BaseCanvas implements CommandListener, Runnable {
    public Display display;
    public Timer timer;
    public Thread renderThread;
    public EquationInterpreter interpreter;
    public static boolean eggFound = false;
    public static int eggTimer = 0;
    public static int eggState = 0;
    public boolean menuOpen = false;
    public static boolean graphMode = false;
    public static boolean keepSource = false;
    public static boolean sourceReplaced = false;
    public int selectedItem;
    public static boolean fileLoaded = false;
    public boolean shiftActive = false;
    public int menuIndex = 0;
    public char variableChar = 'X';
    public static Font font;
    public static int language = 0;
    public boolean showText = true;
    public boolean showGraph = false;
    public boolean commentMode = false;
    public int funcType = 3;
    public boolean menuSelected = false;
    public boolean selectArgument = false;
    public static int scanIndex;
    public int textStart;
    public static boolean deleteFile = false;
    public boolean graphCalculated = false;
    public int textParsed;
    public String functionString = "function";
    public static String angleMode = "Radian";
    public double lastResult;
    public boolean isSetupScreen = false;
    public static String oldMenuText;
    public static double[] pointCount = new double[4];
    public int insertPos;
    public static boolean tracing = false;
    public boolean wireframe = false;
    public boolean isolate = false;
    public static int lineStart;
    public static boolean stepMode = false;
    public static boolean stopRequested = false;
    public static boolean pauseRequested = false;
    public static int pauseLine;
    public static boolean inputPending = false;
    public static boolean highlightMode = false;
    public static int outputLine;
    public boolean clipKey = false;
    public static double[] plotValues = new double[10];
    public static int plotCount;
    public static boolean plotReady = false;
    public static int plotIndex;
    public static boolean zoomed = false;
    public boolean firstPaint = true;
    public boolean editing = false;
    public boolean scrolling = false;
    public static final boolean[] menuEnabled = {true, true, true, true, true, true};
    private boolean[] optionEnabled = {true, true, true, true, true, true};
    private boolean[] helpEnabled = {true, true, true, true, true, true};
    /**
     * keyAllowed and keyEnabled both have 30 entries; commandAllowed and commandEnabled both have
     * 40. Keep each pair the same length.
     */
    private boolean[] keyAllowed = {true, true, false, false, false, true, true, true, true, false, false, true, false, true,
            false, false, false, false, false, true, true, true, true, true, true, true, true, true, true, true};
    private boolean[] keyEnabled = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
    private boolean[] commandAllowed = {true, true, false, false, false, true, true, true, true, false, false, true, false, true,
            false, false, false, false, false, false, false, false, true, false, true, true, true, true, false, false,
            true, true, true, true, true, true, true, true, true, true};
    private boolean[] commandEnabled = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true};
    public Timer repeatTimer;
    public String fileName;
    public String filePath;
    public boolean saving = false;
    public double[] xValues;
    public double[] yValues;
    public int maxSteps = 5000000;
    public boolean aborted = false;
    public static boolean insertMode = false;
    public static boolean demoMode = false;
    public static String statusText;
    public boolean keyRepeat = false;
    public static char quoteChar = '"';
    public static boolean inString = false;
    public static int stringStart;
    public static String stringValue;
    public static short callDepth;
    /**
     * Return stack for calls, with room for 20 nested returns. startProgram replaces it before
     * each run.
     */
    public static int[] returnLines = new int[20];
    public static boolean executing;
    public boolean waitingInput = false;
    public int inputLine;
    public int currentLine;
    public static String emptyString = "''";
    public static boolean loopActive;
    public static boolean conditionMet;
    public double inputValue;
    public static int loopStart;
    public static boolean breakLoop;
    public boolean graphVisible = false;
    public static double xMin;
    public static double xMax;
    public static int loopEnd;
    public double stepValue;
    public double limitValue;
    public int loopLine;
    public static int nestLevel;
    public boolean traceOn = false;
    public boolean tracePaused = false;
    public boolean traceDone = false;
    public static boolean printPending = false;
    public static double accumulator;
    public static int printLine;
    public int printColumn;
    public static boolean conditionTrue;
    public static boolean elseBranch;
    public static int branchLine;
    public static int bufferSize;
    public static char[] nameChars;
    public static char[] exprChars;
    public static char[] leftChars;
    public static char[] rightChars;
    public static char[] tokenChars;
    public static boolean tokenReady;
    public int tokenLength;
    public static int tokenIndex;
    private TextInputMIDlet midlet;
    private short keyState;
    public static int stringSize;
    public static char[] lineChars;
    public static boolean lineReady;
    public static String lineString;
    public static int lineLength;
    public static char[] argChars;
    public static char[] valueChars;
    public static char[] resultChars;
    public static String resultString;
    public static String messageString;
    public static int resultLength;
    public static char[] formatChars;
    public static String formatString;
    public static char[] unitChars;
    public static String unitString;
    public static char[] labelChars;
    public static String labelString;
    public static int labelLength;
    public int[] colors = new int[2];
    public int colorIndex;
    public static int varCount;
    public static int varIndex;
    public static int startLine;
    public static int endLine;
    public static int firstLine;
    public static int lastLine;
    public int scrollOffset;
    public static int cursorRow;
    public static int cursorColumn;
    public int selectionStart = 0;
    public int selectionEnd;
    public int selectionLength;
    public static boolean hasError;
    public static boolean warning;
    public static boolean running;
    public int pageIndex;
    public static int pageCount;
    public int pageSize;
    public static char equalsChar;
    public static char spaceChar;
    public static char separatorChar;
    /**
     * The editing buffers hold 4000 characters each, including the start and end markers.
     */
    public char[] editBuffer = new char[4000];
    public char[] undoBuffer = new char[4000];
    public char[] clipBuffer = new char[4000];
    public char[] searchBuffer = new char[4000];
    public static char[] outputText;
    public static char[] codeChars;
    public static char[] savedText;
    public static char[] traceText;
    public static char[] listText;
    public static char[] valueText;
    public static char[] scratchText;
    public boolean menuVisible = false;
    private boolean helpVisible = false;
    public boolean aboutVisible = false;
    public static int screenWidth;
    public static int screenHeight;
    public int scrollY;
    public int rowHeight = 0;
    public int textMidY = 0;
    public int scrollX = 0;
    public static int repeatCount;
    public static int lastKey;
    public static int keyTime;
    public static int pressCount;
    public static int holdCount;
    public int softKey;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static int demoIndex;
    public static int helpPage;
    public static int helpLine;
    public static int helpCount;
    public Hashtable variables = new Hashtable<>();

    static {
        String[] prompts = {"Function's Name: ", "Min X: ", "Max X: "};
        // The name, expression and token buffers get bufferSize (500) characters. The line,
        // argument, value, result and label buffers get stringSize (500).
        bufferSize = 500;
        nameChars = new char[bufferSize];
        exprChars = new char[bufferSize];
        leftChars = new char[bufferSize];
        new String(leftChars);
        rightChars = new char[bufferSize];
        new String(rightChars);
        tokenChars = new char[bufferSize];
        tokenReady = false;
        stringSize = 500;
        lineChars = new char[stringSize];
        lineReady = false;
        lineString = new String(lineChars);
        argChars = new char[stringSize];
        valueChars = new char[stringSize];
        resultChars = new char[stringSize];
        resultString = new String(resultChars);
        formatChars = new char[stringSize];
        formatString = new String(formatChars);
        unitChars = new char[stringSize];
        unitString = new String(unitChars);
        labelChars = new char[stringSize];
        labelString = new String(labelChars);
        hasError = false;
        running = false;
        equalsChar = '=';
        spaceChar = ' ';
        separatorChar = ';';
        outputText = new char[4000];
        codeChars = new char[50];
        savedText = new char[4000];
        traceText = new char[4000];
        listText = new char[4000];
        valueText = new char[4000];
        scratchText = new char[4000];
        repeatCount = 0;
        lastKey = 0;
        keyTime = 0;
        pressCount = 0;
        holdCount = 0;
        soundOn = true;
        vibrateOn = false;
        demoIndex = 0;
    }

    public GraphCanvas(TextInputMIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        setFullScreenMode(true);
        String property = System.getProperty("microedition.locale");
        // Only the two-letter language prefix of a locale such as "fr-FR" is compared.
        String s1 = property == null || property.length() < 2 ? "" : property.substring(0, 2);
        // Pick the UI language from the device locale
        language = 0;
        if (s1.equalsIgnoreCase("fr")) {
            language = 1;
        } else if (s1.equalsIgnoreCase("de")) {
            language = 2;
        } else if (s1.equalsIgnoreCase("it")) {
            language = 3;
        } else if (s1.equalsIgnoreCase("es")) {
            language = 4;
        } else if (s1.equalsIgnoreCase("pt")) {
            language = 5;
        }
        font = DisplayState.defaultFont;
        // Every text buffer starts as an empty document: '\t' marks the start and '\f' marks the
        // end. The scanning code relies on both markers being present.
        savedText[0] = '\t';
        savedText[1] = '\f';
        outputText[0] = '\t';
        outputText[1] = '\f';
        traceText[0] = '\t';
        traceText[1] = '\f';
        listText[0] = '\t';
        listText[1] = '\f';
        valueText[0] = '\t';
        valueText[1] = '\f';
        // Colours are 0xRRGGBB values: 16711680 is 0xFF0000 (red) and 255 is 0x0000FF (blue).
        colors[0] = 16711680;
        colors[1] = 255;
        pageIndex = 0;
        colorIndex = 0;
        DisplayState.text[0] = '\t';
        DisplayState.text[1] = '\f';
        DisplayState.menuLabels[0][4][0] = "Activate";
        DisplayState.menuLabels[1][4][0] = "Help";
        DisplayState.menuLabels[2][4][0] = "MathPro";
        DisplayState.menuLabels[3][4][0] = "Language";
        DisplayState.menuLabels[4][4][0] = "Help";
        DisplayState.menuLabels[0][4][1] = "Activer";
        DisplayState.menuLabels[1][4][1] = "Aide";
        DisplayState.menuLabels[2][4][1] = "MathPro";
        DisplayState.menuLabels[3][4][1] = "Language";
        DisplayState.menuLabels[4][4][1] = "Aide";
        DisplayState.menuLabels[0][4][2] = "Aktivieren";
        DisplayState.menuLabels[1][4][2] = "Aide";
        DisplayState.menuLabels[2][4][2] = "MathPro";
        DisplayState.menuLabels[3][4][2] = "sprache";
        DisplayState.menuLabels[4][4][2] = "Aide";
        DisplayState.menuLabels[0][4][3] = "Attivi";
        DisplayState.menuLabels[1][4][3] = "Aiuto";
        DisplayState.menuLabels[2][4][3] = "MathPro";
        DisplayState.menuLabels[3][4][3] = "Lingua";
        DisplayState.menuLabels[4][4][3] = "Aiuto";
        DisplayState.menuLabels[0][4][4] = "Activar";
        DisplayState.menuLabels[1][4][4] = "Ayuda";
        DisplayState.menuLabels[2][4][4] = "MathPro";
        DisplayState.menuLabels[3][4][4] = "Lengua";
        DisplayState.menuLabels[4][4][4] = "Ayuda";
        DisplayState.menuLabels[0][4][5] = "Ativar";
        DisplayState.menuLabels[1][4][5] = "Ajuda";
        DisplayState.menuLabels[2][4][5] = "MathPro";
        DisplayState.menuLabels[3][4][5] = "L\u00edngua";
        DisplayState.menuLabels[4][4][5] = "Ajuda";
        DisplayState.menuLabels[0][5][0] = "Help";
        DisplayState.menuLabels[1][5][0] = "MathPro";
        DisplayState.menuLabels[2][5][0] = "language";
        DisplayState.menuLabels[3][5][0] = "Help";
        DisplayState.menuLabels[0][5][1] = "Aide";
        DisplayState.menuLabels[1][5][1] = "MathPro";
        DisplayState.menuLabels[2][5][1] = "Language";
        DisplayState.menuLabels[3][5][1] = "Aide";
        DisplayState.menuLabels[0][5][2] = "Hilfe";
        DisplayState.menuLabels[1][5][2] = "MathPro";
        DisplayState.menuLabels[2][5][2] = "sprache";
        DisplayState.menuLabels[3][5][2] = "Hilfe";
        DisplayState.menuLabels[0][5][3] = "Aiuto";
        DisplayState.menuLabels[1][5][3] = "MathPro";
        DisplayState.menuLabels[2][5][3] = "Lingua";
        DisplayState.menuLabels[3][5][3] = "Aiuto";
        DisplayState.menuLabels[0][5][4] = "Ayuda";
        DisplayState.menuLabels[1][5][4] = "MathPro";
        DisplayState.menuLabels[2][5][4] = "Lengua";
        DisplayState.menuLabels[3][5][4] = "Ayuda";
        DisplayState.menuLabels[0][5][5] = "Ajuda";
        DisplayState.menuLabels[1][5][5] = "MathPro";
        DisplayState.menuLabels[2][5][5] = "L\u00edngua";
        DisplayState.menuLabels[3][5][5] = "Ajuda";
        DisplayState.menuLabels[0][6][0] = "Evaluate";
        DisplayState.menuLabels[1][6][0] = "Insert";
        DisplayState.menuLabels[2][6][0] = "New";
        DisplayState.menuLabels[3][6][0] = "Demo";
        DisplayState.menuLabels[4][6][0] = "Open file";
        DisplayState.menuLabels[5][6][0] = "Save to file";
        DisplayState.menuLabels[6][6][0] = "Help";
        DisplayState.menuLabels[7][6][0] = "Back to menu";
        DisplayState.menuLabels[0][6][1] = "Evaluer";
        DisplayState.menuLabels[1][6][1] = "Ins\u00e9rer";
        DisplayState.menuLabels[2][6][1] = "Nouveau";
        DisplayState.menuLabels[3][6][1] = "Demo";
        DisplayState.menuLabels[4][6][1] = "Ouvrir fichier";
        DisplayState.menuLabels[5][6][1] = "Enregistrer";
        DisplayState.menuLabels[6][6][1] = "Aide";
        DisplayState.menuLabels[7][6][1] = "Menu principal";
        DisplayState.menuLabels[0][6][2] = "Bewerten";
        DisplayState.menuLabels[1][6][2] = "Insert";
        DisplayState.menuLabels[2][6][2] = "Neu";
        DisplayState.menuLabels[3][6][2] = "Demo";
        DisplayState.menuLabels[4][6][2] = "Offene datei";
        DisplayState.menuLabels[5][6][2] = "Enregistrer";
        DisplayState.menuLabels[6][6][2] = "Hilfe";
        DisplayState.menuLabels[7][6][2] = "Zur\u00fcck zum men\u00fc";
        DisplayState.menuLabels[0][6][3] = "valutare";
        DisplayState.menuLabels[1][6][3] = "Insert";
        DisplayState.menuLabels[2][6][3] = "nuovo";
        DisplayState.menuLabels[3][6][3] = "Demo";
        DisplayState.menuLabels[4][6][3] = "aprire archivio";
        DisplayState.menuLabels[5][6][3] = "registrare";
        DisplayState.menuLabels[6][6][3] = "Aiuto";
        DisplayState.menuLabels[7][6][3] = "menu principale";
        DisplayState.menuLabels[0][6][4] = "evaluar";
        DisplayState.menuLabels[1][6][4] = "Insert";
        DisplayState.menuLabels[2][6][4] = "nuevo";
        DisplayState.menuLabels[3][6][4] = "Demo";
        DisplayState.menuLabels[4][6][4] = "abrir fichero";
        DisplayState.menuLabels[5][6][4] = "registrar";
        DisplayState.menuLabels[6][6][4] = "Ayuda";
        DisplayState.menuLabels[7][6][4] = "men\u00fa principal";
        DisplayState.menuLabels[0][6][5] = "avaliar";
        DisplayState.menuLabels[1][6][5] = "Insert";
        DisplayState.menuLabels[2][6][5] = "novo";
        DisplayState.menuLabels[3][6][5] = "Demo";
        DisplayState.menuLabels[4][6][5] = "abrir ficheiro";
        DisplayState.menuLabels[5][6][5] = "registar";
        DisplayState.menuLabels[6][6][5] = "Ajuda";
        DisplayState.menuLabels[7][6][5] = "Card\u00e1pio principal";
        DisplayState.leftMargin = 2;
        DisplayState.startX = DisplayState.leftMargin;
        DisplayState.lineHeight = font.getHeight();
        DisplayState.width = getWidth();
        DisplayState.cursorX = DisplayState.leftMargin;
        DisplayState.cursorY = DisplayState.lineHeight;
        // The row height is two pixels less than the font's line height.
        rowHeight = DisplayState.lineHeight - 2;
        getWidth();
        font.charWidth('.');
        textMidY = DisplayState.topY + font.getHeight() / 2;
        // The horizontal scroll amount is half the screen width. stepCursorBack adds it to a
        // line's offset when the cursor leaves the left edge.
        scrollStep = getWidth() / 2;
        screenWidth = getWidth();
        screenHeight = getHeight();
        firstPaint = true;
        editing = false;
        scrolling = false;
    }

    /**
     * Moves the cursor back over the previous character; when it leaves the left edge,
     * the current line is scrolled and redrawn.
     */
    private void stepCursorBack(Graphics graphics) {
        if (highlightMode) {
            // In highlight mode a '=' just after the cursor makes the cursor skip back over that
            // '=' and the two characters before it in one move. Both decrements must follow the
            // width subtractions so each width belongs to the character being passed.
            if (DisplayState.text[DisplayState.cursorIndex + 1] == '=') {
                DisplayState.cursorX -= font.charWidth(DisplayState.text[DisplayState.cursorIndex + 1]);
                DisplayState.cursorX -= font.charWidth(DisplayState.text[DisplayState.cursorIndex]);
                DisplayState.cursorIndex--;
                DisplayState.cursorX -= font.charWidth(DisplayState.text[DisplayState.cursorIndex]);
                DisplayState.cursorIndex--;
            } else if (DisplayState.text[DisplayState.cursorIndex + 1] == spaceChar) {
                DisplayState.cursorX -= font.charWidth(DisplayState.text[DisplayState.cursorIndex + 1]);
                // This loop has no lower bound. It relies on an 'x' existing at or before
                // cursorIndex on the current line.
                while (DisplayState.text[DisplayState.cursorIndex] != 'x') {
                    DisplayState.cursorX -= font.charWidth(DisplayState.text[DisplayState.cursorIndex]);
                    DisplayState.cursorIndex--;
                }
                DisplayState.cursorX -= font.charWidth(DisplayState.text[DisplayState.cursorIndex]);
                DisplayState.cursorIndex--;
            } else {
                DisplayState.cursorX -= font.charWidth(DisplayState.text[DisplayState.cursorIndex + 1]);
            }
        } else {
            DisplayState.cursorX -= font.charWidth(DisplayState.text[DisplayState.cursorIndex + 1]);
        }
        if (DisplayState.cursorX < DisplayState.leftMargin) {
            if (highlightMode) {
                // 16777215 is 0xFFFFFF (white). In highlight mode the row is cleared to white
                // rather than to the background colour, so the highlight fills stay visible.
                graphics.setColor(16777215);
                graphics.fillRect(DisplayState.leftMargin, DisplayState.cursorY, getWidth(), font.getHeight());
            } else {
                graphics.setColor(DisplayState.backgroundColor);
                graphics.fillRect(DisplayState.leftMargin, DisplayState.cursorY, getWidth(), font.getHeight());
            }
            // Once the cursor has passed the left margin, the row is shifted right by half the
            // screen width. For a 176-pixel-wide canvas this is 88 pixels. The whole row is then
            // redrawn from its first character.
            DisplayState.lineOffsets[DisplayState.line] += scrollStep;
            drawX = DisplayState.lineOffsets[DisplayState.line];
            scanIndex = DisplayState.cursorIndex;
            scanIndex = scanIndex;
            // Find the start of the current line
            while (DisplayState.text[scanIndex] != '\r' && DisplayState.text[scanIndex] != '\t') {
                scanIndex--;
            }
            scanIndex++;
            graphics.setClip(DisplayState.leftMargin, DisplayState.cursorY, getWidth(), font.getHeight());
            // Redraws one line only: '\r' ends a line and '\f' ends the text. The clip set above
            // keeps the drawing inside this row.
            while (DisplayState.text[scanIndex] != '\f' && DisplayState.text[scanIndex] != '\r') {
                if (highlightMode) {
                    if (DisplayState.text[scanIndex] != 'x' && DisplayState.text[scanIndex] != '=' && DisplayState.text[scanIndex] != spaceChar && DisplayState.text[scanIndex - 1] != 'x') {
                        // 15790080 is 0xF0F000. It fills behind the value characters, meaning any
                        // character that is not 'x', '=', a space, or directly after an 'x'.
                        graphics.setColor(15790080);
                        graphics.fillRect(drawX, DisplayState.cursorY, font.charWidth(DisplayState.text[scanIndex]), font.getHeight());
                    } else if (DisplayState.text[scanIndex + 1] == 'x') {
                        graphics.setColor(15790080);
                        graphics.fillRect(drawX - font.charWidth(' '), DisplayState.cursorY, 2 * font.charWidth(' '), font.getHeight());
                    } else if (DisplayState.text[scanIndex + 1] == '\r' || DisplayState.text[scanIndex + 1] == '\f') {
                        graphics.setColor(15790080);
                        graphics.fillRect(drawX + font.charWidth('='), DisplayState.cursorY, 2 * font.charWidth(' '), font.getHeight());
                    }
                }
                graphics.setColor(0);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX and cursorY give the
                // top-left corner of each glyph.
                graphics.drawChar(DisplayState.text[scanIndex], drawX, DisplayState.cursorY, 20);
                // The cursor is placed again at the right edge of the character at cursorIndex,
                // measured at the new scroll offset.
                if (scanIndex == DisplayState.cursorIndex) {
                    DisplayState.cursorX = drawX;
                    DisplayState.cursorX += font.charWidth(DisplayState.text[scanIndex]);
                }
                drawX += font.charWidth(DisplayState.text[scanIndex]);
                scanIndex++;
            }
            return;
        }
    }

    /**
     * Replaces the editor text with the demo program, clears the output buffers and runs it.
     */
    private boolean loadDemo(Graphics graphics) {
        index = 1;
        // Unless keepSource is set, the current program is saved first. The copy starts at index 1
        // to skip the '\t' start marker and stops before '\f'.
        if (!keepSource) {
            DisplayState.savedSource = "";
            while (DisplayState.text[index] != '\f') {
                DisplayState.savedSource = new StringBuffer().append(DisplayState.savedSource).append(DisplayState.text[index]).toString();
                index++;
            }
        }
        new Transformer();
        DisplayState.codeString.getChars(0, DisplayState.codeString.length(), codeChars, 0);
        codeText = Transformer.transform(DisplayState.codeString);
        // The transformed code string must convert to an int. The product is written as decimal
        // digits after "x=".
        codeText = Integer.toString(Converter.toInt(codeText) * 75);
        // The demo program is written as "\tx=<digits>" followed by the fixed lines. The fixed
        // string already ends with '\r' and the '\f' end marker, and endMarker is placed after
        // that.
        DisplayState.text[0] = '\t';
        DisplayState.text[1] = 'x';
        DisplayState.text[2] = '=';
        writeIndex = 3;
        index = 0;
        while (index < codeText.length()) {
            DisplayState.text[writeIndex] = codeText.charAt(index);
            index++;
            writeIndex++;
        }
        index = 0;
        while (index < "\ry=fact(4)\rx=x+y-19\rx=x*4\rx:=\r\f".length()) {
            DisplayState.text[writeIndex] = "\ry=fact(4)\rx=x+y-19\rx=x*4\rx:=\r\f".charAt(index);
            index++;
            writeIndex++;
        }
        DisplayState.text[writeIndex] = DisplayState.endMarker;
        hasError = false;
        // The output buffers are replaced, not cleared, so nothing from a previous run shows
        // through. Each new buffer gets the '\t' '\f' empty-document markers.
        outputText = new char[4000];
        outputText[0] = '\t';
        outputText[1] = '\f';
        traceText = new char[4000];
        traceText[0] = '\t';
        traceText[1] = '\f';
        listText = new char[4000];
        listText[0] = '\t';
        listText[1] = '\f';
        valueText = new char[4000];
        valueText[0] = '\t';
        valueText[1] = '\f';
        savedText = new char[4000];
        savedText[0] = '\t';
        savedText[1] = '\f';
        // The dirty flag is cleared only when the user's text was saved above.
        if (!keepSource) {
            dirty = false;
            sourceReplaced = true;
        }
        // This must run after the buffers are reset, because the run writes into them.
        startProgram(graphics);
        // Always returns false.
        return false;
    }

    /**
     * Resets the run state, lets the interpreter check the program and, if no error
     * was found, starts the worker thread.
     */
    private void startProgram(Graphics graphics) {
        // The run state is reset before the interpreter is built, so the interpreter sees a fresh
        // call depth and return stack.
        idle = false;
        stepMode = false;
        paused = false;
        running = true;
        hasError = false;
        callDepth = 0;
        // A fresh 20-entry return-line stack; callDepth indexes it from 0.
        returnLines = new int[20];
        executing = true;
        // Program lines are numbered from 1.
        startLine = 1;
        firstLine = startLine;
        interpreter = new EquationInterpreter(this);
        // Called on the UI thread. Any error it finds is reported through hasError and checked
        // right after.
        interpreter.run(graphics, font, startLine);
        // On error the worker thread is never started. The flags go back to idle and a repaint
        // shows the error state.
        if (hasError) {
            executing = false;
            idle = true;
            running = false;
            repaint();
            return;
        }
        currentLine = startLine;
        lineStart = currentLine;
        // The worker runs this canvas's run() method. It starts only after currentLine and
        // lineStart point at the first line.
        renderThread = new Thread(this);
        renderThread.start();
    }
}
