package unnamed;

import TouchMaths_V2.TextInputMIDlet;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen state machine for the calculator. Each paint() call serves the first pending flag in the
 * order checked below and usually returns, so the order of the checks sets the priority. Other
 * flags wait for a later repaint. Many flags are static and shared by every instance.
 */
public final class GraphCanvas extends BaseCanvas implements CommandListener, Runnable {
    public Display display;
    public Thread thread;
    public Evaluator evaluator;
    public static boolean highlightDrawn = false;
    public static int count = 0;
    public static int count1 = 0;
    public boolean drawKeypad = false;
    public static boolean cellHighlighted = false;
    public static boolean pendingMenuCheck = false;
    public static boolean pendingCodeCheck = false;
    public int arrowX;
    public char pressedKey = 'X';
    public static Font smallBoldFont;
    public static int itemIndex = 0;
    public boolean firstTimeMode = true;
    public boolean infoScreen = false;
    public boolean activated = false;
    public boolean waiting = false;
    public boolean keyPressed = false;
    public static boolean functionMenuShown = false;
    public boolean detailRequested = false;
    public int pointCount;
    public String ext = "function";
    public static String GraphMode = "Radian";
    public double xIncrement;
    public boolean shiftLabels = false;
    public static boolean inputStarted = false;
    public boolean thirdScreenReady = false;
    public boolean secondScreenReady = false;
    public static int scanPos;
    public static boolean evaluationDone = false;
    public static boolean firstLine = false;
    public static boolean altMode = false;
    public static boolean listShown = false;
    public boolean mainScreenReady = false;
    public static boolean detailShown = false;
    public boolean mainScreen = true;
    public boolean secondScreen = false;
    public boolean thirdScreen = false;
    /**
     * One flag per function grid cell: 30 entries, which is six rows of five. Globals.selected and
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
    public double[] yValues;
    public double[] xValues;
    /**
     * Upper bound for the loop in clearCells, so Globals.cells needs at least this many entries.
     */
    public int bufferSize = 5000000;
    public boolean functionSelectionMoved = false;
    public static String keyLabel;
    public boolean redrawResult = false;
    public boolean tempFlag = false;
    public double xStart;
    public int pointIndex;
    public boolean skipPaint = false;
    public boolean startEvaluation = false;
    public boolean refreshInput = false;
    public static boolean refreshAll = false;
    public static double result;
    public static boolean dialogOpen;
    private TextInputMIDlet midlet;
    private short lineCount;
    public static char[] inputChars;
    public static String valueText;
    public int valueLength;
    public static boolean editing;
    public static boolean evaluating;
    public static char[] valueChars;
    public boolean modified = false;
    private boolean cursorVisible = false;
    public boolean refreshRequested = false;
    public int contentHeight;
    public int gridTop = 0;
    public static int labelY;
    public static boolean keypadMode;

    // Evaluates the function at the current x value and stores the result
    private void evaluatePoint(Graphics graphics) {
        valueText = Double.toString(xStart + xIncrement * pointIndex);
        valueLength = valueText.length();
        // The x text is copied into valueChars and followed by '\r', so valueChars must hold
        // valueLength + 1 chars.
        valueText.getChars(0, valueLength, valueChars, 0);
        valueChars[valueLength] = '\r';
        evaluator = new Evaluator(this);
        evaluator.evaluate();
        drawProgress(graphics);
        // pointIndex runs from 0 to pointCount inclusive. The final pass at pointCount is
        // evaluated and drawn but not stored. For example, pointCount 4 gives five passes and four
        // stored values.
        if (pointIndex < pointCount) {
            yValues[pointIndex] = result;
        }
        if (!silentEval) {
            drawPoint(graphics);
        }
        pointIndex++;
        // The plot ends only after the pass where pointIndex == pointCount, and then the plotReady
        // branch of paint takes over.
        if (pointIndex > pointCount) {
            evaluationDone = true;
            evaluating = false;
            plotReady = true;
        }
        // Cancel is checked after the point is stored and drawn, so a cancelled run still keeps
        // the current point.
        if (cancelled) {
            evaluating = false;
            evaluationCancelled = true;
        }
    }

