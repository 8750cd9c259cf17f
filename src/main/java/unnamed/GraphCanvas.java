package unnamed;

import TouchMaths_V2.TextInputMIDlet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for the equation editor and program runner. It keeps the editing text in
 * marker-delimited char buffers and runs programs on its own thread.
 */
public final class GraphCanvas extends Canvas implements CommandListener, Runnable {
    public Display midletDisplay;
    public Timer timer;
    public Thread renderThread;
    public EquationInterpreter interpreter;
    public boolean menuOpen = false;
    public static boolean graphMode = false;
    public static boolean pendingMenuCheck = false;
    public static boolean pendingCodeCheck = false;
    public static Font font;
    public static int charIndex;
    public String ext = "function";
    public static String GraphMode = "Radian";
    public static double[] surfaceBounds = new double[4];
    public static int lineStart;
    public static boolean idle = false;
    public static int plotCount;
    public static boolean plotReady = false;
    public boolean firstMenuPageShown = true;
    public boolean secondMenuPageShown = false;
    public boolean thirdMenuPageShown = false;
    /**
     * keyAllowed and keyEnabled both have 30 entries; commandAllowed and commandEnabled both have
     * 40. Keep each pair the same length.
     */
    private boolean[] keyMap = {true, true, false, false, false, true, true, true, true, false, false, true, false, true,
            false, false, false, false, false, true, true, true, true, true, true, true, true, true, true, true};
    private boolean[] keyHighlight = {true, true, false, false, false, true, true, true, true, false, false, true, false, true,
            false, false, false, false, false, false, false, false, true, false, true, true, true, true, false, false,
            true, true, true, true, true, true, true, true, true, true};
    private boolean[] cellActive = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true};
    public double[] xValues;
    public double[] yValues;
    public int modeCount = 5000000;
    public static boolean demoMode = false;
    public static char quoteChar = '"';
    public static short depth;
    /**
     * Return stack for calls, with room for 20 nested returns. startProgram replaces it before
     * each run.
     */
    public static int[] stack = new int[20];
    public static boolean programActive;
    public int currentLine;
    public boolean keyFeedbackPending = false;
    public static double compareLeft;
    public static double compareRight;
    public static int bufferSize;
    public static char[] nameChars;
    public static char[] exprChars;
    public static char[] leftChars;
    public static char[] rightChars;
    public static char[] tokenChars;
    public static boolean tokenReady;
    private TextInputMIDlet midlet;
    private short screenLineCount;
    public static int charLimit;
    public static char[] lineChars;
    public static boolean lineReady;
    public static String lineString;
    public static char[] argChars;
    public static char[] numberBuffer;
    public static char[] resultChars;
    public static String resultString;
    public static char[] formatChars;
    public static String formatString;
    public static char[] unitChars;
    public static String unitString;
    public static char[] labelChars;
    public static String labelString;
    public int[] colors = new int[2];
    public static int identScanPos;
    public static int startLine;
    public static int firstLine;
    public static int lastLine;
    public static int scrollOffset;
    public static boolean error;
    public static boolean running;
    public int pageIndex;
    public static char equalsChar;
    public static char separatorChar;
    /**
     * The editing buffers hold 4000 characters each, including the start and end markers.
     */
    public char[] bufMain = new char[4000];
    public char[] constantTermsBuf = new char[4000];
    public char[] bodyBuffer = new char[4000];
    public static char[] bufferT;
    public static char[] codeChars;
    public static char[] bufferQ;
    public static char[] bufferU;
    public static char[] bufferV;
    public static char[] valueText;
    public static char[] scratchText;
    public boolean menuVisible = false;
    public boolean aboutVisible = false;
    public static int screenWidth;
    public static int screenHeight;
    public int rowHeight = 0;
    public int textMidY = 0;
    public int scrollX = 0;
    public static int repeatCount;
    public static int lastKey;
    public static int keyTime;
    public static int pressCount;
    public static int holdCount;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static int demoIndex;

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
        charLimit = 500;
        lineChars = new char[charLimit];
        lineReady = false;
        lineString = new String(lineChars);
        argChars = new char[charLimit];
        numberBuffer = new char[charLimit];
        resultChars = new char[charLimit];
        resultString = new String(resultChars);
        formatChars = new char[charLimit];
        formatString = new String(formatChars);
        unitChars = new char[charLimit];
        unitString = new String(unitChars);
        labelChars = new char[charLimit];
        labelString = new String(labelChars);
        error = false;
        running = false;
        equalsChar = '=';
        separator = ' ';
        separatorChar = ';';
        bufferT = new char[4000];
        codeChars = new char[50];
        bufferQ = new char[4000];
        bufferU = new char[4000];
        bufferV = new char[4000];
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
        midletDisplay = Display.getDisplay(midlet);
        setFullScreenMode(true);
        String property = System.getProperty("microedition.locale");
        // Only the two-letter language prefix of a locale such as "fr-FR" is compared.
        String localePrefix = property == null || property.length() < 2 ? "" : property.substring(0, 2);
        // Pick the UI language from the device locale
        languageIndex = 0;
        if (localePrefix.equalsIgnoreCase("fr")) {
            languageIndex = 1;
        } else if (localePrefix.equalsIgnoreCase("de")) {
            languageIndex = 2;
        } else if (localePrefix.equalsIgnoreCase("it")) {
            languageIndex = 3;
        } else if (localePrefix.equalsIgnoreCase("es")) {
            languageIndex = 4;
        } else if (localePrefix.equalsIgnoreCase("pt")) {
            languageIndex = 5;
        }
        font = DisplayState.defaultFont;
        // Every text buffer starts as an empty document: '\t' marks the start and '\f' marks the
        // end. The scanning code relies on both markers being present.
        bufferQ[0] = '\t';
        bufferQ[1] = '\f';
        bufferT[0] = '\t';
        bufferT[1] = '\f';
        bufferU[0] = '\t';
        bufferU[1] = '\f';
        bufferV[0] = '\t';
        bufferV[1] = '\f';
        valueText[0] = '\t';
        valueText[1] = '\f';
        // Colours are 0xRRGGBB values: 16711680 is 0xFF0000 (red) and 255 is 0x0000FF (blue).
        colors[0] = 16711680;
        colors[1] = 255;
        pageIndex = 0;
        identScanPos = 0;
        DisplayState.source[0] = '\t';
        DisplayState.source[1] = '\f';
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
        DisplayState.left = 2;
        DisplayState.lineStartX = DisplayState.left;
        DisplayState.lineHeight = font.getHeight();
        DisplayState.menuWidth = getWidth();
        DisplayState.cursorX = DisplayState.left;
        DisplayState.lineY = DisplayState.lineHeight;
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
        firstMenuPageShown = true;
        secondMenuPageShown = false;
        thirdMenuPageShown = false;
    }

    /**
     * Moves the cursor back over the previous character; when it leaves the left edge,
     * the current line is scrolled and redrawn.
     */
    private void stepCursorBack(Graphics graphics) {
        if (editMode) {
            // In highlight mode a '=' just after the cursor makes the cursor skip back over that
            // '=' and the two characters before it in one move. Both decrements must follow the
            // width subtractions so each width belongs to the character being passed.
            if (DisplayState.source[DisplayState.cursorIndex + 1] == '=') {
                DisplayState.cursorX -= font.charWidth(DisplayState.source[DisplayState.cursorIndex + 1]);
                DisplayState.cursorX -= font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
                DisplayState.cursorIndex--;
                DisplayState.cursorX -= font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
                DisplayState.cursorIndex--;
            } else if (DisplayState.source[DisplayState.cursorIndex + 1] == separator) {
                DisplayState.cursorX -= font.charWidth(DisplayState.source[DisplayState.cursorIndex + 1]);
                // This loop has no lower bound. It relies on an 'x' existing at or before
                // cursorIndex on the current line.
                while (DisplayState.source[DisplayState.cursorIndex] != 'x') {
                    DisplayState.cursorX -= font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
                    DisplayState.cursorIndex--;
                }
                DisplayState.cursorX -= font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
                DisplayState.cursorIndex--;
            } else {
                DisplayState.cursorX -= font.charWidth(DisplayState.source[DisplayState.cursorIndex + 1]);
            }
        } else {
            DisplayState.cursorX -= font.charWidth(DisplayState.source[DisplayState.cursorIndex + 1]);
        }
        if (DisplayState.cursorX < DisplayState.left) {
            if (editMode) {
                // 16777215 is 0xFFFFFF (white). In highlight mode the row is cleared to white
                // rather than to the background colour, so the highlight fills stay visible.
                graphics.setColor(16777215);
                graphics.fillRect(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
            } else {
                graphics.setColor(DisplayState.highlight);
                graphics.fillRect(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
            }
            // Once the cursor has passed the left margin, the row is shifted right by half the
            // screen width. For a 176-pixel-wide canvas this is 88 pixels. The whole row is then
            // redrawn from its first character.
            DisplayState.rowStart[DisplayState.rowNum] += scrollStep;
            drawX = DisplayState.rowStart[DisplayState.rowNum];
            charIndex = DisplayState.cursorIndex;
            // Find the start of the current line
            while (DisplayState.source[charIndex] != '\r' && DisplayState.source[charIndex] != '\t') {
                charIndex--;
            }
            charIndex++;
            graphics.setClip(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
            // Redraws one line only: '\r' ends a line and '\f' ends the text. The clip set above
            // keeps the drawing inside this row.
            while (DisplayState.source[charIndex] != '\f' && DisplayState.source[charIndex] != '\r') {
                if (editMode) {
                    if (DisplayState.source[charIndex] != 'x' && DisplayState.source[charIndex] != '=' && DisplayState.source[charIndex] != separator && DisplayState.source[charIndex - 1] != 'x') {
                        // 15790080 is 0xF0F000. It fills behind the value characters, meaning any
                        // character that is not 'x', '=', a space, or directly after an 'x'.
                        graphics.setColor(15790080);
                        graphics.fillRect(drawX, DisplayState.lineY, font.charWidth(DisplayState.source[charIndex]), font.getHeight());
                    } else if (DisplayState.source[charIndex + 1] == 'x') {
                        graphics.setColor(15790080);
                        graphics.fillRect(drawX - font.charWidth(' '), DisplayState.lineY, 2 * font.charWidth(' '), font.getHeight());
                    } else if (DisplayState.source[charIndex + 1] == '\r' || DisplayState.source[charIndex + 1] == '\f') {
                        graphics.setColor(15790080);
                        graphics.fillRect(drawX + font.charWidth('='), DisplayState.lineY, 2 * font.charWidth(' '), font.getHeight());
                    }
                }
                graphics.setColor(0);
                // drawX and cursorY give the top-left corner of each glyph.
                graphics.drawChar(DisplayState.source[charIndex], drawX, DisplayState.lineY, Graphics.TOP | Graphics.LEFT);
                // The cursor is placed again at the right edge of the character at cursorIndex,
                // measured at the new scroll offset.
                if (charIndex == DisplayState.cursorIndex) {
                    DisplayState.cursorX = drawX;
                    DisplayState.cursorX += font.charWidth(DisplayState.source[charIndex]);
                }
                drawX += font.charWidth(DisplayState.source[charIndex]);
                charIndex++;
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
        if (!pendingMenuCheck) {
            DisplayState.savedSource = "";
            while (DisplayState.source[index] != '\f') {
                DisplayState.savedSource = new StringBuffer().append(DisplayState.savedSource).append(DisplayState.source[index]).toString();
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
        DisplayState.source[0] = '\t';
        DisplayState.source[1] = 'x';
        DisplayState.source[2] = '=';
        writeIndex = 3;
        index = 0;
        while (index < codeText.length()) {
            DisplayState.source[writeIndex] = codeText.charAt(index);
            index++;
            writeIndex++;
        }
        index = 0;
        while (index < "\ry=fact(4)\rx=x+y-19\rx=x*4\rx:=\r\f".length()) {
            DisplayState.source[writeIndex] = "\ry=fact(4)\rx=x+y-19\rx=x*4\rx:=\r\f".charAt(index);
            index++;
            writeIndex++;
        }
        DisplayState.source[writeIndex] = DisplayState.endMarker;
        error = false;
        // The output buffers are replaced, not cleared, so nothing from a previous run shows
        // through. Each new buffer gets the '\t' '\f' empty-document markers.
        bufferT = new char[4000];
        bufferT[0] = '\t';
        bufferT[1] = '\f';
        bufferU = new char[4000];
        bufferU[0] = '\t';
        bufferU[1] = '\f';
        bufferV = new char[4000];
        bufferV[0] = '\t';
        bufferV[1] = '\f';
        valueText = new char[4000];
        valueText[0] = '\t';
        valueText[1] = '\f';
        bufferQ = new char[4000];
        bufferQ[0] = '\t';
        bufferQ[1] = '\f';
        // languageListShown is cleared only when the user's text was saved above.
        if (!pendingMenuCheck) {
            languageListShown = false;
            pendingCodeCheck = true;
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
        idle = false;
        evaluationFinished = false;
        running = true;
        error = false;
        depth = 0;
        // A fresh 20-entry return-line stack; callDepth indexes it from 0.
        stack = new int[20];
        programActive = true;
        // Program lines are numbered from 1.
        startLine = 1;
        firstLine = startLine;
        interpreter = new EquationInterpreter(this);
        // Called on the UI thread. Any error it finds is reported through hasError and checked
        // right after.
        interpreter.runLine(graphics, font, startLine);
        // On error the worker thread is never started. The flags go back to idle and a repaint
        // shows the error state.
        if (error) {
            programActive = false;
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
    public static boolean cellLabelDrawn = false;
    public boolean languageListShown = false;
    public boolean busy = false;
    public boolean chartReady = false;
    public int menuRowCount = 3;
    public static boolean calculatorOpen = false;
    public static boolean functionFormOpen = false;
    public boolean thirdMenuPageDrawn = false;
    public boolean secondMenuPageDrawn = false;
    public static boolean ifBlockSkipped = false;
    public static boolean resumeMidLine = false;
    public static boolean helpVisible = false;
    public boolean firstMenuPageDrawn = false;
    public static boolean editorActive = false;
    public boolean scrolledToEnd = false;
    public static boolean inputLocked = false;
    public static boolean repeatJump;
    public boolean startEvaluation = false;
    public static boolean backPressed = false;
    public int highlightColor;
    public int baseColor;
    /**
     * Negative values are key codes that handleKey dispatches.
     */
    public int pendingKeyCode;
    /**
     * Canvas that edits the character buffer DisplayState.source and drives menus and grids from key
     * codes. The buffer starts with '\t', '\r' bounds each line and '\f' ends the text. The cursor
     * loops scan until they meet these markers, so they must be present.
     */


    private void redrawShiftedLine(Graphics graphics)
    {
      if (editMode)
        {
          graphics.setColor(16777215);
        }
      else
        {
          graphics.setColor(DisplayState.highlight);
        }

      graphics.fillRect(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
      // Reached when the cursor passed rightLimit. The line start moves left by lineOffset and the
      // whole line is redrawn from there.
      DisplayState.rowStart[DisplayState.rowNum] -= scrollStep;
      xPos = DisplayState.rowStart[DisplayState.rowNum];
      charIndex = DisplayState.cursorIndex;

      // walk back to the start of the current line
      do
        {
          if (DisplayState.source[charIndex] == '\r' || DisplayState.source[charIndex] == '\t')
            {
              break;
            }

          --charIndex;
        }
      while (true);

      ++charIndex;
      graphics.setClip(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());

      do
        {
          // Draws until the line ends at '\r' or the text ends at '\f'. One of them must follow,
          // or the index runs past the array.
          if (DisplayState.source[charIndex] == '\f' || DisplayState.source[charIndex] == '\r')
            {
              break;
            }

          if (editMode)
            {
              // In editMode every character except 'x', '=', separator and the one straight after
              // an 'x' gets the yellow background. text[charIndex - 1] is in range because
              // charIndex starts one past a marker.
              if (DisplayState.source[charIndex] != 'x' && DisplayState.source[charIndex] != '=' && DisplayState.source[charIndex] != separator && DisplayState.source[charIndex - 1] != 'x')
                {
                  graphics.setColor(15790080);
                  graphics.fillRect(xPos, DisplayState.lineY, font.charWidth(DisplayState.source[charIndex]), font.getHeight());
                }
              else if (DisplayState.source[charIndex + 1] == 'x')
                {
                  graphics.setColor(15790080);
                  graphics.fillRect(xPos - font.charWidth(' '), DisplayState.lineY, 2 * font.charWidth(' '), font.getHeight());
                }
              else if (DisplayState.source[charIndex + 1] == '\r' || DisplayState.source[charIndex + 1] == '\f')
                {
                  graphics.setColor(15790080);
                  graphics.fillRect(xPos + font.charWidth('='), DisplayState.lineY, 2 * font.charWidth(' '), font.getHeight());
                }
            }

          graphics.setColor(0);
          graphics.drawChar(DisplayState.source[charIndex], xPos, DisplayState.lineY, Graphics.TOP | Graphics.LEFT);

          // The shift moved the cursor, so cursorX is reset to the right edge of the character
          // under it.
          if (charIndex == DisplayState.cursorIndex)
            {
              DisplayState.cursorX = xPos;
              DisplayState.cursorX += font.charWidth(DisplayState.source[charIndex]);
            }

          xPos += font.charWidth(DisplayState.source[charIndex]);
          ++charIndex;
        }
      while (true);
    }

    private void moveCursorLeft(Graphics graphics)
    {
      // '\t' is the start of the text, so there is nothing to the left.
      if (DisplayState.source[DisplayState.cursorIndex] == '\t')
        {
          return;
        }

      // The cursor is erased at its old place before cursorPos changes. Otherwise the old mark
      // stays on screen.
      if (cursorDrawn)
        {
          toggleCursor(graphics);
        }

      --DisplayState.cursorIndex;

      // text[cursorPos + 1] is the character the cursor just left. If it is a '\r' marker, the
      // step is undone and nothing is redrawn.
      if (DisplayState.source[DisplayState.cursorIndex + 1] == '\r')
        {
          ++DisplayState.cursorIndex;
          return;
        }
      else
        {
          stepCursorBack(graphics);
          return;
        }
    }

    private void moveCursorRight(Graphics graphics)
    {
      // Never steps onto the '\f' end marker.
      if (DisplayState.source[DisplayState.cursorIndex + 1] == '\f')
        {
          return;
        }

      if (cursorDrawn)
        {
          toggleCursor(graphics);
        }

      ++DisplayState.cursorIndex;

      // The cursor never rests on a '\r' marker, so this step is undone.
      if (DisplayState.source[DisplayState.cursorIndex] == '\r')
        {
          --DisplayState.cursorIndex;
          return;
        }

      if (editMode)
        {
          if (DisplayState.source[DisplayState.cursorIndex] == 'x')
            {
              // step over the variable and any separators that follow it
              xPos = DisplayState.cursorX + font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
              ++DisplayState.cursorIndex;
              xPos += font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
              ++DisplayState.cursorIndex;
              xPos += font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
              ++DisplayState.cursorIndex;
              // Ends on the last separator. For an 'x' at 10 with separators at 13 and 14,
              // cursorPos ends at 14 and xPos is the right edge of all five characters.
              if (DisplayState.source[DisplayState.cursorIndex] == separator)
                {
                  for (; DisplayState.source[DisplayState.cursorIndex] == separator; ++DisplayState.cursorIndex)
                    {
                      xPos += font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
                    }

                  --DisplayState.cursorIndex;
                }
              else
                {
                  // With no separator, the cursor rests two places past the 'x'.
                  --DisplayState.cursorIndex;
                }
            }
          else
            {
              xPos = DisplayState.cursorX + font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
            }
        }
      else
        {
          xPos = DisplayState.cursorX + font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
        }

      // xPos is the right edge of the new cursor position. Past rightLimit the redraw also sets
      // cursorX.
      if (xPos > DisplayState.rightLimit)
        {
          redrawShiftedLine(graphics);
        }
      else if (editMode)
        {
          DisplayState.cursorX = xPos;
        }
      else
        {
          DisplayState.cursorX += font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
        }
    }

    private void deleteBeforeCursor(Graphics graphics)
    {
      graphics.setFont(font);

      // Nothing is deleted at the '\t' start or at a '\r' marker.
      if (DisplayState.source[DisplayState.cursorIndex] == '\t')
        {
          return;
        }
      else if (DisplayState.source[DisplayState.cursorIndex] == '\r')
        {
          return;
        }
      else
        {
          if (editMode)
            {
              // In editMode, separator and '=' characters are never deleted.
              if (DisplayState.source[DisplayState.cursorIndex] == separator || DisplayState.source[DisplayState.cursorIndex] == '=')
                {
                  return;
                }
            }

          if (cursorDrawn)
            {
              toggleCursor(graphics);
            }

          updateCursorState();
          xPos = DisplayState.cursorX - font.charWidth(DisplayState.source[DisplayState.cursorIndex]);

          if (xPos < DisplayState.left)
            {
              shiftLineRight(graphics);
              return;
            }
          else
            {
              reshapeLine(graphics);
              return;
            }
        }
    }

    private void handleCommand(Graphics graphics)
    {
      // Only negative codes are handled; any other pendingKeyCode does nothing.
      if (pendingKeyCode < 0)
        {
          switch (pendingKeyCode)
            {
            case -8:
              if (menuOpen && !numberEntry)
                {
                  return;
                }

              if (sequenceActive)
                {
                  return;
                }

              if (wideLayout || narrowLayout)
                {
                  return;
                }

              if (highlightColor != 0)
                {
                  baseColor = 0;
                  highlightColor = baseColor;
                }

              if (atLineStart && DisplayState.source[DisplayState.cursorIndex] == '\r')
                {
                  return;
                }

              deleteBeforeCursor(graphics);
              return;

            case -7:
              if (backPressed)
                {
                  // pendingKeyCode is rewritten to -8 and the method re-enters, so this key acts as
                  // delete. pendingKeyCode stays -8 afterwards.
                  pendingKeyCode = -8;
                  handleCommand(graphics);
                  return;
                }

              if (calculatorOpen || editMode || hasPlot || functionFormOpen || menuOpen)
                {
                  // Same redirect to delete while any editing state or the menu is active.
                  pendingKeyCode = -8;
                  handleCommand(graphics);
                  return;
                }

              if ((firstMenuPageShown || secondMenuPageShown || thirdMenuPageShown))
                {
                  if (scrollActive)
                    {
                      resetView();
                      return;
                    }

                  midlet.openTextInput();
                }

              // text[1] == '\f' means the buffer holds only its two markers, so there is nothing
              // more to do.
              if (DisplayState.source[1] == '\f')
                {
                  return;
                }

              if (helpVisible || editorActive)
                {
                  pendingKeyCode = -8;
                  handleCommand(graphics);
                  return;
                }

              break;

            case -6:
              if (backPressed)
                {
                  resetView();
                  return;
                }

              if (menuOpen)
                {
                  if (axisLabelShown)
                    {
                      return;
                    }

                  // During number entry this key ends the entry and draws the conversion list again
                  // instead of leaving the menu.
                  if (numberEntry)
                    {
                      drawHelpScreen(graphics);
                      numberEntry = false;
                      cellLabelDrawn = false;
                      return;
                    }

                  clearFlags();
                  thirdMenuPageShown = true;
                  repaint();
                  return;
                }

              if (functionFormOpen || hasPlot || calculatorOpen || editMode || editorActive || helpVisible)
                {
                  pendingRedraw = false;
                  resetView();
                  return;
                }

              if ((firstMenuPageShown || secondMenuPageShown || thirdMenuPageShown))
                {
                  showScrollButtons(graphics);
                  return;
                }

              break;

            case -5:
              screenWidth = getWidth();
              screenHeight = getHeight();
              font.getHeight();

              if (menuOpen)
                {
                  parseInputNumber(graphics);
                  return;
                }

              if (functionFormOpen)
                {
                  cellLabelDrawn = false;
                  sequenceActive = true;

                  if (plotting)
                    {
                      drawAltEntry(graphics);
                      return;
                    }
                  else
                    {
                      paintEntry(graphics);
                      return;
                    }
                }

              if (hasPlot)
                {
                  cellLabelDrawn = false;
                  sequenceActive = true;
                  restartDisplay(graphics);
                  return;
                }

              if (editMode)
                {
                  cellLabelDrawn = false;
                  sequenceActive = true;
                  compileEquations();
                  buildCombinedText(graphics);
                  return;
                }

              if ((firstMenuPageShown || secondMenuPageShown || thirdMenuPageShown) && scrollActive)
                {
                  handleItemAction(graphics);
                  return;
                }
              else if (backPressed)
                {
                  cellLabelDrawn = false;
                  DisplayState.codeString = typedCode();
                  startup = true;
                  backPressed = false;
                  repaint();
                  return;
                }
              else
                {
                  if (firstMenuPageShown)
                    {
                      refreshPlatformKey();

                      // The example loads only when rangeMin equals lastTitle and stepSize equals
                      // inputText. Any difference goes to handleMismatch.
                      if (DisplayState.storedKey.equals(lastTitle) && DisplayState.storedPlatform.equals(inputText))
                        {
                          DisplayState.codeString = DisplayState.rangeMax;
                          pendingMenuCheck = true;
                          loadDemo(graphics);
                          return;
                        }
                      else
                        {
                          openMenuItem();
                          return;
                        }
                    }

                  if (secondMenuPageShown)
                    {
                      savedCursor = selectedCell;

                      // Indices 0 to 3 and anything above 5 reach drawHourglass. Only 4 and 5
                      // switch the view.
                      if (selectedCell != 0 && selectedCell != 1 && selectedCell != 2 && selectedCell != 3)
                        {
                          if (selectedCell == 4)
                            {
                              clearFlags();
                              secondMenuPageDrawn = false;
                              secondMenuPageShown = false;
                              firstMenuPageShown = true;
                              mode = 1;
                              selectedCell = 0;
                              repaint();
                              return;
                            }

                          if (selectedCell == 5)
                            {
                              clearFlags();
                              secondMenuPageDrawn = false;
                              secondMenuPageShown = false;
                              thirdMenuPageShown = true;
                              mode = 3;
                              selectedCell = 0;
                              repaint();
                              return;
                            }
                        }

                      drawHourglass(graphics);
                      return;
                    }

                  if (thirdMenuPageShown)
                    {
                      mode = 3;
                      firstMenuPageShown = false;
                      secondMenuPageShown = false;
                      firstMenuPageDrawn = false;
                      secondMenuPageDrawn = false;
                      savedCursor = selectedCell;
                      // These resets apply for every cursorIndex, before the choice below.
                      DisplayState.highlight = 15790080;

                      // Indices 0, 1 and above 5 reach drawHourglass. There is no return after it,
                      // so the help, editor and calculatorOpen checks below still run.
                      if (selectedCell != 0 && selectedCell != 1)
                        {
                          if (selectedCell == 2)
                            {
                              clearFlags();
                              DisplayState.currentLine = 2;
                              thirdMenuPageShown = false;
                              subState = 1;
                              startEvaluation = true;
                              repaint();
                              return;
                            }

                          if (selectedCell == 3)
                            {
                              clearFlags();
                              DisplayState.currentLine = 2;
                              subState = 1;
                              startEvaluation = true;
                              useAlternateNames = true;
                              thirdMenuPageShown = false;
                              repaint();
                              return;
                            }

                          // Index 4 opens the conversion list.
                          if (selectedCell == 4)
                            {
                              clearFlags();
                              showList(graphics, true);
                              return;
                            }

                          if (selectedCell == 5)
                            {
                              selectedCell = 0;
                              thirdMenuPageDrawn = false;
                              thirdMenuPageShown = false;
                              secondMenuPageShown = true;
                              mode = 2;
                              repaint();
                              return;
                            }
                        }

                      drawHourglass(graphics);
                    }

                  if (helpVisible)
                    {
                      subState = 1;
                      showHelpScreen(graphics);
                      return;
                    }

                  if (editorActive)
                    {
                      DisplayState.currentLine = 2;
                      subState = 1;
                      setOrderAndDraw(graphics);
                      return;
                    }

                  if (calculatorOpen)
                    {
                      if (wideLayout)
                        {
                          wideLayout = false;
                          restartPending = true;
                          setOrderAndPlot(graphics);
                          repaint();
                          return;
                        }

                      // A new EquationInterpreter replaces interpreter on every press.
                      interpreter = new EquationInterpreter(this);
                      interpreter.runCalculatorLine(graphics, font);
                      return;
                    }
                }

              break;

            case -4:
              if (languageListShown)
                {
                  return;
                }

              if (backPressed)
                {
                  moveCursorRight(graphics);
                  return;
                }

              // Inside this case pendingKeyCode is always -4, so the second test never holds and only
              // the layout and view flags pick grid or cursor movement.
              if (!wideLayout && !narrowLayout || pendingKeyCode != -4)
                {
                  if (!firstMenuPageShown && !secondMenuPageShown && !thirdMenuPageShown || pendingKeyCode != -4)
                    {
                      moveCursorRight(graphics);
                      return;
                    }

                  // stay within the same row of two
                  if (selectedCell / 2 == (selectedCell + 1) / 2)
                    {
                      DisplayState.cursor = selectedCell + 1;
                    }

                  repaint();
                  return;
                }

              // stay within the same row of five
              if (selectedCell / 5 == (selectedCell + 1) / 5)
                {
                  DisplayState.cursor = selectedCell + 1;
                }

              repaint();
              return;

            case -3:
              if (backPressed)
                {
                  moveCursorLeft(graphics);
                  return;
                }

              // As with the -4 case, pendingKeyCode is -3 here, so the pendingKeyCode tests are always
              // false.
              if (!wideLayout && !narrowLayout || pendingKeyCode != -3)
                {
                  if (!firstMenuPageShown && !secondMenuPageShown && !thirdMenuPageShown || pendingKeyCode != -3)
                    {
                      moveCursorLeft(graphics);
                      return;
                    }

                  // Java division truncates toward zero, so (0 - 1) / 2 is 0 and cell 0 would seem
                  // to share a row with -1; the cursorIndex > 0 test stops that move. From 3, 3/2
                  // and 2/2 are both 1, so the move to 2 is allowed.
                  if (selectedCell / 2 == (selectedCell - 1) / 2 && selectedCell > 0)
                    {
                      DisplayState.cursor = selectedCell - 1;
                    }

                  repaint();
                  return;
                }

              // Same truncation guard for rows of five: (0 - 1) / 5 is 0. From 5, 5/5 = 1 but 4/5
              // = 0, so the first column stays put.
              if (selectedCell / 5 == (selectedCell - 1) / 5 && selectedCell > 0)
                {
                  DisplayState.cursor = selectedCell - 1;
                }

              repaint();
              return;

            case -2:
              if (backPressed)
                {
                  return;
                }

              if (altMode)
                {
                  moveDownWithRedraw(graphics, font);
                  return;
                }

              if (scrollActive)
                {
                  scrollMenuDown(graphics);
                  return;
                }

              if (narrowLayout && pendingKeyCode == -2)
                {
                  // The narrow grid has 30 cells and the wide one 40, five per row. Down from the
                  // last row does nothing.
                  if (selectedCell + 5 < 30)
                    {
                      DisplayState.cursor = selectedCell + 5;
                    }

                  repaint();
                  return;
                }

              if (wideLayout && pendingKeyCode == -2)
                {
                  if (selectedCell + 5 < 40)
                    {
                      DisplayState.cursor = selectedCell + 5;
                    }

                  repaint();
                  return;
                }

              if (!firstMenuPageShown && !secondMenuPageShown && !thirdMenuPageShown || pendingKeyCode != -2)
                {
                  if (calculatorOpen)
                    {
                      return;
                    }

                  if (functionFormOpen)
                    {
                      restoreFont(graphics);
                      // scratch is the bottom of the next line. Past gridTopY, the cursor does
                      // not move down.
                      scratch = DisplayState.lineY + 2 * font.getHeight();

                      if (scratch > gridTopY)
                        {
                          return;
                        }
                    }

                  moveToNextLine(graphics, font);
                  return;
                }

              // The two-column list has rowCount * 2 cells. With rowCount 3, cells 4 and 5 cannot
              // move down.
              if (selectedCell + 2 < menuRowCount * 2)
                {
                  DisplayState.cursor = selectedCell + 2;
                }

              repaint();
              return;

            case -1:
              if (backPressed)
                {
                  return;
                }

              if (altMode)
                {
                  moveUpWithRedraw(graphics, font);
                  return;
                }

              if (editorActive)
                {
                  return;
                }

              if (scrollActive)
                {
                  drawScrollUp(graphics);
                  return;
                }

              if (narrowLayout && pendingKeyCode == -1)
                {
                  // Up from the top row leaves the narrow grid instead of moving.
                  if (selectedCell - 5 >= 0)
                    {
                      DisplayState.cursor = selectedCell - 5;
                    }
                  else
                    {
                      narrowLayout = false;
                      scrolledToEnd = true;
                    }

                  repaint();
                  return;
                }

              if (wideLayout && pendingKeyCode == -1)
                {
                  if (selectedCell - 5 >= 0)
                    {
                      DisplayState.cursor = selectedCell - 5;
                    }
                  else
                    {
                      // Up from the top row leaves the wide grid and flags a restart.
                      wideLayout = false;
                      restartPending = true;
                    }

                  repaint();
                  return;
                }

              if (!firstMenuPageShown && !secondMenuPageShown && !thirdMenuPageShown || pendingKeyCode != -1)
                {
                  moveToPreviousLine(graphics, font);
                  return;
                }

              if (selectedCell - 2 >= 0)
                {
                  DisplayState.cursor = selectedCell - 2;
                }

              repaint();
              return;

            default:
              break;
            }
        }
    }

    private void showScrollButtons(Graphics g)
    {
      savedCursor = selectedCell;
      scrollActive = true;
      applyStoredState();
      layoutMenu(g);
      // A new list opens on its first item, so down is active and up inactive. The arrows sit
      // centred, 7 and 14 pixels above the bottom.
      g.drawImage(TextInputMIDlet.down_active, getWidth() / 2, getHeight() - 7, Graphics.TOP | Graphics.LEFT);
      g.drawImage(TextInputMIDlet.up_inactive, getWidth() / 2, getHeight() - 14, Graphics.TOP | Graphics.LEFT);
    }

    private void handleItemAction(Graphics g)
    {
      scrollActive = false;

      // With five items each action sits one index higher than with four. The extra index 0 only
      // sets busy and repaints.
      if (itemCounts[groupIndex] == 5)
        {
          switch (scrollPos)
            {
            case 0:
              busy = true;
              repaint();
              return;

            case 1:
              showList(g, languageListShown);
              return;

            case 2:
              showAbout(g);
              return;

            case 3:
              // languageListShown makes the next number-entry request open the detail view and
              // blocks the -4 key.
              languageListShown = true;
              showList(g, languageListShown);
              return;

            case 4:
              drawHourglass(g);
              return;

            default:
              return;
            }
        }

      switch (scrollPos)
        {
        case 0:
          showList(g, languageListShown);
          return;

        case 1:
          showAbout(g);
          return;

        case 2:
          languageListShown = true;
          showList(g, languageListShown);
          return;

        case 3:
          drawHourglass(g);
          return;

        default:
          return;
        }
    }

    private void parseInputNumber(Graphics graphics)
    {
      if (axisLabelShown)
        {
          return;
        }

      if (numberEntry)
        {
          // Collects characters from index 1, after the '\t' start, up to the '\f' end.
          eqnText = "";
          lineIndex = 1;

          do
            {
              if (DisplayState.source[lineIndex] == '\f')
                {
                  break;
                }

              eqnText = (new StringBuffer()).append(eqnText).append(DisplayState.source[lineIndex]).toString();
              ++lineIndex;
            }
          while (true);

          try
            {
              value = Double.parseDouble(eqnText);
            }
          catch (NumberFormatException e)
            {
              // Text that is not a number leaves the entry open with nothing drawn.
              return;
            }

          // savedF is the selection stored when the entry opened, so the conversion matches the
          // prompt.
          value = StringLoader.convert(value, savedF);
          drawResultLine(graphics);
          return;
        }

      if (languageListShown)
        {
          languageIndex = DisplayState.rowNum;
          menuOpen = false;
          clearFlags();
          thirdMenuPageShown = true;
          repaint();
          return;
        }

      // Empties the buffer to its start and end markers before prompting.
      DisplayState.source[0] = '\t';
      DisplayState.source[1] = '\f';
      DisplayState.cursorIndex = 0;
      savedF = DisplayState.rowNum;
      numberEntry = true;
      promptConversion(graphics, StringLoader.lowerBound(DisplayState.rowNum), StringLoader.upperBound(DisplayState.rowNum));
    }

    private void layoutMenu(Graphics graphics)
    {
      // Keeps one font line free below the list. For example, height 320, font height 20 and
      // visibleRows 5 give baseY = 320 - 20 - 100 = 200.
      visibleRows = itemCounts[groupIndex];
      baseY = getHeight() - font.getHeight() - visibleRows * font.getHeight();
      menuY = baseY;
      menuX = 0;
      firstRow = 0;
      scrollPos = 0;
      drawSoftKeys(graphics);
      measureMenuWidth();
      drawMenuList(graphics, firstRow, scrollPos, baseY, menuY);
    }

    private void measureMenuWidth()
    {
      xPos = font.stringWidth(DisplayState.menuLabels[0][groupIndex][languageIndex]);

      for (lineIndex = 1; lineIndex < visibleRows; ++lineIndex)
        {
          if ((scratch = font.stringWidth(DisplayState.menuLabels[lineIndex][groupIndex][languageIndex])) > xPos)
            {
              xPos = scratch;
            }
        }

      DisplayState.menuWidth = xPos;

      // The width is capped at the screen width.
      if (DisplayState.menuWidth > getWidth())
        {
          DisplayState.menuWidth = getWidth();
        }
    }

    private void drawMenuList(Graphics g, int firstItem, int highlightItem, int startY, int highlightY)
    {
      g.setColor(13884671);
      g.fillRect(0, startY - 1, DisplayState.menuWidth, (visibleRows * font.getHeight()) + 1);
      g.setColor(255);
      g.drawRect(0, startY - 1, DisplayState.menuWidth, (visibleRows * font.getHeight()) + 1);
      g.setColor(255);
      int rowY = startY;

      // Clamps visibleRows to the group's item count. The field keeps the smaller value
      // afterwards.
      if (visibleRows > itemCounts[groupIndex])
        {
          visibleRows = itemCounts[groupIndex];
        }

      rowNumber = 1;
      lineIndex = firstItem;

      do
        {
          if (rowNumber > visibleRows)
            {
              break;
            }

          textWidth = getWidth();
          g.drawString(truncateLabel(DisplayState.menuLabels[lineIndex][groupIndex][languageIndex]), 0, rowY, Graphics.TOP | Graphics.LEFT);
          rowY += font.getHeight();
          ++lineIndex;
          ++rowNumber;
        }
      while (true);

      g.setColor(0xff0000);
      // The highlight stops 2 pixels short of the border's right edge, so the border stays
      // visible.
      g.fillRect(0, highlightY, DisplayState.menuWidth - 2, font.getHeight());
      g.setColor(0xffffff);
      textWidth = getWidth();
      g.drawString(truncateLabel(DisplayState.menuLabels[highlightItem][groupIndex][languageIndex]), 0, highlightY, Graphics.TOP | Graphics.LEFT);
    }

    private void scrollMenuDown(Graphics g)
    {
      menuY += font.getHeight();
      // After a move down there is an item above, so up turns active.
      g.drawImage(TextInputMIDlet.up_active, getWidth() / 2, getHeight() - 14, Graphics.TOP | Graphics.LEFT);

      // drawY has already moved one row down. If that passes the last visible row, the highlight
      // stays on the bottom row and the list scrolls instead.
      if (menuY >= baseY + visibleRows * font.getHeight())
        {
          // highlight is at the bottom: scroll the whole list by one
          menuY -= font.getHeight();

          // At the last item nothing is redrawn, since drawY was restored above.
          if (scrollPos + 1 < itemCounts[groupIndex])
            {
              ++scrollPos;

              if (scrollPos + 1 < itemCounts[groupIndex])
                {
                  g.drawImage(TextInputMIDlet.down_active, getWidth() / 2, getHeight() - 7, Graphics.TOP | Graphics.LEFT);
                }
              else
                {
                  g.drawImage(TextInputMIDlet.down_inactive, getWidth() / 2, getHeight() - 7, Graphics.TOP | Graphics.LEFT);
                }

              // Puts the highlighted item on the bottom row. With visibleRows 4 and scrollPos 6,
              // firstRow is 3 and items 3 to 6 are shown.
              firstRow = scrollPos - visibleRows + 1;
              drawMenuList(g, firstRow, scrollPos, baseY, menuY);
            }
        }
      else
        {
          // Repaints the old row in list colours before moving the highlight down.
          menuY -= font.getHeight();
          g.setColor(13884671);
          g.fillRect(0, menuY, DisplayState.menuWidth - 2, font.getHeight());
          g.setColor(255);
          textWidth = getWidth();
          g.drawString(truncateLabel(DisplayState.menuLabels[scrollPos][groupIndex][languageIndex]), menuX, menuY, Graphics.TOP | Graphics.LEFT);
          ++scrollPos;

          // Down stays active only while an item exists below the new highlight.
          if (scrollPos + 1 < itemCounts[groupIndex])
            {
              g.drawImage(TextInputMIDlet.down_active, getWidth() / 2, getHeight() - 7, Graphics.TOP | Graphics.LEFT);
            }
          else
            {
              g.drawImage(TextInputMIDlet.down_inactive, getWidth() / 2, getHeight() - 7, Graphics.TOP | Graphics.LEFT);
            }

          menuY += font.getHeight();
          g.setColor(0xff0000);
          g.fillRect(0, menuY, DisplayState.menuWidth - 2, font.getHeight());
          g.setColor(0xffffff);
          textWidth = getWidth();
          g.drawString(truncateLabel(DisplayState.menuLabels[scrollPos][groupIndex][languageIndex]), menuX, menuY, Graphics.TOP | Graphics.LEFT);
        }
    }
    public boolean inputMode = false;
    public static boolean keyRepeat = false;
    public boolean active = false;
    public boolean editing = false;
    public int functionDepth;
    public static boolean helpShown = false;
    private boolean[] enabledFlags = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
    public boolean blinking = false;
    public boolean clearPending = false;
    public static boolean started = false;
    public static String currentLabel;
    public boolean confirmed = false;
    public static String bufferBText;
    public static char[] bufferG = new char[500];
    public int fieldIndex;
    public static boolean compactGridShown;
    public static int keyRow;
    public static int columnIndex;

    /**
     * Walks the equations in DisplayState.source from index 1, where '\r' ends a line and '\f' ends
     * the text, and builds three programs side by side. With v(n) standing for
     * DisplayState.digitChars[n], the line "2x S 3x=5" (S being the separator) gives
     * "\ra[v(L),v(1)]=2;a[v(L),v(2)]=3;" in bodyBuffer, "\rw[v(L),v(1)]=0;w[v(L),v(2)]=0;" in
     * bufMain and "b[v(L)]=5;" in constantTermsBuf. Every coefficient must be followed by 'x', every x term
     * must reach a separator or '=' on the same line, and all output must fit in the 4000-char
     * buffers.
     */
    private void compileEquations() {
        cellHighlighted = true;
        pos = 1;
        charIndex = 0;
        mainPos = 0;
        offset = 0;
        lineNo = 1;
        int row = 1;
        // The loop ends only on '\f'. Each '\r' advances lineNo and resets the column to 1.
        while (cellHighlighted) {
            while (DisplayState.source[pos] != '\r' && DisplayState.source[pos] != '\f') {
                if (DisplayState.source[pos] == 'x') {
                    while (DisplayState.source[pos] != separator && DisplayState.source[pos] != '=') {
                        pos++;
                    }
                    if (DisplayState.source[pos] == separator) {
                        // A run of several separators counts as one column step.
                        while (DisplayState.source[pos] == separator) {
                            pos++;
                        }
                        row++;
                        bodyBuffer[charIndex] = 'a';
                        bufMain[mainPos] = 'w';
                        charIndex++;
                        mainPos++;
                        bodyBuffer[charIndex] = '[';
                        bufMain[mainPos] = '[';
                        charIndex++;
                        mainPos++;
                        bodyBuffer[charIndex] = DisplayState.digitChars[lineNo];
                        bufMain[mainPos] = DisplayState.digitChars[lineNo];
                        charIndex++;
                        mainPos++;
                        bodyBuffer[charIndex] = ',';
                        bufMain[mainPos] = ',';
                        charIndex++;
                        mainPos++;
                        bodyBuffer[charIndex] = DisplayState.digitChars[row];
                        bufMain[mainPos] = DisplayState.digitChars[row];
                        charIndex++;
                        mainPos++;
                        bodyBuffer[charIndex] = ']';
                        bufMain[mainPos] = ']';
                        charIndex++;
                        mainPos++;
                        bodyBuffer[charIndex] = '=';
                        bufMain[mainPos] = '=';
                        charIndex++;
                        mainPos++;
                        bufMain[mainPos] = '0';
                        mainPos++;
                        while (DisplayState.source[pos] != 'x') {
                            bodyBuffer[charIndex] = DisplayState.source[pos];
                            charIndex++;
                            pos++;
                        }
                        bodyBuffer[charIndex] = ';';
                        charIndex++;
                        bufMain[mainPos] = ';';
                        mainPos++;
                        continue;
                    }
                    // No separator before '=': a constant term of the current line
                    pos++;
                    constantTermsBuf[offset] = 'b';
                    offset++;
                    constantTermsBuf[offset] = '[';
                    offset++;
                    constantTermsBuf[offset] = DisplayState.digitChars[lineNo];
                    offset++;
                    constantTermsBuf[offset] = ']';
                    offset++;
                    constantTermsBuf[offset] = '=';
                    offset++;
                    while (DisplayState.source[pos] != '\r' && DisplayState.source[pos] != '\f') {
                        constantTermsBuf[offset] = DisplayState.source[pos];
                        offset++;
                        pos++;
                    }
                    constantTermsBuf[offset] = ';';
                    offset++;
                    row = 1;
                    continue;
                }
                // This branch runs only at the start of a line, so each line's entries in
                // bodyBuffer and bufMain begin with '\r'.
                bodyBuffer[charIndex] = '\r';
                bufMain[mainPos] = '\r';
                charIndex++;
                mainPos++;
                bodyBuffer[charIndex] = 'a';
                bufMain[mainPos] = 'w';
                charIndex++;
                mainPos++;
                bodyBuffer[charIndex] = '[';
                bufMain[mainPos] = '[';
                charIndex++;
                mainPos++;
                bodyBuffer[charIndex] = DisplayState.digitChars[lineNo];
                bufMain[mainPos] = DisplayState.digitChars[lineNo];
                charIndex++;
                mainPos++;
                bodyBuffer[charIndex] = ',';
                bufMain[mainPos] = ',';
                charIndex++;
                mainPos++;
                bodyBuffer[charIndex] = DisplayState.digitChars[row];
                bufMain[mainPos] = DisplayState.digitChars[row];
                charIndex++;
                mainPos++;
                bodyBuffer[charIndex] = ']';
                bufMain[mainPos] = ']';
                charIndex++;
                mainPos++;
                bodyBuffer[charIndex] = '=';
                bufMain[mainPos] = '=';
                charIndex++;
                mainPos++;
                bufMain[mainPos] = '0';
                mainPos++;
                while (DisplayState.source[pos] != 'x') {
                    bodyBuffer[charIndex] = DisplayState.source[pos];
                    charIndex++;
                    pos++;
                }
                bodyBuffer[charIndex] = ';';
                charIndex++;
                bufMain[mainPos] = ';';
                mainPos++;
            }
            // At the end of the text every buffer gets a final "\r\f". The indexes are not moved
            // past '\f', so they are left pointing at it.
            if (DisplayState.source[pos] == '\f') {
                constantTermsBuf[offset] = '\r';
                offset++;
                constantTermsBuf[offset] = '\f';
                bodyBuffer[charIndex] = '\r';
                charIndex++;
                bodyBuffer[charIndex] = '\f';
                bufMain[mainPos] = '\r';
                mainPos++;
                bufMain[mainPos] = '\f';
                cellHighlighted = false;
            }
            if (DisplayState.source[pos] == '\r') {
                lineNo++;
                pos++;
                row = 1;
            }
        }
    }

    private void loadSolverSource(Graphics g) {
        // The generated program starts with the '\t' start marker and "n=" followed by the
        // variables character for degree. After that comes one line per coefficient, copied from
        // bodyBuffer up to but not including its '\f'.
        DisplayState.workBuffer[0] = '\t';
        DisplayState.workBuffer[1] = 'n';
        DisplayState.workBuffer[2] = '=';
        DisplayState.workBuffer[3] = DisplayState.digitChars[degree];
        DisplayState.workBuffer[4] = '\r';
        for (pos = 5, charIndex = 0;
                bodyBuffer[charIndex] != '\f'; pos++, charIndex++) {
            DisplayState.workBuffer[pos] = bodyBuffer[charIndex];
        }
        // Polynomial root solver script, appended after the coefficient lines
        String install = "\rmaxiter=40\rs0=0;p0=0;s=s0;p=p0\rif(a[n]=0){n=n-1}\rif(a[0]!=0){goto jmp}\rn=n-1\ri=1\rrepeat\ra[i-1]=a[i]\ri=i+1\runtil i>n\rjmp:\reps1=0.000001\reps2=0.01\rb[-2]=0;b[-1]=0\rc[-2]=0;c[-1]=0\rt1=eps1\rif(n=0){goto end}\rif(n=1){b[0]=a[0];b[1]=a[1];goto derzero}\rtest0:\ri=n\ret1:\rif(a[i]=0){if(i>1){x[i]=0;y[i]=0;n=n-1;i=i-1;goto et1}}\rdegtest:\rif(n>2){goto boucle}\rs2=-a[1]/a[0]\rp2=a[2]/a[0]\rgoto etiq2\rs=s0;p=p0\rboucle:\reps1=t1;niter=0\rif(a[n-2]=0){if(abs(s)+abs(p)=0){s=0.1;p=0.2}}\riter:\rniter=niter+1\rif(niter>maxiter){eps1=10*eps1;if(eps1>eps2){goto diverg};niter=1}\ri=0\rrepeat\rb[i]=a[i]+s*b[i-1]-p*b[i-2]\rc[i]=b[i]+s*c[i-1]-p*c[i-2]\ri=i+1\runtil i>n\rc[n-1]=c[n-1]-b[n-1]\rs1=b[n]*c[n-3]-b[n-1]*c[n-2]\rp1=b[n]*c[n-2]-b[n-1]*c[n-1]\rdelta=c[n-2]*c[n-2]-c[n-1]*c[n-3]\rs2=s+s1/delta\rp2=p+p1/delta\rif(abs(s2-s)<eps1){if(abs(p2-p)<eps1){goto etiq2}}\rs=s2;p=p2\rgoto iter\retiq2:\rdiscr=s2*s2/4-p2\rif(discr>0){goto solreel}\rif(discr=0){r=s2/2;x1=r;x2=r;y1=0;y2=0;goto sortie}\rcomplex:\rx1=s2/2;x2=s2/2\ry1=sqrt(-discr);y2=-y1\rgoto sortie\rsolreel:\rx1=s2/2+sqrt(discr)\rif(s2<0){x1=s2/2-sqrt(discr)}\rx2=p2/x1\ry1=0;y2=0\rsortie:\rx[n]=x1;y[n]=y1\rx[n-1]=x2;y[n-1]=y2\rn=n-2\rif(n=1){goto derzero}\rif(n=0){goto end}\rsuite:\rk=0\rrepeat\ra[k]=b[k]\rk=k+1\runtil k>n\rgoto degtest\rderzero:\rif(b[0]=0){q=0}else{x1=-b[1]/b[0]}\rx[n]=x1;y[n]=0\rgoto end\rdiverg:\rno=<no solution>\rno:=\rend:\r\f";
        fieldIndex = install.length();
        install.getChars(0, fieldIndex, DisplayState.backupText, 0);
        DisplayState.backupText[fieldIndex] = '\n';
        // '\n' serves only as a sentinel here because the script never contains it.
        for (pos2 = 0; DisplayState.backupText[pos2] != '\n'; pos2++, pos++) {
            DisplayState.workBuffer[pos] = DisplayState.backupText[pos2];
        }
        // The copy into source below stops before this '\n', so source ends on the script's '\f'.
        DisplayState.workBuffer[pos] = '\n';
        // The previous source is kept in backupText, terminated by '\f', before source is
        // overwritten.
        for (pos = 0; DisplayState.source[pos] != '\f'; pos++) {
            DisplayState.backupText[pos] = DisplayState.source[pos];
        }
        DisplayState.backupText[pos] = '\f';
        for (pos = 0; DisplayState.workBuffer[pos] != '\n'; pos++) {
            DisplayState.source[pos] = DisplayState.workBuffer[pos];
        }
        error = false;
        initBuffers(g);
    }

    private void restartDisplay(Graphics g) {
        for (pos = 0; DisplayState.source[pos] != '\f'; pos++) {
            DisplayState.backupText[pos] = DisplayState.source[pos];
        }
        DisplayState.backupText[pos] = '\f';
        needsRepaint = false;
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawHeading(g);
        // parseCoefficients sets error. On error the solver program is not loaded and the pending
        // error display is shown instead.
        parseCoefficients(degree);
        if (error) {
            showError(g);
            drawFooter(g);
            showPending = true;
        } else {
            loadSolverSource(g);
        }
    }

    private void clearFlags() {
        ready = false;
        DisplayState.quoted = false;
        error = false;
        modified = false;
        showPending = false;
        sequenceActive = false;
        busy = false;
        backPressed = false;
        inputLocked = false;
        inputReady = false;
        languageListShown = false;
        running = false;
        evaluationFinished = false;
        redrawNeeded = false;
        scrolling = false;
        firstMenuPageDrawn = false;
        secondMenuPageDrawn = false;
        thirdMenuPageDrawn = false;
        clearPending = false;
        menuActive = false;
        plotting = false;
        selectMode = false;
        calculatorOpen = false;
        stepping = false;
        pendingRedraw = false;
        editorActive = false;
        functionFormOpen = false;
        flagX = false;
        flagU = false;
        hasPlot = false;
        editMode = false;
        helpVisible = false;
        pending = false;
        confirmed = false;
        blinking = false;
        chartReady = false;
        integralMode = false;
        silentEval = false;
        waiting = false;
        stopped = false;
        dirtyFlag = false;
    }

    /**
     * Unlike clearFlags, this sets exactly one of firstMenuPageShown, secondMenuPageShown and
     * thirdMenuPageShown, chosen by mode: 1, 2, or any other value.
     */
    private void resetView() {
        ready = false;
        DisplayState.quoted = false;
        error = false;
        modified = false;
        dirtyFlag = false;
        showPending = false;
        sequenceActive = false;
        keyRepeat = false;
        busy = false;
        backPressed = false;
        inputLocked = false;
        inputReady = false;
        useAlternateNames = false;
        editing = false;
        languageListShown = false;
        running = false;
        compactGridShown = false;
        evaluationFinished = false;
        redrawNeeded = false;
        scrolling = false;
        firstMenuPageDrawn = false;
        secondMenuPageDrawn = false;
        thirdMenuPageDrawn = false;
        clearPending = false;
        menuActive = false;
        plotting = false;
        selectMode = false;
        calculatorOpen = false;
        stepping = false;
        pendingRedraw = false;
        editorActive = false;
        functionFormOpen = false;
        flagX = false;
        flagU = false;
        hasPlot = false;
        editMode = false;
        helpVisible = false;
        pending = false;
        confirmed = false;
        blinking = false;
        chartReady = false;
        firstMenuPageShown = false;
        secondMenuPageShown = false;
        thirdMenuPageShown = false;
        cellLabelDrawn = false;
        inputMode = false;
        waiting = false;
        if (mode == 1) {
            firstMenuPageShown = true;
        } else if (mode == 2) {
            secondMenuPageShown = true;
        } else {
            thirdMenuPageShown = true;
        }
        selectedCell = savedCursor;
        repaint();
    }

    public final void show() {
        midletDisplay.setCurrent(this);
        restoreExpression = true;
        running = false;
        repaint();
    }

    private void flushRepaint() {
        keyFeedbackPending = true;
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the frame is on screen before
        // delay starts.
        serviceRepaints();
        delay();
    }

    private void insertCalculatorKey(Graphics g) {
        currentLabel = new String(DisplayState.calculatorLabels[selectedCell]);
        DisplayState.cursor = selectedCell;
        cellLabelDrawn = false;
        flushRepaint();
        if (cursorDrawn) {
            toggleCursor(g);
        }
        // "R/D" inserts nothing. It flips reversed and shows "D" when it is set, "R" otherwise, in
        // the bottom strip next to the cancel image.
        if (currentLabel.equals("R/D")) {
            moveCursorAlt(g);
            drawCursor(g);
            restoreFont(g);
            reversed = !reversed;
            if (reversed) {
                currentLabel = "D";
            } else {
                currentLabel = "R";
            }
            g.setColor(0xf0f000);
            g.fillRect(TextInputMIDlet.cancel.getWidth(), getHeight() - font.getHeight(),
                    font.stringWidth(currentLabel), font.getHeight());
            g.setColor(0);
            g.drawString(currentLabel, TextInputMIDlet.cancel.getWidth(),
                    getHeight() - font.getHeight(), Graphics.TOP | Graphics.LEFT);
            return;
        }
        // "cs" empties the text. Source is left with only the '\t' start and '\f' end markers, and
        // the cursor returns to 0.
        if (currentLabel.equals("cs")) {
            moveCursorAlt(g);
            drawCursor(g);
            restoreFont(g);
            g.setColor(0xf0f000);
            g.fillRect(0, DisplayState.lineY, getWidth(), font.getHeight() * 2 + 2);
            DisplayState.rowStart[DisplayState.rowNum] = DisplayState.left;
            DisplayState.source[0] = '\t';
            DisplayState.source[1] = '\f';
            DisplayState.cursorIndex = 0;
            DisplayState.cursorX = DisplayState.left;
            return;
        }
        insertAtCursor(g, currentLabel);
        moveCursorAlt(g);
        g.setColor(0xffffff);
        drawCursor(g);
        restoreFont(g);
        drawCurrentLine(g);
    }

    private void drawCursor(Graphics g) {
        g.setColor(0xffffff);
        // Draws the cell's top and left edges one pixel inside it. For example, gridX 2,
        // columnIndex 3 and colWidth 20 give a top edge from x 63 to 81.
        offset = originX + columnIndex * cellWidth;
        g.drawLine(offset + 1, gridTopY + cellHeight * keyRow + 1, offset + cellWidth - 1, gridTopY + cellHeight * keyRow + 1);
        g.drawLine(offset + 1, gridTopY + cellHeight * keyRow + 1, offset + 1, gridTopY + cellHeight * keyRow + cellHeight - 1);
    }

    private void drawCurrentLine(Graphics g) {
        g.setColor(DisplayState.highlight);
        g.fillRect(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
        charIndex = DisplayState.cursorIndex;
        // Walks back to the start of the line, which is the preceding '\r', or the '\t' at index 0
        // for the first line.
        while (DisplayState.source[charIndex] != '\r' && DisplayState.source[charIndex] != '\t') {
            charIndex--;
        }
        charIndex++;
        g.setColor(0);
        g.setClip(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
        // After scrolling, rowStart[row] can lie left of DisplayState.left. The clip hides whatever
        // falls outside the strip.
        offset = DisplayState.rowStart[DisplayState.rowNum];
        while (DisplayState.source[charIndex] != '\r' && DisplayState.source[charIndex] != '\f') {
            g.drawChar(DisplayState.source[charIndex], offset, DisplayState.lineY, Graphics.TOP | Graphics.LEFT);
            offset += font.charWidth(DisplayState.source[charIndex]);
            if (charIndex == DisplayState.cursorIndex) {
                // cursorX ends up as the right edge of the cursor character.
                DisplayState.cursorX = offset;
            }
            charIndex++;
        }
        // The full-screen clip is restored so later drawing is not confined to this line.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawAltEntry(Graphics g) {
        // enabledFlags has 30 entries, so selected must stay within 0..29.
        cellHighlighted = enabledFlags[selectedCell];

        if (pendingRedraw) {
            pendingRedraw = false;
            clearPending = true;

            if (cellHighlighted) {
                insertSelectedText(g);
            }

            repaint();
        } else if (useAlternateNames) {
            parseSingleExpression(g);
            if (error) {
                drawInfo(g);
            } else {
                saveOrRestoreEntry(true);
                SurfacePlotCanvas canvas = new SurfacePlotCanvas(midlet);
                canvas.redraw();
                drawHourglass(g);
            }
        } else {
            rebuildFunctionText(g);
            if (error) {
                showPlotError(g);
                return;
            }
            running = true;
            drawPlotScreen(g);
            buildPlotCommand(g);
            chartReady = false;
        }
    }

    private void drawInfo(Graphics g) {
        showPending = true;
        drawHeadingAndFooter(g);
        loadInputLine(g);
        drawInputLine(g);
    }

    /**
     * The parameter pos hides the field of the same name. The method reads to the end of the line.
     * If parsing fails, an empty line included, it returns false and leaves surfaceBounds and
     * parseIndex unchanged. On success parseIndex points at the first char of the next line, or at
     * '\f' on the last line.
     */
    private boolean parseNumber(int pos, int index) {
        eqnText = "";
        while (DisplayState.source[pos] != '\r' && DisplayState.source[pos] != '\f') {
            eqnText = new StringBuffer().append(eqnText).append(DisplayState.source[pos]).toString();
            pos++;
        }
        try {
            numValue = Double.parseDouble(eqnText);
        } catch (NumberFormatException e) {
            return false;
        }
        if (DisplayState.source[pos] == '\r') {
            pos++;
        }
        functionDepth = pos;
        surfaceBounds[index] = numValue;
        return true;
    }

    /**
     * numText is both input and output. It is appended to prefix to form the expression, then
     * replaced by the result read from bufferBText up to its '\n'. The value text goes into
     * numberBuffer, terminated by '\r'.
     */
    private void solveExpression(String prefix) {
        int length = DisplayState.valueText.length();
        DisplayState.valueText.getChars(0, length, numberBuffer, 0);
        numberBuffer[length] = '\r';
        String fullExpr = new StringBuffer().append("").append(prefix).toString();
        fullExpr = new StringBuffer().append(fullExpr).append(eqnText).toString();
        length = fullExpr.length();
        fullExpr.getChars(0, length, DisplayState.tempBuf, 0);
        DisplayState.tempBuf[length] = '\n';
        interpreter = new EquationInterpreter(this);
        interpreter.buildEquation();
        eqnText = "";
        for (int i = 0; bufferBText.charAt(i) != '\n'; i++) {
            eqnText = new StringBuffer().append(eqnText).append(bufferBText.charAt(i)).toString();
        }
    }

    /**
     * solveExpression overwrites numText, so the "f(y)=" call works on the text that the "f(x)="
     * call produced.
     */
    public final void showValues(double x, double y) {
        String[] labels = {"f(x)=", "f(y)="};
        error = false;
        DisplayState.valueText = Double.toString(x);
        solveExpression(labels[0]);
        DisplayState.valueText = Double.toString(y);
        solveExpression(labels[1]);
    }
	public static int gridRowCount = 0;
	public static int arrayPos2;
	public static boolean gotoJump = false;
	public static String symbolName;
	public static int dim;
	public boolean textRewritten = false;
	public boolean instanceBoolean = false;
	
	
	/**
	 * Always returns 0.0. It evaluates "f(x)=" with x0 and "f(y)=" with x1 through
	 * DisplayState.source, then renders.
	 */
	private double drawPointLabels(Graphics graphics, double x0, double x1)
	{
		String operatorsString[] = {"f(x)=", "f(y)="};
		error = false;
		DisplayState.valueText = Double.toString(x0);
		solveExpression(operatorsString[0]);
		DisplayState.valueText = Double.toString(x1);
		solveExpression(operatorsString[1]);
		renderFrame(graphics);
		return 0.0;
	}
			
	private void parseSingleExpression(Graphics graphics)
	{			
		int index = 0;
		this.functionDepth = 1;

		// All four parseNumber calls must succeed; the first failure loads the error message and
		// returns.
		for(int part = 0; part <= 3; part++)
		{
			if(!parseNumber(this.functionDepth, part))
			{
				errorMessage = DisplayState.invalidNumberTexts[languageIndex];
				raiseError();
				error = true;
				return;
			}
		}

		eqnText = "";
		// symbolName takes the text from functionDepth up to the first '\r' or '\f'.
		for(int pos = this.functionDepth; DisplayState.source[pos]!='\r' && DisplayState.source[pos]!='\f'; pos++)
		{	
			eqnText = new StringBuffer().append(eqnText).append(DisplayState.source[pos]).toString();
		}
		symbolName = eqnText;

		drawPointLabels(graphics, 1.0, 1.0);
	}
	
	/**
	 * Turns "\t<v0>\r<v1>\r<f>\f" into "\ta<c0>=<v0>;a<c1>=<v1>;f(x)=<f>;\f", where <cN> is
	 * DisplayState.digitChars[N]. The old line is saved to backupText before it is overwritten.
	 */
	private void rebuildFunctionText(Graphics graphics)
	{			
		int count = 1;
		error = false;
		numberBuffer = new char[charLimit];
		int part = 0;
		arrayPos2 = 0;
		this.bodyBuffer[arrayPos2] = '\t';
		arrayPos2++;

		while(part < 3)
		{
			if(part == 2)
			{
				this.bodyBuffer[arrayPos2] = 'f';arrayPos2++;
				this.bodyBuffer[arrayPos2] = '(';arrayPos2++;
				this.bodyBuffer[arrayPos2] = 'x';arrayPos2++;
				this.bodyBuffer[arrayPos2] = ')';arrayPos2++;
			}else 
			{
				this.bodyBuffer[arrayPos2] = 'a';arrayPos2++;
				this.bodyBuffer[arrayPos2] = DisplayState.digitChars[part];arrayPos2++;
			}
			this.bodyBuffer[arrayPos2] = '=';
			arrayPos2++;
			while(DisplayState.source[count]!='\r' && DisplayState.source[count]!='\f')
			{	
				this.bodyBuffer[arrayPos2] = DisplayState.source[count];
				count++; arrayPos2++;
			}
			this.bodyBuffer[arrayPos2] = ';';
			arrayPos2++;
			// The '\f' is not counted, so the next field overwrites it and only the last one
			// remains as the terminator.
			this.bodyBuffer[arrayPos2] = '\f';
			part++;
			count++;
		}
		
		arrayPos = 0;
		while(DisplayState.source[arrayPos]!='\f')
		{
			DisplayState.backupText[arrayPos] = DisplayState.source[arrayPos];
			arrayPos++;
		}
		DisplayState.backupText[arrayPos] = '\f';
		
		arrayPos = 0;
		while(this.bodyBuffer[arrayPos]!='\f')
		{
			DisplayState.source[arrayPos] = this.bodyBuffer[arrayPos];
			arrayPos++;
		}
		DisplayState.source[arrayPos] = '\f';
		this.textRewritten = true;
		//a->f(x)
		error = false;
		initBuffers(graphics);
	}
	
	/**
	 * The line is saved before flushRepaintAndShow, and the message is then drawn in red at
	 * boxHeight.
	 */
	private void showError(Graphics graphics)
	{
		arrayPos = 0;
		while(DisplayState.source[arrayPos]!='\f')
		{
			DisplayState.backupText[arrayPos] = DisplayState.source[arrayPos];
			arrayPos++;
		}
		DisplayState.backupText[arrayPos] = '\f';
		
		drawHeadingAndFooter(graphics);
		showPending = true;
		graphics.setColor(0xff0000);
		graphics.drawString(DisplayState.invalidNumberTexts[languageIndex], 2, DisplayState.topY, Graphics.TOP|Graphics.LEFT);
	}
	
	private void paintEntry(Graphics graphics)
	{
		// selectedCell must stay below 30, the length of enabledFlags. An inactive cell consumes the
		// key without inserting anything.
		this.instanceBoolean = this.enabledFlags[selectedCell];
		
		if(pendingRedraw)
		{
			pendingRedraw = false;
			this.clearPending = true;
			
			if(this.instanceBoolean)
				insertSelectedText(graphics);
			
			repaint();
			return;
		}
		
		parseLimits();
		if(error)
		{
			showError(graphics);
			return; 
		}
		prepareIntegral(graphics);
	}
	
	//reads the two numeric limits that follow the first tab
	private void parseLimits()
	{
		// Each of the two fields must parse as a double, otherwise parseError is set and reading
		// stops. Only the second limit remains in value.
		int count = 1;
		error = false;
		numberBuffer = new char[charLimit];
		int limit = 0;
		
		while(limit < 2 && !error)
		{
			arrayPos = 0;
			eqnText = "";
			for(;DisplayState.source[count]!='\r' && DisplayState.source[count]!='\f'; count++)
			{	
				eqnText = new StringBuffer().append(eqnText).append(DisplayState.source[count]).toString();
				arrayPos++;
			}
			
			try{
				value = Double.parseDouble(eqnText);
				limit++;
				count++;
			}catch(NumberFormatException numberformatexception){
				error = true;
				return;
			}
		}
	}
	
	/**
	 * Parses decimalValue+1 fields into initialVals[0..decimalValue] and writes "a[<cK>]=<text>;"
	 * for each one. initialVals has ten slots, so decimalValue must not exceed 9. On the first
	 * field that is not a double it stops with parseError set.
	 */
	private void parseCoefficients(int decimalValue)
	{			
		int sourcePos = 1;
		error = false;
		numberBuffer = new char[charLimit];
		int count = 0;
		arrayPos2 = 0;
		
		while(count <= decimalValue)
		{
			arrayPos = 0;
			numberBuffer[arrayPos] = '\t';
			this.bodyBuffer[arrayPos2] = 'a';arrayPos2++;
			this.bodyBuffer[arrayPos2] = '[';arrayPos2++;
			this.bodyBuffer[arrayPos2] = DisplayState.digitChars[count];arrayPos2++;
			this.bodyBuffer[arrayPos2] = ']';arrayPos2++;
			this.bodyBuffer[arrayPos2] = '=';arrayPos2++;
			eqnText = "";
			
			while(DisplayState.source[sourcePos]!='\r' && DisplayState.source[sourcePos]!='\f')
			{	
				eqnText = new StringBuffer().append(eqnText).append(numberBuffer[arrayPos] = DisplayState.source[sourcePos]).toString();
				this.bodyBuffer[arrayPos2] = DisplayState.source[sourcePos];
				arrayPos++;sourcePos++;arrayPos2++;
			}
				
			this.bodyBuffer[arrayPos2] = ';';
			arrayPos2++;
			
			try{
				value = Double.parseDouble(eqnText);
			}catch(NumberFormatException numberformatexception){
				error = true;
				return;
			}
				
			polynomialCoefficients[count] = value;
			this.bodyBuffer[arrayPos2] = '\f';
			count++;
			sourcePos++;		
		}
	}
	
	/**
	 * Builds "\tn=<chars[dim]>\r", then appends functionBuffer, equationBuffer and boundaryBuffer,
	 * each copied up to its '\f', so all three must already be terminated. The linearSystemProgram text comes
	 * last.
	 */
	private void buildCombinedText(Graphics graphics)
	{		
		//generate n=.. text
		DisplayState.workBuffer[0] = '\t';DisplayState.workBuffer[1] = 'n';DisplayState.workBuffer[2] = '=';DisplayState.workBuffer[3] = DisplayState.digitChars[dim];DisplayState.workBuffer[4] = '\r';
		
		arrayPos = 5;
		arrayPos2 = 0;
		while(this.bufMain[arrayPos2] != '\f')
		{
			DisplayState.workBuffer[arrayPos] = this.bufMain[arrayPos2];
			arrayPos++; arrayPos2++;
		}
		
		//copy a[0]=.. equations into work buffer
		arrayPos2 = 0;
		while(this.bodyBuffer[arrayPos2]!='\f')
		{
			DisplayState.workBuffer[arrayPos] = this.bodyBuffer[arrayPos2];
			arrayPos++; arrayPos2++;
		}
		
		arrayPos2 = 0;
		while(this.constantTermsBuf[arrayPos2]!='\f')
		{
			DisplayState.workBuffer[arrayPos] = this.constantTermsBuf[arrayPos2];
			arrayPos++; arrayPos2++;
		}
		
		ExpressionParser2 exprParser = new ExpressionParser2();
		
		// backupText serves first as scratch space for linearSystemProgram, with a '\n' sentinel.
		this.fieldIndex = exprParser.linearSystemProgram.length();
		exprParser.linearSystemProgram.getChars(0, this.fieldIndex, DisplayState.backupText, 0);
		DisplayState.backupText[this.fieldIndex] = '\n';
		
		readPos = 0;
		while(DisplayState.backupText[readPos] != '\n')
		{
			DisplayState.workBuffer[arrayPos] = DisplayState.backupText[readPos];
			readPos++; arrayPos++;
		}
		DisplayState.workBuffer[arrayPos] = '\n';
		
		// linearSystemProgram is already in workBuffer, so backupText can now take the original line.
		arrayPos = 0;
		while(DisplayState.source[arrayPos]!='\f')
		{
			DisplayState.backupText[arrayPos] = DisplayState.source[arrayPos];
			arrayPos++;
		}
		DisplayState.backupText[arrayPos] = '\f';
		
		// Copying stops before '\n' and writes no '\f', so the appended text has to carry the
		// terminator.
		arrayPos = 0;
		while(DisplayState.workBuffer[arrayPos]!='\n')
		{
			DisplayState.source[arrayPos] = DisplayState.workBuffer[arrayPos];
			arrayPos++;
		}
		error = false;
		
		initBuffers(graphics);
	}
	
	/**
	 * Rewrites source "\t<x0>\r<x1>\r<f>\f" as "\tx0=<x0>\rx1=<x1>\rf(x)=<f>", followed by the
	 * rule text in backupText. Example: "\t0\r1\rx*x\f" becomes
	 * "\tx0=0\rx1=1\rf(x)=x*x\rh=(x1-x0)/12...\rr:=\r\f". The first two fields must end in '\r',
	 * because only '\r' stops those copies.
	 */
	private void assembleFunctionText()
	{			
		String s = "\tx0=";
		
		this.fieldIndex = s.length();
		s.getChars(0, this.fieldIndex, bufferG, 0);
		bufferG[this.fieldIndex] = '\n';
		arrayPos = 0;
		readPos = 0;
		
		while(bufferG[arrayPos] != '\n')
		{
			DisplayState.workBuffer[readPos] = bufferG[arrayPos];
			readPos++; arrayPos++;
		}
		
		arrayPos2 = 1;
		while(DisplayState.source[arrayPos2] != '\r')
		{
			DisplayState.workBuffer[readPos] = DisplayState.source[arrayPos2];
			readPos++; arrayPos2++;
		}
		arrayPos2++;
		
		String s2 =  "\rx1=";
		
		this.fieldIndex = s2.length();
		s2.getChars(0, this.fieldIndex, bufferG, 0);
		bufferG[this.fieldIndex] = '\n';
		arrayPos = 0;
		
		while(bufferG[arrayPos] != '\n')
		{
			DisplayState.workBuffer[readPos] = bufferG[arrayPos];
			readPos++; arrayPos++;
		}
		
		while(DisplayState.source[arrayPos2] != '\r')
		{
			DisplayState.workBuffer[readPos] = DisplayState.source[arrayPos2];
			readPos++; arrayPos2++;
		}
		arrayPos2++;
		
		String s4 = "\rf(x)=";
		this.fieldIndex = s4.length();
		s4.getChars(0, this.fieldIndex, bufferG, 0);
		bufferG[this.fieldIndex] = '\n';
		arrayPos = 0;
		
		while(bufferG[arrayPos] != '\n')
		{
			DisplayState.workBuffer[readPos] = bufferG[arrayPos];
			readPos++; arrayPos++;
		}
		
		//read f(x) from original text
		while(DisplayState.source[arrayPos2]!= '\f')
		{
			DisplayState.workBuffer[readPos] = DisplayState.source[arrayPos2];
			readPos++; arrayPos2++;
		}
		
		//copy function text into buffer
		arrayPos = 0;
		while(DisplayState.backupText[arrayPos] != '\n')
		{
			DisplayState.workBuffer[readPos] = DisplayState.backupText[arrayPos];
			readPos++; arrayPos++;
		}
		
		DisplayState.workBuffer[readPos] = '\n';
		
		// backupText held the rule text until the copy above, and only now can it take the
		// backup of the original line.
		arrayPos = 0;
		while(DisplayState.source[arrayPos]!='\f')
		{
			DisplayState.backupText[arrayPos] = DisplayState.source[arrayPos];
			arrayPos++;
		}
		DisplayState.backupText[arrayPos] = '\f';
		
		// The '\n' is not copied, so source ends at the '\f' that closes the rule text.
		arrayPos = 0;
		
		//put modified text into display buffer
		while(DisplayState.workBuffer[arrayPos]!='\n')
		{
			DisplayState.source[arrayPos] = DisplayState.workBuffer[arrayPos];
			arrayPos++;
		}
	}
	
	/**
	 * Skips the x0 and x1 fields, then scans the function text for a lowercase word equal to sin
	 * or cos. 'z' lies outside the range, so it ends a word.
	 */
	private boolean containsTrigFunction()
	{
		boolean flag = false;
		
		arrayPos = 1;
		while(DisplayState.source[arrayPos]!='\r')
			arrayPos++;
		
		do
		{
			arrayPos++;
		} while(DisplayState.source[arrayPos]!='\r');
		
		arrayPos++;
		this.instanceBoolean = true;
		String word = "";
		
		while(this.instanceBoolean && DisplayState.source[arrayPos]!='\f')
		{
			while(DisplayState.source[arrayPos]>='a' && DisplayState.source[arrayPos]<'z')
			{	
				word = new StringBuffer().append(word).append(DisplayState.source[arrayPos]).toString();
				arrayPos++;
			}
			
			// Reference comparison: word is only ever reset to the same interned "" literal,
			// while a collected word is a new String, so this is true exactly when a word was
			// read.
			if(word != "")
			{
				// Steps back so the increment below lands on the character that ended the word.
				arrayPos--;
				if(!word.equals("sin") && !word.equals("cos"))
					word = "";
				else
				{
					this.instanceBoolean = false;
					flag = true;
				}
			}
				
			arrayPos++;
		}
		return flag;
	}
	
	private void prepareIntegral(Graphics graphics)
	{
		ExpressionParser2 exprParser = new ExpressionParser2();
		
		// With nextTool the rootFinderProgram text is used and extendedRule keeps its previous value.
		if(silentEval)
		{
			this.fieldIndex = exprParser.rootFinderProgram.length();
			exprParser.rootFinderProgram.getChars(0, this.fieldIndex, DisplayState.backupText, 0);
		} else if(containsTrigFunction())
		{
			firstAttempt = false;
			// Used when the function contains sin or cos. It has 12 panels with weights
			// 1,3,3,2,...,2,3,3,1, which sum to 32, scaled by (x1-x0)/32, so f=1 gives exactly
			// x1-x0. All samples stay inside [x0,x1].
			String rule = "\rh=(x1-x0)/12\rr=f(x0)+3*f(x0+h)+3*f(x0+2*h)+2*f(x0+3*h)\rr=r+3*f(x0+4*h)+3*f(x0+5*h)+2*f(x0+6*h)+3*f(x0+7*h)\rr=r+3*f(x0+8*h)+2*f(x0+9*h)+3*f(x0+10*h)+3*f(x0+11*h)+f(x0+12*h)\rr=((x1-x0)/32)*r\rr:=\r\f";
			this.fieldIndex = rule.length();
			rule.getChars(0, this.fieldIndex, DisplayState.backupText, 0);
		}
		else
		{
			firstAttempt = true;
			// Fallback rule with n=15 panels. Its end corrections sample f at x0-2h, x0-h, x1+h
			// and x1+2h, so f must be defined a little past both limits. Check with f=1: the
			// corrections give (22-164+3044+2858)/1440=4, the half end terms give 0.5*2=1, and the
			// ten samples i=3..12 give 10, so r=15 and r*h=x1-x0.
			String rule = "\rn=15;h=(x1-x0)/n\rr=11*(f(x0-2*h)+f(x1+2*h))\rr=r-82*(f(x0-h)+f(x1+h))\rr=r+1522*(f(x0+h)+f(x1-h))\rr=r+1429*(f(x0+2*h)+f(x1-2*h))\rr=r/1440\rr=r+0.5*(f(x0)+f(x1))\ri=3\rrepeat\rr=r+f(x0+i*h)\ri=i+1\runtil i>(n-3)\rr=r*h\rr:=\r\f";
			this.fieldIndex = rule.length();
			rule.getChars(0, this.fieldIndex, DisplayState.backupText, 0);
		}
		
		// The '\n' sentinel ends the rule text for assembleFunctionText. The rule's own trailing
		// "\r\f" becomes the end of source there.
		DisplayState.backupText[this.fieldIndex] = '\n';
		assembleFunctionText();
		error = false;
		initBuffers(graphics);
	}
	
	private static void resetInputPosition()
	{
		DisplayState.left = 10;
		DisplayState.cursorX = DisplayState.left;
		DisplayState.lineY = DisplayState.topY;
		helpVisible = false;
	}
	
	private void showHelpScreen(Graphics graphics)
	{
		eqnText = "";
		eqnText = new StringBuffer().append(eqnText).append(DisplayState.source[1]).toString();
		try{
			arrayPos = Integer.parseInt(eqnText);
		}catch(NumberFormatException numberformatexception){
			return;
		}
		dim = arrayPos;
		// Only the single digit at source[1] is read. dim runs from 2 to 9, and the input
		// loops index digitChars, rowStart and savedXs up to dim.
		if(dim >= 2 && dim <= 9)
		{
			refreshPlatformKey();
			// Sizes above 2 go on only when readSettings leaves unlockKey and unlockCode equal to
			// the expected values.
			if((!DisplayState.storedKey.equals(this.lastTitle) || !DisplayState.storedPlatform.equals(this.inputText)) && dim > 2)
				return;
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			resetInputPosition();
			helpVisible = false;
			drawLinearSystemInput(graphics);
		}
	}
	
	private void setOrderAndDraw(Graphics graphics)
	{
		eqnText = new StringBuffer().append("").append(DisplayState.source[1]).toString();
		try{
			arrayPos = Integer.parseInt(eqnText);
		}catch(NumberFormatException numberformatexception){
			return;
		}
		dim = arrayPos;
		if(dim >= 2 && dim <= 9)
		{
			refreshPlatformKey();
			if((!DisplayState.storedKey.equals(this.lastTitle) || !DisplayState.storedPlatform.equals(this.inputText)) && dim > 2)
				return;
			// drawPolynomialInput replaces this margin with the width of "a1= ".
			DisplayState.left = 2;
			DisplayState.cursorX = DisplayState.left;
			degree = dim;
			editorActive = false;
			drawPolynomialInput(graphics);
		}
	}
	
	private void drawPolynomialInput(Graphics graphics)
	{
		if(this.cursorDrawn)
			toggleCursor(graphics);
		
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, getWidth(), getHeight() / 2);
		graphics.setFont(font);
		drawPolynomial(graphics);
		DisplayState.topY += font.getHeight() + DisplayState.lineGap;
		DisplayState.left = font.stringWidth("a1= ");
		DisplayState.textBottom = getHeight() - 6 * DisplayState.smallFont.getHeight() - font.getHeight();
		this.gridTopY = DisplayState.textBottom;
		this.gridBottomY = getHeight() - font.getHeight();
		
		//draw one a<n>= row per coefficient
		arrayPos = 0;
		drawY = DisplayState.topY + arrayPos * (font.getHeight() + DisplayState.lineGap);
		while(arrayPos <= degree && drawY < DisplayState.textBottom)
		{
			graphics.setColor(0);
			graphics.drawString(new StringBuffer().append("a").append(Integer.toString(arrayPos)).append("= ").toString(), 0,
					DisplayState.topY + arrayPos * (font.getHeight() + DisplayState.lineGap), Graphics.TOP|Graphics.LEFT);
			graphics.setColor(DisplayState.highlight);
			graphics.fillRect(DisplayState.left, DisplayState.topY + arrayPos * (font.getHeight() + DisplayState.lineGap), getWidth(), font.getHeight());
			arrayPos++;
			drawY = DisplayState.topY + arrayPos * (font.getHeight() + DisplayState.lineGap);
		}
		
		arrayPos = 0;
		// Degree d gives '\t', d times '\r', then '\f', which is d+1 empty coefficient fields. For
		// d=2 the line is "\t\r\r\f".
		DisplayState.source[0] = '\t';
		arrayPos++;
		while(arrayPos <= degree)
		{
			DisplayState.source[arrayPos] = '\r';
			arrayPos++;
		}
		DisplayState.source[arrayPos] = '\f';
		DisplayState.cursorX = DisplayState.left;
		DisplayState.lineY = DisplayState.topY;
		DisplayState.cursorIndex = 0;
		DisplayState.lineStartX = DisplayState.left;
		hasPlot = true;
		
		arrayPos = 0;
		while(arrayPos < degree + 1)
		{
			DisplayState.rowStart[arrayPos] = DisplayState.left;
			savedXs[arrayPos] = 0;
			arrayPos++;
		}
		DisplayState.rowNum = 0;
		bottomY = DisplayState.textBottom + font.getHeight();
		numberKeysShown = true;
		KeypadRenderer.paintScreen(graphics);
	}
	
	private void drawLinearSystemInput(Graphics graphics)
	{
		if(this.cursorDrawn)
			toggleCursor(graphics);
		
		DisplayState.lineGap = 10;
		graphics.setFont(font);
		
		//build one line x1..+xn= per equation
		arrayPos = 0;
		// Each of the dim rows is "x<c1>pp+...+x<cn>=\r", with p being placeholderChar, and the
		// last '\r' becomes '\f' below. For dim=2 the line is
		// "\tx<c1>pp+x<c2>=\rx<c1>pp+x<c2>=\f".
		DisplayState.source[0] = '\t';
		arrayPos++;
		arrayPos2 = 1;
		while(arrayPos2 <= dim)
		{
			readPos = 1;
			while(readPos < dim)
			{
				DisplayState.source[arrayPos] = 'x';
				arrayPos++;
				DisplayState.source[arrayPos] = DisplayState.digitChars[readPos];
				arrayPos++;
				charPos = 0;
				while(charPos < 2)
				{
					DisplayState.source[arrayPos] = separator;
					arrayPos++;
					charPos++;
				}
				DisplayState.source[arrayPos] = '+';
				arrayPos++;
				readPos++;
			}
			DisplayState.source[arrayPos] = 'x';
			arrayPos++;
			DisplayState.source[arrayPos] = DisplayState.digitChars[readPos];
			arrayPos++;
			DisplayState.source[arrayPos] = '=';
			arrayPos++;
			DisplayState.source[arrayPos] = '\r';
			arrayPos++;
			arrayPos2++;
		}
		DisplayState.source[arrayPos - 1] = '\f';
		
		DisplayState.topY = 0;
		DisplayState.cursorX = DisplayState.left;
		DisplayState.lineY = DisplayState.topY;
		DisplayState.cursorIndex = 0;
		DisplayState.lineStartX = DisplayState.left;
		drawY = DisplayState.topY;
		DisplayState.textBottom = getHeight() - 6 * DisplayState.smallFont.getHeight() - font.getHeight();
		this.gridTopY = DisplayState.textBottom + font.getHeight();
		this.gridBottomY = getHeight() - font.getHeight();
		
		//draw the equation text
		charPos = 1;
		while(drawY <= DisplayState.textBottom && DisplayState.source[charPos] != '\f')
		{
			drawX = DisplayState.lineStartX;
			while(DisplayState.source[charPos] != '\r' && DisplayState.source[charPos] != '\f')
			{
				graphics.setColor(0);
				graphics.drawChar(DisplayState.source[charPos], drawX, drawY, Graphics.TOP|Graphics.LEFT);
				drawX += font.charWidth(DisplayState.source[charPos]);
				charPos++;
			}
			// On '\f' the outer condition ends the loop, so the line advance is skipped.
			if(DisplayState.source[charPos] == '\f')
				continue;
			charPos++;
			drawY += font.getHeight() + DisplayState.lineGap;
		}
		
		//highlight the coefficient fields
		drawY = DisplayState.topY;
		charPos = 1;
		while(drawY <= DisplayState.textBottom && DisplayState.source[charPos] != '\f')
		{
			drawX = DisplayState.lineStartX;
			while(DisplayState.source[charPos] != '\r' && DisplayState.source[charPos] != '\f')
			{
				if(DisplayState.source[charPos] == 'x')
				{
					graphics.setColor(0xf0f000);
					// The 10-pixel field left of each x covers the '+' before it, so the '+' is
					// drawn again on top.
					graphics.fillRect(drawX - 10, drawY, 10, font.getHeight());
					if(DisplayState.source[charPos - 1] == '+')
					{
						graphics.setColor(0);
						graphics.drawChar(DisplayState.source[charPos - 1], drawX - font.charWidth(DisplayState.source[charPos - 1]), drawY, Graphics.TOP|Graphics.LEFT);
					}
				} else if(DisplayState.source[charPos] == '=')
				{
					graphics.setColor(0xf0f000);
					graphics.fillRect(drawX + font.charWidth(DisplayState.source[charPos]), drawY, 10, font.getHeight());
				}
				drawX += font.charWidth(DisplayState.source[charPos]);
				charPos++;
			}
			if(DisplayState.source[charPos] == '\f')
				continue;
			charPos++;
			drawY += font.getHeight() + DisplayState.lineGap;
		}
		
		editMode = true;
		arrayPos = 0;
		while(arrayPos < dim + 1)
		{
			DisplayState.rowStart[arrayPos] = DisplayState.left;
			savedXs[arrayPos] = 0;
			arrayPos++;
		}
		DisplayState.rowNum = 0;
		bottomY = DisplayState.textBottom + font.getHeight();
		numberKeysShown = true;
		KeypadRenderer.paintScreen(graphics);
	}
	
	/**
	 * Inserts the label after position horizPos. The label plus the rest of the line, up to and
	 * including '\f', go into workBuffer and are copied back from horizPos+1. Example: "\tab\f"
	 * with horizPos=1 and label "sin(" becomes "\tasin(b\f" with horizPos 5. The label must
	 * contain neither '\n' nor '\f'.
	 */
	private void insertSelectedText(Graphics graphics)
	{  
		cellLabelDrawn = false;
		DisplayState.cursor = selectedCell;
		
		if(this.useAlternateNames)
			currentLabel = new String(DisplayState.labelsShifted[selectedCell]);
		else
			currentLabel = new String(DisplayState.labels[selectedCell]);
		flushRepaint();
		
		if(this.cursorDrawn)
			toggleCursor(graphics);
		
		this.fieldIndex = currentLabel.length();
		currentLabel.getChars(0, this.fieldIndex, bufferG, 0);
		bufferG[this.fieldIndex] = '\n';
		arrayPos2 = 0;
		arrayPos = 0;
		int newPos = DisplayState.cursorIndex;
		
		while(bufferG[arrayPos] != '\n')
		{
			DisplayState.workBuffer[arrayPos2] = bufferG[arrayPos];
			newPos++;
			DisplayState.cursorX += font.charWidth(bufferG[arrayPos]);
			arrayPos2++;
			arrayPos++;
		}
		
		//append the rest of the line after the inserted text
		arrayPos = DisplayState.cursorIndex;
		arrayPos++;
		readPos = arrayPos;
		while(DisplayState.source[arrayPos] != '\f')
		{
			DisplayState.workBuffer[arrayPos2] = DisplayState.source[arrayPos];
			arrayPos2++; arrayPos++;
		}
		DisplayState.workBuffer[arrayPos2] = DisplayState.source[arrayPos];
		
		arrayPos = 0;
		while(DisplayState.workBuffer[arrayPos]!='\f')
		{
			DisplayState.source[readPos] = DisplayState.workBuffer[arrayPos];
			readPos++; arrayPos++;
		}
		DisplayState.source[readPos] = DisplayState.workBuffer[arrayPos];

		DisplayState.cursorIndex = newPos;
		
		// Past the right edge, the cell scrolls left by cellWidth and the row is cleared for
		// redrawing.
		if(DisplayState.cursorX > this.getWidth())
		{
			DisplayState.rowStart[DisplayState.rowNum] -= scrollStep;
			graphics.setColor(DisplayState.highlight);
			graphics.fillRect(DisplayState.left, DisplayState.lineY, this.getWidth(), font.getHeight());
		}
		
		moveCursorAlt(graphics);
		drawCursor(graphics);
		restoreFont(graphics);
		drawCurrentLine(graphics);
	}
    public static boolean ready = false;
    public static int mode = 0;
    public int cursorColumn;
    public boolean cellHighlighted = false;
    public static boolean indexedAssignment;
    public int lineIndex;
    public int cursorRow = 0;
    public int lineStartX;
    public int endRow;
    public static boolean solved;
    public static boolean saved;
    public boolean atLineStart = false;
    private boolean cursorDrawn = false;
    public int cursorPos;
    /**
     * Draws and edits a text buffer held in DisplayState.source: a '\t' opens the first line, each '\r'
     * starts a new line and a '\f' ends the text. cursorIndex names the character whose right edge the
     * cursor sits on, so a line's marker itself means column 0. rowStart holds each row's left x,
     * which can be shifted for horizontal scrolling.
     */


    /**
     * Moves the menu selection up one row. If the new position would be above topLimit, the list
     * is redrawn from the new first row instead of moving the highlight.
     */
    private void drawScrollUp(Graphics graphics)
    {
        menuY = menuY - font.getHeight();
        graphics.drawImage(TextInputMIDlet.down_active, getWidth() / 2, getHeight() - 7, Graphics.TOP | Graphics.LEFT);
        if (menuY < baseY)
        {
            menuY = menuY + font.getHeight();
            if (scrollPos > 0)
            {
                scrollPos--;
                if (scrollPos == 0)
                {
                    graphics.drawImage(TextInputMIDlet.up_inactive, getWidth() / 2, getHeight() - 14, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    graphics.drawImage(TextInputMIDlet.up_active, getWidth() / 2, getHeight() - 14, Graphics.TOP | Graphics.LEFT);
                }
                firstRow = scrollPos;
                drawMenuList(graphics, firstRow, scrollPos, baseY, menuY);
            }
            return;
        }
        menuY = menuY + font.getHeight();
        if (scrollPos == 0)
        {
            return;
        }
        // Repaint the row being left in the unselected colours, then the row above it in the
        // selected ones.
        graphics.setColor(13884671);
        graphics.fillRect(menuX, menuY, DisplayState.menuWidth - 2, font.getHeight());
        graphics.setColor(255);
        textWidth = getWidth();
        graphics.drawString(truncateLabel(DisplayState.menuLabels[scrollPos][groupIndex][languageIndex]), menuX, menuY, Graphics.TOP | Graphics.LEFT);
        scrollPos--;
        if (scrollPos <= 0)
        {
            graphics.drawImage(TextInputMIDlet.up_inactive, getWidth() / 2, getHeight() - 14, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            graphics.drawImage(TextInputMIDlet.up_active, getWidth() / 2, getHeight() - 14, Graphics.TOP | Graphics.LEFT);
        }
        menuY = menuY - font.getHeight();
        graphics.setColor(16711680);
        graphics.fillRect(menuX, menuY, DisplayState.menuWidth - 2, font.getHeight());
        graphics.setColor(16777215);
        textWidth = getWidth();
        graphics.drawString(truncateLabel(DisplayState.menuLabels[scrollPos][groupIndex][languageIndex]), menuX, menuY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Commands on this canvas have no effect.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
    }

    /**
     * Deletes the character at cursorIndex by shifting the rest of the text, '\f' included, one
     * slot left through buffer. Example: "ab c\f" with the cursor on 'b' becomes "ac\f". The line
     * is cleared before the shift and redrawn from the deleted slot after it. buffer must be able
     * to hold everything up to the '\f'.
     */
    private void reshapeLine(Graphics graphics)
    {
        // A '\r' has no drawn width, so deleting a line break leaves cursorX where it is.
        if (DisplayState.source[DisplayState.cursorIndex] != '\r')
        {
            DisplayState.cursorX = DisplayState.cursorX - font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
        }
        DisplayState.cursorIndex--;
        deleteStart = DisplayState.cursorIndex + 1;
        lineStartX = DisplayState.cursorX;
        endRow = DisplayState.lineY;
        clearLineBackground(graphics);
        writeIndex = deleteStart + 1;
        charIndex = 0;
        drawX = lineStartX;
        while (DisplayState.source[writeIndex] != 12)
        {
            DisplayState.workBuffer[charIndex] = DisplayState.source[writeIndex];
            charIndex++;
            writeIndex++;
        }
        DisplayState.workBuffer[charIndex] = DisplayState.source[writeIndex];
        drawX = lineStartX;
        copyIndex = deleteStart - 1;
        charIndex = 0;
        while (DisplayState.workBuffer[charIndex] != 12)
        {
            copyIndex++;
            DisplayState.source[copyIndex] = DisplayState.workBuffer[charIndex];
            charIndex++;
        }
        copyIndex++;
        // The old last slot still holds a '\f' as well; only the first '\f' counts as the end.
        DisplayState.source[copyIndex] = 12;
        drawLineText(graphics, deleteStart);
    }

    /**
     * Same deletion as reshapeLine, but it also moves the row's left x by shiftAmount and repaints
     * the whole row from its marker. cursorX is then set to the right edge of the character at
     * cursorIndex.
     */
    private void shiftLineRight(Graphics graphics)
    {
        DisplayState.cursorIndex--;
        deleteStart = DisplayState.cursorIndex + 1;
        lineStartX = DisplayState.cursorX;
        endRow = DisplayState.lineY;
        writeIndex = deleteStart + 1;
        charIndex = 0;
        drawX = lineStartX;
        while (DisplayState.source[writeIndex] != 12)
        {
            DisplayState.workBuffer[charIndex] = DisplayState.source[writeIndex];
            charIndex++;
            writeIndex++;
        }
        DisplayState.workBuffer[charIndex] = DisplayState.source[writeIndex];
        drawX = lineStartX;
        copyIndex = deleteStart - 1;
        charIndex = 0;
        while (DisplayState.workBuffer[charIndex] != 12)
        {
            copyIndex++;
            DisplayState.source[copyIndex] = DisplayState.workBuffer[charIndex];
            charIndex++;
        }
        copyIndex++;
        DisplayState.source[copyIndex] = 12;
        savedCharPos = DisplayState.cursorIndex;
        savedY = DisplayState.lineY;
        DisplayState.rowStart[DisplayState.rowNum] += scrollStep;
        if (editMode)
        {
            graphics.setColor(16777215);
        }
        else
        {
            graphics.setColor(DisplayState.highlight);
        }
        graphics.fillRect(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
        drawX = DisplayState.rowStart[DisplayState.rowNum];
        charIndex = DisplayState.cursorIndex;
        // Relies on a '\r' or '\t' at or before cursorIndex. Without one the scan runs below index
        // 0.
        while (DisplayState.source[charIndex] != '\r' && DisplayState.source[charIndex] != 9)
        {
            charIndex--;
        }
        charIndex++;
        graphics.setClip(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
        while (DisplayState.source[charIndex] != 12 && DisplayState.source[charIndex] != 13)
        {
            // In edit mode every character is highlighted except 'x', '=', the separator and the
            // character right after an 'x'. charIndex - 1 is never below the line's marker, so the
            // lookback stays in the array.
            if (editMode && DisplayState.source[charIndex] != 'x' && DisplayState.source[charIndex] != '=' && DisplayState.source[charIndex] != separator && DisplayState.source[charIndex - 1] != 'x')
            {
                graphics.setColor(15790080);
                graphics.fillRect(drawX, DisplayState.lineY, font.charWidth(DisplayState.source[charIndex]), font.getHeight());
            }
            graphics.setColor(0);
            graphics.drawChar(DisplayState.source[charIndex], drawX, DisplayState.lineY, Graphics.TOP | Graphics.LEFT);
            if (charIndex == DisplayState.cursorIndex)
            {
                DisplayState.cursorX = drawX;
                DisplayState.cursorX = DisplayState.cursorX + font.charWidth(DisplayState.source[charIndex]);
            }
            drawX += font.charWidth(DisplayState.source[charIndex]);
            charIndex++;
        }
    }

    private void clearLineBackground(Graphics graphics)
    {
        drawX = lineStartX;
        charIndex = deleteStart;
        if (editMode)
        {
            graphics.setColor(16777215);
        }
        else
        {
            graphics.setColor(DisplayState.highlight);
        }
        graphics.fillRect(drawX, DisplayState.lineY, getWidth(), font.getHeight());
    }

    /**
     * Drawing starts at the current cursorX and lineY. The earlier assignments from lineStartX and
     * endRow are replaced before use.
     */
    private void drawLineText(Graphics graphics, int cursorX_host)
    {
        graphics.setColor(0, 0, 0);
        savedY = endRow;
        drawX = lineStartX;
        charIndex = cursorX_host;
        drawX = DisplayState.cursorX;
        savedY = DisplayState.lineY;
        // An empty slot right after a trailing '=' still gets its two-space highlight, even though
        // no character is drawn there.
        if (editMode && DisplayState.source[charIndex] == '\r' && DisplayState.source[charIndex - 1] == '=')
        {
            graphics.setColor(15790080);
            graphics.fillRect(drawX, savedY, 2 * font.charWidth(' '), font.getHeight());
        }
        while (DisplayState.source[charIndex] != '\f' && DisplayState.source[charIndex] != '\r')
        {
            if (editMode)
            {
                if (DisplayState.source[charIndex] == '=')
                {
                    graphics.setColor(15790080);
                    graphics.fillRect(drawX + font.charWidth(DisplayState.source[charIndex]), savedY, 2 * font.charWidth(' '), font.getHeight());
                }
                else
                if (DisplayState.source[charIndex] == 'x' && DisplayState.source[charIndex - 1] == ' ')
                {
                    graphics.setColor(15790080);
                    graphics.fillRect(drawX - 2 * font.charWidth(' '), savedY, 2 * font.charWidth(' '), font.getHeight());
                }
                if (DisplayState.source[charIndex] != 'x' && DisplayState.source[charIndex] != '=' && DisplayState.source[charIndex] != separator && DisplayState.source[charIndex - 1] != 'x')
                {
                    graphics.setColor(15790080);
                    graphics.fillRect(drawX, savedY, font.charWidth(DisplayState.source[charIndex]), font.getHeight());
                }
            }
            graphics.setColor(0);
            graphics.drawChar(DisplayState.source[charIndex], drawX, savedY, Graphics.TOP | Graphics.LEFT);
            drawX += font.charWidth(DisplayState.source[charIndex]);
            charIndex++;
        }
    }

    private void drawSoftKeys(Graphics graphics)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, getHeight() - font.getHeight(), getWidth(), font.getHeight());
        // Any exception while drawing the images leaves just the cleared bar.
        try
        {
            graphics.drawImage(TextInputMIDlet.Menu, 0, getHeight() - TextInputMIDlet.Menu.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(TextInputMIDlet.BackToScreen, getWidth() - TextInputMIDlet.BackToScreen.getWidth(), getHeight() - TextInputMIDlet.BackToScreen.getHeight(), Graphics.TOP | Graphics.LEFT);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * The image-sized fill shows through any transparent pixels of the image.
     */
    private static void drawImageWithBackground(Graphics graphics, Image image, int x, int y, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, image.getWidth(), image.getHeight());
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawBackButtonBar(Graphics graphics)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, getHeight() - font.getHeight(), getWidth(), font.getHeight());
        try
        {
            drawImageWithBackground(graphics, TextInputMIDlet.BackToScreen, 0, getHeight() - TextInputMIDlet.BackToScreen.getHeight(), 13884671);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Moves the cursor down one row and restores the column last saved for that row in savedXs. On
     * the last line, where the scan reaches '\f', nothing moves.
     */
    private void moveToNextLine(Graphics graphics, Font font_host)
    {
        atLineStart = false;
        cursorColumn = columnOf(DisplayState.cursorIndex);
        cursorRow = DisplayState.rowStart[DisplayState.rowNum];
        savedXs[DisplayState.rowNum] = cursorColumn;
        // The cursor bar is erased before cursorX changes, otherwise it would stay on screen at
        // the old position.
        if (cursorDrawn)
        {
            toggleCursor(graphics);
        }
        int statementIndex = DisplayState.cursorIndex;
        cursorPos = statementIndex;
        // On a line marker, step past it so the scan measures the line that marker opens. The step
        // is undone if that line turns out to be the last one.
        if (DisplayState.source[statementIndex] == '\r')
        {
            DisplayState.cursorIndex++;
            atLineStart = true;
        }
        int endIndex;
        for (endIndex = DisplayState.cursorIndex; DisplayState.source[endIndex] != '\f' && DisplayState.source[endIndex] != '\r'; endIndex++)
        {
        }
        if (DisplayState.source[endIndex] == '\f')
        {
            if (atLineStart)
            {
                DisplayState.cursorIndex--;
            }
            return;
        }
        atLineStart = false;
        DisplayState.cursorIndex = endIndex;
        DisplayState.cursorIndex++;
        lineIndex = DisplayState.cursorIndex;
        DisplayState.lineY += font_host.getHeight() + DisplayState.lineGap;
        DisplayState.rowNum++;
        cursorRow = DisplayState.rowStart[DisplayState.rowNum];
        DisplayState.cursorIndex = findLineStart(DisplayState.rowNum) + savedXs[DisplayState.rowNum];
        // Past the bottom, the rows are scrolled by paintNextLines and the cursor row goes back to
        // the last visible row.
        if (DisplayState.lineY > DisplayState.textBottom)
        {
            paintAlternateLines(graphics);
            DisplayState.lineY -= font_host.getHeight() + DisplayState.lineGap;
        }
        int index;
        // cursorX is the row's left x plus the widths of every character from cursorIndex back to
        // the marker, which puts it on the right edge of the character at cursorIndex.
        for (index = DisplayState.cursorIndex; DisplayState.source[index] != '\r' && DisplayState.source[index] != 9; index--)
        {
            cursorRow += font_host.charWidth(DisplayState.source[index]);
        }
        DisplayState.cursorX = cursorRow;
    }

    /**
     * Repaints the first line in edit mode at topY from index 1, after the leading '\t'. It always
     * uses the first row's x offset.
     */
    private void drawHighlightedTopLine(Graphics graphics)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, DisplayState.topY, getWidth(), font.getHeight());
        graphics.setColor(15790080);
        // The two-space slot at the far left of the first line is always highlighted.
        graphics.fillRect(0, DisplayState.topY, 2 * font.charWidth(' '), font.getHeight());
        scanPos = 1;
        writeIndex = 0;
        drawX = DisplayState.rowStart[writeIndex];
        while (DisplayState.source[scanPos] != '\r' && DisplayState.source[scanPos] != 12)
        {
            if (DisplayState.source[scanPos] != 'x' && DisplayState.source[scanPos] != '=' && DisplayState.source[scanPos] != separator && DisplayState.source[scanPos - 1] != 'x')
            {
                graphics.setColor(15790080);
                graphics.fillRect(drawX, DisplayState.topY + writeIndex * (font.getHeight() + DisplayState.lineGap), font.charWidth(DisplayState.source[scanPos]), font.getHeight());
            }
            else
            if (DisplayState.source[scanPos + 1] == 'x')
            {
                graphics.setColor(15790080);
                graphics.fillRect(drawX - font.charWidth(' '), DisplayState.topY + writeIndex * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
            }
            else
            if (DisplayState.source[scanPos + 1] == '\r' || DisplayState.source[scanPos + 1] == 12)
            {
                graphics.setColor(15790080);
                graphics.fillRect(drawX + font.charWidth('='), DisplayState.topY + writeIndex * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
            }
            graphics.setColor(0);
            graphics.drawChar(DisplayState.source[scanPos], drawX, DisplayState.topY + writeIndex * (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);
            drawX += font.charWidth(DisplayState.source[scanPos]);
            scanPos++;
        }
    }

    /**
     * Moves the cursor up one row. On the first line (a '\t' is found) it only goes to column 0
     * and undoes any horizontal shift of that row.
     */
    private void moveToPreviousLine(Graphics graphics, Font font_host)
    {
        cursorColumn = columnOf(DisplayState.cursorIndex);
        cursorRow = DisplayState.rowStart[DisplayState.rowNum];
        savedXs[DisplayState.rowNum] = cursorColumn;
        if (cursorDrawn)
        {
            toggleCursor(graphics);
        }
        cursorPos = DisplayState.cursorIndex;
        int statementIndex;
        for (statementIndex = DisplayState.cursorIndex; DisplayState.source[statementIndex] != '\t' && DisplayState.source[statementIndex] != '\r'; statementIndex--)
        {
        }
        DisplayState.cursorIndex = statementIndex;
        if (DisplayState.source[DisplayState.cursorIndex] == '\t')
        {
            DisplayState.cursorX = DisplayState.left;
            if (DisplayState.rowStart[DisplayState.rowNum] != DisplayState.left)
            {
                DisplayState.rowStart[DisplayState.rowNum] = DisplayState.left;
                savedCharPos = DisplayState.cursorIndex;
                savedY = DisplayState.lineY;
                if (editMode)
                {
                    drawHighlightedTopLine(graphics);
                }
                else
                {
                    drawTitleLine(graphics);
                }
            }
            return;
        }
        DisplayState.lineY -= font_host.getHeight() + DisplayState.lineGap;
        // Above the top, the screen is scrolled by scrollScreenDown and the cursor row is pinned
        // to topY.
        if (DisplayState.lineY < DisplayState.topY)
        {
            scrollScreenDown(graphics);
            DisplayState.lineY = DisplayState.topY;
        }
        DisplayState.rowNum--;
        cursorRow = DisplayState.rowStart[DisplayState.rowNum];
        DisplayState.cursorIndex = findLineStart(DisplayState.rowNum) + savedXs[DisplayState.rowNum];
        int index;
        for (index = DisplayState.cursorIndex; DisplayState.source[index] != '\r' && DisplayState.source[index] != 9; index--)
        {
            cursorRow += font_host.charWidth(DisplayState.source[index]);
        }
        DisplayState.cursorX = cursorRow;
    }

    /**
     * Like moveToPreviousLine, but the row being left is first repainted plain. If the move stays
     * on screen, the row being entered is repainted too.
     */
    private void moveUpWithRedraw(Graphics graphics, Font font_host)
    {
        cursorColumn = columnOf(DisplayState.cursorIndex);
        cursorRow = DisplayState.rowStart[DisplayState.rowNum];
        savedXs[DisplayState.rowNum] = cursorColumn;
        if (cursorDrawn)
        {
            toggleCursor(graphics);
        }
        cursorPos = DisplayState.cursorIndex;
        int statementIndex;
        for (statementIndex = DisplayState.cursorIndex; DisplayState.source[statementIndex] != '\t' && DisplayState.source[statementIndex] != '\r'; statementIndex--)
        {
        }
        DisplayState.cursorIndex = statementIndex;
        if (DisplayState.source[DisplayState.cursorIndex] == '\t')
        {
            DisplayState.cursorX = DisplayState.left;
            if (DisplayState.rowStart[DisplayState.rowNum] != DisplayState.left)
            {
                DisplayState.rowStart[DisplayState.rowNum] = DisplayState.left;
                savedCharPos = DisplayState.cursorIndex;
                savedY = DisplayState.lineY;
                if (editMode)
                {
                    drawHighlightedTopLine(graphics);
                }
                else
                {
                    drawTitleLine(graphics);
                }
            }
            return;
        }
        graphics.setColor(16777215);
        // Starts one pixel left of leftX so it also covers a cursor bar drawn at cursorX - 1.
        graphics.fillRect(DisplayState.left - 1, DisplayState.lineY, getWidth(), font_host.getHeight());
        graphics.setColor(0);
        DisplayState.cursorIndex = cursorPos;
        // Same as && on both tests; cursorIndex is used as the scan index here and restored from
        // cursorPos afterwards.
        while (((DisplayState.source[DisplayState.cursorIndex] != '\t' ? 1 : 0) & (DisplayState.source[DisplayState.cursorIndex] != '\r' ? 1 : 0)) != 0)
        {
            DisplayState.cursorIndex--;
        }
        DisplayState.cursorIndex++;
        scanPos = DisplayState.rowStart[DisplayState.rowNum];
        graphics.setClip(DisplayState.left, DisplayState.lineY, getWidth(), font_host.getHeight());
        while (((DisplayState.source[DisplayState.cursorIndex] != '\f' ? 1 : 0) & (DisplayState.source[DisplayState.cursorIndex] != '\r' ? 1 : 0)) != 0)
        {
            graphics.drawChar(DisplayState.source[DisplayState.cursorIndex], scanPos, DisplayState.lineY, Graphics.TOP | Graphics.LEFT);
            scanPos += font_host.charWidth(DisplayState.source[DisplayState.cursorIndex]);
            DisplayState.cursorIndex++;
        }
        DisplayState.lineY -= font_host.getHeight() + DisplayState.lineGap;
        if (DisplayState.lineY < DisplayState.topY)
        {
            graphics.setClip(0, 0, getWidth(), getHeight());
            DisplayState.cursorIndex = cursorPos;
            paintPreviousLine(graphics);
            DisplayState.lineY = DisplayState.topY;
            DisplayState.rowNum--;
            DisplayState.cursorIndex = findLineStart(DisplayState.rowNum) + savedXs[DisplayState.rowNum];
            cursorRow = DisplayState.rowStart[DisplayState.rowNum];
            int index;
            for (index = DisplayState.cursorIndex; DisplayState.source[index] != '\r' && DisplayState.source[index] != 9; index--)
            {
                cursorRow += font_host.charWidth(DisplayState.source[index]);
            }
            DisplayState.cursorX = cursorRow;
            return;
        }
        DisplayState.rowNum--;
        cursorRow = DisplayState.rowStart[DisplayState.rowNum];
        DisplayState.cursorIndex = findLineStart(DisplayState.rowNum) + savedXs[DisplayState.rowNum];
        int index;
        for (index = DisplayState.cursorIndex; DisplayState.source[index] != '\r' && DisplayState.source[index] != 9; index--)
        {
            cursorRow += font_host.charWidth(DisplayState.source[index]);
        }
        DisplayState.cursorX = cursorRow;
        writeIndex = DisplayState.cursorIndex;
        while (((DisplayState.source[writeIndex] != '\t' ? 1 : 0) & (DisplayState.source[writeIndex] != '\r' ? 1 : 0)) != 0)
        {
            writeIndex--;
        }
        writeIndex++;
        scanPos = DisplayState.rowStart[DisplayState.rowNum];
        graphics.setClip(DisplayState.left, DisplayState.lineY, getWidth(), font_host.getHeight());
        graphics.setColor(DisplayState.highlight);
        graphics.fillRect(DisplayState.left, DisplayState.lineY, getWidth(), font_host.getHeight());
        graphics.setColor(0);
        while (((DisplayState.source[writeIndex] != '\f' ? 1 : 0) & (DisplayState.source[writeIndex] != '\r' ? 1 : 0)) != 0)
        {
            graphics.drawChar(DisplayState.source[writeIndex], scanPos, DisplayState.lineY, Graphics.TOP | Graphics.LEFT);
            scanPos += font_host.charWidth(DisplayState.source[writeIndex]);
            writeIndex++;
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Repaints the first line normally and puts the cursor on index 0, the '\t', which is column
     * 0.
     */
    private void drawTitleLine(Graphics graphics)
    {
        graphics.setColor(DisplayState.highlight);
        graphics.fillRect(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
        graphics.setColor(0);
        drawX = DisplayState.rowStart[DisplayState.rowNum];
        charIndex = 1;
        graphics.setClip(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
        while (DisplayState.source[charIndex] != '\f' && DisplayState.source[charIndex] != '\r')
        {
            graphics.drawChar(DisplayState.source[charIndex], drawX, DisplayState.lineY, Graphics.TOP | Graphics.LEFT);
            drawX += font.charWidth(DisplayState.source[charIndex]);
            charIndex++;
        }
        DisplayState.cursorX = DisplayState.rowStart[DisplayState.rowNum];
        DisplayState.cursorIndex = 0;
    }

    /**
     * Draws or erases the cursor bar one pixel left of cursorX. Erasing repaints it in the
     * background colour. While hidden, nothing is drawn and cursorDrawn keeps its value.
     */
    private void toggleCursor(Graphics graphics)
    {
        if (hidden)
        {
            return;
        }
        if (cursorDrawn)
        {
            graphics.setColor(DisplayState.highlight);
            graphics.drawLine(DisplayState.cursorX - 1, DisplayState.lineY + 1, DisplayState.cursorX - 1, DisplayState.lineY + font.getHeight() - 2);
            cursorDrawn = !cursorDrawn;
            return;
        }
        graphics.setColor(0);
        graphics.drawLine(DisplayState.cursorX - 1, DisplayState.lineY + 1, DisplayState.cursorX - 1, DisplayState.lineY + font.getHeight() - 2);
        cursorDrawn = !cursorDrawn;
    }

    // Counts the line breaks before targetLine into lineNumber.
    private void seekToSavedLine()
    {
        cellHighlighted = true;
        lineNumber = -1;
        int index = 0;
        while (cellHighlighted)
        {
            while (DisplayState.source[index] != '\t' && DisplayState.source[index] != '\r' && DisplayState.source[index] != 12)
            {
                index++;
            }
            if (DisplayState.source[index] != '\t' && DisplayState.source[index] != '\r')
            {
                cellHighlighted = false;
            }
            else
            {
                index++;
                lineNumber++;
                if (startIndex == index || startIndex == index - 1)
                {
                    cellHighlighted = false;
                }
            }
        }
    }

    // Counts the line breaks before the cursor into lineNumber.
    private void seekToCursorLine()
    {
        cellHighlighted = true;
        lineNumber = -1;
        int index = 0;
        while (cellHighlighted)
        {
            while (DisplayState.source[index] != '\t' && DisplayState.source[index] != '\r' && DisplayState.source[index] != 12)
            {
                index++;
            }
            if (DisplayState.source[index] != '\t' && DisplayState.source[index] != '\r')
            {
                cellHighlighted = false;
            }
            else
            {
                index++;
                lineNumber++;
                if (DisplayState.cursorIndex == index || DisplayState.cursorIndex == index - 1)
                {
                    cellHighlighted = false;
                }
            }
        }
    }

    /**
     * Redraws rows from targetLine down until '\f' or until the next row would start below
     * bottomY. Only the top row is cleared first; rows below are drawn over what is already there.
     */
    private void drawScreenLines(Graphics graphics)
    {
        int skipLineAdvance = 0;
        lineNumber = DisplayState.rowNum - 1;
        graphics.setColor(DisplayState.highlight);
        graphics.fillRect(DisplayState.left, DisplayState.topY, getWidth(), font.getHeight());
        cellHighlighted = true;
        restoreFont(graphics);
        graphics.setColor(0);
        scanPos = startIndex;
        // If targetLine is on a '\r', that first break does not move down a row.
        if (DisplayState.source[scanPos] == '\r')
        {
            skipLineAdvance = 1;
        }
        writeIndex = 0;
        drawX = DisplayState.rowStart[lineNumber];
        while (cellHighlighted)
        {
            while (DisplayState.source[scanPos] != '\r' && DisplayState.source[scanPos] != 12)
            {
                // Characters scrolled left of leftX are not drawn, but their width still counts so
                // the rest of the row keeps its place.
                if (drawX >= DisplayState.left)
                {
                    graphics.drawChar(DisplayState.source[scanPos], drawX, DisplayState.topY + writeIndex * (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);
                }
                drawX += font.charWidth(DisplayState.source[scanPos]);
                scanPos++;
            }
            if (DisplayState.source[scanPos] == 12)
            {
                cellHighlighted = false;
            }
            else
            {
                scanPos++;
                if (skipLineAdvance != 0)
                {
                    skipLineAdvance = 0;
                }
                else
                {
                    writeIndex++;
                }
                if (DisplayState.topY + writeIndex * (font.getHeight() + DisplayState.lineGap) > DisplayState.textBottom)
                {
                    cellHighlighted = false;
                }
                lineNumber++;
                drawX = DisplayState.rowStart[lineNumber];
            }
        }
    }
  public static int columnCount = 0;
  public static int languageIndex = 0;
  public boolean useAlternateNames = false;
  public static boolean editMode = false;
  public static int degree;
  public static boolean hasPlot = false;
  public int progressPercent;
  public static char separator;
  public int gridTopY = 0;
  public int gridBottomY = 0;
  public static int bottomY;
  public static boolean numberKeysShown;
  public static int gridHeight;

  // Draws the text from the cursor line on; lines end with '\r' (13), the text ends with '\f' (12).
  private void drawTextBlock(Graphics graphics) {
    boolean skipFirstRow = false;
    this.seekToCursorLine();
    this.cellHighlighted = true;
    restoreFont(graphics);
    graphics.setColor(0);
    charPos = startIndex;
    // A line break at the start index does not advance the row, so the line after it is still
    // drawn at row 0.
    if (DisplayState.source[charPos] == 13) {
      skipFirstRow = true;
    }

    row = 0;
    xPos = DisplayState.rowStart[lineNumber];

    while(this.cellHighlighted) {
      // The text must hold a '\f' (12) after the start index, or the scan runs past the end of the
      // array.
      while(DisplayState.source[charPos] != 13 && DisplayState.source[charPos] != 12) {
        // Characters left of leftX are not drawn but still advance textX, so a rowStart entry
        // below leftX scrolls that line sideways.
        if (xPos >= DisplayState.left) {
          // A row's y is topY + row * (font height +
          // lineGap): topY 30, height 14 and gap 2 put row 2 at 62.
          graphics.drawChar(DisplayState.source[charPos], xPos, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);
        }

        xPos += font.charWidth(DisplayState.source[charPos]);
        ++charPos;
      }

      if (DisplayState.source[charPos] == 12) {
        this.cellHighlighted = false;
      } else {
        ++charPos;
        if (skipFirstRow) {
          skipFirstRow = false;
        } else {
          ++row;
        }

        // Drawing stops once the next row's top would pass bandTopY.
        if (DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap) > DisplayState.textBottom) {
          this.cellHighlighted = false;
        }

        ++lineNumber;
        xPos = DisplayState.rowStart[lineNumber];
      }
    }

  }

  private void initLayout(Graphics graphics) {
    graphics.setFont(DisplayState.smallFont);
    // textY gets the heading font height plus 6 pixels, but topY stays 0, unlike drawHeading,
    // which moves topY below the heading.
    textY = graphics.getFont().getHeight() + 2 + 4;
    DisplayState.topY = 0;
    graphics.setFont(font);
  }

  private void drawCancelButton(Graphics graphics) {
    graphics.setColor(16777215);
    // Blanks a font-height strip at the bottom right, as wide as the cancel image, and then draws
    // the image bottom-aligned. Any exception from drawing is ignored, and the strip stays blank.
    graphics.fillRect(this.getWidth() - TextInputMIDlet.cancel.getWidth(), this.getHeight() - font.getHeight(), TextInputMIDlet.cancel.getWidth(), font.getHeight());

    try {
      graphics.drawImage(TextInputMIDlet.cancel, this.getWidth() - TextInputMIDlet.cancel.getWidth(), this.getHeight() - TextInputMIDlet.cancel.getHeight(), Graphics.TOP | Graphics.LEFT);
    } catch (Exception e) {
    }

  }

  private void drawCoefficientLabels(Graphics graphics) {
    // Draws one "aN= " label and input box per coefficient, a0 to a<degree>, and stops before a
    // row would start at bandTopY. The box runs from leftX for the full canvas width and is
    // clipped at the right edge.
    for(charPos = 0; charPos <= degree && DisplayState.topY + charPos * (font.getHeight() + DisplayState.lineGap) < DisplayState.textBottom; ++charPos) {
      graphics.setColor(0);
      graphics.drawString((new StringBuffer()).append("a").append(Integer.toString(charPos)).append("= ").toString(), 0, DisplayState.topY + charPos * (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);
      graphics.setColor(DisplayState.highlight);
      graphics.fillRect(DisplayState.left, DisplayState.topY + charPos * (font.getHeight() + DisplayState.lineGap), this.getWidth(), font.getHeight());
    }

  }

  /**
   * a0 goes with the highest power: degree 3 gives "a0x^3+a1x^2+a2x+a3=0", and degree 0 gives only
   * "a0=0".
   */
  private void drawPolynomial(Graphics graphics) {
    charIndex = degree;
    textY = DisplayState.topY;
    graphics.setColor(0);

    String label;
    for(xPos = 0; charIndex > 0; --charIndex) {
      charPos = degree - charIndex;
      label = (new StringBuffer()).append("a").append(Integer.toString(charPos)).toString();
      graphics.drawString(label, xPos, textY, Graphics.TOP | Graphics.LEFT);
      xPos += font.stringWidth(label);
      // The first power is written as a plain "x", with no exponent.
      if (charIndex == 1) {
        label = "x+";
      } else {
        label = (new StringBuffer()).append("x^").append(Integer.toString(charIndex)).append('+').toString();
      }

      graphics.drawString(label, xPos, textY, Graphics.TOP | Graphics.LEFT);
      xPos += font.stringWidth(label);
    }

    label = (new StringBuffer()).append("a").append(Integer.toString(degree)).toString();
    graphics.drawString(label, xPos, textY, Graphics.TOP | Graphics.LEFT);
    xPos += font.stringWidth(label);
    graphics.drawString("=0", xPos, textY, Graphics.TOP | Graphics.LEFT);
  }

  private void drawTextLines(Graphics graphics) {
    this.seekLine();
    this.cellHighlighted = true;
    restoreFont(graphics);
    graphics.setColor(0);
    charPos = this.startIndex;
    row = 0;
    xPos = DisplayState.rowStart[lineNumber];

    while(this.cellHighlighted) {
      while(DisplayState.source[charPos] != 13 && DisplayState.source[charPos] != 12) {
        if (xPos >= DisplayState.left) {
          graphics.drawChar(DisplayState.source[charPos], xPos, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);
        }

        xPos += font.charWidth(DisplayState.source[charPos]);
        ++charPos;
      }

      if (DisplayState.source[charPos] == 12) {
        this.cellHighlighted = false;
      } else {
        ++charPos;
        ++row;
        if (DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap) > DisplayState.textBottom) {
          this.cellHighlighted = false;
        }

        ++lineNumber;
        xPos = DisplayState.rowStart[lineNumber];
      }
    }

  }

  private void drawClippedTextLines(Graphics graphics) {
    this.seekLine();
    this.cellHighlighted = true;
    restoreFont(graphics);
    graphics.setColor(0);
    charPos = this.startIndex;
    row = 0;
    xPos = DisplayState.rowStart[lineNumber];

    while(this.cellHighlighted) {
      while(DisplayState.source[charPos] != 13 && DisplayState.source[charPos] != 12) {
        if (xPos >= DisplayState.left) {
          graphics.drawChar(DisplayState.source[charPos], xPos, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);
        }

        xPos += font.charWidth(DisplayState.source[charPos]);
        ++charPos;
      }

      if (DisplayState.source[charPos] == 12) {
        this.cellHighlighted = false;
      } else {
        ++charPos;
        ++row;
        if (DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap) > DisplayState.textBottom) {
          this.cellHighlighted = false;
        } else if (DisplayState.topY + (row + 1) * (font.getHeight() + DisplayState.lineGap) > DisplayState.textBottom) {
          graphics.setColor(DisplayState.highlight);
          graphics.fillRect(DisplayState.left, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), this.getWidth(), font.getHeight());
        }

        ++lineNumber;
        xPos = DisplayState.rowStart[lineNumber];
      }
    }

  }

  private void drawFirstBarSet(Graphics graphics) {
    // Resets the clip to the whole canvas and zeroes the widths before layout, so values from an
    // earlier layout do not carry over.
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    cellWidth = 0;
    cellHeight = 0;
    clipWidth = 0;
    GraphCanvas.gridHeight = 0;
    DisplayState.cursor = selectedCell;
    this.layoutAxes(graphics);
    this.drawFirstColumn(graphics);
  }

  private void drawSecondBarSet(Graphics graphics) {
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    cellWidth = 0;
    cellHeight = 0;
    clipWidth = 0;
    GraphCanvas.gridHeight = 0;
    DisplayState.cursor = selectedCell;
    this.layoutThreeColumns(graphics);
    this.drawNamedMenu(graphics);
  }

  private void drawThirdBarSet(Graphics graphics) {
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    cellWidth = 0;
    cellHeight = 0;
    clipWidth = 0;
    GraphCanvas.gridHeight = 0;
    DisplayState.cursor = selectedCell;
    this.layoutThreeColumns(graphics);
    this.drawCaptionedMenu(graphics);
  }

  // Counts the lines ('\t' or '\r' separated) before the start index into lineIndex.
  private void seekLine() {
    this.cellHighlighted = true;
    // lineIndex counts separators, starting at -1. In "ab\rcd\f" a start index of 2 or 3 gives
    // lineIndex 0. If no separator matches, the scan ends at '\f'.
    lineNumber = -1;

    int pos;
    for(int deleteStart = 0; this.cellHighlighted; deleteStart = pos) {
      for(pos = deleteStart; DisplayState.source[pos] != 9 && DisplayState.source[pos] != 13 && DisplayState.source[pos] != 12; ++pos) {
      }

      // Reaching '\f' here means there are no more lines to count.
      if (DisplayState.source[pos] != 9 && DisplayState.source[pos] != 13) {
        this.cellHighlighted = false;
      } else {
        ++pos;
        ++lineNumber;
        if (this.startIndex == pos || this.startIndex == pos - 1) {
          this.cellHighlighted = false;
        }
      }
    }

  }

  /**
   * Branch priority is hasPlot over editMode over functionFormOpen.
   */
  private void drawScreen(Graphics graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    if (hasPlot) {
      this.initLayout(graphics);
      graphics.setFont(DisplayState.smallFont);
      graphics.setColor(16777215);
      restoreFont(graphics);
      this.drawPolynomial(graphics);
      DisplayState.topY += font.getHeight() + DisplayState.lineGap;
      DisplayState.left = font.stringWidth("a1= ");
      this.drawCoefficientLabels(graphics);

      // Each paint copies backupText into text, including its '\f' terminator, so drawing starts
      // from the backup contents. backupText must contain a 12.
      for(charPos = 0; DisplayState.backupText[charPos] != 12; ++charPos) {
        DisplayState.source[charPos] = DisplayState.backupText[charPos];
      }

      DisplayState.source[charPos] = 12;
      this.drawTextLines(graphics);

      // Six body-font rows are left at the bottom for Painter.
      bottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
      numberKeysShown = true;
      KeypadRenderer.paintScreen(graphics);
    } else if (editMode) {
      this.initLayout(graphics);
      graphics.setFont(DisplayState.smallFont);
      graphics.setColor(16777215);
      restoreFont(graphics);
      DisplayState.left = 10;

      for(charPos = 0; DisplayState.backupText[charPos] != 12; ++charPos) {
        DisplayState.source[charPos] = DisplayState.backupText[charPos];
      }

      DisplayState.source[charPos] = 12;
      this.drawEditableEquation(graphics);

      bottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
      numberKeysShown = true;
      KeypadRenderer.paintScreen(graphics);
    } else if (functionFormOpen) {
        graphics.setColor(8231907);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (integralMode || plotting) {
          // With useAlternateNames the fields start at the very top, with no heading gap, and text
          // is not restored from backupText below.
          if (useAlternateNames) {
            DisplayState.topY = 0;
          } else {
            this.initLayout(graphics);
          }

          graphics.setFont(DisplayState.smallFont);
          graphics.setColor(16777215);
          restoreFont(graphics);
          if (plotting) {
            // The boxes start after the widest label, so every row lines up.
            DisplayState.left = font.stringWidth("maxX= ");
            graphics.setColor(0);
            graphics.drawString("minX=", 3, DisplayState.topY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(DisplayState.highlight);
            graphics.fillRect(DisplayState.left, DisplayState.topY, this.getWidth(), font.getHeight());
            graphics.setColor(0);
            graphics.drawString("maxX=", 3, DisplayState.topY + font.getHeight() + DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(DisplayState.highlight);
            graphics.fillRect(DisplayState.left, DisplayState.topY + font.getHeight() + DisplayState.lineGap, this.getWidth(), font.getHeight());
            if (useAlternateNames) {
              graphics.setColor(0);
              graphics.drawString("minY=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
              graphics.setColor(DisplayState.highlight);
              graphics.fillRect(DisplayState.left, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, this.getWidth(), font.getHeight());
              graphics.setColor(0);
              graphics.drawString("maxY=", 3, DisplayState.topY + 3 * font.getHeight() + 3 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
              graphics.setColor(DisplayState.highlight);
              graphics.fillRect(DisplayState.left, DisplayState.topY + 3 * font.getHeight() + 3 * DisplayState.lineGap, this.getWidth(), font.getHeight());
              graphics.setColor(0);
              graphics.drawString("f(x,y)=", 3, DisplayState.topY + 4 * font.getHeight() + 4 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
              graphics.setColor(DisplayState.highlight);
              graphics.fillRect(DisplayState.left, DisplayState.topY + 4 * font.getHeight() + 4 * DisplayState.lineGap, this.getWidth(), font.getHeight());
            } else {
              graphics.setColor(0);
              graphics.drawString("f(x)=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
              graphics.setColor(DisplayState.highlight);
              graphics.fillRect(DisplayState.left, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, this.getWidth(), font.getHeight());
            }
          } else {
            // The x1, x2 and f(x) boxes all start after "f(x)=" plus the 3-pixel label indent.
            DisplayState.left = font.stringWidth("f(x)=") + 3;
            graphics.setColor(0);
            graphics.drawString("x1  =", 3, DisplayState.topY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(DisplayState.highlight);
            graphics.fillRect(DisplayState.left, DisplayState.topY, this.getWidth(), font.getHeight());
            graphics.setColor(0);
            graphics.drawString("x2  =", 3, DisplayState.topY + font.getHeight() + DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(DisplayState.highlight);
            graphics.fillRect(DisplayState.left, DisplayState.topY + font.getHeight() + DisplayState.lineGap, this.getWidth(), font.getHeight());
            graphics.setColor(0);
            graphics.drawString("f(x)=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(DisplayState.highlight);
            graphics.fillRect(DisplayState.left, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, this.getWidth(), font.getHeight());
          }

          this.computeColumnLayout(graphics);
          if (!useAlternateNames) {
            for(charPos = 0; DisplayState.backupText[charPos] != 12; ++charPos) {
              DisplayState.source[charPos] = DisplayState.backupText[charPos];
            }

            DisplayState.source[charPos] = 12;
          }

          this.drawTextLines(graphics);
        } else if (silentEval) {
          this.initLayout(graphics);
          graphics.setFont(DisplayState.smallFont);
          graphics.setColor(16777215);
          restoreFont(graphics);
          DisplayState.left = font.stringWidth("f(x)=") + 3;
          graphics.setColor(0);
          // The header line reads "f(x)=0, x1<x<x2, x=?", with "x=?" in blue (255). The fields
          // below start one font height lower, with no lineGap.
          rowY = DisplayState.topY;
          graphics.drawString("f(x)=0", 3, rowY, Graphics.TOP | Graphics.LEFT);
          secondColX = 3 + font.stringWidth("f(x)=0, ");
          graphics.drawString("x1<x<x2", secondColX, rowY, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(255);
          graphics.drawString("x=?", secondColX + font.stringWidth("x1<x<x2, "), rowY, Graphics.TOP | Graphics.LEFT);
          DisplayState.topY += font.getHeight();
          graphics.setColor(0);
          graphics.drawString("x1  =", 3, DisplayState.topY, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(DisplayState.highlight);
          graphics.fillRect(DisplayState.left, DisplayState.topY, this.getWidth(), font.getHeight());
          graphics.setColor(0);
          graphics.drawString("x2  =", 3, DisplayState.topY + font.getHeight() + DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(DisplayState.highlight);
          graphics.fillRect(DisplayState.left, DisplayState.topY + font.getHeight() + DisplayState.lineGap, this.getWidth(), font.getHeight());
          graphics.setColor(0);
          graphics.drawString("f(x)=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(DisplayState.highlight);
          graphics.fillRect(DisplayState.left, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, this.getWidth(), font.getHeight());
          this.computeColumnLayout(graphics);

          for(charPos = 0; DisplayState.backupText[charPos] != 12; ++charPos) {
            DisplayState.source[charPos] = DisplayState.backupText[charPos];
          }

          DisplayState.source[charPos] = 12;
          this.drawTextLines(graphics);
        }
    }

    // Every branch ends here, so Painter.paint also runs after the calls already made in the
    // hasPlot and editMode paths.
    bottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
    KeypadRenderer.paintScreen(graphics);
  }

  // Draws the equation text, highlighting the editable parts around 'x', '=' and the separator.
  private void drawEditableEquation(Graphics graphics) {
    // This scan matches only a start index that sits exactly at a line start. A start index on the
    // separator itself does not match, unlike seekLine.
    this.cellHighlighted = true;
    charPos = this.startIndex;
    int lineNumber = -1;

    int deleteStart;
    int pos;
    for(deleteStart = 0; this.cellHighlighted; deleteStart = pos) {
      for(pos = deleteStart; DisplayState.source[pos] != 9 && DisplayState.source[pos] != 13 && DisplayState.source[pos] != 12; ++pos) {
      }

      if (DisplayState.source[pos] != 9 && DisplayState.source[pos] != 13) {
        this.cellHighlighted = false;
      } else {
        ++pos;
        ++lineNumber;
        if (pos == this.startIndex) {
          this.cellHighlighted = false;
        }
      }
    }

    this.cellHighlighted = true;
    xPos = DisplayState.rowStart[lineNumber];
    row = 0;
    graphics.setColor(15790080);
    graphics.fillRect(0, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());

    while(this.cellHighlighted) {
      while(DisplayState.source[charPos] != 13 && DisplayState.source[charPos] != 12) {
        // Characters other than 'x', '=', the separator and the character right after an 'x' get
        // their own highlight cell. Those four only get a two-space gap box, either before a
        // following 'x' or after the line's last character. text[charPos - 1] is read, so the
        // start index must be at least 1.
        if (DisplayState.source[charPos] == 'x' || DisplayState.source[charPos] == '=' || DisplayState.source[charPos] == separator || DisplayState.source[charPos - 1] == 'x') {
          if (DisplayState.source[charPos + 1] == 'x') {
            graphics.setColor(15790080);
            graphics.fillRect(xPos - font.charWidth(' '), DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
          } else if (DisplayState.source[charPos + 1] == 13 || DisplayState.source[charPos + 1] == 12) {
            graphics.setColor(15790080);
            graphics.fillRect(xPos + font.charWidth('='), DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
          }
        } else {
          graphics.setColor(15790080);
          graphics.fillRect(xPos, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), font.charWidth(DisplayState.source[charPos]), font.getHeight());
        }

        graphics.setColor(0);
        graphics.drawChar(DisplayState.source[charPos], xPos, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);
        xPos += font.charWidth(DisplayState.source[charPos]);
        ++charPos;
      }

      graphics.setColor(15790080);
      graphics.fillRect(0, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
      if (DisplayState.source[charPos] == 12) {
        this.cellHighlighted = false;
      } else {
        ++charPos;
        ++row;
        ++lineNumber;
        // This stops four font heights above the canvas bottom, not at bandTopY.
        if (DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap) > this.getHeight() - 4 * font.getHeight()) {
          this.cellHighlighted = false;
        } else {
          xPos = DisplayState.rowStart[lineNumber];
          graphics.setColor(15790080);
          graphics.fillRect(0, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
        }
      }
    }

    bottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
    numberKeysShown = true;
    KeypadRenderer.paintScreen(graphics);
  }

  private void computeColumnLayout(Graphics graphics) {
    // Integer division truncates: a clip width of 240 gives col1Width 48, and a spacing of 124
    // gives col2Width 20.
    clipWidth = graphics.getClipWidth();
    GraphCanvas.gridHeight = gridBottomY - gridTopY;
    cellWidth = clipWidth / 5;
    cellHeight = GraphCanvas.gridHeight / 6;
    selectedCell = 1;
    DisplayState.cursor = 1;
    gridRowCount = 6;
    columnCount = 5;
    originX = 0;
    this.layoutCells(graphics);
    this.layoutLabels(graphics);
  }

  private void drawMessageBox(Graphics graphics) {
    graphics.setColor(15790080);
    graphics.fillRect(0, this.getHeight() / 3, this.getWidth(), this.getHeight() / 3);
    graphics.setColor(255);
    graphics.drawRect(0, this.getHeight() / 3, this.getWidth(), this.getHeight() / 3);
    graphics.setColor(0);
    // Centres the title in the middle third of the canvas. With height 300 and font height 20, the
    // box spans 100 to 200 and the text top is 100 + 40 = 140. A title wider than the canvas gets
    // a negative x.
    textY = this.getHeight() / 3 + (this.getHeight() / 3 - font.getHeight()) / 2;
    xPos = (this.getWidth() - font.stringWidth(title)) / 2;
    graphics.drawString(title, xPos, textY, Graphics.TOP | Graphics.LEFT);
  }

  public final void run() {
    // Repaints are requested back to back, with no pause, until either exitRequested or finished
    // is set.
    while(!idle && !evaluationFinished) {
      this.repaint();
    }

    this.renderThread = null;
  }

  private void drawHeading(Graphics graphics) {
    setHeadingFont(graphics);
    textY = graphics.getFont().getHeight() + 2 + 4;
    DisplayState.topY = textY;
    graphics.setColor(16777215);
    graphics.setColor(16777215);
    // The heading is centred at half the width, one pixel down.
    graphics.drawString(DisplayState.headingTexts[languageIndex], this.getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
  }

  private void drawFooter(Graphics graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(0, this.getHeight() - font.getHeight(), this.getWidth(), font.getHeight());
    this.drawBackButtonBar(graphics);
  }

  private void drawHeadingAndFooter(Graphics graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    this.drawHeading(graphics);
    this.drawFooter(graphics);
  }

  private void drawPlotScreen(Graphics graphics) {
    graphics.setGrayScale(255);
    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    graphics.setColor(13884671);
    // The header band is filled down to topY - 2, so topY must already hold the heading height.
    graphics.fillRect(0, 0, this.getWidth(), DisplayState.topY - 2);
    restoreFont(graphics);
    graphics.setColor(16777215);
    graphics.fillRect(0, this.getHeight() - font.getHeight(), this.getWidth(), font.getHeight());

    try {
      graphics.drawImage(TextInputMIDlet.cancel, this.getWidth() - TextInputMIDlet.cancel.getWidth(), this.getHeight() - TextInputMIDlet.cancel.getHeight(), Graphics.TOP | Graphics.LEFT);
    } catch (Exception e) {
    }

    graphics.setColor(255);
    graphics.drawString((new StringBuffer()).append("   ").append(DisplayState.plottingTexts[languageIndex]).toString(), 0, this.getHeight() / 2 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
    setHeadingFont(graphics);
    graphics.setColor(16777215);
    graphics.drawString("Plot", this.getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
    graphics.setFont(font);
  }

  private void drawProgress(Graphics graphics) {
    // progressPercent holds a percentage here: sampleIndex 30 of menuIndex 120 gives 25. A menuIndex of 0
    // throws ArithmeticException.
    this.progressPercent = this.pointIndex * 100 / this.pointCount;
    int barY = this.getHeight() / 2;
    graphics.setColor(16777215);
    graphics.fillRect(16, barY - 3, this.getWidth(), 25);
    graphics.setColor(255);
    graphics.drawRect(18, barY - 1, this.getWidth() - 38, 20);
    graphics.setColor(13884671);
    // The fill scales to the bar's inner width: a canvas 240 wide gives 202 pixels, and 25% fills
    // 50 of them.
    graphics.fillRect(19, barY, this.progressPercent * (this.getWidth() - 38) / 100, 19);
  }
    public Thread thread;
    public static boolean blackKeyLabelPending = false;
    public static int count = 0;
    public boolean drawKeypad = false;
    public int arrowX;
    public char pressedKey = 'X';
    public boolean firstTimeMode = true;
    public boolean activated = false;
    public boolean waiting = false;
    public boolean detailRequested = false;
    public int pointCount;
    public double xIncrement;
    public boolean shiftLabels = false;
    public static boolean altMode = false;
    public static boolean listShown = false;
    public static boolean detailShown = false;
    /**
     * One flag per function grid cell: 30 entries, which is six rows of five. DisplayState.selected and
     * selectedCell must stay below 30 while the function grid is in use.
     */
    private boolean[] functionEnabled = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
    /**
     * One flag per extra grid cell: 40 entries, which is eight rows of five.
     */
    private boolean[] extraEnabled = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true};
    public boolean restoreExpression = false;
    public boolean functionSelectionMoved = false;
    public boolean redrawResult = false;
    public boolean tempFlag = false;
    public double plotMinX;
    public int pointIndex;
    public boolean skipPaint = false;
    public boolean refreshInput = false;
    public static boolean refreshAll = false;
    public static double parsedValue;
    public static String valueString;
    public int valueLength;
    public boolean modified = false;
    private boolean cursorVisible = false;
    public boolean refreshRequested = false;
    public int baseline;
    public static boolean keypadMode;
    /**
     * Screen state machine for the calculator. Each paint() call serves the first pending flag in the
     * order checked below and usually returns, so the order of the checks sets the priority. Other
     * flags wait for a later repaint. Many flags are static and shared by every instance.
     */


    // Evaluates the function at the current x value and stores the result
    private void evaluatePoint(Graphics graphics) {
        valueString = Double.toString(plotMinX + xIncrement * pointIndex);
        valueLength = valueString.length();
        // The x text is copied into valueChars and followed by '\r', so valueChars must hold
        // valueLength + 1 chars.
        valueString.getChars(0, valueLength, numberBuffer, 0);
        numberBuffer[valueLength] = '\r';
        interpreter = new EquationInterpreter(this);
        interpreter.evaluate();
        drawProgress(graphics);
        // pointIndex runs from 0 to pointCount inclusive. The final pass at pointCount is
        // evaluated and drawn but not stored. For example, pointCount 4 gives five passes and four
        // stored values.
        if (pointIndex < pointCount) {
            yValues[pointIndex] = parsedValue;
        }
        if (!silentEval) {
            drawPoint(graphics);
        }
        pointIndex++;
        // The plot ends only after the pass where pointIndex == pointCount, and then the plotReady
        // branch of paint takes over.
        if (pointIndex > pointCount) {
            idle = true;
            running = false;
            plotReady = true;
            // run() stops at idle, so the paint that shows the graph is asked for here.
            repaint();
        }
        // Cancel is checked after the point is stored and drawn, so a cancelled run still keeps
        // the current point.
        if (cancelled) {
            running = false;
            evaluationCancelled = true;
        }
    }

    // Evaluates the next '\r'-terminated line of the expression buffer
    private void evaluateNextLine(Graphics graphics) {
        if (!idle && !cancelled) {
            if (resumeMidLine) {
                resumeMidLine = false;
                interpreter = new EquationInterpreter(this);
                interpreter.stepProgram(graphics, font);
                return;
            }
            // The scan has no bound check, so DisplayState.source must contain '\f' at or after
            // scanPos.
            while (DisplayState.source[lineStart] != '\f' && DisplayState.source[lineStart] != '\r') {
                lineStart++;
            }
            if (DisplayState.source[lineStart] == '\r') {
                lineStart++;
                interpreter = new EquationInterpreter(this);
                interpreter.stepProgram(graphics, font);
                return;
            }
            // Reaching '\f' means every line has been evaluated. run() stops asking for paints, so
            // the paint of the evaluationFinished branch is asked for here.
            idle = true;
            running = false;
            evaluationFinished = true;
            repaint();
            return;
        }
        // Reached only when evaluation was already done or cancelled on entry. A cancel drops the
        // thread and leaves evaluationFinished false.
        running = false;
        if (cancelled) {
            evaluationFinished = false;
            thread = null;
            return;
        }
        evaluationFinished = true;
    }

    /**
     * The second check catches a cancel that arrived while the line was being evaluated. It clears
     * evaluationFinished even if evaluateNextLine has just set it.
     */
    private void continueEvaluation(Graphics graphics) {
        evaluateNextLine(graphics);
        if (cancelled) {
            running = false;
            thread = null;
            evaluationFinished = false;
        }
    }

    private void initMainScreen(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Two font lines are reserved, so viewHeight is a whole number of lines while
        // contentHeight is not rounded. For example, height 330 and font 16 give 20 lines,
        // viewHeight 288 and contentHeight 298.
        screenLineCount = (short) (getHeight() / font.getHeight());
        DisplayState.viewHeight = (screenLineCount - 2) * font.getHeight();
        baseline = getHeight() - 2 * font.getHeight();
        drawTitle(graphics);
        drawBottomBar(graphics);
        drawFirstBarSet(graphics);
        firstMenuPageDrawn = true;
    }

    private void initThirdScreen(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        screenLineCount = (short) (getHeight() / font.getHeight());
        DisplayState.viewHeight = (screenLineCount - 2) * font.getHeight();
        baseline = getHeight() - 2 * font.getHeight();
        drawTitle(graphics);
        drawBottomBar(graphics);
        drawThirdBarSet(graphics);
        thirdMenuPageDrawn = true;
    }

    private void initSecondScreen(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        screenLineCount = (short) (getHeight() / font.getHeight());
        DisplayState.viewHeight = (screenLineCount - 2) * font.getHeight();
        baseline = getHeight() - 2 * font.getHeight();
        drawTitle(graphics);
        drawBottomBar(graphics);
        drawSecondBarSet(graphics);
        secondMenuPageDrawn = true;
    }

    private void clearCells() {
        if (!GraphMode.equals(ext)) {
            index = 0;
            while (index < modeCount) {
                DisplayState.cells[index] = SurfacePlotCanvas.defaultMode;
                index++;
            }
            index = Integer.parseInt(DisplayState.resultText);
        }
    }

    // Opens the menu entry that is currently selected
    private void openMenuItem() {
        firstMenuPageShown = false;
        firstMenuPageDrawn = false;
        activeMenu = selectedCell;
        // 15790080 is 0xF0F000 as an RGB int.
        DisplayState.highlight = 15790080;
        if (selectedCell == 0) {
            clearFlags();
            openFunctionMenu = true;
        } else if (selectedCell == 1) {
            clearFlags();
            DisplayState.currentLine = 2;
            inputStep = 1;
            startEvaluation = true;
        } else if (selectedCell == 2) {
            clearFlags();
            DisplayState.currentLine = 2;
            inputStep = 1;
            openSummary = true;
        } else if (selectedCell == 3) {
            clearFlags();
            DisplayState.currentLine = 2;
            inputStep = 1;
            openSilentInput = true;
        } else if (selectedCell == 4) {
            clearFlags();
            openDetails = true;
        } else if (selectedCell == 5) {
            clearFlags();
            openList = true;
        }
        repaint();
    }

    public final void paint(Graphics graphics) {
        // smallBoldFont is the default font here, and branches that switch to smallFont set it
        // back before returning.
        graphics.setFont(font);
        // Key feedback takes priority over everything else. It only draws the pressed highlight
        // and returns, and all other flags wait for the next repaint.
        if (keyFeedbackPending) {
            keyFeedbackPending = false;
            switch (pressedKey) {
                case 'B':
                    drawImageWithBackground(graphics, TextInputMIDlet.BackToScreen, 0, getHeight() - TextInputMIDlet.BackToScreen.getHeight(),
                            16711935);
                    pressedKey = 'W';
                    return;
                case 'C':
                    drawImageWithBackground(graphics, TextInputMIDlet.Clear, getWidth() - TextInputMIDlet.Clear.getWidth(),
                            getHeight() - TextInputMIDlet.Clear.getHeight(), 16711935);
                    pressedKey = 'W';
                    return;
                case 'F':
                    drawImageWithBackground(graphics, TextInputMIDlet.Done, (getWidth() - TextInputMIDlet.Done.getWidth()) / 2,
                            getHeight() - TextInputMIDlet.Done.getHeight(), 16711935);
                    pressedKey = 'W';
                    return;
                case 'L':
                    drawImageWithBackground(graphics, TextInputMIDlet.ArrowL, arrowX, getHeight() - TextInputMIDlet.ArrowL.getHeight(), 16711935);
                    pressedKey = 'W';
                    return;
                case 'R':
                    drawImageWithBackground(graphics, TextInputMIDlet.ArrowR, arrowX, getHeight() - TextInputMIDlet.ArrowR.getHeight(), 16711935);
                    pressedKey = 'W';
                    return;
                case 'z':
                    graphics.setColor(3355596);
                    graphics.fillRect(xPos, bottomY + 1, DisplayState.smallFont.stringWidth(currentLabel), DisplayState.smallFont.getHeight() - 2);
                    graphics.setColor(16777215);
                    graphics.drawString(currentLabel, xPos, bottomY + 1, Graphics.TOP | Graphics.LEFT);
                    pressedKey = 'W';
                    return;
                default:
                    // Grid cells are five per row: column = selected % 5 and row = selected / 5,
                    // so 7 is column 2, row 1. The rectangle is inset by 1 px so the grid lines
                    // survive.
                    if (!cellLabelDrawn && !keypadMode) {
                        graphics.setFont(DisplayState.smallFont);
                        graphics.setColor(3355596);
                        graphics.fillRect(originX + DisplayState.cursor % 5 * cellWidth + 1, gridTopY + DisplayState.cursor / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
                        graphics.setColor(16777215);
                        graphics.drawString(currentLabel, originX + DisplayState.cursor % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + DisplayState.cursor / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
                        // The cell highlight is drawn only once until cellHighlighted is cleared.
                        // After that, key presses go to the keypad highlight.
                        cellLabelDrawn = true;
                        graphics.setFont(font);
                        return;
                    }
                    graphics.setColor(3355596);
                    KeypadRenderer.paintKey(graphics);
                    blackKeyLabelPending = true;
                    return;
            }
        }
        if (busy) {
            menuActive = false;
            dragging = false;
            DisplayState.highlight = 15790080;
            if (DisplayState.randomKey.length() == 0) {
                generateRandomKey();
            }
            resetScreen(graphics);
            return;
        }
        // Done on the activation screen: startup is cleared first, so each Done runs the check once.
        if (startup) {
            startup = false;
            if (loadDemo(graphics)) {
                DisplayState.platform = System.getProperty("microedition.platform");
                Settings.store(DisplayState.settings);
                activated = true;
                showMessage(graphics, successMessage());
                delay();
            }
            return;
        }
        if (running) {
            if (plotting) {
                evaluatePoint(graphics);
                return;
            }
            continueEvaluation(graphics);
            return;
        }
        if (plotReady) {
            skipPaint = false;
            plotReady = false;
            menuActive = false;
            running = false;
            // Drop the points whose value is not a number
            int validCount = 0;
            xValues = new double[pointCount];
            index = 0;
            while (index < pointCount) {
                if (!Double.isNaN(yValues[index])) {
                    yValues[validCount] = yValues[index];
                    xValues[validCount] = plotMinX + xIncrement * index;
                    validCount++;
                }
                index++;
            }
            // buffer is reused to trim both arrays to exactly validCount entries, first y and then
            // x.
            double[] buffer = new double[validCount];
            index = 0;
            while (index < validCount) {
                buffer[index] = yValues[index];
                index++;
            }
            yValues = new double[validCount];
            index = 0;
            while (index < validCount) {
                yValues[index] = buffer[index];
                index++;
            }
            index = 0;
            while (index < validCount) {
                buffer[index] = xValues[index];
                index++;
            }
            xValues = new double[validCount];
            index = 0;
            while (index < validCount) {
                xValues[index] = buffer[index];
                index++;
            }
            ResultTable.show(midlet, xValues, yValues);
            return;
        }
        if (evaluationCancelled) {
            running = false;
            skipPaint = false;
            evaluationCancelled = false;
            cancelled = false;
            menuActive = false;
            drawCancelled(graphics);
            return;
        }
        if (detailRequested) {
            detailRequested = false;
            drawDetailScreen(graphics);
            return;
        }
        if (refreshRequested) {
            clearScreen(graphics);
            refreshRequested = false;
            runReleasedKey(graphics);
            return;
        }
        if (evaluationFinished) {
            thread = null;
            running = false;
            evaluationFinished = false;
            // Without a pending menu or code check, a finished evaluation is treated as a rejected
            // code.
            if (!pendingCodeCheck && !pendingMenuCheck) {
                codeRejected = true;
                drawCodePrompt(graphics);
                drawCodeError(graphics);
                return;
            }
            extractXDefinition();
            if (skipCodeCheck) {
                pendingCodeCheck = false;
                clearInput();
                return;
            }
            // The result text starts at inputChars[2] and ends at the first '\n'. That text must
            // be a number that Double.parseDouble accepts.
            index = 2;
            text = "";
            while (lineChars[index] != '\n') {
                text = new StringBuffer().append(text).append(lineChars[index]).toString();
                index++;
            }
            DisplayState.resultText = text;
            parsedValue = Double.parseDouble(text);
            // The comparison is exact double equality. A menu code that does not match falls
            // through to the unlock-code comparison below.
            if (pendingMenuCheck) {
                pendingMenuCheck = false;
                if (parsedValue == Double.parseDouble(DisplayState.codeString)) {
                    openMenuItem();
                    return;
                }
            }
            // result must equal this integer exactly. When the stored code is not an integer, the
            // constant below is compared instead.
            try {
                index = Integer.parseInt(DisplayState.unlockCode);
            } catch (NumberFormatException e) {
                index = 35;
            }
            if (parsedValue == index) {
                DisplayState.platform = System.getProperty("microedition.platform");
                Settings.store(DisplayState.settings);
                activated = true;
                showMessage(graphics, successMessage());
                delay();
            } else {
                showMessage(graphics, failureMessage());
                delay();
            }
            pendingCodeCheck = false;
            clearInputLater();
            // Cells are cleared only after a successful activation. delay() has overwritten index
            // by this point, and clearCells resets it.
            if (activated) {
                clearCells();
            }
            return;
        }
        if (restoreExpression) {
            running = false;
            drawInputScreen(graphics);
            drawExpression(graphics);
            index = 0;
            // Copies up to the '\f' terminator and then writes the terminator itself.
            // backupText must contain '\f'.
            while (DisplayState.backupText[index] != '\f') {
                DisplayState.source[index] = DisplayState.backupText[index];
                index++;
            }
            DisplayState.source[index] = '\f';
            drawEditor(graphics);
            restoreExpression = false;
            sequenceActive = false;
            return;
        }
        if (startEvaluation) {
            startEvaluation = false;
            plotting = true;
            narrowLayout = false;
            functionFormOpen = true;
            secondMenuPageShown = false;
            drawInputScreen(graphics);
            return;
        }
        if (drawKeypad) {
            drawKeypad = false;
            KeypadRenderer.paintScreen(graphics);
            return;
        }
        if (openList) {
            openList = false;
            listShown = true;
            drawList(graphics);
            return;
        }
        if (openSummary) {
            openSummary = false;
            functionFormOpen = true;
            integralMode = true;
            narrowLayout = false;
            drawIntegralScreen(graphics);
            return;
        }
        if (openSilentInput) {
            openSilentInput = false;
            functionFormOpen = true;
            silentEval = true;
            narrowLayout = false;
            drawRootScreen(graphics);
            return;
        }
        if (openDetails) {
            // itemIndex must be valid for both DisplayState.titles and DisplayState.descriptions.
            text = DisplayState.promptTitles[languageIndex];
            subText = DisplayState.descriptions[languageIndex];
            drawDetails(graphics);
            openDetails = false;
            detailShown = true;
            return;
        }
        if (firstMenuPageShown) {
            menuActive = true;
            // The first visit does a full init, and Settings.load() runs once per canvas. Later
            // visits only redraw the menu.
            if (firstMenuPageDrawn) {
                redrawFrameCells(graphics);
                return;
            }
            if (firstTimeMode) {
                firstTimeMode = false;
                Settings.load();
            }
            initMainScreen(graphics);
            return;
        }
        if (secondMenuPageShown) {
            menuActive = true;
            if (secondMenuPageDrawn) {
                redrawNameCells(graphics);
                return;
            }
            initSecondScreen(graphics);
            return;
        }
        if (thirdMenuPageShown) {
            menuActive = true;
            if (thirdMenuPageDrawn) {
                redrawRangeCells(graphics);
                return;
            }
            initThirdScreen(graphics);
            return;
        }
        // These two branches do not return, so the grid and input drawing below still run in the
        // same paint.
        if (functionSelectionMoved) {
            moveFunctionSelection(graphics);
            functionSelectionMoved = false;
        }
        if (extraSelectionMoved) {
            moveExtraSelection(graphics);
            extraSelectionMoved = false;
        }
        if (openFunctionMenu) {
            openFunctionMenu = false;
            calculatorOpen = true;
            drawEmptyScreen(graphics);
            wideLayout = false;
            drawExtraGrid(graphics);
            return;
        }
        if (narrowLayout) {
            if (cursorVisible) {
                graphics.setColor(DisplayState.highlight);
                graphics.drawLine(DisplayState.cursorX - 1, DisplayState.lineY, DisplayState.cursorX - 1, DisplayState.lineY + font.getHeight() - 2);
                cursorVisible = false;
            }
            updateFunctionSelection(graphics);
        }
        if (wideLayout) {
            if (cursorVisible) {
                graphics.setColor(DisplayState.highlight);
                graphics.drawLine(DisplayState.cursorX - 1, DisplayState.lineY, DisplayState.cursorX - 1, DisplayState.lineY + font.getHeight() - 2);
                cursorVisible = false;
            }
            updateExtraSelection(graphics);
        }
        // skipPaint suppresses only the input and result drawing. Selection changes above have
        // already been drawn.
        if (skipPaint) {
            skipPaint = false;
            return;
        }
        if (!refreshInput && !refreshAll) {
            if (refreshRequested) {
                clearScreen(graphics);
                refreshRequested = false;
            }
            runReleasedKey(graphics);
        } else {
            if (refreshRequested) {
                clearScreen(graphics);
                refreshRequested = false;
            }
            if (refreshInput) {
                runReleasedKey(graphics);
            }
            if (refreshAll) {
                runReleasedKey(graphics);
            }
        }
        // The result is drawn after the input, so it lands on top of the redrawn input.
        if (redrawResult) {
            redrawResult = false;
            drawExpression(graphics);
            drawResult(graphics);
            return;
        }
    }

    // Busy-wait pause
    private void delay() {
        index = 0;
        while (index < 5000) {
            innerIndex = 0;
            while (innerIndex < 500) {
                innerIndex++;
            }
            index++;
        }
    }

    /**
     * Whites out the previously selected cell and draws the newly selected label in white. It then
     * redraws the old label in black. Disabled entries keep the red set just before, 0xFF0000.
     * selectedCell is not updated here.
     */
    private void moveFunctionSelection(Graphics graphics) {
        graphics.setFont(DisplayState.smallFont);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(originX + selectedCell % 5 * cellWidth + 1, gridTopY + selectedCell / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
        graphics.setColor(16711680);
        tempFlag = functionEnabled[DisplayState.cursor];
        if (tempFlag) {
            graphics.setColor(255, 255, 255);
        }
        String newLabel;
        if (shiftLabels) {
            newLabel = new String(DisplayState.labelsShifted[DisplayState.cursor]);
        } else {
            newLabel = new String(DisplayState.labels[DisplayState.cursor]);
        }
        // 40 is '(' in ASCII, and labels are cut at their last '(', so "sin(" shows as "sin". A
        // '(' at position 0 is kept.
        if (newLabel.lastIndexOf(40) > 0) {
            newLabel = newLabel.substring(0, newLabel.lastIndexOf(40));
        }
        graphics.drawString(newLabel, originX + DisplayState.cursor % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + DisplayState.cursor / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16711680);
        tempFlag = functionEnabled[selectedCell];
        if (tempFlag) {
            graphics.setColor(0, 0, 0);
        }
        String oldLabel;
        if (shiftLabels) {
            oldLabel = new String(DisplayState.labelsShifted[selectedCell]);
        } else {
            oldLabel = new String(DisplayState.labels[selectedCell]);
        }
        if (oldLabel.lastIndexOf(40) > 0) {
            oldLabel = oldLabel.substring(0, oldLabel.lastIndexOf(40));
        }
        graphics.drawString(oldLabel, originX + selectedCell % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + selectedCell / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        restoreFont(graphics);
    }

    private static void restoreFont(Graphics graphics) {
        graphics.setFont(font);
    }

    /**
     * Same as moveFunctionSelection but for the extra grid, which has no shift labels.
     */
    private void moveExtraSelection(Graphics graphics) {
        graphics.setFont(DisplayState.smallFont);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(originX + selectedCell % 5 * cellWidth + 1, gridTopY + selectedCell / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
        graphics.setColor(16711680);
        tempFlag = extraEnabled[DisplayState.cursor];
        if (tempFlag) {
            graphics.setColor(255, 255, 255);
        }
        String newLabel;
        if ((newLabel = new String(DisplayState.calculatorLabels[DisplayState.cursor])).lastIndexOf(40) > 0) {
            newLabel = newLabel.substring(0, newLabel.lastIndexOf(40));
        }
        graphics.drawString(newLabel, originX + DisplayState.cursor % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + DisplayState.cursor / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16711680);
        tempFlag = extraEnabled[selectedCell];
        if (tempFlag) {
            graphics.setColor(0, 0, 0);
        }
        String oldLabel;
        if ((oldLabel = new String(DisplayState.calculatorLabels[selectedCell])).lastIndexOf(40) > 0) {
            oldLabel = oldLabel.substring(0, oldLabel.lastIndexOf(40));
        }
        graphics.drawString(oldLabel, originX + selectedCell % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + selectedCell / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        restoreFont(graphics);
    }

    /**
     * Repaints the old cell with the 8231907 fill, draws the new label and then the old label, and
     * finally makes the new cell current. If both are the same cell, the second draw wins.
     */
    private void updateFunctionSelection(Graphics graphics) {
        graphics.setColor(8231907);
        graphics.fillRect(originX + selectedCell % 5 * cellWidth + 1, gridTopY + selectedCell / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
        graphics.setColor(16711680);
        tempFlag = functionEnabled[DisplayState.cursor];
        if (tempFlag) {
            graphics.setColor(255, 255, 255);
        }
        String newLabel;
        if (shiftLabels) {
            newLabel = new String(DisplayState.labelsShifted[DisplayState.cursor]);
        } else {
            newLabel = new String(DisplayState.labels[DisplayState.cursor]);
        }
        if (newLabel.lastIndexOf(40) > 0) {
            newLabel = newLabel.substring(0, newLabel.lastIndexOf(40));
        }
        graphics.drawString(newLabel, originX + DisplayState.cursor % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + DisplayState.cursor / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16711680);
        tempFlag = functionEnabled[selectedCell];
        if (tempFlag) {
            graphics.setColor(0, 0, 0);
        }
        String oldLabel;
        if (shiftLabels) {
            oldLabel = new String(DisplayState.labelsShifted[selectedCell]);
        } else {
            oldLabel = new String(DisplayState.labels[selectedCell]);
        }
        if (oldLabel.lastIndexOf(40) > 0) {
            oldLabel = oldLabel.substring(0, oldLabel.lastIndexOf(40));
        }
        graphics.drawString(oldLabel, originX + selectedCell % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + selectedCell / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        selectedCell = DisplayState.cursor;
    }

    /**
     * Extra-grid counterpart of updateFunctionSelection. It switches to smallFont and restores
     * smallBoldFont at the end.
     */
    private void updateExtraSelection(Graphics graphics) {
        graphics.setFont(DisplayState.smallFont);
        graphics.setColor(8231907);
        graphics.fillRect(originX + selectedCell % 5 * cellWidth + 1, gridTopY + selectedCell / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
        graphics.setColor(16711680);
        tempFlag = extraEnabled[DisplayState.cursor];
        if (tempFlag) {
            graphics.setColor(255, 255, 255);
        }
        String newLabel;
        if ((newLabel = new String(DisplayState.calculatorLabels[DisplayState.cursor])).lastIndexOf(40) > 0) {
            newLabel = newLabel.substring(0, newLabel.lastIndexOf(40));
        }
        graphics.drawString(newLabel, originX + DisplayState.cursor % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + DisplayState.cursor / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16711680);
        tempFlag = extraEnabled[selectedCell];
        if (tempFlag) {
            graphics.setColor(0, 0, 0);
        }
        String oldLabel;
        if ((oldLabel = new String(DisplayState.calculatorLabels[selectedCell])).lastIndexOf(40) > 0) {
            oldLabel = oldLabel.substring(0, oldLabel.lastIndexOf(40));
        }
        graphics.drawString(oldLabel, originX + selectedCell % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + selectedCell / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        selectedCell = DisplayState.cursor;
        graphics.setFont(font);
    }

    // Shortens the text with "..." when it is wider than a cell
    private String truncateLabel(String source) {
        xPos = 0;
        tempFlag = true;
        int charIndex = 0;
        while (charIndex < source.length() & tempFlag) {
            xPos += font.charWidth(source.charAt(charIndex));
            if (xPos > cellWidth) {
                tempFlag = false;
                continue;
            }
            charIndex++;
        }
        if (charIndex == source.length()) {
            text = source;
        } else {
            text = new StringBuffer().append(source.substring(0, charIndex - 1)).append("...").toString();
        }
        return text;
    }

    public static int secondRowY;

    public static final boolean[] enabledMenus = {true, true, true, true, true, true};
    private boolean[] enabledCommands = {true, true, true, true, true, true};
    private boolean[] visibleCommands = {true, true, true, true, true, true};

    public static boolean storeAsVariable;
    public int bandTopY = 0;

    /**
     * Only repaints when the cursor has moved. It paints the new cell highlight, clears the old
     * cell, redraws both labels, and only then records the cursor in selectedCell, so the next
     * call compares against this move.
     */
    private void redrawFrameCells(Graphics g) {
        if (DisplayState.cursor != selectedCell) {
            g.setFont(DisplayState.smallFont);

            // ===== Highlight newly selected cell =====
            g.setColor(0xFF00FF);
            // Cells run two per row: column is cell % 2 and row is cell / 2. For example, cell 3
            // sits at column 1, row 1. The +1 offsets and -1 sizes keep the one-pixel grid lines.
            g.fillRect(
                    originX + ((DisplayState.cursor) % 2) * cellWidth + 1,
                    gridTopY + ((DisplayState.cursor) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);

            // ===== Clear previously selected cell =====
            g.setColor(255,255,255);
            g.fillRect(
                    originX + ((selectedCell) % 2) * cellWidth + 1,
                    gridTopY + ((selectedCell) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);
            // Text is red by default. It turns white on the highlighted cell, or black on the
            // cleared cell, only when the cell's flag is set. The flag arrays hold six entries, so
            // the cursor must stay in 0..5.
            g.setColor(0xFF0000);
            if (visibleCommands[DisplayState.cursor]) g.setColor(255, 255, 255);
            text = new String(DisplayState.pageOneNames[languageIndex][DisplayState.cursor]);
            g.setFont(DisplayState.smallFont);
            drawIconA(g, DisplayState.cursor);
            // The label is centred at cellWidth / 2 + 1 and sits 2 px below the cell top.
            g.drawString(truncateLabel(text), originX + ((DisplayState.cursor) % 2) * cellWidth + cellWidth / 2 + 1, gridTopY + ((DisplayState.cursor) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFF0000);
            if (visibleCommands[selectedCell]) g.setColor(0, 0, 0);
            text = new String(DisplayState.pageOneNames[languageIndex][selectedCell]);
            g.setFont(DisplayState.smallFont);
            drawIconA(g, selectedCell);
            g.drawString(truncateLabel(text), originX + ((selectedCell) % 2) * cellWidth + cellWidth / 2 + 1, gridTopY + ((selectedCell) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);

            selectedCell = DisplayState.cursor;
        }

        g.setFont(font);
    }

    private void redrawNameCells(Graphics g) {
        // Confines the repaint to the band that starts at gridTopY. The clip is reset to the
        // whole canvas afterwards so later drawing is not cut off.
        g.setClip(0, gridTopY, getWidth(), gridBottomY);
        if (DisplayState.cursor != selectedCell) {
            g.setFont(DisplayState.smallFont);

            // ===== Highlight newly selected cell =====
            g.setColor(0xFF00FF);
            g.fillRect(
                    originX + ((DisplayState.cursor) % 2) * cellWidth + 1,
                    gridTopY + ((DisplayState.cursor) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);

            // ===== Clear previously selected cell =====
            g.setColor(255,255,255);
            g.fillRect(
                    originX + ((selectedCell) % 2) * cellWidth + 1,
                    gridTopY + ((selectedCell) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);

            g.setColor(0xFF0000);
            if (enabledMenus[DisplayState.cursor]) g.setColor(255, 255, 255);
            text = new String(DisplayState.pageTwoNames[languageIndex][DisplayState.cursor]);
            g.setFont(DisplayState.smallFont);
            drawIconB(g, DisplayState.cursor);
            g.drawString(truncateLabel(text), originX + ((DisplayState.cursor) % 2) * cellWidth + cellWidth / 2 + 1, gridTopY + ((DisplayState.cursor) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0xFF0000);
            if (enabledMenus[selectedCell]) g.setColor(0, 0, 0);
            text = new String(DisplayState.pageTwoNames[languageIndex][selectedCell]);
            g.setFont(DisplayState.smallFont);
            drawIconB(g, selectedCell);
            g.drawString(truncateLabel(text), originX + ((selectedCell) % 2) * cellWidth + cellWidth / 2 + 1, gridTopY + ((selectedCell) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);

            selectedCell = DisplayState.cursor;
        }
        // Full clip restored. The screen builders read getClipWidth() to size cells.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(font);
    }

    private void redrawRangeCells(Graphics g) {
        g.setClip(0, gridTopY, getWidth(), gridBottomY);
        if (DisplayState.cursor != selectedCell) {
            g.setFont(DisplayState.smallFont);

            // ===== Highlight newly selected cell =====
            g.setColor(0xFF00FF);
            g.fillRect(
                    originX + ((DisplayState.cursor) % 2) * cellWidth + 1,
                    gridTopY + ((DisplayState.cursor) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);

            // ===== Clear previously selected cell =====
            g.setColor(255,255,255);
            g.fillRect(
                    originX + ((selectedCell) % 2) * cellWidth + 1,
                    gridTopY + ((selectedCell) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);


            g.setColor(0xFF0000);
            if (enabledCommands[DisplayState.cursor]) g.setColor(255, 255, 255);
            text = new String(DisplayState.pageThreeNames[languageIndex][DisplayState.cursor]);
            g.setFont(DisplayState.smallFont);
            drawIconC(g, DisplayState.cursor);
            g.drawString(truncateLabel(text), originX + ((DisplayState.cursor) % 2) * cellWidth + cellWidth / 2 + 1, gridTopY + ((DisplayState.cursor) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0xFF0000);
            if (enabledCommands[selectedCell]) g.setColor(0, 0, 0);
            text = new String(DisplayState.pageThreeNames[languageIndex][selectedCell]);
            g.setFont(DisplayState.smallFont);
            drawIconC(g, selectedCell);
            g.drawString(truncateLabel(text), originX + ((selectedCell) % 2) * cellWidth + cellWidth / 2 + 1, gridTopY + ((selectedCell) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);

            selectedCell = DisplayState.cursor;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(font);
    }

    private void drawInputScreen(Graphics g) {

        if (cursorDrawn) {
            toggleCursor(g);
        }

        g.setColor(0x7D9BE3);
        g.fillRect(0, 0, getWidth(), getHeight());
        DisplayState.topY = 0;
        restoreFont(g);

        g.setColor(0);
        labelY = DisplayState.topY;
        labelX = 3;
        // The field column starts after the widest label, so every input box lines up.
        DisplayState.left = font.stringWidth("maxX= ");
        // minX
        g.setColor(0x000000);
        g.drawString("minX=", 3, DisplayState.topY, Graphics.TOP | Graphics.LEFT);
        g.setColor(DisplayState.highlight);
        g.fillRect(DisplayState.left, DisplayState.topY, getWidth(), font.getHeight());

        g.setColor(0x000000);
        g.drawString("maxX=", 3, DisplayState.topY + font.getHeight() + DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
        g.setColor(DisplayState.highlight);
        g.fillRect(DisplayState.left, DisplayState.topY + font.getHeight() + DisplayState.lineGap, getWidth(), font.getHeight());
        // index holds the last field row: 2 for minX, maxX and f(x), or 4 when minY, maxY and
        // f(x,y) are added.
        index = 2;
        if (useAlternateNames) {
            // minY
            g.setColor(0x000000);
            g.drawString("minY=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
            g.setColor(DisplayState.highlight);
            g.fillRect(DisplayState.left,
                    DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap,
                    getWidth(),
                    font.getHeight());
            // maxY

            g.setColor(0x000000);
            g.drawString("maxY=", 3, DisplayState.topY + 3 * font.getHeight() + 3 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
            g.setColor(DisplayState.highlight);
            g.fillRect(DisplayState.left,
                    DisplayState.topY + 3 * font.getHeight() + 3 * DisplayState.lineGap,
                    getWidth(),
                    font.getHeight());
            // f(x,y)=

            g.setColor(0x000000);
            g.drawString("f(x,y)=", 3, DisplayState.topY + 4 * font.getHeight() + 4 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
            g.setColor(DisplayState.highlight);
            g.fillRect(DisplayState.left,
                    DisplayState.topY + 4 * font.getHeight() + 4 * DisplayState.lineGap,
                    getWidth(),
                    font.getHeight());
            index = 4;
        } else {
            // f(x)=

            g.setColor(0x000000);
            g.drawString("f(x)=", 3, DisplayState.topY + index * font.getHeight() + index * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
            g.setColor(DisplayState.highlight);
            g.fillRect(DisplayState.left,
                    DisplayState.topY + index * font.getHeight() + index * DisplayState.lineGap,
                    getWidth(),
                    font.getHeight());
        }
        // This is the bottom of the last field row. For example, with a 16 px font, a 2 px gap and
        // index 2: 0 + 2*18 + 16 = 52.
        gridTopY = DisplayState.topY + index * font.getHeight() + index * DisplayState.lineGap + font.getHeight();
        DisplayState.textBottom = gridTopY;

        // Reserves six cellFont lines at the bottom for the key grid. For example, a height of 320
        // and a 15 px cellFont give 230.
        gridBottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
        labelY = gridBottomY - font.getHeight();
        // The buffer is rebuilt only when not blinking, so a blink repaint keeps the typed input.
        if (blinking == false) {
            // Input markers: 9 starts the buffer, 13 separates the fields, 12 ends it
            rowIndex = 0;
            DisplayState.source[0] = 9;
            DisplayState.source[1] = 13;
            DisplayState.source[2] = 13;
            rowIndex = 2;
            if (useAlternateNames) {
                DisplayState.source[3] = 13;
                DisplayState.source[4] = 13;
                rowIndex = 4;
            }
            // rowIndex ends one past the last separator, so three fields give [9,13,13,12] and
            // five give [9,13,13,13,13,12]. The loop below resets that many rows.
            rowIndex++;
            DisplayState.source[rowIndex] = 12;
            DisplayState.cursorX = DisplayState.left;
            DisplayState.lineY = DisplayState.topY;
            DisplayState.cursorIndex = 0;
            for (index = 0; index < rowIndex; index++) {
                DisplayState.rowStart[index] = DisplayState.left;
                savedXs[index] = 0;
            }
            DisplayState.rowNum = 0;
        }
        // cellWidth follows the current clip width, so the clip must span the full canvas when
        // this runs.
        clipWidth = g.getClipWidth();
        gridHeight = gridBottomY - gridTopY;
        gridRowCount = 6;
        columnCount = 5;
        // Integer division leaves any remainder pixels unused at the right and bottom. For
        // example, a clip width of 243 gives cells 48 px wide.
        cellWidth = clipWidth / columnCount;
        cellHeight = gridHeight / gridRowCount;
        originX = 0;
        // selectedCell and the cursor both start at 1, so the redraw methods see no move until the
        // cursor changes.
        selectedCell = 1;
        DisplayState.cursor = 1;
        bottomY = gridBottomY;
        layoutCells(g);
        layoutLabels(g);
        // numberKeysShown is set before paint so the painter lays out the cells it has just been
        // given.
        numberKeysShown = true;
        KeypadRenderer.paintScreen(g);

    }

    private void drawRootScreen(Graphics g) {
        if (cursorDrawn) {
            toggleCursor(g);
        }

        g.setColor(0x7D9BE3);
        g.fillRect(0, 0, getWidth(), getHeight());
        DisplayState.topY = 0;
        restoreFont(g);

        g.setColor(0);
        labelY = DisplayState.topY;
        g.drawString("f(x)=0", 3, labelY, Graphics.TOP | Graphics.LEFT);
        // labelX is placed after "f(x)=0, " so the header reads as one line: f(x)=0, x1<x<x2, x=?.
        labelX = 3 + font.stringWidth("f(x)=0, ");
        // Shifts the field rows down one line to leave room for the header.
        DisplayState.topY = DisplayState.topY + font.getHeight();

        g.drawString("x1<x<x2", labelX, labelY, Graphics.TOP | Graphics.LEFT);
        // x=?
        g.setColor(0xFF);
        g.drawString("x=?", labelX + font.stringWidth("x1<x<x2, "), labelY, Graphics.TOP | Graphics.LEFT);
        labelX = 3;
        labelY = labelY + font.getHeight();
        DisplayState.left = font.stringWidth("f(x)=") + 3;
        // x1
        g.setColor(0x000000);
        g.drawString("x1  =", 3, DisplayState.topY, Graphics.TOP | Graphics.LEFT);
        g.setColor(DisplayState.highlight);
        g.fillRect(DisplayState.left, DisplayState.topY, getWidth(), font.getHeight());
        // x2
        g.setColor(0x000000);
        g.drawString("x2  =", 3, DisplayState.topY + font.getHeight() + DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
        g.setColor(DisplayState.highlight);
        g.fillRect(DisplayState.left, DisplayState.topY + font.getHeight() + DisplayState.lineGap, getWidth(), font.getHeight());
        // f(x)=
        g.setColor(0x000000);
        g.drawString("f(x)=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
        g.setColor(DisplayState.highlight);
        g.fillRect(DisplayState.left,
                DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap,
                getWidth(),
                font.getHeight());
        gridTopY = DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap + font.getHeight();
        gridBottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
        DisplayState.source[0] = 9;
        DisplayState.source[1] = 13;
        DisplayState.source[2] = 13;
        DisplayState.source[3] = 12;
        DisplayState.cursorX = DisplayState.left;
        DisplayState.lineY = DisplayState.topY;
        DisplayState.cursorIndex = 0;
        DisplayState.textBottom = gridTopY;
        // This screen always has three fields (x1, x2, f(x)), matching the fixed markers above.
        for (index = 0; index < 3; index++) {
            DisplayState.rowStart[index] = DisplayState.left;
            savedXs[index] = 0;
        }

        DisplayState.rowNum = 0;
        clipWidth = g.getClipWidth();
        gridHeight = gridBottomY - gridTopY;
        gridRowCount = 6;
        columnCount = 5;
        cellWidth = clipWidth / columnCount;
        cellHeight = gridHeight / gridRowCount;
        originX = 0;
        selectedCell = 1;
        DisplayState.cursor = 1;
        layoutCells(g);
        layoutLabels(g);
        bottomY = gridBottomY;
        numberKeysShown = true;
        KeypadRenderer.paintScreen(g);

    }

    private void drawIntegralScreen(Graphics g) {
        if (cursorDrawn) {
            toggleCursor(g);
        }
        g.setColor(0x7D9BE3);
        g.fillRect(0, 0, getWidth(), getHeight());
        DisplayState.topY = 0;
        restoreFont(g);

        g.setColor(0);
        // Vertically centres the label text on the integral image: image height / 2 minus font
        // height / 2.
        labelY = DisplayState.topY + TextInputMIDlet.integral.getHeight() / 2 - font.getHeight() / 2;
        DisplayState.left = font.stringWidth("f(x)=") + 3;
        // x1
        g.setColor(0x000000);
        g.drawString("x1  =", 3, DisplayState.topY, Graphics.TOP | Graphics.LEFT);
        g.setColor(DisplayState.highlight);
        g.fillRect(DisplayState.left, DisplayState.topY, getWidth(), font.getHeight());
        // x2
        g.setColor(0x000000);
        g.drawString("x2  =", 3, DisplayState.topY + font.getHeight() + DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);
        g.setColor(DisplayState.highlight);
        g.fillRect(DisplayState.left, DisplayState.topY + font.getHeight() + DisplayState.lineGap, getWidth(), font.getHeight());
        // f(x)

        g.setColor(0x000000);
        g.drawString("f(x)=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, Graphics.TOP | Graphics.LEFT);

        g.setColor(DisplayState.highlight);
        g.fillRect(DisplayState.left,
                DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap,
                getWidth(),
                font.getHeight());
        DisplayState.textBottom = DisplayState.topY + 3 * font.getHeight() + 2 * DisplayState.lineGap;
        gridTopY = DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap + font.getHeight();
        gridBottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
        DisplayState.source[0] = 9;
        DisplayState.source[1] = 13;
        DisplayState.source[2] = 13;
        DisplayState.source[3] = 12;
        DisplayState.cursorX = DisplayState.left;
        DisplayState.lineY = DisplayState.topY;
        DisplayState.cursorIndex = 0;
        for (index = 0; index < 3; index++) {
            DisplayState.rowStart[index] = DisplayState.left;
            savedXs[index] = 0;
        }
        DisplayState.rowNum = 0;
        clipWidth = g.getClipWidth();
        gridHeight = gridBottomY - gridTopY;

        gridRowCount = 6;
        columnCount = 5;
        cellWidth = clipWidth / columnCount;
        cellHeight = gridHeight / gridRowCount;
        originX = 0;
        selectedCell = 1;
        DisplayState.cursor = 1;
        layoutCells(g);
        layoutLabels(g);
        bottomY = gridBottomY;
        numberKeysShown = true;
        KeypadRenderer.paintScreen(g);

    }

    /**
     * Table mode uses 8 rows by 5 columns. The clip is widened first because cellWidth is derived
     * from it.
     */
    private void drawExtraGrid(Graphics g) {

        g.setClip(0, 0, getWidth(), getHeight());
        cellWidth = 0;
        cellHeight = 0;
        clipWidth = 0;
        gridHeight = 0;
        selectedCell = 1;
        DisplayState.cursor = 1;
        gridRowCount = 8;
        columnCount = 5;
        originX = 0;

        clipWidth = g.getClipWidth();
        cellWidth = clipWidth / columnCount;
        layoutCells(g);
        drawLargeGrid(g);
    }

    private void drawTopBar(Graphics g) {

        g.setColor(0x525252);
        g.setFont(DisplayState.smallFont);
        // The bar is sized from cellFont, and `font` is restored before returning.
        int barHeight = g.getFont().getHeight() + 2;
        g.fillRect(0, 0, getWidth(), barHeight);
        g.setFont(font);
    }

    private void drawTitle(Graphics g) {
        g.setGrayScale(255);
        g.fillRect(0, DisplayState.topY, getWidth(), baseline);
        drawTopBar(g);
        // drawTopBar leaves `font` set, so this height is measured with `font`, not cellFont.
        int barHeight = g.getFont().getHeight() + 2;
        g.setColor(0xFFFFFF);
        g.drawString("TouchMaths v3.0", getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
        DisplayState.topY = barHeight;
        gridTopY = DisplayState.topY;
        gridBottomY = getHeight() - font.getHeight();
    }

    private void drawBottomBar(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, getHeight() - font.getHeight(), getWidth(), font.getHeight());
        // Menu is anchored bottom-left and Exit bottom-right, using each image's own size. If
        // drawing throws, the white strip stays without icons.
        try {
            g.drawImage(TextInputMIDlet.Menu, 0, getHeight() - TextInputMIDlet.Menu.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(TextInputMIDlet.Exit, getWidth() - TextInputMIDlet.Exit.getWidth(), getHeight() - TextInputMIDlet.Exit.getHeight(), Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            return;
        }
    }

    private void drawList(Graphics g) {
        DisplayState.left = 0;
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(DisplayState.smallFont);
        DisplayState.topY = 0;
        restoreFont(g);
        g.setColor(0);
        g.drawString(DisplayState.systemLabels[languageIndex], DisplayState.left, DisplayState.topY, Graphics.TOP | Graphics.LEFT);
        g.setColor(DisplayState.highlight);
        DisplayState.lineY = DisplayState.topY;
        // The input field begins right after the label text. The buffer is left empty: [9,12].
        DisplayState.cursorX = DisplayState.left + font.stringWidth(DisplayState.systemLabels[languageIndex]);
        DisplayState.left = DisplayState.cursorX;
        DisplayState.rowNum = 0;
        DisplayState.rowStart[DisplayState.rowNum] = DisplayState.left;
        g.fillRect(DisplayState.cursorX, DisplayState.lineY, getWidth(), font.getHeight());
        helpVisible = true;
        DisplayState.source[0] = 9;
        DisplayState.source[1] = 12;
        DisplayState.cursorIndex = 0;
        bandTopY = font.getHeight();
        gridTopY = bandTopY + 2 * font.getHeight();
        bottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
        numberKeysShown = true;
        KeypadRenderer.paintScreen(g);

        g.setFont(font);
    }

    private void drawDetails(Graphics g) {
        DisplayState.left = 0;
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());

        DisplayState.topY = 0;
        restoreFont(g);
        g.setColor(0);
        g.drawString(text, DisplayState.left, DisplayState.topY, Graphics.TOP | Graphics.LEFT);
        g.setColor(DisplayState.highlight);
        DisplayState.lineY = DisplayState.topY;
        DisplayState.cursorX = DisplayState.left + font.stringWidth(text);
        DisplayState.left = DisplayState.cursorX;
        DisplayState.rowNum = 0;
        DisplayState.rowStart[DisplayState.rowNum] = DisplayState.left;

        g.fillRect(DisplayState.cursorX, DisplayState.lineY, getWidth(), font.getHeight());
        editorActive = true;
        DisplayState.source[0] = 9;
        DisplayState.source[1] = 12;
        DisplayState.cursorIndex = 0;
        bandTopY = font.getHeight();
        gridTopY = bandTopY + 2 * font.getHeight();
        bottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
        numberKeysShown = true;
        KeypadRenderer.paintScreen(g);

    }

    private void drawEmptyScreen(Graphics g) {

        g.setColor(0x7D9BE3);
        g.fillRect(0, 0, getWidth(), getHeight());

        // lineGap lives on the shared display object, so this zero also applies to any screen
        // drawn later.
        DisplayState.lineGap = 0;
        DisplayState.rowNum = 0;
        DisplayState.left = 1;
        DisplayState.cursorX = DisplayState.left;
        DisplayState.rowStart[DisplayState.rowNum] = DisplayState.left;
        DisplayState.cursorIndex = 0;
        DisplayState.source[0] = 9;
        DisplayState.source[1] = 12;
        DisplayState.topY = 0;
        DisplayState.lineY = DisplayState.topY;
        // bandTopY is 3 px above the top edge, so the highlight band starts off screen.
        bandTopY = DisplayState.topY - 3;
        restoreFont(g);
        // For example, with a 16 px font, secondRowY is 18 and gridTopY is 36, so the band
        // spans from -3 with a height of 39.
        secondRowY = DisplayState.topY + g.getFont().getHeight() + 2;
        gridTopY = secondRowY + g.getFont().getHeight() + 2;

        g.setColor(DisplayState.highlight);
        g.fillRect(0, bandTopY, getWidth(), gridTopY - bandTopY);
        gridBottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
        DisplayState.textBottom = font.getHeight();
        bottomY = gridBottomY;
        numberKeysShown = true;
        KeypadRenderer.paintScreen(g);
    }

    /**
     * Draws one "aN= " label and field per coefficient, starting at firstRow. For example, degree
     * 3 and firstRow 0 give a0 to a3. It stops early once a row's top reaches contentBottom.
     */
    private void drawSequenceLines(Graphics g) {
        seekToSavedLine();
        index = lineNumber;
        rowIndex = 0;
        // Draw one coefficient row per index up to the degree, while rows still fit
        rowY = DisplayState.topY + rowIndex * (font.getHeight() + DisplayState.lineGap);
        while (index <= degree && rowY < DisplayState.textBottom) {
            g.setColor(0x000000);
            g.drawString(new StringBuffer().append("a").append(Integer.toString(index)).append("= ").toString(), 0, DisplayState.topY + rowIndex * (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);
            g.setColor(DisplayState.highlight);
            g.fillRect(DisplayState.left, DisplayState.topY + rowIndex * (font.getHeight() + DisplayState.lineGap), getWidth(), font.getHeight());
            index++;
            rowIndex++;
            rowY = DisplayState.topY + rowIndex * (font.getHeight() + DisplayState.lineGap);
        }
    }

    /**
     * source stores character codes with markers mixed in: 9 marks the buffer start, 13
     * separates fields and 12 ends the buffer. Every backward scan here relies on a 9 at or before
     * its starting index. Without one, the index drops below zero and the array access throws.
     */
    private void drawTextBody(Graphics g) {
        if (editMode) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, DisplayState.topY, getWidth(), getHeight() - font.getHeight() - DisplayState.topY);

            index = startIndex;
            // Walks back to the start of the current field. If that is the buffer start, there is
            // no earlier field and only the cleared area remains.
            while (DisplayState.source[index] != 13 && DisplayState.source[index] != 9) {
                index--;
            }
            if (DisplayState.source[index] == 9) return;
            // Steps over the separator and walks back again. The ++ then lands on the first
            // character of the previous field.
            index--;
            while (DisplayState.source[index] != 13 && DisplayState.source[index] != 9) {
                index--;
            }
            index++;
            startIndex = index;
            drawEditableEquation(g);
            return;
        }
        if (hasPlot) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, DisplayState.topY, getWidth(), getHeight() - font.getHeight() - DisplayState.topY);

            index = DisplayState.cursorIndex;
            while (DisplayState.source[index] != 13 && DisplayState.source[index] != 9) {
                index--;
            }
            if (DisplayState.source[index] == 9) return;
            // When the position before is itself a separator, index stays on it and the scan is
            // skipped.
            index--;
            if (DisplayState.source[index] != 13) {
                while (DisplayState.source[index] != 13 && DisplayState.source[index] != 9) {
                    index--;
                }
                index++;
            }
            startIndex = index;
            drawSequenceLines(g);
            drawTextBlock(g);
            bottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
            numberKeysShown = true;
            KeypadRenderer.paintScreen(g);
            return;
        }
        rowY = DisplayState.topY;
        colX = DisplayState.textStartX;
        charIndex = lineIndex;
        // Draws character by character until the end marker, or until the row passes
        // contentBottom. A 13 starts a new line at textStartX.
        while (DisplayState.source[charIndex] != 12 && rowY <= DisplayState.textBottom) {
            while (DisplayState.source[charIndex] != 12 && DisplayState.source[charIndex] != 13) {
                chooseColor(g);
                g.drawChar(DisplayState.source[charIndex], colX, rowY, Graphics.TOP | Graphics.LEFT);
                colX = colX + font.charWidth(DisplayState.source[charIndex++]);
            }
            // An end marker inside a line stops drawing at once.
            if (DisplayState.source[charIndex] == 12) return;
            colX = DisplayState.textStartX;
            charIndex++;
            rowY = rowY + font.getHeight();
        }
    }
	public Thread worker;
	public static int selection = 0;
	public static boolean needsRedraw = false;
	public boolean evaluationFinished = false;
	public boolean stopped = false;
	public static boolean bufferDone = false;
	public static boolean scrolled = false;
	public static boolean plotted = false;
	public Timer messageTimer;
	public static boolean skipRefresh = false;
	public boolean restorePending = false;
	public static String resultText;
	public static String commentMark = "''";
	public boolean searching = false;
	public double plotMaxX;
	public boolean plotRequested = false;
	public int editStart;
	public static char[] plotChars;
	public static String bufferAText;
	public static String errorMessage;
	public static char[] messageChars = new char[500];
	public static String message;
	public static int messageLength;
	public int textLength;
	public char[] formulaChars = new char[4000];
	public boolean releasedKeyHandled = false;
    /**
     * Canvas for the program text, its result line and plots. In source and backupText, '\r'
     * separates lines, '\t' precedes the first line and '\f' ends the text. lineChars and messageChars
     * end at the first '\n'.
     */


	/**
	 * Draw the previous line.
	 */
	private void drawPreviousLine(Graphics g) {
		if (hasPlot) {
			// 16777215 is 0xFFFFFF (white). The fill clears from below the title row to above the
			// bottom font row.
			g.setColor(16777215);
			g.fillRect(0, DisplayState.topY, getWidth(), getHeight()
					- font.getHeight() - DisplayState.topY);
			index = DisplayState.cursorIndex;

			// Reaching '\t' means the cursor is on the first line, so there is no earlier line to
			// show.
			while (DisplayState.source[index] != '\r' && DisplayState.source[index] != '\t') {
				index--;
			}
			if (DisplayState.source[index] == '\t') {
				return;
			}
			do {
				index--;
			} while (DisplayState.source[index] != '\r' && DisplayState.source[index] != '\t');
			index++;
			startIndex = index;

			drawLineNumbers(g);
			drawFooter(g);
		}
	}

	private void showNextLine(Graphics g) {
		if (editMode) {
			index = startIndex;
			while (DisplayState.source[index] != '\r' && DisplayState.source[index] != '\f') {
				index++;
			}
			// A line ending in '\f' is the last one; returning before the fill leaves the screen
			// unchanged.
			if (DisplayState.source[index] == '\f') {
				return;
			}
			g.setColor(16777215);
			g.fillRect(0, DisplayState.topY, getWidth(), getHeight()
					- font.getHeight() - DisplayState.topY);

			index++;
			startIndex = index;
			drawEditableEquation(g);

		} else {
			if (hasPlot) {
				index = startIndex;
				while (DisplayState.source[index] != '\r' && DisplayState.source[index] != '\f') {
					index++;
				}
				if (DisplayState.source[index] == '\f') {
					return;
				}
				g.setColor(16777215);
				g.fillRect(0, DisplayState.topY, getWidth(), getHeight()
						- font.getHeight() - DisplayState.topY);

				index++;
				startIndex = index;
				drawSequenceLines(g);
				drawTextLines(g);

				bottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
				numberKeysShown = true;
				KeypadRenderer.paintScreen(g);

			} else {
				// redraw the lines from the editing position upwards
				lineEnd = editStart;
				yPos = DisplayState.height - font.getHeight();
				xPos = DisplayState.left;
				charIndex = lineEnd;
				while (DisplayState.source[charIndex] != '\f' && DisplayState.source[charIndex] != '\r') {
					chooseColor(g);
					g.drawChar(DisplayState.source[charIndex], xPos, DisplayState.textBottom, Graphics.TOP | Graphics.LEFT);
					xPos += font.charWidth(DisplayState.source[charIndex]);
					charIndex++;
				}
				yPos = yPos - font.getHeight();
				// editStart is a line start, so editStart-1 is the preceding '\r' and editStart-2
				// the last character of the previous line.
				lineEnd = lineEnd - 2;
				// Below 0 the first line has been drawn.
				while (yPos >= DisplayState.topY && lineEnd >= 0) {
					xPos = DisplayState.left;
					lineBegin = lineEnd;
					while (DisplayState.source[lineBegin] != '\t' && DisplayState.source[lineBegin] != '\r') {
						lineBegin--;
					}
					lineEnd = lineBegin - 1;
					lineBegin++;
					charIndex = lineBegin;
					while (DisplayState.source[charIndex] != '\f' && DisplayState.source[charIndex] != '\r') {
						chooseColor(g);
						g.drawChar(DisplayState.source[charIndex], xPos, yPos, Graphics.TOP | Graphics.LEFT);
						xPos += font.charWidth(DisplayState.source[charIndex]);
						charIndex++;
					}
					yPos = yPos - font.getHeight();
					lineBegin = lineEnd;
				}
			}
		}
	}

	private void advanceLine(Graphics g) {
		if (hasPlot) {
			index = startIndex;
			while (DisplayState.source[index] != '\r' && DisplayState.source[index] != '\f') {
				index++;
			}
			if (DisplayState.source[index] == '\f') {
				return;
			}
			g.setColor(16777215);
			g.fillRect(0, DisplayState.topY, getWidth(), getHeight()
					- font.getHeight() - DisplayState.topY);

			index++;
			startIndex = index;
			drawLineNumbersFrom(g);
			drawClippedTextLines(g);
		}
	}

	/**
	 * Draw line numbers.
	 */
	private void drawLineNumbers(Graphics g) {
		if (hideLineNumbers) {
			return;
		}

		index = DisplayState.firstLine - 1;
		outIndex = 0;
		yPos = DisplayState.topY + outIndex
				* (font.getHeight() + DisplayState.lineGap);
		// Labels show index+1, so the first row reads firstLine. Rows stop after index lastLine+1
		// or once a row would start at DisplayState.bottom.
		while (index <= lastLine + 1 && yPos < DisplayState.textBottom) {
			g.setColor(0);
			g.drawString(index + 1 + ".", 0, DisplayState.topY
					+ outIndex
					* (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);

			g.setColor(255, 255, 255);
			// The fill starts at DisplayState.left, so it only covers what lies right of that
			// column.
			g.fillRect(DisplayState.left, DisplayState.topY + outIndex
					* (font.getHeight() + DisplayState.lineGap),
					getWidth(), font.getHeight());

			index++;
			outIndex++;
			yPos = DisplayState.topY
					+ outIndex
					* (font.getHeight() + DisplayState.lineGap);
		}
	}

	private void drawLineNumbersFrom(Graphics g) {
		// Runs before the hideLineNumbers check, so it happens even when numbers are hidden.
		seekToSavedLine();
		if (hideLineNumbers) {
			return;
		}

		index = lineNumber;
		outIndex = 0;
		yPos = DisplayState.topY + outIndex
				* (font.getHeight() + DisplayState.lineGap);
		while (index <= lastLine + 1 && yPos < DisplayState.textBottom) {
			g.setColor(0);
			g.drawString(index + 1 + ".", 0, DisplayState.topY
					+ outIndex
					* (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);

			g.setColor(255, 255, 255);
			g.fillRect(DisplayState.left, DisplayState.topY + outIndex
					* (font.getHeight() + DisplayState.lineGap),
					getWidth(), font.getHeight());

			index++;
			outIndex++;
			yPos = DisplayState.topY
					+ outIndex
					* (font.getHeight() + DisplayState.lineGap);
		}
	}

	/**
	 * Choose the color of a calculator line.
	 */
	private void chooseColor(Graphics g) {
		// Colour precedence: quoted text red, then ':' followed by blanks and '=' blue, then a
		// commentMark character before or after on the line red, otherwise black. Only the first
		// character of commentMark is matched.
		index = charIndex;
		// The quote counts only inside the current segment, because the backward scan also stops
		// at the line start, separatorChar and ':'.
		while (DisplayState.source[index] != quoteChar && DisplayState.source[index] != '\r'
				&& DisplayState.source[index] != '\t'
				&& DisplayState.source[index] != separatorChar && DisplayState.source[index] != ':') {
			index--;
		}
		if (DisplayState.source[index] == quoteChar) {
			// 16711680 is 0xFF0000, the same red as setColor(255, 0, 0).
			g.setColor(16711680);
			return;
		}
		if (DisplayState.source[index] == ':') {
			index++;
			while (DisplayState.source[index] == separator) {
				index++;
			}
			if (DisplayState.source[index] == '=') {
				g.setColor(0, 0, 255);
				return;
			}
		}
		index = charIndex;
		while (DisplayState.source[index] != commentMark.charAt(0) && DisplayState.source[index] != '\r'
				&& DisplayState.source[index] != '\t') {
			index--;
		}
		if (DisplayState.source[index] == commentMark.charAt(0)) {
			g.setColor(255, 0, 0);
			return;
		}
		index = charIndex;
		while (DisplayState.source[index] != commentMark.charAt(0) && DisplayState.source[index] != '\r'
				&& DisplayState.source[index] != '\f') {
			index++;
		}
		if (DisplayState.source[index] == commentMark.charAt(0)) {
			g.setColor(16711680);
			return;
		}
		g.setColor(0);
	}

	public final void refresh() {
		repaint();
	}

	public final void activate() {
		midletDisplay.setCurrent(this);
		evaluationFinished = true;
		graphMode = false;
		inputVisible = true;
		menuVisible = false;
		needsRedraw = true;
		repaint();
	}

	public final synchronized void keyReleased(int keyCode) {
		pendingKeyCode = keyCode;
		if (timer != null) {
			// A cancelled java.util.Timer cannot schedule again, so a new one is needed for later
			// tasks.
			timer.cancel();
		}
		releasedKeyHandled = false;
		repaint();
	}

	private void drawStatus(Graphics g) {
		showMessage(g, DisplayState.waitTexts[languageIndex]);
	}

	private void showEvaluatingMessage(Graphics g) {
		showMessage(g, "Evaluate first");
		// A new Timer is created per call; EvalTask runs once after 1000 ms.
		messageTimer = new Timer();
		messageTimer.schedule(new EvalTask(this), 1000L);// 1 second
	}

	// Start the calculation of the program on the worker thread
	private void startCalculation(Graphics g) {
		idle = false;
		idle = false;
		evaluationFinished = false;
		running = true;
		error = false;
		depth = 0;
		stack = new int[20];
		programActive = true;
		startLine = 1;
		firstLine = startLine;
		interpreter = new EquationInterpreter(this);
		// The first line is evaluated on the calling thread. On error the flags are reset and no
		// worker is started.
		interpreter.runLine(g, font, startLine);
		if (error) {
			programActive = false;
			idle = true;
			running = false;
			repaint();
			return;
		}
		currentLine = startLine;
		lineStart = currentLine;
		title = DisplayState.waitTexts[languageIndex];
		drawMessageBox(g);
		drawCancelButton(g);
		worker = new Thread(this);
		worker.start();
	}

	private void extractXDefinition() {
		index = 0;
		xEmpty = false;
		searching = true;
		while (searching) {
			// Find ':'
			while (DisplayState.source[index] != ':') {
				index++;
			}
			// check before it is an 'x'
			if (DisplayState.source[index - 1] == 'x') {
				// xEmpty is set when exactly one character follows the ':' before the line break.
				if (DisplayState.source[index + 2] == '\r') {// check two more in advance
					xEmpty = true;
				}
				// we've found it
				searching = false;
			} else {
				index++;
			}
		}
		// 'index' now at ':' after x
		index++;
		outIndex = 0;
		lineChars[outIndex] = 'x';
		outIndex++;
		while (DisplayState.source[index] != '\r') {
			lineChars[outIndex] = DisplayState.source[index];
			index++;
			outIndex++;
		}
		lineChars[outIndex] = '\n';

	}

	private void loadResult(Graphics g) {
		index = 0;
		outIndex = 0;
		while (messageChars[index] != '\n') {
			lineChars[outIndex] = messageChars[index];
			index++;
			outIndex++;
		}
		lineChars[outIndex] = '\n';
		if (integralMode) {
			resultText = "";
			outIndex = 0;
			while (lineChars[outIndex] != '\n') {
				resultText = resultText + lineChars[outIndex];
				outIndex++;
			}
			// A "not a number" result is retried only while firstAttempt is set, by rewriting the
			// buffer as the integration program and running it. firstAttempt stays set on this
			// path so handleEdit can clear it and return.
			if (resultText.equals("not a number") && firstAttempt) {
				graphMode = false;
				buildIntegralProgram();
				error = false;
				initBuffers(g);
				return;
			}
			firstAttempt = false;
		}
	}

	/**
	 * Rewrites the buffer as a program that integrates f(x) from x0 to x1
	 * with the composite Simpson 3/8 rule.
	 */
	private void buildIntegralProgram() {
		String str;
		str = "\tx0=";
		textLength = str.length();
		str.getChars(0, textLength, lineChars, 0);
		lineChars[textLength] = '\n';

		index = 0;
		outIndex = 0;
		while (lineChars[index] != '\n') {
			DisplayState.workBuffer[outIndex] = lineChars[index];
			outIndex++;
			index++;
		}

		// Index 0 of backupText is skipped. Its first line becomes x0, its second x1, and
		// everything up to '\f' becomes the body of f(x).
		charIndex = 1;
		while (DisplayState.backupText[charIndex] != '\r') {
			DisplayState.workBuffer[outIndex] = DisplayState.backupText[charIndex];
			outIndex++;
			charIndex++;
		}
		charIndex++;

		str = "\rx1=";
		textLength = str.length();
		str.getChars(0, textLength, lineChars, 0);
		lineChars[textLength] = '\n';

		index = 0;
		while (lineChars[index] != '\n') {
			DisplayState.workBuffer[outIndex] = lineChars[index];
			outIndex++;
			index++;
		}

		while (DisplayState.backupText[charIndex] != '\r') {
			DisplayState.workBuffer[outIndex] = DisplayState.backupText[charIndex];
			outIndex++;
			charIndex++;
		}

		charIndex++;

		str = "\rf(x)=";
		textLength = str.length();
		str.getChars(0, textLength, lineChars, 0);
		lineChars[textLength] = '\n';

		index = 0;
		while (lineChars[index] != '\n') {
			DisplayState.workBuffer[outIndex] = lineChars[index];
			outIndex++;
			index++;
		}

		while (DisplayState.backupText[charIndex] != '\f') {
			DisplayState.workBuffer[outIndex] = DisplayState.backupText[charIndex];
			outIndex++;
			charIndex++;
		}

		// The weights 1,3,3,2,...,3,3,1 over 12 panels sum to 32, and 3h/8 with h=(x1-x0)/12
		// equals (x1-x0)/32. For x0=0 and x1=12, h is 1 and r is scaled by 0.375. The text must
		// fit formulaChars (4000 chars) and ends in '\f' so the rebuilt buffer keeps its
		// terminator.
		String h = "\rh=(x1-x0)/12\rr=f(x0)+3*f(x0+h)+3*f(x0+2*h)+2*f(x0+3*h)\rr=r+3*f(x0+4*h)+3*f(x0+5*h)+2*f(x0+6*h)+3*f(x0+7*h)\rr=r+3*f(x0+8*h)+2*f(x0+9*h)+3*f(x0+10*h)+3*f(x0+11*h)+f(x0+12*h)\rr=((x1-x0)/32)*r\rr:=\r"
				+ '\f';
		textLength = h.length();
		h.getChars(0, textLength, formulaChars, 0);
		formulaChars[textLength] = '\n';

		index = 0;
		while (formulaChars[index] != '\n') {
			DisplayState.workBuffer[outIndex] = formulaChars[index];
			outIndex++;
			index++;
		}

		DisplayState.workBuffer[outIndex] = '\n';

		index = 0;
		while (DisplayState.workBuffer[index] != '\n') {
			DisplayState.source[index] = DisplayState.workBuffer[index];
			index++;
		}
	}

	private void parseIntegralLine() {
		index = 0;
		// Find ':'
		while (DisplayState.source[index] != ':') {
			index++;
		}
		// skip past ':'
		index++;
		outIndex = 0;
		lineChars[outIndex] = 'I';
		outIndex++;
		while (DisplayState.source[index] != '\f') {
			lineChars[outIndex] = DisplayState.source[index];
			index++;
			outIndex++;
		}
		lineChars[outIndex] = '\n';
	}

	private void restoreBuffer(Graphics g) {
		if (error) {
			loadResult(g);
			refreshInputLine(g);
		}

		index = 0;
		while (DisplayState.backupText[index] != '\f') {
			DisplayState.source[index] = DisplayState.backupText[index];
			index++;
		}
		DisplayState.source[index] = '\f';
	}

	/**
	 * Determine the edit state and take the according action.
	 * <p>
	 * Update the display as necessary.
	 */
	private void handleEdit(Graphics g) {
		scrollX = 0;
		DisplayState.rightLimit = 150;
		DisplayState.left = 2;

		// A pending restore takes precedence over every other edit action.
		if (restorePending) {
			restoreBuffer(g);
			restorePending = false;
			return;
		}
		// skipRefresh suppresses the result line, but source is still copied back from backupText
		// below.
		if (skipRefresh) {
			skipRefresh = false;
		} else {
			if (error) {
				loadResult(g);
				// Returning here keeps the rewritten integration program in buffer instead of
				// copying backupText back over it.
				if (firstAttempt && integralMode) {
					firstAttempt = false;
					return;
				}
			} else {
				if (silentEval) {
					extractXDefinition();
				} else {
					// Text lines return before the copy-back, leaving buffer as the editor left
					// it.
					if (hasPlot) {// Text line
						interpreter = new EquationInterpreter(this);
						interpreter.drawPolynomialRoots(g, font);
						return;
					}
					if (editMode) {// Equation line
						interpreter = new EquationInterpreter(this);
						interpreter.solveSystem(g, font);

						if (bufferDone) {
							return;
						}
					} else {
						if (integralMode) {
							parseIntegralLine();
						}
					}
				}
			}
			refreshInputLine(g);
		}

		index = 0;
		while (DisplayState.backupText[index] != '\f') {
			DisplayState.source[index] = DisplayState.backupText[index];
			index++;
		}
		DisplayState.source[index] = '\f';
	}

	/**
	 * Draws the result line, in red after an error.
	 */
	private void refreshInputLine(Graphics g) {
		g.setColor(15790080);
		g.fillRect(0, DisplayState.topY, getWidth(), font.getHeight());
		// The error flag is consumed here, so red applies to one draw only.
		if (error) {
			error = false;
			g.setColor(255, 0, 0);
		} else {
			g.setColor(0, 0, 255);
		}

		if (xEmpty && silentEval) {
			g.drawString(DisplayState.noRootTexts[languageIndex], 2, DisplayState.topY,
					Graphics.TOP | Graphics.LEFT);
		} else {
			index = 0;
			xPos = 1;
			yPos = DisplayState.topY;
			while (lineChars[index] != '\n') {
				g.drawChar(lineChars[index], xPos, yPos, Graphics.TOP | Graphics.LEFT);
				xPos += font.charWidth(lineChars[index]);
				index++;
				if (xPos >= getWidth()) {
					xPos = 1;
					yPos += font.getHeight();
				}
			}
		}
	}

	private static int columnOf(int line) {
		int x = 0;
		int lines = 0;
		// After this loop and the decrement x equals the argument, so the argument acts as a
		// buffer position. The count runs back to the previous '\r' or '\t'; in "\tab\r", position
		// 2 gives 2.
		for (; x <= line; x++) {
		}
		x--;
		int len = 0;
		// Determine length of line
		while (DisplayState.source[x] != '\r' && DisplayState.source[x] != '\t') {
			x--;
			len++;
		}
		return len;
	}

	/**
	 * Returns the index of the '\r' that ends the given 1-based line. For "\tab\rcd\r", line 1
	 * gives 3; line 0 gives 0 by clamping.
	 */
	private static int findLineStart(int line) {
		int x = 0;
		int y = 0;
		// Position in buffer of the line break that ends the given line
		while (y < line) {
			if (DisplayState.source[x] == '\r') {
				y++;
			}
			x++;
		}
		x--;
		if (x < 0) {
			x = 0;
		}
		return x;
	}

	public static void raiseError() {
		// message already ends in '\n' and a second '\n' is written after it; readers stop at the
		// first. messageChars must hold the message length plus one.
		message = errorMessage + '\n';
		messageLength = message.length();
		message.getChars(0, messageLength, messageChars, 0);
		messageChars[messageLength] = '\n';
		error = true;
	}

	private static void reraiseError() {
		// Reuses the current message without appending '\n', so it must already end with one.
		messageLength = message.length();
		message.getChars(0, messageLength, messageChars, 0);
		messageChars[messageLength] = '\n';
		error = true;
	}

	private void fillValues() {
		// The 5,000,000-entry reset runs only when Xinitial and Xfinal differ. Xinitial must then
		// parse as an int, or parseInt throws NumberFormatException.
		if (!DisplayState.Xinitial.equals(DisplayState.Xfinal)) {
			index = 0;
			while (index < modeCount) {
				DisplayState.modes[index] = SurfacePlotCanvas.defaultMode;
				index++;
			}
			index = Integer.parseInt(DisplayState.Xinitial);
		}
	}

	private void initBuffers(Graphics g) {
		// buffer[1] being '\f' means the program is the empty form "\t\f", so nothing runs.
		if (DisplayState.source[1] == '\f') {
			return;
		}
		// Each work buffer starts as the empty form "\t\f" with room for 4000 chars.
		bufferT = new char[4000];
		bufferT[0] = '\t';
		bufferT[1] = '\f';
		bufferU = new char[4000];
		bufferU[0] = '\t';
		bufferU[1] = '\f';
		bufferV = new char[4000];
		bufferV[0] = '\t';
		bufferV[1] = '\f';
		valueText = new char[4000];
		valueText[0] = '\t';
		valueText[1] = '\f';
		bufferQ = new char[4000];
		bufferQ[0] = '\t';
		bufferQ[1] = '\f';
		startProgram(g);
	}

	public final void showCanvas() {
		midletDisplay.setCurrent(this);
		repaint();
	}

	// Builds "plot(<first bound>,<second bound>,f)" from the buffer
	private void buildPlotCommand(Graphics g) {
		plotRequested = true;
		plotChars = new char[bufferSize];
		plotChars[0] = 'p';
		plotChars[1] = 'l';
		plotChars[2] = 'o';
		plotChars[3] = 't';
		plotChars[4] = '(';
		int target = 5;
		int source;

		source = 1;
		while (DisplayState.source[source] != '=') {
			source++;
		}
		source++;

		while (DisplayState.source[source] != ';') {
			plotChars[target] = DisplayState.source[source];
			source++;
			target++;
		}

		source++;
		while (DisplayState.source[source] != '=') {
			source++;
		}
		source++;

		plotChars[target] = ',';
		target++;

		while (DisplayState.source[source] != ';') {
			plotChars[target] = DisplayState.source[source];
			source++;
			target++;
		}

		plotChars[target] = ',';
		target++;

		plotChars[target] = 'f';

		target++;

		plotChars[target] = ')';

		plotChars[target + 1] = '\t';
		bufferAText = new String(plotChars);
		evaluateCurrentLine(g);
	}

	private void setRange(Graphics g, RangeBounds range) throws ParseException {
		this.plotMinX = range.from.evaluate(variables);
		plotMaxX = range.to.evaluate(variables);

		// Swapping keeps xMin no greater than xMax, so xStep in startPlot is never negative.
		if (this.plotMinX > plotMaxX) {
			double t = this.plotMinX;
			this.plotMinX = plotMaxX;
			plotMaxX = t;

		}

		startPlot(g);
	}

	/**
	 * Copies the function into the plot buffer and starts plotting on the
	 * worker thread.
	 */
	private void startPlot(Graphics g) {
		int j = 0;
		index = 0;
		// Precondition: buffer holds an 'f'. The function is copied from the first 'f' up to ';'
		// or '\f' and ended with '\n'.
		while (DisplayState.source[index] != 'f') {
			index++;
		}
		while (DisplayState.source[index] != '\f' && DisplayState.source[index] != ';') {
			DisplayState.functionBuffer[j] = DisplayState.source[index];
			j++;
			index++;
		}
		DisplayState.functionBuffer[j] = '\n';
		plotCount = 0;
		pointIndex = 0;
		g.setFont(DisplayState.smallFont);
		// Leaves room for a "0.00" label plus 2 pixels, one sample per column. Width 176 with a
		// 24-pixel label gives 150 columns and xStep = (xMax-xMin)/150. A negative width would
		// fail the array allocation.
		pointCount = getWidth() - font.stringWidth("0.00") - 2;
		xIncrement = (plotMaxX - plotMinX) / pointCount;
		yValues = new double[pointCount];
		g.setFont(font);

		evaluationFinished = false;
		worker = new Thread(this);
		worker.start();
	}

	private static void drawHourglass(Graphics g) {
		// Any exception here, including one from a missing image, is ignored so painting carries
		// on.
		try {
			g.drawImage(
					TextInputMIDlet.hourglass,
					(screenWidth - TextInputMIDlet.hourglass.getWidth()) / 2,
					screenHeight / 2, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
		}
	}

	private void layoutAxes(Graphics g) {
		g.setFont(DisplayState.smallFont);
		clipWidth = g.getClipWidth();
		gridHeight = gridBottomY - gridTopY;
		// Integer division: plotHeight 120 with yDivisions 3 puts originY at 40.
		cellHeight = gridHeight / menuRowCount;
		cellWidth = clipWidth / 2;

		originX = 0;
		DisplayState.cursor = selectedCell;
		g.setFont(font);
	}

	private void layoutThreeColumns(Graphics g) {
		g.setFont(DisplayState.smallFont);
		clipWidth = g.getClipWidth();
		gridHeight = gridBottomY - gridTopY;
		cellHeight = gridHeight / 3;
		cellWidth = clipWidth / 2;
		originX = 0;
		DisplayState.cursor = selectedCell;
		g.setFont(font);
	}
    // Calculator canvas: menu and grid painting, edit-line drawing and the input screen reset.
                

    private void drawFirstColumn(Graphics graphics){

        graphics.setFont(DisplayState.smallFont);     
        graphics.setColor(13884671);
        for (int cell = 0; cell <= 2; cell++) {         
            graphics.drawLine(originX + cell * cellWidth, gridTopY, originX + cell * cellWidth, gridTopY + menuRowCount * cellHeight);
        }

        // There are menuRowCount + 1 horizontal lines, one above each row and one below the last.
        for (int cell = 0; cell <= menuRowCount; cell++) {          // rows: horizontal dividers between the icon/label rows
            graphics.drawLine(originX, gridTopY + cellHeight * cell, originX + 2 * cellWidth, gridTopY + cell * cellHeight);
        }
        // Two cells per row: cell % 2 picks the column and cell / 2 picks the row.
        for (int cell = 0; cell < menuRowCount * 2; cell++) {          // loop over the command cells (two per row)
            // Highlighted cell gets a magenta fill
            if (cell == selectedCell) {
                graphics.setColor(16711935);
                // The +1 offset and -1 size keep the fill inside the divider lines, so the grid
                // stays visible around the highlighted cell.
                graphics.fillRect(originX + cell % 2 * cellWidth + 1, gridTopY + cell / 2 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
            }
            graphics.setColor(13884671);

            // Text is black when the command is enabled; white when highlighted
            if (visibleCommands[cell]) {
                graphics.setColor(0, 0, 0);
                if (cell == selectedCell) {
                    graphics.setColor(255, 255, 255);
                }
            }
            text = new String(DisplayState.pageOneNames[languageIndex][cell]);
            graphics.setFont(DisplayState.smallFont);
            // paint small images for DisplayState.menuLabels
            drawIconA(graphics, cell);
            // paint text for  DisplayState.menuLabels
            graphics.drawString(truncateLabel(text), originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Restore the default font
        graphics.setFont(font);

    }
    
    private void drawHelpScreen(Graphics graphics) {

        // When languageListShown, build the list of language names, one per line
        
        if (languageListShown) {
            // The language list is '\t' followed by six names separated by '\r'. The last name has no
            // '\r', so the '\f' appended below follows it directly, which is the layout
            // paintEditLine walks.
            text = "";
            text += '\t';                                                          // line-start marker
            text += "English\r";                                                  // Option 0
            text += "Fran\u00e7ais\r";                                            // Option 1
            text += "Deutsh\r";                                                   // Option 2
            text += "Italiano\r";                                                 // Option 3
            text += "Espa\u00f1ol\r";                                             // Option 4
            text += "Portugu\u00eas";                                             // Option 5 (no trailing separator)
        } else if (menuOpen) {
            text = conversionList();
        } else {
            text = Calculator.loadText();                                        // otherwise load the stored text
        }
        // Copy the text into the shared buffer
        fieldIndex = text.length();
        // source must be longer than text, because the '\f' goes at index fieldIndex, one past
        // the last copied character.
        text.getChars(0, fieldIndex, DisplayState.source, 0);
        DisplayState.source[fieldIndex] = '\f';                                       // append form-feed end-of-string marker

        // Pick the title text
        if (languageListShown) {
            // Chooses between two menuLabels entries for the title, depending on the selected
            // tab.
            if (groupIndex == 4) {
                text = DisplayState.menuLabels[3][4][languageIndex];
            } else {
                text = DisplayState.menuLabels[2][5][languageIndex];
            }
        } else if (menuOpen) {
            text = DisplayState.pageThreeNames[languageIndex][4];
        } else {
            text = DisplayState.helpTitles[languageIndex];
        }

        startLine = 1;
        altMode = true;
        listOffset = 0;
        underline = false;
        DisplayState.lineGap = 4;                                   // gap between text lines
        // The width of "99. " reserves room for a numbering prefix of up to two digits before each
        // line.
        DisplayState.left = font.stringWidth("99. ");      // x-offset reserved for a "99. " prefix
        layoutLine(graphics);
        // This moves down one row between layoutLine and paintLine, so the painted text starts one
        // line below the laid-out title.
        DisplayState.textY += font.getHeight() + DisplayState.lineGap;   // step down one line before painting
        paintLine(graphics);
        textReady = true;
    
    }

    private void drawNamedMenu(Graphics graphics){

        // Painting starts at the top of the grid, so nothing above gridTopY is touched. The clip
        // is reset at the end so later painting is not cut off.
        graphics.setClip(0, gridTopY, getWidth(), gridBottomY);

        graphics.setFont(DisplayState.smallFont);          // small font for the icon row
        graphics.setColor(13884671);
        for (int cell = 0; cell <= 2; cell++) {         // columns: three vertical dividers for the two grid columns
            graphics.drawLine(originX + cell * cellWidth, gridTopY, originX + cell * cellWidth, gridTopY + 3 * cellHeight);
        }

        for (int cell = 0; cell <= 3; cell++) {          // rows: horizontal dividers for the three icon/label rows
            graphics.drawLine(originX, gridTopY + cellHeight * cell, originX + 2 * cellWidth, gridTopY + cell * cellHeight);
        }
        for (int cell = 0; cell < 6; cell++) {          // loop over the six command cells (3 rows x 2 columns)
            // Highlighted cell gets a magenta fill
            if (cell == selectedCell) {
                graphics.setColor(16711935);
                graphics.fillRect(originX + cell % 2 * cellWidth + 1, gridTopY + cell / 2 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
            }
            graphics.setColor(13884671);

            // Text is black when the command is enabled; white when highlighted
            if (enabledMenus[cell]) {
                graphics.setColor(0, 0, 0);
                if (cell == selectedCell) {
                    graphics.setColor(255, 255, 255);
                }
            }
            text = new String(DisplayState.pageTwoNames[languageIndex][cell]);
            graphics.setFont(DisplayState.smallFont);
            // paint small images for DisplayState.pageTwoNames
            drawIconB(graphics, cell);
            // paint text for  DisplayState.pageTwoNames
            graphics.drawString(truncateLabel(text), originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        }
        // The full-canvas clip is restored before returning, since later painting assumes no clip.
        graphics.setClip(0, 0, getWidth(), getHeight());
        // Restore the default font
        graphics.setFont(font);

    }

    private void drawCaptionedMenu(Graphics graphics){

        graphics.setClip(0, gridTopY, getWidth(), gridBottomY);

        graphics.setFont(DisplayState.smallFont);          // small font for the icon row
        graphics.setColor(13884671);
        for (int cell = 0; cell <= 2; cell++) {         // columns: three vertical dividers for the two grid columns
            graphics.drawLine(originX + cell * cellWidth, gridTopY, originX + cell * cellWidth, gridTopY + 3 * cellHeight);
        }

        for (int cell = 0; cell <= 3; cell++) {          // rows: horizontal dividers for the three icon/label rows
            graphics.drawLine(originX, gridTopY + cellHeight * cell, originX + 2 * cellWidth, gridTopY + cell * cellHeight);
        }
        for (int cell = 0; cell < 6; cell++) {          // loop over the six command cells (3 rows x 2 columns)
            // Highlighted cell gets a magenta fill
            if (cell == selectedCell) {
                graphics.setColor(16711935);
                graphics.fillRect(originX + cell % 2 * cellWidth + 1, gridTopY + cell / 2 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
            }
            graphics.setColor(13884671);

            // Text is black when the command is enabled; white when highlighted
            if (enabledCommands[cell]) {
                graphics.setColor(0, 0, 0);
                if (cell == selectedCell) {
                    graphics.setColor(255, 255, 255);
                }
            }
            text = new String(DisplayState.pageThreeNames[languageIndex][cell]);
            graphics.setFont(DisplayState.smallFont);
            // paint small images for DisplayState.pageThreeNames
            drawIconC(graphics, cell);
            // paint text for  DisplayState.pageThreeNames
            graphics.drawString(truncateLabel(text), originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        }
        // The full-canvas clip is restored here for the same reason as in drawNamedMenu.
        graphics.setClip(0, 0, getWidth(), getHeight());
        // Restore the default font
        graphics.setFont(font);

    }

    private void layoutLabels(Graphics graphics) {

        // Small font for the cell labels
        graphics.setFont(DisplayState.smallFont);

        // Black grid lines
        graphics.setColor(0);

        // Draw vertical dividers spanning six rows
        for (int col = 0; col <= 5; col++) {
            graphics.drawLine(originX + col * cellWidth, gridTopY, originX + col * cellWidth, gridTopY + 6 * cellHeight);
        }

        // Draw horizontal dividers between the six rows
        for (int row = 0; row <= 6; row++) {
            graphics.drawLine(originX, gridTopY + cellHeight * row, originX + 5 * cellWidth, gridTopY + row * cellHeight);
        }

        // Switch to red text for the cell-label pass
        graphics.setColor(16711680);

        for (int cell = 0; cell < 30; cell++) {      // loop over all 30 function-key cells
            graphics.setColor(16711680);
            // Flagged cells get a black label
            applyKeyMap(cell);
            if (cellHighlighted) {
                graphics.setColor(0, 0, 0);
            }
            String label;
            if (useAlternateNames) {
                label = new String(DisplayState.labelsShifted[cell]);
            } else {
                label = new String(DisplayState.labels[cell]);
            }
            // 40 is the character code of '('. The > 0 test keeps a label whose only '(' is its
            // first character. For example, "sin(x)" is drawn as "sin".
            if (label.lastIndexOf(40) > 0) {
                // Drop everything from the last '('
                label = label.substring(0, label.lastIndexOf(40));
            }
            // cell % 5 gives the column and cell / 5 gives the row; for example, cell 12 is column
            // 2, row 2. The label is centred in its cell 3 px below
            // the top.
            graphics.drawString(label, originX + cell % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setColor(16777215);                   // white cell borders

        // Outer loop: one pass per grid row (0 .. gridRowCount - 1)
        for (int row = 0; row < gridRowCount; row++) {
            cellX = originX;

            // Inner loop: one pass per column (0 .. columnCount - 1); draw a small
            // L-shaped corner bracket inside each active cell of this row.
            for (int column = 0; column < columnCount; column++) {
                graphics.drawLine(cellX + 1, gridTopY + cellHeight * row + 1, cellX + cellWidth - 1, gridTopY + cellHeight * row + 1);
                graphics.drawLine(cellX + 1, gridTopY + cellHeight * row + 1, cellX + 1, gridTopY + cellHeight * row + cellHeight - 1);
                cellX += cellWidth;                 // step to the next column
            }
        }

        // Restore the default font
        graphics.setFont(font);
    
    }

    private void layoutCells(Graphics graphics){

        graphics.setFont(DisplayState.smallFont);      
        gridHeight = gridBottomY - gridTopY;       
        // This is integer division, and the remainder stays unused below the last row. For
        // example, a 160 px band with gridRowCount 6 gives 26 px rows and 4 px left over. A
        // gridRowCount of 0 throws ArithmeticException.
        cellHeight = gridHeight  / gridRowCount;          // height of each horizontal row band (gridRowCount rows total)
        DisplayState.selectedIndex = selectedCell;                 // remember the highlighted cell
        graphics.setFont(font);    

    }

    private void drawLargeGrid(Graphics graphics){


        // Small font for the cell labels
        graphics.setFont(DisplayState.smallFont);

        // Black grid lines
        graphics.setColor(0);

        // Draw vertical dividers spanning eight rows
        for (int col = 0; col <= 5; col++) {
            graphics.drawLine(originX + col * cellWidth, gridTopY, originX + col * cellWidth, gridTopY + 8 * cellHeight);
        }

        // Draw horizontal dividers between the eight rows
        for (int row = 0; row <= 8; row++) {
            graphics.drawLine(originX, gridTopY + cellHeight * row, originX + 5 * cellWidth, gridTopY + row * cellHeight);
        }

        // Switch to red text for the cell-label pass
        graphics.setColor(16711680);

        for (int cell = 0; cell < 40; cell++) {     // 40 cells: 8 rows x 5 columns
            graphics.setColor(16711680);
            // Flagged cells get a black label
            applyHighlightMap(cell);
            if (cellHighlighted) {
                graphics.setColor(0, 0, 0);
            }
            String label;
            label = new String(DisplayState.calculatorLabels[cell]);
            if (label.lastIndexOf(40) > 0) {
                // Drop everything from the last '('
                label = label.substring(0, label.lastIndexOf(40));
            }
            // The same layout as the 30-cell grid. Cells 0..39 fill 8 rows of 5, and calculatorLabels
            // needs 40 entries.
            graphics.drawString(label, originX + cell % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setColor(16777215);                   // white cell borders

        // Outer loop: one pass per grid row (0 .. gridRowCount - 1)
        for (int row = 0; row < gridRowCount; row++) {
            cellX = originX;

            // Inner loop: one pass per column (0 .. columnCount - 1); draw a small
            // L-shaped corner bracket inside each active cell of this row.
            for (int column = 0; column < columnCount; column++) {
                graphics.drawLine(cellX + 1, gridTopY + cellHeight * row + 1, cellX + cellWidth - 1, gridTopY + cellHeight * row + 1);
                graphics.drawLine(cellX + 1, gridTopY + cellHeight * row + 1, cellX + 1, gridTopY + cellHeight * row + cellHeight - 1);
                cellX += cellWidth;                 // step to the next column
            }
        }

        // Restore the default font
        graphics.setFont(font);  

    }

    /**
     * Repaints the line being left on a white background, moves to the next line, and repaints
     * that one on highlightColor. It returns without painting when the current line is the last.
     */
    private void moveDownWithRedraw(Graphics graphics, Font font) {

        atLineStart = false;
        cursorColumn = columnOf(DisplayState.cursorIndex);
        cursorRow = DisplayState.rowStart[DisplayState.rowNum];
        // This is stored first, so lineLengths for the line being left reflects its edited length
        // before lineCount moves on.
        savedXs[DisplayState.rowNum] = cursorColumn;                       // save the (possibly edited) line length
        if (cursorDrawn) {
            // Toggle the cursor off before redrawing
            toggleCursor(graphics);
        }

        // Step past a line-start marker (\r) at the cursor
        cursorPos = DisplayState.cursorIndex;
        if (DisplayState.source[cursorPos] == '\r') {
            DisplayState.cursorIndex++;
            atLineStart = true;
        }

        // Scan to the end of the line
        int lineEnd;
        // The buffer layout is '\t' to open the text, '\r' between lines and '\f' at the end.
        // lineEnd stops at the first '\r' or '\f' from textPos on, so a '\f' must always follow
        // somewhere in the buffer.
        for (lineEnd = DisplayState.cursorIndex; DisplayState.source[lineEnd] != '\f' && DisplayState.source[lineEnd] != '\r'; lineEnd++) {
        }

        // If the line ends with form-feed we reached the end of the document
        if (DisplayState.source[lineEnd] == '\f') {
            if (atLineStart) {
                DisplayState.cursorIndex--;                // back up past the \r
            }
            return;                       // nothing to paint
        }

        // Erase the old version of the line by filling with white
        graphics.setColor(0xFFFFFF);
        // The erase starts one pixel left of textX so the full width of the old row is cleared.
        graphics.fillRect(DisplayState.left - 1, DisplayState.lineY, getWidth(), font.getHeight());

        // Paint the edited line in black from the beginning of the line
        graphics.setColor(0);
        DisplayState.cursorIndex = cursorPos;

        // Rewind to the \t or \r that starts this line
        while (DisplayState.source[DisplayState.cursorIndex] != '\t' & DisplayState.source[DisplayState.cursorIndex] != '\r') {
            DisplayState.cursorIndex--;
        }
        DisplayState.cursorIndex++;                          // advance past the anchor character

        penX = DisplayState.rowStart[DisplayState.rowNum];
        // The clip is limited to one text row starting at textX, so characters running past the
        // right edge or left of the text column are cut off.
        graphics.setClip(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());

        // Paint characters until the next line boundary
        while (DisplayState.source[DisplayState.cursorIndex] != '\f' & DisplayState.source[DisplayState.cursorIndex] != '\r') {
            graphics.drawChar(DisplayState.source[DisplayState.cursorIndex], penX, DisplayState.lineY, Graphics.TOP | Graphics.LEFT);
            penX += font.charWidth(DisplayState.source[DisplayState.cursorIndex]);
            DisplayState.cursorIndex++;
        }

        atLineStart = false;
        // lineEnd can only hold '\r' here, because the '\f' case returned above. One step forward
        // lands on the first character of the next line.
        DisplayState.cursorIndex = lineEnd;              // reposition pointer at the line terminator
        DisplayState.cursorIndex++;                             // step over it to the first char of next line
        lineIndex = DisplayState.cursorIndex;                 // start of the next line
        DisplayState.lineY += font.getHeight() + DisplayState.lineGap;    // advance to the next text row
        DisplayState.rowNum++;
        cursorRow = DisplayState.rowStart[DisplayState.rowNum];

        // Fetch the length of the new current line and find its starting offset
        DisplayState.cursorIndex = findLineStart(DisplayState.rowNum) + savedXs[DisplayState.rowNum];

        // Scroll if we have gone past the last visible row of a full page
        if (DisplayState.lineY > DisplayState.textBottom) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            paintAlternateLines(graphics);
            DisplayState.lineY -= font.getHeight() + DisplayState.lineGap;
        }

        // Scan backward from the cursor position to locate the \r at the start of this line
        for (int pos = DisplayState.cursorIndex; DisplayState.source[pos] != '\r' && DisplayState.source[pos] != '\t'; pos--) {
            cursorRow += font.charWidth(DisplayState.source[pos]);
        }
        DisplayState.cursorX = cursorRow;                 // x-position of the cursor character on this line
        drawPos = DisplayState.cursorIndex;

        // Rewind to the line start anchor (\t or \r) and advance past it
        while (DisplayState.source[drawPos] != '\t' & DisplayState.source[drawPos] != '\r') {
            drawPos--;
        }
        drawPos++;
        penX = DisplayState.rowStart[DisplayState.rowNum];
        graphics.setClip(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());

        // Highlight the new current line with background colour
        graphics.setColor(DisplayState.highlight);
        graphics.fillRect(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
        graphics.setColor(0);

        // Paint the new highlighted line
        while (DisplayState.source[drawPos] != '\f' & DisplayState.source[drawPos] != '\r') {
            graphics.drawChar(DisplayState.source[drawPos], penX, DisplayState.lineY, Graphics.TOP | Graphics.LEFT);
            penX += font.charWidth(DisplayState.source[drawPos]);
            drawPos++;
        }

        // Restore the clip rectangle to cover the full canvas
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawIconA(Graphics graphics, int cell) {

        if (cell == 0) {
            // The icon is centred on the same x as its label, about one font height below the cell
            // top, so it sits under the label. The small +1, -2 and -3 offsets nudge individual
            // images vertically.
            graphics.drawImage(TextInputMIDlet.calculator, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + 1 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 1) {
            graphics.drawImage(TextInputMIDlet.Graph, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight() - 3, Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 2) {
            graphics.drawImage(TextInputMIDlet.integral, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 3) {
            graphics.drawImage(TextInputMIDlet.Function, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 4) {
            graphics.drawImage(TextInputMIDlet.Equation, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 5) {
            graphics.drawImage(TextInputMIDlet.LinearSystem, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + 1 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawIconB(Graphics graphics, int cell) {

        if (cell == 0) {
            graphics.drawImage(TextInputMIDlet.Statistics, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 1) {
            graphics.drawImage(TextInputMIDlet.Regression, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight() - 3, Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 2) {
            graphics.drawImage(TextInputMIDlet.Interpolation, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 3) {
            graphics.drawImage(TextInputMIDlet.Matrix, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 4) {
            graphics.drawImage(TextInputMIDlet.Back, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 5) {
            graphics.drawImage(TextInputMIDlet.Forward, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawIconC(Graphics graphics, int cell) {

        if (cell == 0) {
            graphics.drawImage(TextInputMIDlet.PeriodicTable, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight() - 3, Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 1) {
            graphics.drawImage(TextInputMIDlet.Fourier, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight() - 3, Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 2) {
            graphics.drawImage(TextInputMIDlet.Graph, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight() - 3, Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 3) {
            graphics.drawImage(TextInputMIDlet.Graph3D, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 4) {
            graphics.drawImage(TextInputMIDlet.Conversion, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        } else if (cell == 5) {
            graphics.drawImage(TextInputMIDlet.Back, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 2 * cellHeight + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawResultLine(Graphics graphics) {

        graphics.setColor(0xFFFFFF);
        // The result goes two text rows below textY. The row is filled white first so that a
        // shorter number leaves no digits of the previous one showing.
        graphics.fillRect(DisplayState.left, DisplayState.textY + 2 * (font.getHeight() + DisplayState.lineGap), getWidth(), font.getHeight());
        // 0xFF as an RGB value is pure blue.
        graphics.setColor(0xFF);
        graphics.drawString(Double.toString(value), DisplayState.left, DisplayState.textY + 2 * (font.getHeight() + DisplayState.lineGap), Graphics.TOP | Graphics.LEFT);


    }

    /**
     * Returns DisplayState.alphabet[value] for a random value below limit, so alphabet must hold at
     * least that many entries.
     */
    private static char randomChar(int limit, Random random) {

        char ch = '0';

        int value = 0;

        while (true) {
            // Generate a random integer in [0, limit-1] and take its absolute value
            value = Math.abs(random.nextInt(limit));
            if (value >= 0 && value <= 32) {      // accept only indices 0..32
                ch = DisplayState.alphabet[value];
                return ch;                 // return the randomly selected character
            }
        }

    }

    /**
     * Rebuilds DisplayState.randomKey from an empty string on every call.
     */
    public static void generateRandomKey() {

        int charCount = 7;

        int i = 0;

        char ch = '0';
        Random random = new Random();
        DisplayState.randomKey = "";
        // The bound is inclusive: i runs 0..7, so the key gets 8 characters, each taken from
        // alphabet[0..31].
        for (; i <= charCount; ++i) {
            ch = randomChar(32, random);
            DisplayState.randomKey += ch;            // append each character to the growing string
        }
    }

    private void drawScreenFrame(Graphics graphics) {

        // setGrayScale(0xFF) is white. The fill covers everything from the top down to baseline +
        // textY.
        graphics.setGrayScale(0xFF);
        graphics.fillRect(0, 0, getWidth(), baseline + DisplayState.textY);
        DisplayState.left = 2;
        graphics.setColor(13884671);
        // The title band stops 2 px above textY, leaving a white gap before the subtitle row.
        graphics.fillRect(0, 0, getWidth(), DisplayState.textY - 2);

        drawBackButtonBar(graphics);
        restoreFont(graphics);
        graphics.setColor(0);
        graphics.drawString(DisplayState.titles[languageIndex], 0, 0, Graphics.TOP | Graphics.LEFT);

        busy = false;
        backPressed = true;

        graphics.setColor(0);
        graphics.drawString(DisplayState.subtitles[languageIndex], DisplayState.left, DisplayState.textY + font.getHeight(), Graphics.TOP | Graphics.LEFT);

        graphics.setColor(13884671);
        // This box starts one pixel above text row 2 and is one pixel taller than a line, framing
        // the random key drawn below.
        graphics.drawRect(DisplayState.left, DisplayState.textY + 2 * font.getHeight() - 1, getWidth(), font.getHeight() + 1);

        graphics.setColor(0);
        graphics.drawString(DisplayState.randomKey, DisplayState.left + 1, DisplayState.textY + 2 * font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);

        graphics.drawString(DisplayState.footers[languageIndex], DisplayState.left, DisplayState.textY + 4 * font.getHeight(), Graphics.TOP | Graphics.LEFT);

        graphics.setColor(13884671);
        // This box frames text row 5, which is the edit line that resetScreen positions at textY +
        // 5 font heights.
        graphics.drawRect(DisplayState.left, DisplayState.textY + 5 * font.getHeight() - 1, getWidth(), font.getHeight() + 1);

        // For example, a 320 px canvas with a 14 px small font gives 320 - 84 = 236.
        bottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
        numberKeysShown = true;

        KeypadRenderer.paintScreen(graphics);

    }

    private void resetScreen(Graphics graphics) {

        drawScreenFrame(graphics);

        graphics.setColor(DisplayState.highlight);
        // The cursor starts 2 px inside the text column, on the empty first line.
        DisplayState.cursorX = DisplayState.left + 2;
        // This matches the second box drawn in drawScreenFrame, so the highlighted edit line fills
        // that frame.
        DisplayState.lineY = DisplayState.textY + 5 * font.getHeight();
        graphics.fillRect(DisplayState.left +1, DisplayState.lineY, getWidth(), font.getHeight());

        DisplayState.cursorIndex = 0;
        // Index 0 always holds '\t' after a reset, and every backward scan in paintEditLine stops
        // on '\t' or '\r', which keeps those rewinds from running below index 0. The '\f' right
        // after it makes an empty document with a single empty line.
        DisplayState.source[0] = '\t';
        DisplayState.source[1] = '\f';

        // lineStartX and lineLengths need at least 199 entries. Every line restarts at textX with
        // a length of 0.
        for (int i = 0; i < 199; i++) {
            DisplayState.rowStart[i] = DisplayState.left;
            savedXs[i] = 0;
        }

        DisplayState.rowNum = 0;

        firstMenuPageShown = false;
        secondMenuPageShown = false;
        thirdMenuPageShown = false;

    }
    public int lineCount;
    public int savedKey = 0;
    public static double[] polynomialCoefficients = new double[10];
    public String inputText;
    public String lastTitle;
    public double rawResult;
    public boolean suppressErrors = false;
    public static boolean redrawNeeded;
    public static int keypadTop;
    public static int keypadBottom;
    public static int keyWidth;
    public static int keyHeight;
    public static int keypadMargin;
    /**
     * Passed to every expression evaluation.
     */
    public Hashtable variables = new Hashtable();
    /**
     * Touch-driven keypad and editor canvas. Much of its state is static, so all instances share it.
     */


    // Draws the message in a framed box centred horizontally in the lower half of the screen
    private void showMessage(Graphics g, String message)
    {
        g.setColor(0xd3dcff);
        // The box sits at half height and is exactly as wide as the text, with no padding; for
        // width 240 and text width 100, x is 70.
        g.fillRect((getWidth() - font.stringWidth(message)) / 2, getHeight() / 2, font.stringWidth(message), font.getHeight());
        g.setColor(255);
        g.drawRect((getWidth() - font.stringWidth(message)) / 2, getHeight() / 2, font.stringWidth(message), font.getHeight());
        g.setColor(255);
        // Colour 255 is pure blue.
        g.drawString(message, (getWidth() - font.stringWidth(message)) / 2, getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final synchronized void pointerPressed(int x,int y)
    {
        DisplayState.touchX=x;
        DisplayState.touchY=y;

        // While text input is active, only a tap in the right-hand strip as wide as the cancel
        // image sets the dismiss flags. Every other tap is dropped.
        if (running)
        {
            if (DisplayState.touchX >= getWidth() - TextInputMIDlet.cancel.getWidth())
            {
                cancelled = true;
                skipPaint = true;
            }
            return;
        }
        // The handlers below draw into a Graphics, so here the touch is only flagged and a repaint
        // is requested.
        detailRequested = true;
        repaint();
    }
    private boolean tryCellTap(Graphics g)
    {
        // The Y bounds are exclusive and the left X bound is inclusive. There is no right bound.
        if (DisplayState.touchY > DisplayState.topY && DisplayState.touchY < gridTopY && DisplayState.touchX >= DisplayState.left)
        {
            cursorColumn = columnOf(DisplayState.cursorIndex);
            savedXs[DisplayState.rowNum] = cursorColumn;
            // The cursor is toggled off before the text is repainted.
            if (cursorDrawn)
            {
                toggleCursor(g);
            }
            KeypadRenderer.moveCaretToTouch(g);
            return true;
        }
        return false;
    }

    private void selectCellFromTouch(Graphics g)
    {
        // The keypad has 11 columns, or 5 while the label screen is shown.
        int cellCol=0, cellRow=0, numCols = 11;
        if (compactGridShown)
        {
            numCols = 5;
        }

        cellHighlighted = true;
        rowIndex = 1;
        // Rows are scanned top down from keypadTop in steps of keyHeight, and the first row whose lower
        // edge lies past the touch wins. The & evaluates both sides, but neither side has effects.
        while (cellHighlighted & rowIndex <= 15)
        {
            if (DisplayState.touchY < keypadTop + keyHeight * rowIndex)
            {
                cellCol = rowIndex;
                colIndex = 1;

                boolean searching = true;
                while ((searching & colIndex <= 15))
                {
                    if (DisplayState.touchX <= keypadMargin + keyWidth * colIndex)
                    {
                        searching = false;
                    }
                    colIndex++;
                }
                // colIndex is also incremented after the match, hence the minus one. If no column
                // matches, it ends at 16 and cellRow is 15.
                cellRow = colIndex - 1;
                cellHighlighted = false;
            }
            rowIndex++;
        }
        // cellCol receives the 1-based row and cellRow the 1-based column. Cells are numbered row
        // by row, so with 11 columns, row 2, column 3 gives 11 + 2 = 13.
        lineCount = (cellCol - 1) * numCols + cellRow - 1;
        pressKeypadKey(g, cellRow, cellCol);
    }

    private static boolean inTouchBand()
    {
        if (DisplayState.touchY >= bottomY && DisplayState.touchY <= keypadBottom)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void drawDetailScreen(Graphics g)
    {
        int cellCol=0, cellRow=0, numCols = 5;
        // While the keypad is drawn, every touch inside the band is consumed here. Touches outside
        // the band fall through to the handling below.
        if (cellLabelDrawn)
        {
            // Saved so that pressKeypadKey can restore selectedKey after a key acts.
            savedKey = DisplayState.keyIndex;
            if (inTouchBand())
            {
                if (DisplayState.touchY >= keypadTop && DisplayState.touchY <= keypadBottom && DisplayState.touchX > keypadMargin && DisplayState.touchX < getWidth() - keypadMargin)
                {
                    selectCellFromTouch(g);
                    return;
                }
                if (!compactGridShown)
                {
                    handleSoftKeys(g, 0, DisplayState.softKeyLabels);
                    return;
                }
                // With the label screen shown, only a one-character-wide target at the right edge
                // responds.
                if (DisplayState.touchX >= getWidth() - DisplayState.smallFont.charWidth('a') - keypadMargin && DisplayState.touchX <= getWidth() - keypadMargin)
                {
                    compactGridShown = false;
                    KeypadRenderer.paintScreen(g);
                }
                return;
            }
        }
        // && binds tighter than ||, so during a calculation only touches on the Back button row
        // get through, and help or editor mode blocks every touch.
        if (running && DisplayState.touchY < getHeight() - TextInputMIDlet.BackToScreen.getHeight() || helpVisible || editorActive)
        {
            return;
        }
        // The default view uses 5 columns and may take a tap on the text line. The other views use
        // 2.
        if (!firstMenuPageShown && !secondMenuPageShown && !thirdMenuPageShown)
        {
            if (!backPressed)
            {
                if (tryCellTap(g))
                {
                    return;
                }
            }
        }
        else
        {
            numCols = 2;
        }
        // This branch returns on every path, so the code after it runs only when one of these
        // flags is set.
        if (!backPressed && !helpVisible && !editorActive && !editMode && !hasPlot)
        {
            if (DisplayState.touchY > gridTopY)
            {
                if (helpMode)
                {
                    inputText = System.getProperty("microedition.platform");
                    lastTitle = ParamStore.getKey();
                    // Both the stored key and the stored platform must match to select button 5
                    // with state 1. Otherwise button 4 with state 2 is selected.
                    if (DisplayState.storedKey.equals(lastTitle) && DisplayState.storedPlatform.equals(inputText))
                    {
                        groupIndex = 5;
                        activeState = 1;
                        buttonStates[5] = 1;
                    }
                    else
                    {
                        groupIndex = 4;
                        activeState = 2;
                        buttonStates[4] = 2;
                    }
                    // Two text rows sit just above gridBottomY: the lower one is Help and the upper
                    // one Activated. Help is tested first, so it wins on the line the two rows
                    // share.
                    if (DisplayState.touchY >= gridBottomY - 2 * font.getHeight() && DisplayState.touchY <= gridBottomY)
                    {
                        if (DisplayState.touchX < font.stringWidth("Help") && DisplayState.touchY >= gridBottomY - font.getHeight())
                        {
                            showAbout(g);
                            aboutVisible = false;
                            helpMode = false;

                            return;
                        }

                        if (groupIndex == 4 && DisplayState.touchY >= gridBottomY - 2 * font.getHeight() && DisplayState.touchY <= gridBottomY - font.getHeight() && DisplayState.touchX < font.stringWidth("Activated"))
                        {
                            busy = true;
                            helpMode = false;

                            repaint();
                            return;
                        }

                    }
                    // Every other touch in help mode is consumed.
                    if (DisplayState.touchX > getWidth() - TextInputMIDlet.BackToScreen.getWidth() && DisplayState.touchY > gridBottomY)
                    {
                        resetView();
                        return;
                    }
                    else
                    {
                        return;
                    }
                }
                if (DisplayState.touchY > gridBottomY)
                {
                    if (!firstMenuPageShown && !secondMenuPageShown && !thirdMenuPageShown)
                    {
                        handleBottomBar(g);
                        return;
                    }
                    Image image;

                    if (helpMode)
                    {
                        image = TextInputMIDlet.BackToScreen;
                    }
                    else
                    {
                        image = TextInputMIDlet.Exit;
                    }
                    // The right-hand button resets the view while editing and exits the MIDlet
                    // otherwise.
                    if (DisplayState.touchX > getWidth() - image.getWidth())
                    {
                        if (helpMode || editing)
                        {
                            resetView();
                            return;
                        }
                        midlet.exit();
                    }
                    if (DisplayState.touchX < TextInputMIDlet.Menu.getWidth())
                    {
                        if (editing)
                        {
                            return;
                        }
                        showScrollButtons(g);
                        return;
                    }
                    else
                    {
                        return;
                    }
                }
                if (editing)
                {
                    return;
                }
                cellHighlighted = true;
                rowIndex = 1;
                while (cellHighlighted & rowIndex <= 15)
                {
                    // Grid rows start at gridTopY and are rowHeight tall. Columns start at x 0
                    // and are colWidth wide.
                    if (DisplayState.touchY <= gridTopY + cellHeight * rowIndex)
                    {
                        cellCol = rowIndex;
                        colIndex = 1;

                        boolean searching = true;
                        while ((searching & colIndex <= 15))
                        {
                            if (DisplayState.touchX <= cellWidth * colIndex)
                            {
                                searching = false;
                            }
                            colIndex++;
                        }
                        cellRow = colIndex - 1;
                        cellHighlighted = false;
                    }
                    rowIndex++;
                }
                // Same row-by-row numbering: row 3, column 2 with 5 columns gives 11. columnIndex
                // and cellWidth keep the zero-based column and row.
                lineCount = (cellCol - 1) * numCols + cellRow - 1;
                columnIndex = cellRow;
                keyRow = cellCol;
                columnIndex--;
                keyRow--;

                finishCellSelection(g);

                return;
            }
            return;
        }
        else if (DisplayState.touchY > gridTopY && DisplayState.touchY > gridBottomY)
        {
            handleBottomBar(g);
            return;
        }

        // Reached only when a flag tested at the main grid gate is set, since that branch always
        // returns.
        if (DisplayState.touchY > bandTopY && DisplayState.touchY < gridTopY)
        {
            // This strip is split into two equal rows of six keys. For example, the second row,
            // column 4 gives 6 + 3 = 9, which indexes DisplayState.keyChars.
            if (DisplayState.touchY > bandTopY && DisplayState.touchY < bandTopY + (gridTopY - bandTopY) / 2)
            {
                cellCol = 1;
            }
            else
            {
                cellCol = 2;
            }
            colIndex = 1;
            boolean searching = true;
            while ((searching & colIndex <= 15))
            {
                if (DisplayState.touchX <= cellWidth * colIndex)
                {
                    searching = false;
                }
                colIndex++;
            }
            lineCount = (cellCol - 1) * 6 + (colIndex - 1) - 1;
            selectedCell = lineCount;
            keyChar = DisplayState.keyChars[selectedCell];
            if (cursorDrawn)
            {
                toggleCursor(g);
            }
            redrawCurrent(g);
            return;
        }
        return;

    }

    /**
     * Hardware keys are ignored; input arrives only through pointerPressed.
     */
    public final synchronized void keyPressed(int keyCode)
    {

    }

    private void handleSoftKeys(Graphics g, int numKeys, String keyList[])
    {
        // Labels are laid out from keypadMargin, each followed by a 5-pixel gap. Indices 0 to
        // numKeys inclusive are checked, so keyList needs numKeys + 1 entries; when called with 0,
        // only the first label is tested.
        xPos = keypadMargin;
        charIndex = 0;
        do
        {
            if (charIndex > numKeys)
            {
                break;
            }
            if (DisplayState.touchX >= xPos && DisplayState.touchX <= xPos + DisplayState.smallFont.stringWidth(keyList[charIndex]))
            {
                g.setFont(DisplayState.smallFont);
                currentLabel = keyList[charIndex];
                pressedKey = 'z';
                flushRepaint();
                g.setColor(0xffffff);
                g.fillRect(xPos, bottomY + 1, DisplayState.smallFont.stringWidth(currentLabel), DisplayState.smallFont.getHeight() - 2);
                g.setColor(0);
                g.drawString(currentLabel, xPos, bottomY + 1, Graphics.TOP | Graphics.LEFT);
                g.setFont(font);
                // Only the first label issues a command. The others are highlighted only.
                switch (charIndex)
                {
                    default:
                        break;

                    case 0:
                        pendingKeyCode = -6;
                        handleCommand(g);
                        break;
                }
                break;
            }
            xPos += DisplayState.smallFont.stringWidth(keyList[charIndex]) + 5;
            charIndex++;
        }
        while (true);
    }

    private void refreshPlatformKey()
    {
        inputText = System.getProperty("microedition.platform");
        lastTitle = ParamStore.getKey();
    }

    /**
     * keyMap decides only when neither the stored key nor the stored platform matches. If either
     * matches, value and count are compared numerically; when they differ, fillValues runs and
     * cellHighlighted keeps its previous value. Non-numeric stored strings make the parse calls
     * throw NumberFormatException.
     */
    private void applyKeyMap(int keyIndex)
    {
        refreshPlatformKey();
        if (!DisplayState.storedKey.equals(lastTitle) && !DisplayState.storedPlatform.equals(inputText))
        {
            cellHighlighted = keyMap[keyIndex];
        }
        else
        {
            if (Double.parseDouble(DisplayState.storedValue) == Integer.parseInt(DisplayState.storedCount))
            {
                cellHighlighted = enabledFlags[keyIndex];
            }
            else
            {
                fillValues();
            }
        }
    }

    private void applyStoredState()
    {
        refreshPlatformKey();
        if (DisplayState.storedKey.equals(lastTitle) && DisplayState.storedPlatform.equals(inputText))
        {
            if (Double.parseDouble(DisplayState.storedValue) == Integer.parseInt(DisplayState.storedCount))
            {
                groupIndex = 5;
                activeState = 1;
                buttonStates[5] = 1;
            }
            else
            {
                fillValues();
            }
        }
        else
        {
            groupIndex = 4;
            activeState = 2;
            buttonStates[4] = 2;
        }
    }

    private void applyHighlightMap(int keyIndex)
    {
        refreshPlatformKey();
        // This variant also requires the stored value and count texts to differ before
        // keyHighlight is used.
        if (!DisplayState.storedKey.equals(lastTitle) && !DisplayState.storedPlatform.equals(inputText) && !DisplayState.storedValue.equals(DisplayState.storedCount))
        {
            cellHighlighted = keyHighlight[keyIndex];
        }
        else
        {
            if (Double.parseDouble(DisplayState.storedValue) == Integer.parseInt(DisplayState.storedCount))
            {
                cellHighlighted = cellActive[keyIndex];
            }
            else
            {
                fillValues();
            }
        }
    }

    private void handleBottomBar(Graphics g)
    {
        // Back resumes the calculation while one runs, and resets the view otherwise. Every other
        // bottom button is ignored during a calculation.
        if (DisplayState.touchX < TextInputMIDlet.BackToScreen.getWidth())
        {
            pressedKey = 'B';
            flushRepaint();
            if (running)
            {
                menuOpen = false;
                resumeCalculation();
                return;
            }
            menuOpen = false;
            resetView();
            return;
        }
        if (running)
        {
            return;
        }
        // Hit tests here use strict comparisons, so the edge pixel of each button misses.
        if (DisplayState.touchX > getWidth() - TextInputMIDlet.Clear.getWidth())
        {
            pressedKey = 'C';
            flushRepaint();
            drawImageWithBackground(g, TextInputMIDlet.Clear, getWidth() - TextInputMIDlet.Clear.getWidth(), getHeight() - TextInputMIDlet.Clear.getHeight(), 0xd3dcff);
            // Command codes passed to handleCommand: -1 up, -2 down, -3 left, -4 right, -5 done,
            // -6 first soft key, -8 clear.
            pendingKeyCode = -8;
            handleCommand(g);
            return;
        }

        if (DisplayState.touchX > (getWidth() - TextInputMIDlet.Done.getWidth()) / 2 && DisplayState.touchX < (getWidth() - TextInputMIDlet.Done.getWidth()) / 2 + TextInputMIDlet.Done.getWidth())
        {
            pressedKey = 'F';
            flushRepaint();
            drawImageWithBackground(g, TextInputMIDlet.Done, (getWidth() - TextInputMIDlet.Done.getWidth()) / 2, getHeight() - TextInputMIDlet.Done.getHeight(), 0xd3dcff);
            pendingKeyCode = -5;
            handleCommand(g);
            return;
        }
        // Bottom bar layout: Back is at the left edge, Done is centred and Clear is at the right
        // edge. Each half of the gap between Done and Clear holds one arrow, centred by offset.
        // With width 240, Clear 40, Done 60 and arrows 20: margin = (120-40-30)/2 = 25, offset =
        // 2, the right arrow sits at 152 and the left arrow at 177.
        int margin = (getWidth() / 2 - TextInputMIDlet.Clear.getWidth() - TextInputMIDlet.Done.getWidth() / 2) / 2;
        int offset = (margin - TextInputMIDlet.ArrowR.getWidth()) / 2;
        arrowX = (getWidth() + TextInputMIDlet.Done.getWidth()) / 2 + offset;
        int leftArrowX = margin + offset + getWidth() / 2 + TextInputMIDlet.Done.getWidth() / 2;
        if (DisplayState.touchX > arrowX && DisplayState.touchX < arrowX + TextInputMIDlet.ArrowR.getWidth())
        {
            pressedKey = 'R';
            flushRepaint();
            pendingKeyCode = -4;
            handleCommand(g);
            drawImageWithBackground(g, TextInputMIDlet.ArrowR, arrowX, getHeight() - TextInputMIDlet.ArrowR.getHeight(), 0xd3dcff);
            return;
        }
        if (DisplayState.touchX > leftArrowX && DisplayState.touchX < leftArrowX + TextInputMIDlet.ArrowL.getWidth())
        {
            arrowX = margin + offset + getWidth() / 2 + TextInputMIDlet.Done.getWidth() / 2;
            pressedKey = 'L';
            flushRepaint();
            pendingKeyCode = -3;
            handleCommand(g);
            drawImageWithBackground(g, TextInputMIDlet.ArrowL, arrowX, getHeight() - TextInputMIDlet.ArrowL.getHeight(), 0xd3dcff);
            return;
        }
        // The up and down arrows split the gap between Back and Done in the same way.
        int upMargin = (getWidth() / 2 - TextInputMIDlet.BackToScreen.getWidth() - TextInputMIDlet.Done.getWidth() / 2) / 2;
        offset = (upMargin - TextInputMIDlet.ArrowU.getWidth()) / 2;
        arrowX = TextInputMIDlet.BackToScreen.getWidth() + offset;
        int downX = upMargin + offset + TextInputMIDlet.BackToScreen.getWidth();
        if (DisplayState.touchX > arrowX && DisplayState.touchX < arrowX + TextInputMIDlet.ArrowU.getWidth())
        {
            pendingKeyCode = -1;
            handleCommand(g);
            return;
        }
        if (DisplayState.touchX > downX && DisplayState.touchX < downX + TextInputMIDlet.ArrowD.getWidth())
        {
            pendingKeyCode = -2;
            handleCommand(g);
        }
    }

    private boolean isSpecialKey()
    {

        // rowIndex is a shared field, so this loop leaves it changed. Only the first six
        // specialChars are checked.
        for (rowIndex = 0; rowIndex < 6; rowIndex++)
        {
            if (keyChar == DisplayState.specialChars[rowIndex])
            {

                return true;
            }
        }

        return false;
    }

    /**
     * Special characters are refused only when neither the stored key nor the stored platform
     * matches. Otherwise this returns true, after running fillValues when value and count differ.
     */
    private boolean shouldInsertKey()
    {
        refreshPlatformKey();
        if (!DisplayState.storedKey.equals(lastTitle) && !DisplayState.storedPlatform.equals(inputText))
        {
            if (isSpecialKey())
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        if (Double.parseDouble(DisplayState.storedValue) == Integer.parseInt(DisplayState.storedCount))
        {
            return true;
        }
        else
        {
            fillValues();
            return true;
        }
    }

    private void pressKeypadKey(Graphics g, int cellRow, int cellCol)
    {
        // The label comes from gridLabels on the label screen, numberKeyLabels while numberKeysShown,
        // and letterKeyLabels otherwise; all are indexed by lineCount.
        if (compactGridShown)
        {
            currentLabel = new String(DisplayState.gridLabels[lineCount]);
        }
        else if (numberKeysShown)
        {
            currentLabel = new String(DisplayState.numberKeyLabels[lineCount]);
        }
        else
        {
            currentLabel = new String(DisplayState.letterKeyLabels[lineCount]);
        }
        DisplayState.keyIndex = lineCount;
        columnIndex = cellRow;
        keyRow = cellCol;
        columnIndex--;
        keyRow--;

        flushRepaint();
        g.setColor(0x7d9be3);
        KeypadRenderer.paintKey(g);
        KeypadRenderer.paintCursor(g);
        // On the label screen a tap only picks the label and closes the screen. No key action
        // runs.
        if (compactGridShown)
        {
            compactGridShown = false;
            KeypadRenderer.paintScreen(g);
            return;
        }

        // Indices 0-9, 11-31, 33-41, 48 and 52-54 act as keys, and 10, 42, 44 and 46 are handled
        // below. Any other index is highlighted only. Each action restores selectedKey to
        // scrollOffset.
        if (DisplayState.keyIndex >= 0 && DisplayState.keyIndex <= 9 || DisplayState.keyIndex >= 11 && DisplayState.keyIndex <= 31 || DisplayState.keyIndex >= 33 && DisplayState.keyIndex <= 41 || DisplayState.keyIndex >= 52 && DisplayState.keyIndex <= 54 || DisplayState.keyIndex == 48)
        {
            if (DisplayState.keyIndex == 19)
            {
        // Up
                DisplayState.keyIndex = savedKey;
                pendingKeyCode = -1;
                handleCommand(g);
            }
            else if (DisplayState.keyIndex == 41)
            {
        // Down
                DisplayState.keyIndex = savedKey;
                pendingKeyCode = -2;
                handleCommand(g);
            }
            else if (DisplayState.keyIndex == 29)
            {
        // Left
                DisplayState.keyIndex = savedKey;
                pendingKeyCode = -3;
                handleCommand(g);
            }
            else if (DisplayState.keyIndex == 31)
            {
// Right
                DisplayState.keyIndex = savedKey;
                pendingKeyCode = -4;
                handleCommand(g);
            }
            else
            {
// Character key
                DisplayState.keyIndex = savedKey;
                keyChar = currentLabel.charAt(0);
                // The cursor is hidden before the character is inserted.
                if (cursorDrawn)
                {
                    toggleCursor(g);
                }
                if (shouldInsertKey())
                {
                    redrawCurrent(g);
                }
            }
        }else if (DisplayState.keyIndex == 10)
        {
            DisplayState.keyIndex = savedKey;
            // Uses the same code as the Clear button.
            pendingKeyCode = -8;
            handleCommand(g);
        }else if (DisplayState.keyIndex == 42)
        {
// Done
            DisplayState.keyIndex = savedKey;
            pendingKeyCode = -5;
            handleCommand(g);
        }else if (DisplayState.keyIndex == 44)
        {
// Switch to the number keys
            numberKeysShown = true;
            KeypadRenderer.paintScreen(g);
            DisplayState.keyIndex = savedKey;
        }else if (DisplayState.keyIndex == 46)
        {
// Switch to the letter keys
            numberKeysShown = false;
            KeypadRenderer.paintScreen(g);
            DisplayState.keyIndex = savedKey;
        }
    }
    private void finishCellSelection(Graphics g)
    {
        selectedCell = lineCount;

        // In the default view the tapped cell is checked against the key maps and inserted only
        // when allowed. In the other views the tap acts as Done.
        if (!firstMenuPageShown && !secondMenuPageShown && !thirdMenuPageShown)
        {
            if (calculatorOpen)
            {
                applyHighlightMap(selectedCell);
            }
            else
            {
                applyKeyMap(selectedCell);
            }

            if (cellHighlighted)
            {
                if (calculatorOpen)
                {
                    insertCalculatorKey(g);
                }
                else
                {
                    insertSelectedText(g);
                }
            }
            repaint();
            return;
        }
        selectTapped(g);
        drawStatus(g);
        pendingKeyCode = -5;
        handleCommand(g);
    }

    public final void evaluateCurrentLine(Graphics g)
    {
        try
        {
            int k;
            // bufferAText must contain a tab, because the scan stops at the first one. Without a
            // tab, charAt throws StringIndexOutOfBoundsException, which the ParseException
            // handlers below do not catch.
            for (k = 0; bufferAText.charAt(k) != '\t'; k++)
            {
                ;
            }
            FunctionTable graph = new FunctionTable(this, bufferAText, k, 0);
            EvalResult expr = graph.evaluate(midlet);
            try
            {
                parsedValue = expr.evaluate(variables);
                // parsedValue is assigned before this check. A range result is drawn directly and
                // clears suppressErrors.
                if (expr instanceof RangeBounds)
                {
                    suppressErrors = false;
                    setRange(g, (RangeBounds) expr);
                    return;
                }

                // A NaN result leaves bufferG and bufferGText unchanged.
                if (Double.isNaN(parsedValue))
                {
                    return;
                }
                else
                {
                    rawResult = graph.rawValue;
                    if (!Double.isNaN(rawResult))
                    {
                        // bufferG receives the number's text followed by a '\n' terminator, so it
                        // needs room for length + 1 chars. For example, 2.5 gives "2.5" with '\n'
                        // at index 3.
                        resultText = Double.toString(parsedValue);
                        fieldIndex = resultText.length();
                        resultText.getChars(0, fieldIndex, bufferG, 0);
                        bufferG[fieldIndex] = '\n';
                    }
                    else
                    {
                        // When rawValue is NaN, parsedValue becomes NaN too, and the buffer holds
                        // an apostrophe followed by the label at languageIndex.
                        parsedValue = rawResult;
                        resultText = (new StringBuffer()).append("'").append(DisplayState.undefinedTexts[languageIndex]).toString();
                        fieldIndex = resultText.length();
                        resultText.getChars(0, fieldIndex, bufferG, 0);
                        bufferG[fieldIndex] = '\n';
                    }
                }
            }
            catch (ParseException orr)
            {
                // Handles errors from expr.evaluate. The message is kept in either case;
                // reraiseError runs only when suppressErrors is false.
                if (suppressErrors)
                {
                    message = orr.getMessage();
                }
                else
                {
                    message = orr.getMessage();
                    reraiseError();
                }
            }
        }
        catch (ParseException e)
        {
            // Same handling for errors raised while the FunctionTable is built or evaluated.
            if (suppressErrors)
            {
                message = e.getMessage();
            }
            else
            {
                message = e.getMessage();
                reraiseError();
            }
        }
    }

    private void drawAboutText(Graphics g)
    {
        g.setColor(0xffffff);
        // The body starts below the title font height plus 2 pixels.
        g.drawString("About", getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
        aboutY = g.getFont().getHeight() + 2;
        g.setColor(255);
g.setFont(DisplayState.smallFont);
// Lines are drawn in menuFont but spaced by the height of font. Rows 4, 8 and 11 are left blank.
g.drawString("The famous TouchMaths made", 0, aboutY, Graphics.TOP | Graphics.LEFT);
g.drawString("by www.vendor.example", 0, aboutY + font.getHeight(), Graphics.TOP | Graphics.LEFT);
g.drawString("For any info:", 0, aboutY + 2 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
g.drawString("contact@vendor.example", 0, aboutY + 3 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
g.drawString("If TouchMaths is not yet activated", 0, aboutY + 5 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
g.drawString("please visit the site to purchase", 0, aboutY + 6 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
g.drawString("a password.", 0, aboutY + 7 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
g.drawString("Different modes of payment", 0, aboutY + 9 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
g.drawString("are available.", 0, aboutY + 10 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
g.setColor(0xff0000);
g.drawString("Copyright @ 2008-2014", 0, aboutY + 12 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
g.setFont(font);
    }

    // Fields the parts share that had no declaration of their own.
    public static char[] bufferA = new char[500];
    public static char[] bufferD = new char[500];
    public static char[] bufferE = new char[500];
    public static String bufferEText;
    public static char[] bufferH = new char[500];
    public static char[] bufferM = new char[4000];
    public static char[] lineBuf = new char[500];
    public static char[] valueBuf = new char[500];
    public static char[] rhsBuf = new char[500];
    public static char[] labelBuf = new char[500];
    public static char[] targetBuf;
    public static char[] spliceBuf;
    public static String statementWord;
    public static int initialIndex;
    public static int statementIndex;
    public static int nameEnd;
    public static int jumpTarget;
    public static boolean jumpPending;
    public static boolean bufferReady;
    public static int resumePos;
    public static int equalsPos;
    public static int rhsStart;
    public static int valueStart;
    public static int entryStart;
    public static int identStart;
    public static int identLength;
    public static int identEnd;
    public static int callScanPos;
    public static int lengthLimit;
    public static int afterIndexPos;
    public static int unknownIndex;
    public static boolean openParen;
    public static boolean storeAsExpression;
    public static boolean hasSign;
    public static int nameCharCount;
    public static boolean debugMode;
    public static boolean drawingEnabled;
    public int arrayPos;
    public int readPos;
    public int charPos;
    public int drawX;
    public int drawY;
    public static String eqnText;
    public double value;
    public int selectedCell;
    public int[] savedXs = new int[200];
    public boolean pendingRedraw;
    public boolean firstAttempt;
    public boolean showPending;
    public boolean silentEval;
    public int scrollStep;
    public int menuY;
    public int scrollPos;
    public int baseY;
    public int menuX;
    public int textWidth;
    public int firstRow;
    public int groupIndex;
    public int lineNumber;
    public int startIndex;
    public int deleteStart;
    public int scanPos;
    public int writeIndex;
    public int copyIndex;
    public int savedY;
    public int savedCharPos;
    public boolean hidden;
    public int xPos;
    public int textY;
    public int row;
    public int rowY;
    public int secondColX;
    public int clipWidth;
    public int cellWidth;
    public int cellHeight;
    public int originX;
    public boolean plotting;
    public boolean integralMode;
    public String title;
    public int index;
    public int innerIndex;
    public String text;
    public String subText;
    public int activeMenu;
    public int inputStep;
    public static boolean cancelled;
    public boolean evaluationCancelled;
    public boolean codeRejected;
    public boolean skipCodeCheck;
    public boolean startup;
    public boolean menuActive;
    public boolean dragging;
    public boolean narrowLayout;
    public boolean wideLayout;
    public boolean extraSelectionMoved;
    public boolean openFunctionMenu;
    public boolean openSummary;
    public boolean openSilentInput;
    public boolean openDetails;
    public boolean openList;
    public KeypadRenderer painter;
    public int colX;
    public int rowIndex;
    public int labelX;
    public int labelY;
    public int outIndex;
    public int yPos;
    public int lineBegin;
    public int lineEnd;
    public boolean xEmpty;
    public boolean hideLineNumbers;
    public boolean inputVisible;
    public int pos;
    public int pos2;
    public int mainPos;
    public int offset;
    public int lineNo;
    public int visibleRows;
    public int rowNumber;
    public int savedF;
    public int subState;
    public int penX;
    public int drawPos;
    public int colIndex;
    public int aboutY;
    public boolean reversed;
    public boolean needsRepaint;
    public boolean inputReady;
    public boolean dirtyFlag;
    public boolean selectMode;
    public boolean stepping;
    public boolean flagX;
    public boolean flagU;
    public boolean pending;
    public boolean scrollActive;
    public boolean numberEntry;
    public boolean axisLabelShown;
    public boolean restartPending;
    public boolean sequenceActive;
    public boolean helpMode;
    public double numValue;
    public String codeText;
    public int[] itemCounts = {0, 0, 0, 0, 5, 4, 8};
    public int cellX;
    public int scratch;
    public boolean scrolling;
    public int activeState;
    public int[] buttonStates = new int[6];
    public char keyChar;
    public boolean underline;
    public boolean textReady;
    public int savedCursor;
    public int listOffset;

    // Shows the sample just computed as "x=..." and "f(x)=..." under the progress bar.
    private void drawPoint(Graphics g) {
        int y = getHeight() / 2 + 24;
        g.setColor(16777215);
        g.fillRect(0, y, getWidth(), 2 * font.getHeight());
        g.setColor(0);
        g.drawString(new StringBuffer().append("x=").append(valueString).toString(), 3, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("f(x)=").append(Double.toString(parsedValue)).toString(), 3, y + font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    // After a cancelled plot: stops the worker loop and lets the restoreExpression branch bring
    // back the Graph input screen with the text that rebuildFunctionText saved.
    private void drawCancelled(Graphics g) {
        idle = true;
        restoreExpression = true;
        repaint();
    }

    private void clearScreen(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    // No key has been released yet, so runReleasedKey has nothing to run.
    {
        releasedKeyHandled = true;
    }

    // Default repaint: runs the hardware key that keyReleased left in pendingKeyCode, once per release
    // (keyReleased clears releasedKeyHandled; key codes set by touch handlers are not run again here).
    private void runReleasedKey(Graphics g) {
        if (releasedKeyHandled) {
            return;
        }
        releasedKeyHandled = true;
        handleCommand(g);
    }

    // End of an ordinary program run: handleEdit draws the result (or the error) and gives the
    // user's text back.
    private void drawCodePrompt(Graphics g) {
        handleEdit(g);
    }

    // A run without a pending check is not a rejected code; handleEdit has already drawn its outcome.
    private void drawCodeError(Graphics g) {
        codeRejected = false;
    }

    // Leaves the code check: puts back the text that loadDemo saved and returns to the last menu
    // page. resetView sets running, which paint would take for a running program.
    private void clearInput() {
        index = DisplayState.savedSource.length();
        DisplayState.source[0] = '\t';
        DisplayState.savedSource.getChars(0, index, DisplayState.source, 1);
        DisplayState.source[index + 1] = '\f';
        resetView();
        running = false;
    }

    // Draws the text lines into the input fields, from the first line.
    private void drawExpression(Graphics g) {
        startIndex = 1;
        drawTextLines(g);
    }

    // The editor after a restore: the restored text and the cursor.
    private void drawEditor(Graphics g) {
        drawExpression(g);
        toggleCursor(g);
    }

    private void drawResult(Graphics g) {
        refreshInputLine(g);
    }

    private String successMessage() {
        String[] texts = {"Activation successful", "Activation r\u00e9ussie", "Aktivierung erfolgreich",
                "Attivazione riuscita", "Activaci\u00f3n correcta", "Ativa\u00e7\u00e3o conclu\u00edda"};
        return texts[languageIndex];
    }

    private String failureMessage() {
        String[] texts = {"Wrong code", "Code incorrect", "Falscher Code",
                "Codice errato", "C\u00f3digo incorrecto", "C\u00f3digo incorreto"};
        return texts[languageIndex];
    }

    // Back during a run. A plot is cancelled through evaluatePoint (then drawCancelled). A program
    // is stopped here: a code check is dropped, otherwise the user's text saved before the run is
    // put back.
    private void resumeCalculation() {
        if (plotting) {
            cancelled = true;
            return;
        }
        idle = true;
        running = false;
        evaluationFinished = false;
        if (pendingCodeCheck || pendingMenuCheck) {
            pendingCodeCheck = false;
            pendingMenuCheck = false;
            clearInput();
            return;
        }
        index = 0;
        while (DisplayState.backupText[index] != '\f') {
            DisplayState.source[index] = DisplayState.backupText[index];
            index++;
        }
        DisplayState.source[index] = '\f';
        repaint();
    }

    // A keypad key was tapped: inserts keyChar after the cursor character and redraws the line.
    private void redrawCurrent(Graphics g) {
        insertAtCursor(g, String.valueOf(keyChar));
        restoreFont(g);
        drawCurrentLine(g);
    }

    // Inserts label after the cursor character of the edited text and puts the cursor on its last
    // character. Past the right edge the row scrolls left by scrollStep and its strip is cleared.
    private void insertAtCursor(Graphics g, String label) {
        fieldIndex = label.length();
        label.getChars(0, fieldIndex, bufferG, 0);
        // '\n' ends the copy loop, so a label must not contain '\n', and bufferG must hold the
        // label plus one char.
        bufferG[fieldIndex] = '\n';
        int newCursor = DisplayState.cursorIndex;
        // Inserts the label after the character at the cursor. For example, with the cursor at 5
        // and the label "sin", 's', 'i', 'n' go to 6..8 and the old text from 6 onward moves up by
        // three. The cursor ends on 8, the last inserted character, and cursorX grows by the
        // label's pixel width.
        for (charIndex = 0, pos = 0; bufferG[pos] != '\n'; newCursor++, DisplayState.cursorX += font.charWidth(bufferG[pos]), charIndex++, pos++) {
            DisplayState.workBuffer[charIndex] = bufferG[pos];
        }
        pos2 = DisplayState.cursorIndex;
        pos2++;
        pos = pos2;
        for (; DisplayState.source[pos] != '\f'; charIndex++, pos++) {
            DisplayState.workBuffer[charIndex] = DisplayState.source[pos];
        }
        DisplayState.workBuffer[charIndex] = DisplayState.source[pos];
        for (pos = 0; DisplayState.workBuffer[pos] != '\f'; pos2++, pos++) {
            DisplayState.source[pos2] = DisplayState.workBuffer[pos];
        }
        DisplayState.source[pos2] = DisplayState.workBuffer[pos];
        DisplayState.cursorIndex = newCursor;
        // If the insertion runs past the right edge, the line's start position moves left by shift
        // and the line strip is cleared before it is redrawn.
        if (DisplayState.cursorX > getWidth()) {
            DisplayState.rowStart[DisplayState.rowNum] -= scrollStep;
            g.setColor(DisplayState.highlight);
            g.fillRect(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
        }
    }

    // Called by deleteBeforeCursor once the cursor is erased. The deletion (reshapeLine,
    // shiftLineRight) reads only cursorIndex, cursorX, lineY and the row offsets, which DisplayState
    // already holds, so nothing has to be brought up to date.
    private void updateCursorState() {
    }

    // Done on the open 40-cell function grid: inserts the highlighted cell's label, as a tap on it does.
    private void setOrderAndPlot(Graphics g) {
        columnIndex = selectedCell % 5;
        keyRow = selectedCell / 5;
        applyHighlightMap(selectedCell);
        if (cellHighlighted) {
            insertCalculatorKey(g);
        }
    }

    // Conversion entry: the prompt "from > to" on the first list row, an empty edit line under it
    // (drawResultLine writes the result on the row after) and the keypad to type the number.
    private void promptConversion(Graphics g, String from, String to) {
        int rowHeight = font.getHeight() + DisplayState.lineGap;
        g.setColor(0xffffff);
        g.fillRect(0, DisplayState.textY, getWidth(), getHeight() - font.getHeight() - DisplayState.textY);
        restoreFont(g);
        g.setColor(0);
        g.drawString(from + " > " + to, DisplayState.left, DisplayState.textY, Graphics.TOP | Graphics.LEFT);
        DisplayState.rowNum = 0;
        DisplayState.lineY = DisplayState.textY + rowHeight;
        DisplayState.rowStart[0] = DisplayState.left;
        DisplayState.cursorX = DisplayState.left;
        g.setColor(DisplayState.highlight);
        g.fillRect(DisplayState.left, DisplayState.lineY, getWidth(), font.getHeight());
        bottomY = getHeight() - 6 * DisplayState.smallFont.getHeight();
        numberKeysShown = true;
        KeypadRenderer.paintScreen(g);
    }

    // Draws the tapped grid cell (DisplayState.cursor, label currentLabel) back in its unpressed look.
    private void moveCursorAlt(Graphics g) {
        int cell = DisplayState.cursor;
        String label = currentLabel;
        if (label.lastIndexOf('(') > 0) {
            label = label.substring(0, label.lastIndexOf('('));
        }
        g.setFont(DisplayState.smallFont);
        g.setColor(0x7d9be3);
        g.fillRect(originX + cell % 5 * cellWidth + 1, gridTopY + cell / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
        g.setColor(0);
        g.drawString(label, originX + cell % 5 * cellWidth + cellWidth / 2 + 1, gridTopY + cell / 5 * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
    }

    // 3D input error screen: the input message in red under the heading, the user's lines below it.
    // The 3D path never rewrites source (parseSingleExpression and the test evaluations only read
    // it), so the lines are taken from source, where they still are.
    private void loadInputLine(Graphics g) {
        restoreFont(g);
        g.setColor(0xff0000);
        g.drawString(DisplayState.invalidNumberTexts[languageIndex], 2, DisplayState.topY, Graphics.TOP | Graphics.LEFT);
        DisplayState.topY += font.getHeight() + DisplayState.lineGap;
        DisplayState.textBottom = getHeight() - 2 * font.getHeight();
        startIndex = 1;
    }

    private void drawInputLine(Graphics g) {
        drawTextLines(g);
    }

    // After the two test substitutions of f(x,y): evaluates the built text once, so that a function
    // that does not parse sets the error flag (it never clears it).
    private void renderFrame(Graphics g) {
        if (!error) {
            evaluateCurrentLine(g);
        }
    }

    // The cursor went below textBottom: the rows are redrawn one row further down the text.
    private void paintAlternateLines(Graphics g) {
        drawRowsFrom(g, DisplayState.rowNum - (DisplayState.lineY - DisplayState.topY) / (font.getHeight() + DisplayState.lineGap) + 1, altMode);
    }

    // The cursor went above topY (form): the rows are redrawn from the previous row on.
    private void scrollScreenDown(Graphics g) {
        drawRowsFrom(g, DisplayState.rowNum - 1, false);
    }

    // The cursor went above topY (list): as scrollScreenDown, and the new top row is highlighted.
    private void paintPreviousLine(Graphics g) {
        drawRowsFrom(g, DisplayState.rowNum - 1, true);
        drawListRow(g, DisplayState.rowNum - 1, DisplayState.topY, DisplayState.highlight);
    }

    // Heading: the dark title bar and its font, for the white title text drawn at y 1.
    private void setHeadingFont(Graphics g) {
        drawTopBar(g);
        g.setFont(DisplayState.smallFont);
    }

    // List screen (language list, help text, conversion list): the title `text` in the title bar
    // at textY and the Back bar. The caller moves textY one row down for the first line.
    private void layoutLine(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        DisplayState.textY = 1;
        setHeadingFont(g);
        g.setColor(0xffffff);
        g.drawString(text, getWidth() / 2, DisplayState.textY, Graphics.TOP | Graphics.HCENTER);
        restoreFont(g);
        drawFooter(g);
    }

    // The numbered lines of source from textY, with the cursor on the first one, highlighted:
    // the layout the list moves (moveDownWithRedraw, moveUpWithRedraw) and parseInputNumber read.
    private void paintLine(Graphics g) {
        DisplayState.topY = DisplayState.textY;
        DisplayState.textBottom = getHeight() - 2 * font.getHeight() - DisplayState.lineGap;
        // A list has no grid: its text area reaches the bottom bar, so a tap on a row moves the cursor.
        gridTopY = gridBottomY;
        bottomY = gridBottomY;
        DisplayState.lineY = DisplayState.topY;
        DisplayState.rowNum = 0;
        DisplayState.cursorIndex = 0;
        DisplayState.cursorX = DisplayState.left;
        savedXs = new int[200];
        for (int i = 0; i < 200; i++) {
            DisplayState.rowStart[i] = DisplayState.left;
        }
        drawRowsFrom(g, 0, true);
        drawListRow(g, 0, DisplayState.lineY, DisplayState.highlight);
    }

    // Redraws the visible rows of the text from row `first` at topY: a list gets white rows numbered
    // from startLine, a form highlighted rows, and editMode its equation look.
    private void drawRowsFrom(Graphics g, int first, boolean list) {
        int rowHeight = font.getHeight() + DisplayState.lineGap;
        int lastRow = 0;
        for (int i = 0; DisplayState.source[i] != '\f'; i++) {
            if (DisplayState.source[i] == '\r') {
                lastRow++;
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());
        restoreFont(g);
        startIndex = findLineStart(first) + 1;
        for (int y = DisplayState.topY, row = first; y <= DisplayState.textBottom; y += rowHeight, row++) {
            g.setColor(list || editMode ? 0xffffff : DisplayState.highlight);
            g.fillRect(list ? 0 : DisplayState.left, y, getWidth(), font.getHeight());
            if (list && row <= lastRow) {
                g.setColor(0);
                g.drawString((row + startLine) + ".", 0, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (editMode) {
            drawEditableEquation(g);
        } else {
            drawTextLines(g);
        }
    }

    // Repaints list row `row` at y on the given background.
    private void drawListRow(Graphics g, int row, int y, int color) {
        g.setColor(color);
        g.fillRect(DisplayState.left, y, getWidth(), font.getHeight());
        g.setColor(0);
        g.setClip(DisplayState.left, y, getWidth(), font.getHeight());
        int x = DisplayState.rowStart[row];
        for (int i = findLineStart(row) + 1; DisplayState.source[i] != '\r' && DisplayState.source[i] != '\f'; i++) {
            g.drawChar(DisplayState.source[i], x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(DisplayState.source[i]);
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    // The code typed on the activation screen: the edit line's text between '\t' and '\f'.
    private String typedCode() {
        int end = 1;
        while (DisplayState.source[end] != '\f') {
            end++;
        }
        return new String(DisplayState.source, 1, end - 1);
    }

    // Leaves the code check once its message has stayed on screen for a moment.
    private void clearInputLater() {
        new Timer().schedule(new java.util.TimerTask() {
            public void run() {
                synchronized (GraphCanvas.this) {
                    clearInput();
                }
            }
        }, 1500);
    }

    // Graph input the program could not run: puts back the user's text that rebuildFunctionText
    // replaced, then shows the 3D input's error screen with the program's message (messageChars).
    private void showPlotError(Graphics g) {
        saveOrRestoreEntry(false);
        showPending = true;
        drawHeadingAndFooter(g);
        restoreFont(g);
        g.setColor(0xff0000);
        for (index = 0; messageChars[index] != '\n'; index++) {
        }
        g.drawString(new String(messageChars, 0, index), 2, DisplayState.topY, Graphics.TOP | Graphics.LEFT);
        DisplayState.topY += font.getHeight() + DisplayState.lineGap;
        DisplayState.textBottom = getHeight() - 2 * font.getHeight();
        startIndex = 1;
        drawTextLines(g);
    }

    // Copies the entry text into backupText (save) or back (restore); show() puts
    // backupText back on the entry screen when a graph hands control back.
    private void saveOrRestoreEntry(boolean save) {
        char[] from = save ? DisplayState.source : DisplayState.backupText;
        char[] to = save ? DisplayState.backupText : DisplayState.source;
        for (index = 0; from[index] != '\f'; index++) {
            to[index] = from[index];
        }
        to[index] = '\f';
    }

    // A list screen (help text, language list, conversion list) in place of the menu page: the
    // bottom bar's Up, Down and Done move along and choose its rows, Back leaves it. choose keeps
    // the list open for Done (menuOpen).
    private void showList(Graphics g, boolean choose) {
        firstMenuPageShown = false;
        secondMenuPageShown = false;
        thirdMenuPageShown = false;
        menuOpen = choose;
        DisplayState.highlight = 15790080;
        drawHelpScreen(g);
    }

    // The conversion list, one "from > to" row for each StringLoader row.
    private String conversionList() {
        String list = "\t";
        for (int row = 0; row < 8; row++) {
            list += (row == 0 ? "" : "\r") + StringLoader.lowerBound(row) + " > " + StringLoader.upperBound(row);
        }
        return list;
    }

    // The About screen; its BackToScreen button (editing) leaves it.
    private void showAbout(Graphics g) {
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawTopBar(g);
        drawAboutText(g);
        g.drawImage(TextInputMIDlet.BackToScreen, getWidth() - TextInputMIDlet.BackToScreen.getWidth(), getHeight() - TextInputMIDlet.BackToScreen.getHeight(), Graphics.TOP | Graphics.LEFT);
        editing = true;
    }

    // A tap on a menu page: on the open pop-up list it picks the tapped row, otherwise it moves
    // the page's highlight to the tapped cell, as the arrow keys do before Done.
    private void selectTapped(Graphics g) {
        if (scrollActive) {
            if (DisplayState.touchY >= baseY && DisplayState.touchY < baseY + visibleRows * font.getHeight()) {
                scrollPos = firstRow + (DisplayState.touchY - baseY) / font.getHeight();
            }
            selectedCell = savedCursor;
            return;
        }
        selectedCell = DisplayState.cursor;
        DisplayState.cursor = lineCount;
        if (firstMenuPageShown) {
            redrawFrameCells(g);
        } else if (secondMenuPageShown) {
            redrawNameCells(g);
        } else {
            redrawRangeCells(g);
        }
    }
}
