package unnamed;

import TouchMaths_V2.TextInputMIDlet;

import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Touch-driven keypad and editor canvas. Much of its state is static, so all instances share it.
 */
public final class GraphCanvas extends BaseCanvas implements CommandListener,Runnable
{
    public Display display;
    public static  boolean ready2 = false;
    public static int activeMode = 0;
    public static int pageIndex = 0;
    public static boolean cellLabelDrawn = false;
    public int arrowX;
    public boolean dirty = false;
    public static Font font;
    public static int columnIndex2 = 0;
    public boolean busy = false;
    public boolean editing = false;
    public int lineCount;
    public static int charIndex;
    public int scrollOffset = 0;
    /**
     * Set to a letter for the control just pressed ('B', 'C', 'F', 'R', 'L', 'z') before
     * flushRepaint.
     */
    public char decimalSeparator = 'X';
    public static boolean editing2 = false;
    public boolean drawTrigger = false;
    public static String angleUnit = "Radian";
    public boolean bottomBar = false;
    public static boolean helpVisible = false;
    public static boolean editMode = false;
    public static double[] coefficients2 = new double[10];
    public static boolean editorActive = false;
    public static boolean hasPlot = false;
    public boolean visible = true;
    public boolean pointerPressed = false;
    public boolean detailView = false;
    private boolean[] enabledCommands =
                    {
                        true, true, true, true, true, true
                    };
    /**
     * keyMap and enabledFlags have 30 entries each, so applyKeyMap accepts indices 0-29 only.
     */
    private boolean keyMap[] =
                    {
                        true, true, false, false, false, true, true, true, true, false, false, true, false, true, false, false,
                        false, false, false, true, true, true, true, true, true, true, true, true, true, true
                    };
    private boolean enabledFlags[] =
                    {
                        true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                        true, true, true, true, true, true, true, true, true, true, true, true, true, true
                    };
    /**
     * keyHighlight and cellActive have 40 entries each, so applyHighlightMap accepts indices 0-39
     * only.
     */
    private boolean keyHighlight[] =
                    {
                        true, true, false, false, false, true, true, true, true, false, false, true, false, true, false, false,
                        false, false, false, false, false, false, true, false, true, true, true, true, false, false, true, true,
                        true, true, true, true, true, true, true, true
                    };
    private boolean cellActive[] =
                    {
                        true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                        true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                        true, true, true, true, true, true, true, true
                    };
    public String inputText;
    public String lastTitle;
    public static String currentLabel;
    public int leftMargin2;
    public double zoom;
    public boolean cellHighlighted = false;
    public boolean reportErrors = false;
    public static boolean backPressed = false;
    public static double parsedValue;
    private TextInputMIDlet midlet;
    public static String bufferAText;
    public static String bufferFText;
    public static char[] bufferG;
    public static String bufferGText;
    public int fieldIndex;
    public static boolean redrawNeeded;
    public static boolean textInputActive;
    public int caretIndex;
    private boolean cursorDrawn = false;
    public int bottomLimit = 0;
    public int leftMargin = 0;
    public int marginTop = 0;
    public static int bottomY;
    public static int lastOp;
    public static int screenMode;
    public static int keyColumnWidth;
    public static int retries;
    public static boolean needsLayout;
    public static boolean labelShown;
    public static int frameTicks;
    public static int cellWidth;
    public static int columnIndex;
    /**
     * Passed to every expression evaluation.
     */
    public Hashtable cache = new Hashtable();

    // Draws the message in a framed box centred horizontally in the lower half of the screen
    private void drawMessageBox(Graphics g, String message)
    {
        g.setColor(0xd3dcff);
        // The box sits at half height and is exactly as wide as the text, with no padding; for
        // width 240 and text width 100, x is 70.
        g.fillRect((getWidth() - font.stringWidth(message)) / 2, getHeight() / 2, font.stringWidth(message), font.getHeight());
        g.setColor(255);
        g.drawRect((getWidth() - font.stringWidth(message)) / 2, getHeight() / 2, font.stringWidth(message), font.getHeight());
        g.setColor(255);
        // Anchor 20 is TOP|LEFT, and colour 255 is pure blue.
        g.drawString(message, (getWidth() - font.stringWidth(message)) / 2, getHeight() / 2, 20);
    }