    // Evaluates the next '\r'-terminated line of the expression buffer
    private void evaluateNextLine(Graphics graphics) {
        if (!evaluationDone && !cancelled) {
            if (firstLine) {
                firstLine = false;
                evaluator = new Evaluator(this);
                evaluator.evaluateNext(graphics, smallBoldFont);
                return;
            }
            scanPos = scanPos;
            // The scan has no bound check, so Globals.expression must contain '\f' at or after
            // scanPos.
            while (Globals.expression[scanPos] != '\f' && Globals.expression[scanPos] != '\r') {
                scanPos++;
            }
            if (Globals.expression[scanPos] == '\r') {
                scanPos++;
                evaluator = new Evaluator(this);
                evaluator.evaluateNext(graphics, smallBoldFont);
                return;
            }
            // Reaching '\f' means every line has been evaluated.
            evaluationDone = true;
            evaluating = false;
            evaluationFinished = true;
            return;
        }
        // Reached only when evaluation was already done or cancelled on entry. A cancel drops the
        // thread and leaves evaluationFinished false.
        evaluating = false;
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
            evaluating = false;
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
        lineCount = (short) (getHeight() / smallBoldFont.getHeight());
        Globals.viewHeight = (lineCount - 2) * smallBoldFont.getHeight();
        contentHeight = getHeight() - 2 * smallBoldFont.getHeight();
        drawTitle(graphics);
        drawSoftKeys(graphics);
        drawMainMenu(graphics);
        mainScreenReady = true;
    }

    private void initThirdScreen(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        lineCount = (short) (getHeight() / smallBoldFont.getHeight());
        Globals.viewHeight = (lineCount - 2) * smallBoldFont.getHeight();
        contentHeight = getHeight() - 2 * smallBoldFont.getHeight();
        drawTitle(graphics);
        drawSoftKeys(graphics);
        drawThirdMenu(graphics);
        thirdScreenReady = true;
    }

    private void initSecondScreen(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        lineCount = (short) (getHeight() / smallBoldFont.getHeight());
        Globals.viewHeight = (lineCount - 2) * smallBoldFont.getHeight();
        contentHeight = getHeight() - 2 * smallBoldFont.getHeight();
        drawTitle(graphics);
        drawSoftKeys(graphics);
        drawSecondMenu(graphics);
        secondScreenReady = true;
    }

    private void clearCells() {
        if (!GraphMode.equals(ext)) {
            index = 0;
            while (index < bufferSize) {
                Globals.cells[index] = Defaults.emptyCell;
                index++;
            }
            index = Integer.parseInt(Globals.resultText);
        }
    }

    // Opens the menu entry that is currently selected
    private void openMenuItem() {
        mainScreen = false;
        mainScreenReady = false;
        activeMenu = selectedCell;
        // 15790080 is 0xF0F000 as an RGB int.
        Globals.cursorColor = 15790080;
        if (selectedCell == 0) {
            resetInput();
            openFunctionMenu = true;
        } else if (selectedCell == 1) {
            resetInput();
            Globals.inputMode = 2;
            inputStep = 1;
            startEvaluation = true;
        } else if (selectedCell == 2) {
            resetInput();
            Globals.inputMode = 2;
            inputStep = 1;
            openSummary = true;
        } else if (selectedCell == 3) {
            resetInput();
            Globals.inputMode = 2;
            inputStep = 1;
            openSilentInput = true;
        } else if (selectedCell == 4) {
            resetInput();
            openDetails = true;
        } else if (selectedCell == 5) {
            resetInput();
            openList = true;
        }
        repaint();
    }

