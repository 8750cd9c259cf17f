package unnamed;

import TouchMaths_V2.TextInputMIDlet;
import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphCanvas
        extends BaseCanvas
        implements CommandListener, Runnable {

    public Display display;
    public Timer timer;
    public Editor lineStore;
    public boolean inputMode = false;
    public static boolean cellLabelDrawn = false;
    public static boolean keyRepeat = false;
    public boolean dirty = false;
    public static Font font;
    public boolean busy = false;
    public boolean active = false;
    public boolean editing = false;
    public boolean graphVisible = false;
    public static int charIndex;
    public static boolean editing2 = false;
    public boolean useAlternateNames = false;
    /**
     * There are four slots, so parseNumber's index must be 0..3.
     */
    public static double[] coefficients = new double[4];
    public int parseIndex;
    public static boolean editing3 = false;
    public boolean dirty2 = false;
    public boolean bottomBar = false;
    public static boolean helpShown = false;
    public static boolean helpVisible = false;
    public static boolean editMode = false;
    public boolean dirty3 = false;
    public static boolean editorActive = false;
    public static int degree;
    public static boolean hasPlot = false;
    public boolean visible = true;
    public boolean pointerPressed = false;
    public boolean detailView = false;
    private boolean[] enabledFlags = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
    public boolean blinking = false;
    public boolean clearPending = false;
    public static boolean started = false;
    public static boolean animating = false;
    public static String currentLabel;
    public boolean confirmed = false;
    public boolean cellHighlighted = false;
    public boolean chartReady = false;
    public static boolean backPressed = false;
    private TextInputMIDlet midlet;
    public static String bufferBText;
    public static char[] bufferG;
    public int fieldIndex;
    public static boolean error;
    public static boolean resultPending;
    public static char separator;
    public char[] bufMain = new char[4000];
    public char[] bufUndo = new char[4000];
    public char[] bodyBuffer = new char[4000];
    public static char[] numberBuffer;
    private boolean cursorDrawn = false;
    public int leftMargin = 0;
    public static boolean labelShown;
    public static int cellWidth;
    public static int columnIndex;

    /**
     * Walks the equations in TextEditor.source from index 1, where '\r' ends a line and '\f' ends
     * the text, and builds three programs side by side. With v(n) standing for
     * TextEditor.variables[n], the line "2x S 3x=5" (S being the separator) gives
     * "\ra[v(L),v(1)]=2;a[v(L),v(2)]=3;" in bodyBuffer, "\rw[v(L),v(1)]=0;w[v(L),v(2)]=0;" in
     * bufMain and "b[v(L)]=5;" in bufUndo. Every coefficient must be followed by 'x', every x term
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
            while (TextEditor.source[pos] != '\r' && TextEditor.source[pos] != '\f') {
                if (TextEditor.source[pos] == 'x') {
                    while (TextEditor.source[pos] != separator && TextEditor.source[pos] != '=') {
                        pos++;
                    }
                    if (TextEditor.source[pos] == separator) {
                        // A run of several separators counts as one column step.
                        while (TextEditor.source[pos] == separator) {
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
                        bodyBuffer[charIndex] = TextEditor.variables[lineNo];
                        bufMain[mainPos] = TextEditor.variables[lineNo];
                        charIndex++;
                        mainPos++;
                        bodyBuffer[charIndex] = ',';
                        bufMain[mainPos] = ',';
                        charIndex++;
                        mainPos++;
                        bodyBuffer[charIndex] = TextEditor.variables[row];
                        bufMain[mainPos] = TextEditor.variables[row];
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
                        while (TextEditor.source[pos] != 'x') {
                            bodyBuffer[charIndex] = TextEditor.source[pos];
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
                    bufUndo[offset] = 'b';
                    offset++;
                    bufUndo[offset] = '[';
                    offset++;
                    bufUndo[offset] = TextEditor.variables[lineNo];
                    offset++;
                    bufUndo[offset] = ']';
                    offset++;
                    bufUndo[offset] = '=';
                    offset++;
                    while (TextEditor.source[pos] != '\r' && TextEditor.source[pos] != '\f') {
                        bufUndo[offset] = TextEditor.source[pos];
                        offset++;
                        pos++;
                    }
                    bufUndo[offset] = ';';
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
                bodyBuffer[charIndex] = TextEditor.variables[lineNo];
                bufMain[mainPos] = TextEditor.variables[lineNo];
                charIndex++;
                mainPos++;
                bodyBuffer[charIndex] = ',';
                bufMain[mainPos] = ',';
                charIndex++;
                mainPos++;
                bodyBuffer[charIndex] = TextEditor.variables[row];
                bufMain[mainPos] = TextEditor.variables[row];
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
                while (TextEditor.source[pos] != 'x') {
                    bodyBuffer[charIndex] = TextEditor.source[pos];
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
            if (TextEditor.source[pos] == '\f') {
                bufUndo[offset] = '\r';
                offset++;
                bufUndo[offset] = '\f';
                bodyBuffer[charIndex] = '\r';
                charIndex++;
                bodyBuffer[charIndex] = '\f';
                bufMain[mainPos] = '\r';
                mainPos++;
                bufMain[mainPos] = '\f';
                cellHighlighted = false;
            }
            if (TextEditor.source[pos] == '\r') {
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
        TextEditor.outputBuffer[0] = '\t';
        TextEditor.outputBuffer[1] = 'n';
        TextEditor.outputBuffer[2] = '=';
        TextEditor.outputBuffer[3] = TextEditor.variables[degree];
        TextEditor.outputBuffer[4] = '\r';
        for (pos = 5, charIndex = 0;
                bodyBuffer[charIndex] != '\f'; pos++, charIndex++) {
            TextEditor.outputBuffer[pos] = bodyBuffer[charIndex];
        }
        new ExpressionParser2();
        // Polynomial root solver script, appended after the coefficient lines
        String install = "\rmaxiter=40\rs0=0;p0=0;s=s0;p=p0\rif(a[n]=0){n=n-1}\rif(a[0]!=0){goto jmp}\rn=n-1\ri=1\rrepeat\ra[i-1]=a[i]\ri=i+1\runtil i>n\rjmp:\reps1=0.000001\reps2=0.01\rb[-2]=0;b[-1]=0\rc[-2]=0;c[-1]=0\rt1=eps1\rif(n=0){goto end}\rif(n=1){b[0]=a[1];b[1]=a[2];goto derzero}\rtest0:\ri=n\ret1:\rif(a[i]=0){if(i>1){x[i]=0;y[i]=0;n=n-1;goto et1}}\rdegtest:\rif(n>2){goto boucle}\rs2=-a[1]/a[0]\rp2=a[2]/a[0]\rgoto etiq2\rs=s0;p=p0\rboucle:\reps1=t1;niter=0\rif(a[n-2]=0){if(abs(s)+abs(p)=0){s=0.1;p=0.2}}\riter:\rniter=niter+1\rif(niter>maxiter){eps1=10*eps1;if(eps1>eps2){goto diverg};niter=1}\ri=0\rrepeat\rb[i]=a[i]+s*b[i-1]-p*b[i-2]\rc[i]=b[i]+s*c[i-1]-p*c[i-2]\ri=i+1\runtil i>n\rc[n-1]=c[n-1]-b[n-1]\rs1=b[n]*c[n-3]-b[n-1]*c[n-2]\rp1=b[n]*c[n-2]-b[n-1]*c[n-1]\rdelta=c[n-2]*c[n-2]-c[n-1]*c[n-3]\rs2=s+s1/delta\rp2=p+p1/delta\rif(abs(s2-s)<eps1){if(abs(p2-p)<eps1){goto etiq2}}\rs=s2;p=p2\rgoto iter\retiq2:\rdiscr=s2*s2/4-p2\rif(discr>0){goto solreel}\rif(discr=0){r=s2/2;x1=r;x2=r;y1=0;y2=0;goto sortie}\rcomplex:\rx1=s2/2;x2=s2/2\ry1=sqrt(-discr);y2=-y1\rgoto sortie\rsolreel:\rx1=s2/2+sign(s2)*sqrt(discr)\rx2=p2/x1\ry1=0;y2=0\rsortie:\rx[n]=x1;y[n]=y1\rx[n-1]=x2;y[n-1]=y2\rn=n-2\rif(n=1){goto derzero}\rif(n=0){goto end}\rsuite:\rk=0\rrepeat\ra[k]=b[k]\rk=k+1\runtil k>n\rgoto degtest\rderzero:\rif(b[0]=0){q=0}else{x1=-b[1]/b[0]}\rx[n]=x1;y[n]=0\rgoto end\rdiverg:\rno=<no solution>\rno:=\rend:\r\f";
        fieldIndex = install.length();
        install.getChars(0, fieldIndex, TextEditor.tempBuffer, 0);
        TextEditor.tempBuffer[fieldIndex] = '\n';
        // '\n' serves only as a sentinel here because the script never contains it.
        for (pos2 = 0; TextEditor.tempBuffer[pos2] != '\n'; pos2++, pos++) {
            TextEditor.outputBuffer[pos] = TextEditor.tempBuffer[pos2];
        }
        // The copy into source below stops before this '\n', so source ends on the script's '\f'.
        TextEditor.outputBuffer[pos] = '\n';
        // The previous source is kept in tempBuffer, terminated by '\f', before source is
        // overwritten.
        for (pos = 0; TextEditor.source[pos] != '\f'; pos++) {
            TextEditor.tempBuffer[pos] = TextEditor.source[pos];
        }
        TextEditor.tempBuffer[pos] = '\f';
        for (pos = 0; TextEditor.outputBuffer[pos] != '\n'; pos++) {
            TextEditor.source[pos] = TextEditor.outputBuffer[pos];
        }
        error = false;
        initBuffers(g);
    }

    private void restartDisplay(Graphics g) {
        for (pos = 0; TextEditor.source[pos] != '\f'; pos++) {
            TextEditor.tempBuffer[pos] = TextEditor.source[pos];
        }
        TextEditor.tempBuffer[pos] = '\f';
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
        TextEditor.quoted = false;
        error = false;
        modified = false;
        showPending = false;
        busy = false;
        backPressed = false;
        inputLocked = false;
        inputReady = false;
        dirty = false;
        running = false;
        paused = false;
        redrawNeeded = false;
        scrolling = false;
        dirty3 = false;
        bottomBar = false;
        dirty2 = false;
        clearPending = false;
        menuActive = false;
        menuActive = false;
        selectMode = false;
        editing2 = false;
        stepping = false;
        pendingRedraw = false;
        editorActive = false;
        editing3 = false;
        flagX = false;
        flagU = false;
        hasPlot = false;
        editMode = false;
        helpVisible = false;
        pending = false;
        confirmed = false;
        blinking = false;
        chartReady = false;
        hasPlot = false;
        waiting = false;
        stopped = false;
        dirtyFlag = false;
    }

    /**
     * Unlike clearFlags, this sets running and exactly one of visible, pointerPressed and
     * detailView, chosen by mode: 1, 2, or any other value.
     */
    private void resetView() {
        ready = false;
        TextEditor.quoted = false;
        error = false;
        modified = false;
        dirtyFlag = false;
        showPending = false;
        keyRepeat = false;
        busy = false;
        backPressed = false;
        inputLocked = false;
        inputReady = false;
        useAlternateNames = false;
        editing = false;
        dirty = false;
        running = true;
        labelShown = false;
        paused = false;
        redrawNeeded = false;
        scrolling = false;
        dirty3 = false;
        bottomBar = false;
        dirty2 = false;
        clearPending = false;
        menuActive = false;
        menuActive = false;
        selectMode = false;
        editing2 = false;
        stepping = false;
        pendingRedraw = false;
        editorActive = false;
        editing3 = false;
        flagX = false;
        flagU = false;
        hasPlot = false;
        editMode = false;
        helpVisible = false;
        pending = false;
        confirmed = false;
        blinking = false;
        chartReady = false;
        visible = false;
        pointerPressed = false;
        detailView = false;
        cellLabelDrawn = false;
        inputMode = false;
        waiting = false;
        if (mode == 1) {
            visible = true;
        } else if (mode == 2) {
            pointerPressed = true;
        } else {
            detailView = true;
        }
        selected = lastSelected;
        repaint();
    }

    public final void show() {
        display.setCurrent(this);
        showRequested = true;
        running = false;
        repaint();
    }

    private void flushRepaint() {
        graphVisible = true;
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the frame is on screen before
        // delay starts.
        serviceRepaints();
        delay();
    }

    private void drawInputLine2(Graphics g) {
        currentLabel = new String(TextEditor.labels[selected]);
        TextEditor.selection = selected;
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
            g.fillRect(0, TextEditor.top, getWidth(), font.getHeight() * 2 + 2);
            TextEditor.positions[TextEditor.row] = TextEditor.left;
            TextEditor.source[0] = '\t';
            TextEditor.source[1] = '\f';
            TextEditor.cursor = 0;
            TextEditor.cursorX = TextEditor.left;
            return;
        }
        fieldIndex = currentLabel.length();
        currentLabel.getChars(0, fieldIndex, bufferG, 0);
        // '\n' ends the copy loop, so a label must not contain '\n', and bufferG must hold the
        // label plus one char.
        bufferG[fieldIndex] = '\n';
        int newCursor = TextEditor.cursor;
        // Inserts the label after the character at the cursor. For example, with the cursor at 5
        // and the label "sin", 's', 'i', 'n' go to 6..8 and the old text from 6 onward moves up by
        // three. The cursor ends on 8, the last inserted character, and cursorX grows by the
        // label's pixel width.
        for (charIndex = 0, pos = 0; bufferG[pos] != '\n'; newCursor++, TextEditor.cursorX += font.charWidth(bufferG[pos]), charIndex++, pos++) {
            TextEditor.outputBuffer[charIndex] = bufferG[pos];
        }
        pos2 = TextEditor.cursor;
        pos2++;
        pos = pos2;
        for (; TextEditor.source[pos] != '\f'; charIndex++, pos++) {
            TextEditor.outputBuffer[charIndex] = TextEditor.source[pos];
        }
        TextEditor.outputBuffer[charIndex] = TextEditor.source[pos];
        for (pos = 0; TextEditor.outputBuffer[pos] != '\f'; pos2++, pos++) {
            TextEditor.source[pos2] = TextEditor.outputBuffer[pos];
        }
        TextEditor.source[pos2] = TextEditor.outputBuffer[pos];
        TextEditor.cursor = newCursor;
        // If the insertion runs past the right edge, the line's start position moves left by shift
        // and the line strip is cleared before it is redrawn.
        if (TextEditor.cursorX > getWidth()) {
            TextEditor.positions[TextEditor.row] -= shift;
            g.setColor(TextEditor.highlight);
            g.fillRect(TextEditor.left, TextEditor.top, getWidth(), font.getHeight());
        }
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
        offset = gridX + columnIndex * colWidth;
        g.drawLine(offset + 1, leftMargin + rowHeight * cellWidth + 1, offset + colWidth - 1, leftMargin + rowHeight * cellWidth + 1);
        g.drawLine(offset + 1, leftMargin + rowHeight * cellWidth + 1, offset + 1, leftMargin + rowHeight * cellWidth + rowHeight - 1);
    }

    private void drawCurrentLine(Graphics g) {
        g.setColor(TextEditor.highlight);
        g.fillRect(TextEditor.left, TextEditor.top, getWidth(), font.getHeight());
        charIndex = TextEditor.cursor;
        // Walks back to the start of the line, which is the preceding '\r', or the '\t' at index 0
        // for the first line.
        while (TextEditor.source[charIndex] != '\r' && TextEditor.source[charIndex] != '\t') {
            charIndex--;
        }
        charIndex++;
        g.setColor(0);
        g.setClip(TextEditor.left, TextEditor.top, getWidth(), font.getHeight());
        // After scrolling, positions[row] can lie left of TextEditor.left. The clip hides whatever
        // falls outside the strip.
        offset = TextEditor.positions[TextEditor.row];
        while (TextEditor.source[charIndex] != '\r' && TextEditor.source[charIndex] != '\f') {
            g.drawChar(TextEditor.source[charIndex], offset, TextEditor.top, Graphics.TOP | Graphics.LEFT);
            offset += font.charWidth(TextEditor.source[charIndex]);
            if (charIndex == TextEditor.cursor) {
                // cursorX ends up as the right edge of the cursor character.
                TextEditor.cursorX = offset;
            }
            charIndex++;
        }
        // The full-screen clip is restored so later drawing is not confined to this line.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawFrame(Graphics g) {
        // enabledFlags has 30 entries, so selected must stay within 0..29.
        cellHighlighted = enabledFlags[selected];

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
                SurfacePlotCanvas canvas = new SurfacePlotCanvas(midlet);
                canvas.redraw();
                drawHourglass(g);
            }
        } else {
            rebuildFunctionText(g);
            if (error) {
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
     * If parsing fails, an empty line included, it returns false and leaves coefficients and
     * parseIndex unchanged. On success parseIndex points at the first char of the next line, or at
     * '\f' on the last line.
     */
    private boolean parseNumber(int pos, int index) {
        numText = "";
        while (TextEditor.source[pos] != '\r' && TextEditor.source[pos] != '\f') {
            numText = new StringBuffer().append(numText).append(TextEditor.source[pos]).toString();
            pos++;
        }
        try {
            numValue = Double.parseDouble(numText);
        } catch (NumberFormatException e) {
            return false;
        }
        if (TextEditor.source[pos] == '\r') {
            pos++;
        }
        parseIndex = pos;
        coefficients[index] = numValue;
        return true;
    }

    /**
     * numText is both input and output. It is appended to prefix to form the expression, then
     * replaced by the result read from bufferBText up to its '\n'. The value text goes into
     * numberBuffer, terminated by '\r'.
     */
    private void solveExpression(String prefix) {
        int length = TextEditor.valueText.length();
        TextEditor.valueText.getChars(0, length, numberBuffer, 0);
        numberBuffer[length] = '\r';
        String fullExpr = new StringBuffer().append("").append(prefix).toString();
        fullExpr = new StringBuffer().append(fullExpr).append(numText).toString();
        length = fullExpr.length();
        fullExpr.getChars(0, length, TextEditor.exprBuffer, 0);
        TextEditor.exprBuffer[length] = '\n';
        lineStore = new Editor(this);
        lineStore.buildEquation();
        numText = "";
        for (int i = 0; bufferBText.charAt(i) != '\n'; i++) {
            numText = new StringBuffer().append(numText).append(bufferBText.charAt(i)).toString();
        }
    }

    /**
     * solveExpression overwrites numText, so the "f(y)=" call works on the text that the "f(x)="
     * call produced.
     */
    public final void showValues(double x, double y) {
        String[] labels = {"f(x)=", "f(y)="};
        error = false;
        TextEditor.valueText = Double.toString(x);
        solveExpression(labels[0]);
        TextEditor.valueText = Double.toString(y);
        solveExpression(labels[1]);
    }
}