    public final synchronized void pointerPressed(int x,int y)
    {
        PlotState.touchX=x;
        PlotState.touchY=y;

        // While text input is active, only a tap in the right-hand strip as wide as the cancel
        // image sets the dismiss flags. Every other tap is dropped.
        if (textInputActive)
        {
            if (PlotState.touchX >= getWidth() - TextInputMIDlet.cancel.getWidth())
            {
                motionstep = true;
                dismissPending = true;
            }
            return;
        }
        // The handlers below draw into a Graphics, so here the touch is only flagged and a repaint
        // is requested.
        drawTrigger = true;
        repaint();
    }
    private boolean tryCellTap(Graphics g)
    {
        // The Y bounds are exclusive and the left X bound is inclusive. There is no right bound.
        if (PlotState.touchY > PlotState.menuTop && PlotState.touchY < PlotState.menuBottom && PlotState.touchX >= PlotState.menuLeft)
        {
            leftMargin2 = lineLength(PlotState.lineIndex);
            cellIndexes[PlotState.cellSlot] = leftMargin2;
            // The cursor is toggled off before the text is repainted.
            if (cursorDrawn)
            {
                toggleCursor(g);
            }
            KeypadRenderer.paintScrollingText(g);
            return true;
        }
        return false;
    }

    private void selectCellFromTouch(Graphics g)
    {
        // The keypad has 11 columns, or 5 while the label screen is shown.
        int cellCol=0, cellRow=0, numCols = 11;
        if (labelShown)
        {
            numCols = 5;
        }

        cellHighlighted = true;
        rowIndex = 1;
        // Rows are scanned top down from lastOp in steps of retries, and the first row whose lower
        // edge lies past the touch wins. The & evaluates both sides, but neither side has effects.
        while (cellHighlighted & rowIndex <= 15)
        {
            if (PlotState.touchY < lastOp + retries * rowIndex)
            {
                cellCol = rowIndex;
                colIndex = 1;

                boolean flag1 = true;
                while ((flag1 & colIndex <= 15))
                {
                    if (PlotState.touchX <= frameTicks + keyColumnWidth * colIndex)
                    {
                        flag1 = false;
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
        setRange(g, cellRow, cellCol);
    }

    private static boolean inTouchBand()
    {
        if (PlotState.touchY >= bottomY && PlotState.touchY <= screenMode)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void handleTouch(Graphics g)
    {
        int cellCol=0, cellRow=0, numCols = 5;
        // While the keypad is drawn, every touch inside the band is consumed here. Touches outside
        // the band fall through to the handling below.
        if (cellLabelDrawn)
        {
            // Saved so that setRange can restore selectedKey after a key acts.
            scrollOffset = PlotState.selectedKey;
            if (inTouchBand())
            {
                if (PlotState.touchY >= lastOp && PlotState.touchY <= screenMode && PlotState.touchX > frameTicks && PlotState.touchX < getWidth() - frameTicks)
                {
                    selectCellFromTouch(g);
                    return;
                }
                if (!labelShown)
                {
                    handleSoftKeys(g, 0, PlotState.softKeyLabels);
                    return;
                }
                // With the label screen shown, only a one-character-wide target at the right edge
                // responds.
                if (PlotState.touchX >= getWidth() - PlotState.menuFont.charWidth('a') - frameTicks && PlotState.touchX <= getWidth() - frameTicks)
                {
                    labelShown = false;
                    KeypadRenderer.paintScreen(g);
                }
                return;
            }
        }
        // && binds tighter than ||, so during a calculation only touches on the Back button row
        // get through, and help or editor mode blocks every touch.
        if (calculating && PlotState.touchY < getHeight() - TextInputMIDlet.BackToScreen.getHeight() || helpVisible || editorActive)
        {
            return;
        }
        // The default view uses 5 columns and may take a tap on the text line. The other views use
        // 2.
        if (!visible && !pointerPressed && !detailView)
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
            if (PlotState.touchY > leftMargin)
            {
                if (helpMode)
                {
                    inputText = System.getProperty("microedition.platform");
                    lastTitle = ParamStore.getKey();
                    // Both the stored key and the stored platform must match to select button 5
                    // with state 1. Otherwise button 4 with state 2 is selected.
                    if (PlotState.storedKey.equals(lastTitle) && PlotState.storedPlatform.equals(inputText))
                    {
                        activeButton = 5;
                        activeState = 1;
                        buttonStates[5] = 1;
                    }
                    else
                    {
                        activeButton = 4;
                        activeState = 2;
                        buttonStates[4] = 2;
                    }
                    // Two text rows sit just above marginTop: the lower one is Help and the upper
                    // one Activated. Help is tested first, so it wins on the line the two rows
                    // share.
                    if (PlotState.touchY >= marginTop - 2 * font.getHeight() && PlotState.touchY <= marginTop)
                    {
                        if (PlotState.touchX < font.stringWidth("Help") && PlotState.touchY >= marginTop - font.getHeight())
                        {
                            g.setGrayScale(255);
                            g.fillRect(0, 0, getWidth(), getHeight());
                            drawHelpBackground(g);
                            drawAboutText(g);
                            g.drawImage(TextInputMIDlet.BackToScreen, getWidth() - TextInputMIDlet.BackToScreen.getWidth(), getHeight() - TextInputMIDlet.BackToScreen.getHeight(), 20);
                            editing = true;
                            aboutVisible = false;
                            helpMode = false;

                            return;
                        }

                        if (activeButton == 4 && PlotState.touchY >= marginTop - 2 * font.getHeight() && PlotState.touchY <= marginTop - font.getHeight() && PlotState.touchX < font.stringWidth("Activated"))
                        {
                            busy = true;
                            helpMode = false;

                            repaint();
                            return;
                        }

                    }
                    // Every other touch in help mode is consumed.
                    if (PlotState.touchX > getWidth() - TextInputMIDlet.BackToScreen.getWidth() && PlotState.touchY > marginTop)
                    {
                        resetView();
                        return;
                    }
                    else
                    {
                        return;
                    }
                }
                if (PlotState.touchY > marginTop)
                {
                    if (!visible && !pointerPressed && !detailView)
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
                    if (PlotState.touchX > getWidth() - image.getWidth())
                    {
                        if (helpMode || editing)
                        {
                            resetView();
                            return;
                        }
                        midlet.exit();
                    }
                    if (PlotState.touchX < TextInputMIDlet.Menu.getWidth())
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
                    // Grid rows start at leftMargin and are rowHeight tall. Columns start at x 0
                    // and are colWidth wide.
                    if (PlotState.touchY <= leftMargin + rowHeight * rowIndex)
                    {
                        cellCol = rowIndex;
                        colIndex = 1;

                        boolean flag1 = true;
                        while ((flag1 & colIndex <= 15))
                        {
                            if (PlotState.touchX <= colWidth * colIndex)
                            {
                                flag1 = false;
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
                cellWidth = cellCol;
                columnIndex--;
                cellWidth--;

                finishCellSelection(g);

                return;
            }
            return;
        }
        else if (PlotState.touchY > leftMargin && PlotState.touchY > marginTop)
        {
            handleBottomBar(g);
            return;
        }

        // Reached only when a flag tested at the main grid gate is set, since that branch always
        // returns.
        if (PlotState.touchY > bottomLimit && PlotState.touchY < leftMargin)
        {
            // This strip is split into two equal rows of six keys. For example, the second row,
            // column 4 gives 6 + 3 = 9, which indexes PlotState.keyChars.
            if (PlotState.touchY > bottomLimit && PlotState.touchY < bottomLimit + (leftMargin - bottomLimit) / 2)
            {
                cellCol = 1;
            }
            else
            {
                cellCol = 2;
            }
            colIndex = 1;
            boolean flag1 = true;
            while ((flag1 & colIndex <= 15))
            {
                if (PlotState.touchX <= colWidth * colIndex)
                {
                    flag1 = false;
                }
                colIndex++;
            }
            lineCount = (cellCol - 1) * 6 + (colIndex - 1) - 1;
            selectedIndex = lineCount;
            keyChar = PlotState.keyChars[selectedIndex];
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
        // Labels are laid out from frameTicks, each followed by a 5-pixel gap. Indices 0 to
        // numKeys inclusive are checked, so keyList needs numKeys + 1 entries; when called with 0,
        // only the first label is tested.
        xPos = frameTicks;
        charIndex = 0;
        do
        {
            if (charIndex > numKeys)
            {
                break;
            }
            if (PlotState.touchX >= xPos && PlotState.touchX <= xPos + PlotState.menuFont.stringWidth(keyList[charIndex]))
            {
                g.setFont(PlotState.menuFont);
                currentLabel = keyList[charIndex];
                decimalSeparator = 'z';
                flushRepaint();
                g.setColor(0xffffff);
                g.fillRect(xPos, bottomY + 1, PlotState.menuFont.stringWidth(currentLabel), PlotState.menuFont.getHeight() - 2);
                g.setColor(0);
                g.drawString(currentLabel, xPos, bottomY + 1, 20);
                g.setFont(font);
                // Only the first label issues a command. The others are highlighted only.
                switch (charIndex)
                {
                    default:
                        break;

                    case 0:
                        caretIndex = -6;
                        handleCommand(g);
                        break;
                }
                break;
            }
            xPos += PlotState.menuFont.stringWidth(keyList[charIndex]) + 5;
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
        if (!PlotState.storedKey.equals(lastTitle) && !PlotState.storedPlatform.equals(inputText))
        {
            cellHighlighted = keyMap[keyIndex];
        }
        else
        {
            if (Double.parseDouble(PlotState.storedValue) == Integer.parseInt(PlotState.storedCount))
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
        if (PlotState.storedKey.equals(lastTitle) && PlotState.storedPlatform.equals(inputText))
        {
            if (Double.parseDouble(PlotState.storedValue) == Integer.parseInt(PlotState.storedCount))
            {
                activeButton = 5;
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
            activeButton = 4;
            activeState = 2;
            buttonStates[4] = 2;
        }
    }

    private void applyHighlightMap(int keyIndex)
    {
        refreshPlatformKey();
        // This variant also requires the stored value and count texts to differ before
        // keyHighlight is used.
        if (!PlotState.storedKey.equals(lastTitle) && !PlotState.storedPlatform.equals(inputText) && !PlotState.storedValue.equals(PlotState.storedCount))
        {
            cellHighlighted = keyHighlight[keyIndex];
        }
        else
        {
            if (Double.parseDouble(PlotState.storedValue) == Integer.parseInt(PlotState.storedCount))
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
        if (PlotState.touchX < TextInputMIDlet.BackToScreen.getWidth())
        {
            decimalSeparator = 'B';
            flushRepaint();
            if (calculating)
            {
                menuOpen = false;
                resumeCalculation();
                return;
            }
            menuOpen = false;
            resetView();
            return;
        }
        if (calculating)
        {
            return;
        }
        // Hit tests here use strict comparisons, so the edge pixel of each button misses.
        if (PlotState.touchX > getWidth() - TextInputMIDlet.Clear.getWidth())
        {
            decimalSeparator = 'C';
            flushRepaint();
            drawImageWithBackground(g, TextInputMIDlet.Clear, getWidth() - TextInputMIDlet.Clear.getWidth(), getHeight() - TextInputMIDlet.Clear.getHeight(), 0xd3dcff);
            // Command codes passed to handleCommand: -1 up, -2 down, -3 left, -4 right, -5 done,
            // -6 first soft key, -8 clear.
            caretIndex = -8;
            handleCommand(g);
            return;
        }

        if (PlotState.touchX > (getWidth() - TextInputMIDlet.Done.getWidth()) / 2 && PlotState.touchX < (getWidth() - TextInputMIDlet.Done.getWidth()) / 2 + TextInputMIDlet.Done.getWidth())
        {
            decimalSeparator = 'F';
            flushRepaint();
            drawImageWithBackground(g, TextInputMIDlet.Done, (getWidth() - TextInputMIDlet.Done.getWidth()) / 2, getHeight() - TextInputMIDlet.Done.getHeight(), 0xd3dcff);
            caretIndex = -5;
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
        if (PlotState.touchX > arrowX && PlotState.touchX < arrowX + TextInputMIDlet.ArrowR.getWidth())
        {
            decimalSeparator = 'R';
            flushRepaint();
            caretIndex = -4;
            handleCommand(g);
            drawImageWithBackground(g, TextInputMIDlet.ArrowR, arrowX, getHeight() - TextInputMIDlet.ArrowR.getHeight(), 0xd3dcff);
            return;
        }
        if (PlotState.touchX > leftArrowX && PlotState.touchX < leftArrowX + TextInputMIDlet.ArrowL.getWidth())
        {
            arrowX = margin + offset + getWidth() / 2 + TextInputMIDlet.Done.getWidth() / 2;
            decimalSeparator = 'L';
            flushRepaint();
            caretIndex = -3;
            handleCommand(g);
            drawImageWithBackground(g, TextInputMIDlet.ArrowL, arrowX, getHeight() - TextInputMIDlet.ArrowL.getHeight(), 0xd3dcff);
            return;
        }
        // The up and down arrows split the gap between Back and Done in the same way.
        int upMargin = (getWidth() / 2 - TextInputMIDlet.BackToScreen.getWidth() - TextInputMIDlet.Done.getWidth() / 2) / 2;
        offset = (upMargin - TextInputMIDlet.ArrowU.getWidth()) / 2;
        arrowX = TextInputMIDlet.BackToScreen.getWidth() + offset;
        int downX = upMargin + offset + TextInputMIDlet.BackToScreen.getWidth();
        if (PlotState.touchX > arrowX && PlotState.touchX < arrowX + TextInputMIDlet.ArrowU.getWidth())
        {
            caretIndex = -1;
            handleCommand(g);
            return;
        }
        if (PlotState.touchX > downX && PlotState.touchX < downX + TextInputMIDlet.ArrowD.getWidth())
        {
            caretIndex = -2;
            handleCommand(g);
        }
    }

    private boolean isSpecialKey()
    {

        // rowIndex is a shared field, so this loop leaves it changed. Only the first six
        // specialChars are checked.
        for (rowIndex = 0; rowIndex < 6; rowIndex++)
        {
            if (keyChar == PlotState.specialChars[rowIndex])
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
        if (!PlotState.storedKey.equals(lastTitle) && !PlotState.storedPlatform.equals(inputText))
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
        if (Double.parseDouble(PlotState.storedValue) == Integer.parseInt(PlotState.storedCount))
        {
            return true;
        }
        else
        {
            fillValues();
            return true;
        }
    }

    private void setRange(Graphics g, int cellRow, int cellCol)
    {
        // The label comes from upperChars on the label screen, lowerChars in the alternate set,
        // and defaultChars otherwise; all are indexed by lineCount.
        if (labelShown)
        {
            currentLabel = new String(PlotState.upperChars[lineCount]);
        }
        else if (needsLayout)
        {
            currentLabel = new String(PlotState.lowerChars[lineCount]);
        }
        else
        {
            currentLabel = new String(PlotState.defaultChars[lineCount]);
        }
        PlotState.selectedKey = lineCount;
        columnIndex = cellRow;
        cellWidth = cellCol;
        columnIndex--;
        cellWidth--;

        flushRepaint();
        g.setColor(0x7d9be3);
        KeypadRenderer.paintKey(g);
        KeypadRenderer.paintCursor(g);
        // On the label screen a tap only picks the label and closes the screen. No key action
        // runs.
        if (labelShown)
        {
            labelShown = false;
            KeypadRenderer.paintScreen(g);
            return;
        }

        // Indices 0-9, 11-31, 33-41, 48 and 52-54 act as keys, and 10, 42, 44 and 46 are handled
        // below. Any other index is highlighted only. Each action restores selectedKey to
        // scrollOffset.
        if (PlotState.selectedKey >= 0 && PlotState.selectedKey <= 9 || PlotState.selectedKey >= 11 && PlotState.selectedKey <= 31 || PlotState.selectedKey >= 33 && PlotState.selectedKey <= 41 || PlotState.selectedKey >= 52 && PlotState.selectedKey <= 54 || PlotState.selectedKey == 48)
        {
            if (PlotState.selectedKey == 19)
            {
        // Up
                PlotState.selectedKey = scrollOffset;
                caretIndex = -1;
                handleCommand(g);
            }
            else if (PlotState.selectedKey == 41)
            {
        // Down
                PlotState.selectedKey = scrollOffset;
                caretIndex = -2;
                handleCommand(g);
            }
            else if (PlotState.selectedKey == 29)
            {
        // Left
                PlotState.selectedKey = scrollOffset;
                caretIndex = -3;
                handleCommand(g);
            }
            else if (PlotState.selectedKey == 31)
            {
// Right
                PlotState.selectedKey = scrollOffset;
                caretIndex = -4;
                handleCommand(g);
            }
            else
            {
// Character key
                PlotState.selectedKey = scrollOffset;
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
        }else if (PlotState.selectedKey == 10)
        {
            PlotState.selectedKey = scrollOffset;
            // Uses the same code as the Clear button.
            caretIndex = -8;
            handleCommand(g);
        }else if (PlotState.selectedKey == 42)
        {
// Done
            PlotState.selectedKey = scrollOffset;
            caretIndex = -5;
            handleCommand(g);
        }else if (PlotState.selectedKey == 44)
        {
// Switch to the alternate key set
            needsLayout = true;
            KeypadRenderer.paintScreen(g);
            PlotState.selectedKey = scrollOffset;
        }else if (PlotState.selectedKey == 46)
        {
// Switch back to the default key set
            needsLayout = false;
            KeypadRenderer.paintScreen(g);
            PlotState.selectedKey = scrollOffset;
        }
    }
    private void finishCellSelection(Graphics g)
    {
        selectedIndex = lineCount;

        // In the default view the tapped cell is checked against the key maps and inserted only
        // when allowed. In the other views the tap acts as Done.
        if (!visible && !pointerPressed && !detailView)
        {
            if (editing2)
            {
                applyHighlightMap(selectedIndex);
            }
            else
            {
                applyKeyMap(selectedIndex);
            }

            if (cellHighlighted)
            {
                if (editing2)
                {
                    drawInputLine2(g);
                }
                else
                {
                    insertSelectedText(g);
                }
            }
            repaint();
            return;
        }
        drawStatus(g);
        caretIndex = -5;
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
                parsedValue = expr.evaluate(cache);
                // parsedValue is assigned before this check. A range result is drawn directly and
                // clears reportErrors.
                if (expr instanceof RangeBounds)
                {
                    reportErrors = false;
                    drawRangeResult(g, (RangeBounds) expr);
                    return;
                }

                // A NaN result leaves bufferG and bufferGText unchanged.
                if (Double.isNaN(parsedValue))
                {
                    return;
                }
                else
                {
                    zoom = graph.rawValue;
                    if (!Double.isNaN(zoom))
                    {
                        // bufferG receives the number's text followed by a '\n' terminator, so it
                        // needs room for length + 1 chars. For example, 2.5 gives "2.5" with '\n'
                        // at index 3.
                        bufferGText = Double.toString(parsedValue);
                        fieldIndex = bufferGText.length();
                        bufferGText.getChars(0, fieldIndex, bufferG, 0);
                        bufferG[fieldIndex] = '\n';
                    }
                    else
                    {
                        // When rawValue is NaN, parsedValue becomes NaN too, and the buffer holds
                        // an apostrophe followed by the label at columnIndex2.
                        parsedValue = zoom;
                        bufferGText = (new StringBuffer()).append("'").append(PlotState.keyLabels[columnIndex2]).toString();
                        fieldIndex = bufferGText.length();
                        bufferGText.getChars(0, fieldIndex, bufferG, 0);
                        bufferG[fieldIndex] = '\n';
                    }
                }
            }
            catch (ParseException orr)
            {
                // Handles errors from expr.evaluate. The message is kept in either case;
                // reloadExpression runs only when reportErrors is false.
                if (reportErrors)
                {
                    bufferFText = orr.getMessage();
                }
                else
                {
                    bufferFText = orr.getMessage();
                    reloadExpression();
                }
            }
        }
        catch (ParseException e)
        {
            // Same handling for errors raised while the FunctionTable is built or evaluated.
            if (reportErrors)
            {
                bufferFText = e.getMessage();
            }
            else
            {
                bufferFText = e.getMessage();
                reloadExpression();
            }
        }
    }

    private void drawAboutText(Graphics g)
    {
        g.setColor(0xffffff);
        // Anchor 17 is TOP|HCENTER. The body starts below the title font height plus 2 pixels.
        g.drawString("About", getWidth() / 2, 1, 17);
        aboutY = g.getFont().getHeight() + 2;
        g.setColor(255);
g.setFont(PlotState.menuFont);
// Lines are drawn in menuFont but spaced by the height of font. Rows 4, 8 and 11 are left blank.
g.drawString("The famous TouchMaths made", 0, aboutY, 20);
g.drawString("by www.vendor.example", 0, aboutY + font.getHeight(), 20);
g.drawString("For any info:", 0, aboutY + 2 * font.getHeight(), 20);
g.drawString("contact@vendor.example", 0, aboutY + 3 * font.getHeight(), 20);
g.drawString("If TouchMaths is not yet activated", 0, aboutY + 5 * font.getHeight(), 20);
g.drawString("please visit the site to purchase", 0, aboutY + 6 * font.getHeight(), 20);
g.drawString("a password.", 0, aboutY + 7 * font.getHeight(), 20);
g.drawString("Different modes of payment", 0, aboutY + 9 * font.getHeight(), 20);
g.drawString("are available.", 0, aboutY + 10 * font.getHeight(), 20);
g.setColor(0xff0000);
g.drawString("Copyright @ 2008-2014", 0, aboutY + 12 * font.getHeight(), 20);
g.setFont(font);
    }
}