    public final void paint(Graphics graphics) {
        // smallBoldFont is the default font here, and branches that switch to smallFont set it
        // back before returning.
        graphics.setFont(smallBoldFont);
        // Key feedback takes priority over everything else. It only draws the pressed highlight
        // and returns, and all other flags wait for the next repaint.
        if (keyPressed) {
            keyPressed = false;
            switch (pressedKey) {
                case 'B':
                    drawHighlighted(graphics, TextInputMIDlet.BackToScreen, 0, getHeight() - TextInputMIDlet.BackToScreen.getHeight(),
                            16711935);
                    pressedKey = 'W';
                    return;
                case 'C':
                    drawHighlighted(graphics, TextInputMIDlet.Clear, getWidth() - TextInputMIDlet.Clear.getWidth(),
                            getHeight() - TextInputMIDlet.Clear.getHeight(), 16711935);
                    pressedKey = 'W';
                    return;
                case 'F':
                    drawHighlighted(graphics, TextInputMIDlet.Done, (getWidth() - TextInputMIDlet.Done.getWidth()) / 2,
                            getHeight() - TextInputMIDlet.Done.getHeight(), 16711935);
                    pressedKey = 'W';
                    return;
                case 'L':
                    drawHighlighted(graphics, TextInputMIDlet.ArrowL, arrowX, getHeight() - TextInputMIDlet.ArrowL.getHeight(), 16711935);
                    pressedKey = 'W';
                    return;
                case 'R':
                    drawHighlighted(graphics, TextInputMIDlet.ArrowR, arrowX, getHeight() - TextInputMIDlet.ArrowR.getHeight(), 16711935);
                    pressedKey = 'W';
                    return;
                case 'z':
                    graphics.setColor(3355596);
                    graphics.fillRect(textX, labelY + 1, Globals.smallFont.stringWidth(keyLabel), Globals.smallFont.getHeight() - 2);
                    graphics.setColor(16777215);
                    graphics.drawString(keyLabel, textX, labelY + 1, 20);
                    pressedKey = 'W';
                    return;
                default:
                    // Grid cells are five per row: column = selected % 5 and row = selected / 5,
                    // so 7 is column 2, row 1. The rectangle is inset by 1 px so the grid lines
                    // survive. Anchor 17 is TOP|HCENTER and 20 is TOP|LEFT.
                    if (!cellHighlighted && !keypadMode) {
                        graphics.setFont(Globals.smallFont);
                        graphics.setColor(3355596);
                        graphics.fillRect(gridLeft + Globals.selected % 5 * cellWidth + 1, gridTop + Globals.selected / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
                        graphics.setColor(16777215);
                        graphics.drawString(keyLabel, gridLeft + Globals.selected % 5 * cellWidth + cellWidth / 2 + 1, gridTop + Globals.selected / 5 * cellHeight + 1 + 2, 17);
                        // The cell highlight is drawn only once until cellHighlighted is cleared.
                        // After that, key presses go to the keypad highlight.
                        cellHighlighted = true;
                        graphics.setFont(smallBoldFont);
                        return;
                    }
                    graphics.setColor(3355596);
                    Keypad.drawPressed(graphics);
                    highlightDrawn = true;
                    return;
            }
        }
        if (infoScreen) {
            menuActive = false;
            dragging = false;
            drawInfo(graphics);
            return;
        }
        // startup is cleared before the check, so the startup branch runs at most once.
        if (startup) {
            startup = false;
            if (checkStartup(graphics)) {
                Globals.platform = System.getProperty("microedition.platform");
                Settings.store(Globals.settings);
                activated = true;
                showMessage(graphics, successMessage());
                delay();
            }
            return;
        }
        if (evaluating) {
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
            evaluating = false;
            // Drop the points whose value is not a number
            int validCount = 0;
            xValues = new double[pointCount];
            index = 0;
            while (index < pointCount) {
                if (!Double.isNaN(yValues[index])) {
                    yValues[validCount] = yValues[index];
                    xValues[validCount] = xStart + xIncrement * index;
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
            new ResultTable();
            TextInputMIDlet midlet = this.midlet;
            getWidth();
            ResultTable.show(midlet, xValues, yValues);
            return;
        }
        if (evaluationCancelled) {
            evaluating = false;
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
            drawInput(graphics);
            return;
        }
        if (evaluationFinished) {
            thread = null;
            evaluating = false;
            evaluationFinished = false;
            // Without a pending menu or code check, a finished evaluation is treated as a rejected
            // code.
            if (!pendingCodeCheck && !pendingMenuCheck) {
                codeRejected = true;
                drawCodePrompt(graphics);
                drawCodeError(graphics);
                return;
            }
            readInput();
            if (skipCodeCheck) {
                pendingCodeCheck = false;
                clearInput();
                return;
            }
            // The result text starts at inputChars[2] and ends at the first '\n'. That text must
            // be a number that Double.parseDouble accepts.
            index = 2;
            text = "";
            while (inputChars[index] != '\n') {
                text = new StringBuffer().append(text).append(inputChars[index]).toString();
                index++;
            }
            Globals.resultText = text;
            result = Double.parseDouble(text);
            // The comparison is exact double equality. A menu code that does not match falls
            // through to the unlock-code comparison below.
            if (pendingMenuCheck) {
                pendingMenuCheck = false;
                if (result == Double.parseDouble(Globals.menuCode)) {
                    openMenuItem();
                    return;
                }
            }
            // result must equal this integer exactly. When the stored code is not an integer, the
            // constant below is compared instead.
            try {
                index = Integer.parseInt(Globals.unlockCode);
            } catch (NumberFormatException e) {
                index = 35;
            }
            if (result == index) {
                Globals.platform = System.getProperty("microedition.platform");
                Settings.store(Globals.settings);
                activated = true;
                showMessage(graphics, successMessage());
                delay();
            } else {
                showMessage(graphics, failureMessage());
                delay();
            }
            pendingCodeCheck = false;
            clearInput();
            // Cells are cleared only after a successful activation. delay() has overwritten index
            // by this point, and clearCells resets it.
            if (activated) {
                clearCells();
            }
            return;
        }
        if (restoreExpression) {
            evaluating = false;
            drawInputScreen(graphics);
            drawExpression(graphics);
            index = 0;
            // Copies up to the '\f' terminator and then writes the terminator itself.
            // savedExpression must contain '\f'.
            while (Globals.savedExpression[index] != '\f') {
                Globals.expression[index] = Globals.savedExpression[index];
                index++;
            }
            Globals.expression[index] = '\f';
            drawEditor(graphics);
            restoreExpression = false;
            return;
        }
        if (startEvaluation) {
            startEvaluation = false;
            plotting = true;
            functionGrid = false;
            inputStarted = true;
            secondScreen = false;
            drawInputScreen(graphics);
            return;
        }
        if (drawKeypad) {
            drawKeypad = false;
            Keypad.draw(graphics);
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
            inputStarted = true;
            summaryMode = true;
            functionGrid = false;
            drawSummaryScreen(graphics);
            return;
        }
        if (openSilentInput) {
            openSilentInput = false;
            inputStarted = true;
            silentEval = true;
            functionGrid = false;
            drawSilentInputScreen(graphics);
            return;
        }
        if (openDetails) {
            // itemIndex must be valid for both Globals.titles and Globals.descriptions.
            text = Globals.titles[itemIndex];
            subText = Globals.descriptions[itemIndex];
            drawDetails(graphics);
            openDetails = false;
            detailShown = true;
            return;
        }
        if (mainScreen) {
            menuActive = true;
            // The first visit does a full init, and Settings.load() runs once per canvas. Later
            // visits only redraw the menu.
            if (mainScreenReady) {
                redrawMainMenu(graphics);
                return;
            }
            if (firstTimeMode) {
                firstTimeMode = false;
                Settings.load();
            }
            initMainScreen(graphics);
            return;
        }
        if (secondScreen) {
            menuActive = true;
            if (secondScreenReady) {
                redrawSecondMenu(graphics);
                return;
            }
            initSecondScreen(graphics);
            return;
        }
        if (thirdScreen) {
            menuActive = true;
            if (thirdScreenReady) {
                redrawThirdMenu(graphics);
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
            functionMenuShown = true;
            drawFunctionMenuFrame(graphics);
            extraGrid = false;
            drawExtraGrid(graphics);
            return;
        }
        if (functionGrid) {
            if (cursorVisible) {
                graphics.setColor(Globals.cursorColor);
                graphics.drawLine(Globals.cursorX - 1, Globals.cursorY, Globals.cursorX - 1, Globals.cursorY + smallBoldFont.getHeight() - 2);
                cursorVisible = false;
            }
            updateFunctionSelection(graphics);
        }
        if (extraGrid) {
            if (cursorVisible) {
                graphics.setColor(Globals.cursorColor);
                graphics.drawLine(Globals.cursorX - 1, Globals.cursorY, Globals.cursorX - 1, Globals.cursorY + smallBoldFont.getHeight() - 2);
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
            drawInput(graphics);
        } else {
            if (refreshRequested) {
                clearScreen(graphics);
                refreshRequested = false;
            }
            if (refreshInput) {
                drawInput(graphics);
            }
            if (refreshAll) {
                drawInput(graphics);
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
        graphics.setFont(Globals.smallFont);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(gridLeft + selectedCell % 5 * cellWidth + 1, gridTop + selectedCell / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
        graphics.setColor(16711680);
        tempFlag = functionEnabled[Globals.selected];
        if (tempFlag) {
            graphics.setColor(255, 255, 255);
        }
        String newLabel;
        if (shiftLabels) {
            newLabel = new String(Globals.shiftLabels[Globals.selected]);
        } else {
            newLabel = new String(Globals.labels[Globals.selected]);
        }
        // 40 is '(' in ASCII, and labels are cut at their last '(', so "sin(" shows as "sin". A
        // '(' at position 0 is kept.
        if (newLabel.lastIndexOf(40) > 0) {
            newLabel = newLabel.substring(0, newLabel.lastIndexOf(40));
        }
        graphics.drawString(newLabel, gridLeft + Globals.selected % 5 * cellWidth + cellWidth / 2 + 1, gridTop + Globals.selected / 5 * cellHeight + 1 + 2, 17);
        graphics.setColor(16711680);
        tempFlag = functionEnabled[selectedCell];
        if (tempFlag) {
            graphics.setColor(0, 0, 0);
        }
        String oldLabel;
        if (shiftLabels) {
            oldLabel = new String(Globals.shiftLabels[selectedCell]);
        } else {
            oldLabel = new String(Globals.labels[selectedCell]);
        }
        if (oldLabel.lastIndexOf(40) > 0) {
            oldLabel = oldLabel.substring(0, oldLabel.lastIndexOf(40));
        }
        graphics.drawString(oldLabel, gridLeft + selectedCell % 5 * cellWidth + cellWidth / 2 + 1, gridTop + selectedCell / 5 * cellHeight + 1 + 2, 17);
        restoreFont(graphics);
    }

    private static void restoreFont(Graphics graphics) {
        graphics.setFont(smallBoldFont);
    }

    /**
     * Same as moveFunctionSelection but for the extra grid, which has no shift labels.
     */
    private void moveExtraSelection(Graphics graphics) {
        graphics.setFont(Globals.smallFont);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(gridLeft + selectedCell % 5 * cellWidth + 1, gridTop + selectedCell / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
        graphics.setColor(16711680);
        tempFlag = extraEnabled[Globals.selected];
        if (tempFlag) {
            graphics.setColor(255, 255, 255);
        }
        String newLabel;
        if ((newLabel = new String(Globals.extraLabels[Globals.selected])).lastIndexOf(40) > 0) {
            newLabel = newLabel.substring(0, newLabel.lastIndexOf(40));
        }
        graphics.drawString(newLabel, gridLeft + Globals.selected % 5 * cellWidth + cellWidth / 2 + 1, gridTop + Globals.selected / 5 * cellHeight + 1 + 2, 17);
        graphics.setColor(16711680);
        tempFlag = extraEnabled[selectedCell];
        if (tempFlag) {
            graphics.setColor(0, 0, 0);
        }
        String oldLabel;
        if ((oldLabel = new String(Globals.extraLabels[selectedCell])).lastIndexOf(40) > 0) {
            oldLabel = oldLabel.substring(0, oldLabel.lastIndexOf(40));
        }
        graphics.drawString(oldLabel, gridLeft + selectedCell % 5 * cellWidth + cellWidth / 2 + 1, gridTop + selectedCell / 5 * cellHeight + 1 + 2, 17);
        restoreFont(graphics);
    }

    /**
     * Repaints the old cell with the 8231907 fill, draws the new label and then the old label, and
     * finally makes the new cell current. If both are the same cell, the second draw wins.
     */
    private void updateFunctionSelection(Graphics graphics) {
        graphics.setColor(8231907);
        graphics.fillRect(gridLeft + selectedCell % 5 * cellWidth + 1, gridTop + selectedCell / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
        graphics.setColor(16711680);
        tempFlag = functionEnabled[Globals.selected];
        if (tempFlag) {
            graphics.setColor(255, 255, 255);
        }
        String newLabel;
        if (shiftLabels) {
            newLabel = new String(Globals.shiftLabels[Globals.selected]);
        } else {
            newLabel = new String(Globals.labels[Globals.selected]);
        }
        if (newLabel.lastIndexOf(40) > 0) {
            newLabel = newLabel.substring(0, newLabel.lastIndexOf(40));
        }
        graphics.drawString(newLabel, gridLeft + Globals.selected % 5 * cellWidth + cellWidth / 2 + 1, gridTop + Globals.selected / 5 * cellHeight + 1 + 2, 17);
        graphics.setColor(16711680);
        tempFlag = functionEnabled[selectedCell];
        if (tempFlag) {
            graphics.setColor(0, 0, 0);
        }
        String oldLabel;
        if (shiftLabels) {
            oldLabel = new String(Globals.shiftLabels[selectedCell]);
        } else {
            oldLabel = new String(Globals.labels[selectedCell]);
        }
        if (oldLabel.lastIndexOf(40) > 0) {
            oldLabel = oldLabel.substring(0, oldLabel.lastIndexOf(40));
        }
        graphics.drawString(oldLabel, gridLeft + selectedCell % 5 * cellWidth + cellWidth / 2 + 1, gridTop + selectedCell / 5 * cellHeight + 1 + 2, 17);
        selectedCell = Globals.selected;
    }

    /**
     * Extra-grid counterpart of updateFunctionSelection. It switches to smallFont and restores
     * smallBoldFont at the end.
     */
    private void updateExtraSelection(Graphics graphics) {
        graphics.setFont(Globals.smallFont);
        graphics.setColor(8231907);
        graphics.fillRect(gridLeft + selectedCell % 5 * cellWidth + 1, gridTop + selectedCell / 5 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
        graphics.setColor(16711680);
        tempFlag = extraEnabled[Globals.selected];
        if (tempFlag) {
            graphics.setColor(255, 255, 255);
        }
        String newLabel;
        if ((newLabel = new String(Globals.extraLabels[Globals.selected])).lastIndexOf(40) > 0) {
            newLabel = newLabel.substring(0, newLabel.lastIndexOf(40));
        }
        graphics.drawString(newLabel, gridLeft + Globals.selected % 5 * cellWidth + cellWidth / 2 + 1, gridTop + Globals.selected / 5 * cellHeight + 1 + 2, 17);
        graphics.setColor(16711680);
        tempFlag = extraEnabled[selectedCell];
        if (tempFlag) {
            graphics.setColor(0, 0, 0);
        }
        String oldLabel;
        if ((oldLabel = new String(Globals.extraLabels[selectedCell])).lastIndexOf(40) > 0) {
            oldLabel = oldLabel.substring(0, oldLabel.lastIndexOf(40));
        }
        graphics.drawString(oldLabel, gridLeft + selectedCell % 5 * cellWidth + cellWidth / 2 + 1, gridTop + selectedCell / 5 * cellHeight + 1 + 2, 17);
        selectedCell = Globals.selected;
        graphics.setFont(smallBoldFont);
    }

    // Shortens the text with "..." when it is wider than a cell
    private String fitText(String source) {
        textX = 0;
        tempFlag = true;
        int charIndex = 0;
        while (charIndex < source.length() & tempFlag) {
            textX += smallBoldFont.charWidth(source.charAt(charIndex));
            if (textX > cellWidth) {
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
}
