package unnamed;

import TouchMaths_V2.TextInputMIDlet;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Calculator canvas: menu and grid painting, edit-line drawing and the input screen reset.
public final class GraphCanvas extends BaseCanvas implements CommandListener, Runnable {

    public Display display;
    public EquationInterpreter lineStore;
    public boolean dirty = false;
    public static Font font;
    public static boolean ready2 = false;
    public static int frameCount = 0;                     
    public static int columnCount = 0;                       
    public static int columnIndex2 = 0;    
                                                             
    public boolean visible = true;         
    public boolean pointerPressed = false;                 
    public boolean busy = false;


    /**
     * The number of rows in the main menu grid. drawMainMenu draws two cells per row and indexes
     * visibleCommands, which has six entries, so this must stay at most 3.
     */
    public int columnCount2 = 3;                  
    public boolean useAlternateNames = false;  
    public boolean detailView = false;                      
    public static final boolean[] enabledMenus = {
        true, true, true, true, true, true
    };                                 // all six menu commands enabled by default
    private boolean[] enabledCommands = {
        true, true, true, true, true, true
    };                      // enabled-state flags for the captioned menu cells
    private boolean[] visibleCommands = {
        true, true, true, true, true, true
    };                // enabled-state flags for the main menu cells
    public int leftMargin2;                            // length of the line being edited
    public boolean cellHighlighted = false;      
    public static boolean backPressed = false;         
    public static boolean ready;                     
    public int lineIndex;                         
  
    public int fieldIndex;

    public int cursorRow = 0;                         
    public static boolean cursorLocked;                  
    public boolean atLineStart = false;      
    private boolean cursorDrawn = false;     


    public int baseline;
    public int leftMargin = 0;                                  // top edge of the menu grid
    public int marginTop = 0;                                    // lower bound of the menu grid area
    public static int bottomY;                         // screen height minus six small-font lines
    public int cursorPos;                         
    public static boolean needsLayout;                               
    public static int columnSpacing;                

    private void drawMainMenu(Graphics graphics){

        graphics.setFont(PlotState.smallFont);     
        graphics.setColor(13884671);
        for (int cell = 0; cell <= 2; cell++) {         
            graphics.drawLine(originX + cell * cellWidth, leftMargin, originX + cell * cellWidth, leftMargin + columnCount2 * cellHeight);
        }

        // There are columnCount2 + 1 horizontal lines, one above each row and one below the last.
        for (int cell = 0; cell <= columnCount2; cell++) {          // rows: horizontal dividers between the icon/label rows
            graphics.drawLine(originX, leftMargin + cellHeight * cell, originX + 2 * cellWidth, leftMargin + cell * cellHeight);
        }
        // Two cells per row: cell % 2 picks the column and cell / 2 picks the row.
        for (int cell = 0; cell < columnCount2 * 2; cell++) {          // loop over the command cells (two per row)
            // Highlighted cell gets a magenta fill
            if (cell == highlightIndex) {
                graphics.setColor(16711935);
                // The +1 offset and -1 size keep the fill inside the divider lines, so the grid
                // stays visible around the highlighted cell.
                graphics.fillRect(originX + cell % 2 * cellWidth + 1, leftMargin + cell / 2 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
            }
            graphics.setColor(13884671);

            // Text is black when the command is enabled; white when highlighted
            if (visibleCommands[cell]) {
                graphics.setColor(0, 0, 0);
                if (cell == highlightIndex) {
                    graphics.setColor(255, 255, 255);
                }
            }
            text = new String(PlotState.menuLabels[columnIndex2][cell]);
            graphics.setFont(PlotState.smallFont);
            // paint small images for PlotState.menuLabels
            drawIconA(graphics, cell);
            // paint text for  PlotState.menuLabels
            graphics.drawString(truncateLabel(text), originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + 1 + 2, 17);
        }
        // Restore the default font
        graphics.setFont(font);

    }
    
    private void drawLanguageMenu(Graphics graphics) {

        // When dirty, build the list of language names, one per line
        
        if (dirty) {
            // The dirty list is '\t' followed by six names separated by '\r'. The last name has no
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
        } else {
            new Calculator();                                                    // otherwise load the stored text
            text = Calculator.loadText();
        }
        // Copy the text into the shared buffer
        fieldIndex = text.length();
        // textBuffer must be longer than text, because the '\f' goes at index fieldIndex, one past
        // the last copied character.
        text.getChars(0, fieldIndex, PlotState.textBuffer, 0);
        PlotState.textBuffer[fieldIndex] = '\f';                                       // append form-feed end-of-string marker

        // Pick the title text
        if (dirty) {
            // Chooses between two localizedTexts entries for the title, depending on the selected
            // tab.
            if (tabSelection[selectedTab] == 4) {
                text = PlotState.localizedTexts[3][4][columnIndex2];
            } else {
                text = PlotState.localizedTexts[2][5][columnIndex2];
            }
        } else {
            text = PlotState.exampleTexts[columnIndex2];
        }

        startLine = 1;
        wrapText = true;
        lineOffset = 0;
        underline = false;
        PlotState.lineGap = 4;                                   // gap between text lines
        // The width of "99. " reserves room for a numbering prefix of up to two digits before each
        // line.
        PlotState.textX = font.stringWidth("99. ");      // x-offset reserved for a "99. " prefix
        layoutLine(graphics);
        // This moves down one row between layoutLine and paintLine, so the painted text starts one
        // line below the laid-out title.
        PlotState.textY += font.getHeight() + PlotState.lineGap;   // step down one line before painting
        paintLine(graphics);
        textReady = true;
    
    }

    private void drawNamedMenu(Graphics graphics){

        // Painting starts at the top of the grid, so nothing above leftMargin is touched. The clip
        // is reset at the end so later painting is not cut off.
        graphics.setClip(0, leftMargin, getWidth(), marginTop);

        graphics.setFont(PlotState.smallFont);          // small font for the icon row
        graphics.setColor(13884671);
        for (int cell = 0; cell <= 2; cell++) {         // columns: three vertical dividers for the two grid columns
            graphics.drawLine(originX + cell * cellWidth, leftMargin, originX + cell * cellWidth, leftMargin + 3 * cellHeight);
        }

        for (int cell = 0; cell <= 3; cell++) {          // rows: horizontal dividers for the three icon/label rows
            graphics.drawLine(originX, leftMargin + cellHeight * cell, originX + 2 * cellWidth, leftMargin + cell * cellHeight);
        }
        for (int cell = 0; cell < 6; cell++) {          // loop over the six command cells (3 rows x 2 columns)
            // Highlighted cell gets a magenta fill
            if (cell == highlightIndex) {
                graphics.setColor(16711935);
                graphics.fillRect(originX + cell % 2 * cellWidth + 1, leftMargin + cell / 2 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
            }
            graphics.setColor(13884671);

            // Text is black when the command is enabled; white when highlighted
            if (enabledMenus[cell]) {
                graphics.setColor(0, 0, 0);
                if (cell == highlightIndex) {
                    graphics.setColor(255, 255, 255);
                }
            }
            text = new String(PlotState.menuNames[columnIndex2][cell]);
            graphics.setFont(PlotState.smallFont);
            // paint small images for PlotState.menuNames
            drawIconB(graphics, cell);
            // paint text for  PlotState.menuNames
            graphics.drawString(truncateLabel(text), originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + 1 + 2, 17);
        }
        // The full-canvas clip is restored before returning, since later painting assumes no clip.
        graphics.setClip(0, 0, getWidth(), getHeight());
        // Restore the default font
        graphics.setFont(font);

    }

    private void drawCaptionedMenu(Graphics graphics){

        graphics.setClip(0, leftMargin, getWidth(), marginTop);

        graphics.setFont(PlotState.smallFont);          // small font for the icon row
        graphics.setColor(13884671);
        for (int cell = 0; cell <= 2; cell++) {         // columns: three vertical dividers for the two grid columns
            graphics.drawLine(originX + cell * cellWidth, leftMargin, originX + cell * cellWidth, leftMargin + 3 * cellHeight);
        }

        for (int cell = 0; cell <= 3; cell++) {          // rows: horizontal dividers for the three icon/label rows
            graphics.drawLine(originX, leftMargin + cellHeight * cell, originX + 2 * cellWidth, leftMargin + cell * cellHeight);
        }
        for (int cell = 0; cell < 6; cell++) {          // loop over the six command cells (3 rows x 2 columns)
            // Highlighted cell gets a magenta fill
            if (cell == highlightIndex) {
                graphics.setColor(16711935);
                graphics.fillRect(originX + cell % 2 * cellWidth + 1, leftMargin + cell / 2 * cellHeight + 1, cellWidth - 1, cellHeight - 1);
            }
            graphics.setColor(13884671);

            // Text is black when the command is enabled; white when highlighted
            if (enabledCommands[cell]) {
                graphics.setColor(0, 0, 0);
                if (cell == highlightIndex) {
                    graphics.setColor(255, 255, 255);
                }
            }
            text = new String(PlotState.menuCaptions[columnIndex2][cell]);
            graphics.setFont(PlotState.smallFont);
            // paint small images for PlotState.menuCaptions
            drawIconC(graphics, cell);
            // paint text for  PlotState.menuCaptions
            graphics.drawString(truncateLabel(text), originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + 1 + 2, 17);
        }
        // The full-canvas clip is restored here for the same reason as in drawNamedMenu.
        graphics.setClip(0, 0, getWidth(), getHeight());
        // Restore the default font
        graphics.setFont(font);

    }

    private void drawFunctionGrid(Graphics graphics) {

        // Small font for the cell labels
        graphics.setFont(PlotState.smallFont);

        // Black grid lines
        graphics.setColor(0);

        // Draw vertical dividers spanning six rows
        for (int col = 0; col <= 5; col++) {
            graphics.drawLine(originX + col * cellWidth, leftMargin, originX + col * cellWidth, leftMargin + 6 * cellHeight);
        }

        // Draw horizontal dividers between the six rows
        for (int row = 0; row <= 6; row++) {
            graphics.drawLine(originX, leftMargin + cellHeight * row, originX + 5 * cellWidth, leftMargin + row * cellHeight);
        }

        // Switch to red text for the cell-label pass
        graphics.setColor(16711680);

        for (int cell = 0; cell < 30; cell++) {      // loop over all 30 function-key cells
            graphics.setColor(16711680);
            // Flagged cells get a black label
            selectGridCell(cell);
            if (cellHighlighted) {
                graphics.setColor(0, 0, 0);
            }
            String label;
            if (useAlternateNames) {
                label = new String(PlotState.labelsShifted[cell]);
            } else {
                label = new String(PlotState.labels[cell]);
            }
            // 40 is the character code of '('. The > 0 test keeps a label whose only '(' is its
            // first character. For example, "sin(x)" is drawn as "sin".
            if (label.lastIndexOf(40) > 0) {
                // Drop everything from the last '('
                label = label.substring(0, label.lastIndexOf(40));
            }
            // cell % 5 gives the column and cell / 5 gives the row; for example, cell 12 is column
            // 2, row 2. Anchor 17 is HCENTER|TOP, so the label is centred in its cell 3 px below
            // the top.
            graphics.drawString(label, originX + cell % 5 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 5 * cellHeight + 1 + 2, 17);
        }

        graphics.setColor(16777215);                   // white cell borders

        // Outer loop: one pass per grid row (0 .. frameCount)
        for (int row = 0; row <= frameCount; row++) {
            cellX = originX;

            // Inner loop: one pass per column (0 .. columnCount); draw a small
            // L-shaped corner bracket inside each active cell of this row.
            for (int column = 0; column <= columnCount; column++) {
                graphics.drawLine(cellX + 1, leftMargin + cellHeight * row + 1, cellX + cellWidth - 1, leftMargin + cellHeight * row + 1);
                graphics.drawLine(cellX + 1, leftMargin + cellHeight * row + 1, cellX + 1, leftMargin + cellHeight * row + cellHeight - 1);
                cellX += cellWidth;                 // step to the next column
            }
        }

        // Restore the default font
        graphics.setFont(font);
    
    }

    private void updateRowHeight(Graphics graphics){

        graphics.setFont(PlotState.smallFont);      
        columnSpacing = marginTop - leftMargin;       
        // This is integer division, and the remainder stays unused below the last row. For
        // example, a 160 px band with frameCount 6 gives 26 px rows and 4 px left over. A
        // frameCount of 0 throws ArithmeticException.
        cellHeight = columnSpacing  / frameCount;          // height of each horizontal row band (frameCount rows total)
        PlotState.selectedIndex = highlightIndex;                 // remember the highlighted cell
        graphics.setFont(font);    

    }

    private void drawLargeGrid(Graphics graphics){


        // Small font for the cell labels
        graphics.setFont(PlotState.smallFont);

        // Black grid lines
        graphics.setColor(0);

        // Draw vertical dividers spanning eight rows
        for (int col = 0; col <= 5; col++) {
            graphics.drawLine(originX + col * cellWidth, leftMargin, originX + col * cellWidth, leftMargin + 8 * cellHeight);
        }

        // Draw horizontal dividers between the eight rows
        for (int row = 0; row <= 8; row++) {
            graphics.drawLine(originX, leftMargin + cellHeight * row, originX + 5 * cellWidth, leftMargin + row * cellHeight);
        }

        // Switch to red text for the cell-label pass
        graphics.setColor(16711680);

        for (int cell = 0; cell < 40; cell++) {     // 40 cells: 8 rows x 5 columns
            graphics.setColor(16711680);
            // Flagged cells get a black label
            selectCell(cell);
            if (cellHighlighted) {
                graphics.setColor(0, 0, 0);
            }
            String label;
            label = new String(PlotState.labels40[cell]);
            if (label.lastIndexOf(40) > 0) {
                // Drop everything from the last '('
                label = label.substring(0, label.lastIndexOf(40));
            }
            // The same layout as the 30-cell grid. Cells 0..39 fill 8 rows of 5, and labels40
            // needs 40 entries.
            graphics.drawString(label, originX + cell % 5 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 5 * cellHeight + 1 + 2, 17);
        }

        graphics.setColor(16777215);                   // white cell borders

        // Outer loop: one pass per grid row (0 .. frameCount - 1)
        for (int row = 0; row < frameCount; row++) {
            cellX = originX;

            // Inner loop: one pass per column (0 .. columnCount - 1); draw a small
            // L-shaped corner bracket inside each active cell of this row.
            for (int column = 0; column < columnCount; column++) {
                graphics.drawLine(cellX + 1, leftMargin + cellHeight * row + 1, cellX + cellWidth - 1, leftMargin + cellHeight * row + 1);
                graphics.drawLine(cellX + 1, leftMargin + cellHeight * row + 1, cellX + 1, leftMargin + cellHeight * row + cellHeight - 1);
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
    private void paintEditLine(Graphics graphics, Font font) {

        atLineStart = false;
        leftMargin2 = lineLength(PlotState.textPos);
        cursorRow = PlotState.lineStartX[PlotState.lineCount];
        // This is stored first, so lineLengths for the line being left reflects its edited length
        // before lineCount moves on.
        lineLengths[PlotState.lineCount] = leftMargin2;                       // save the (possibly edited) line length
        if (cursorDrawn) {
            // Toggle the cursor off before redrawing
            toggleCursor(graphics);
        }

        // Step past a line-start marker (\r) at the cursor
        cursorPos = PlotState.textPos;
        if (PlotState.textBuffer[cursorPos] == '\r') {
            PlotState.textPos++;
            atLineStart = true;
        }

        // Scan to the end of the line
        int lineEnd;
        // The buffer layout is '\t' to open the text, '\r' between lines and '\f' at the end.
        // lineEnd stops at the first '\r' or '\f' from textPos on, so a '\f' must always follow
        // somewhere in the buffer.
        for (lineEnd = PlotState.textPos; PlotState.textBuffer[lineEnd] != '\f' && PlotState.textBuffer[lineEnd] != '\r'; lineEnd++) {
        }

        // If the line ends with form-feed we reached the end of the document
        if (PlotState.textBuffer[lineEnd] == '\f') {
            if (atLineStart) {
                PlotState.textPos--;                // back up past the \r
            }
            return;                       // nothing to paint
        }

        // Erase the old version of the line by filling with white
        graphics.setColor(0xFFFFFF);
        // The erase starts one pixel left of textX so the full width of the old row is cleared.
        graphics.fillRect(PlotState.textX - 1, PlotState.lineY, getWidth(), font.getHeight());

        // Paint the edited line in black from the beginning of the line
        graphics.setColor(0);
        PlotState.textPos = cursorPos;

        // Rewind to the \t or \r that starts this line
        while (PlotState.textBuffer[PlotState.textPos] != '\t' & PlotState.textBuffer[PlotState.textPos] != '\r') {
            PlotState.textPos--;
        }
        PlotState.textPos++;                          // advance past the anchor character

        penX = PlotState.lineStartX[PlotState.lineCount];
        // The clip is limited to one text row starting at textX, so characters running past the
        // right edge or left of the text column are cut off.
        graphics.setClip(PlotState.textX, PlotState.lineY, getWidth(), font.getHeight());

        // Paint characters until the next line boundary
        while (PlotState.textBuffer[PlotState.textPos] != '\f' & PlotState.textBuffer[PlotState.textPos] != '\r') {
            graphics.drawChar(PlotState.textBuffer[PlotState.textPos], penX, PlotState.lineY, 20);
            penX += font.charWidth(PlotState.textBuffer[PlotState.textPos]);
            PlotState.textPos++;
        }

        atLineStart = false;
        // lineEnd can only hold '\r' here, because the '\f' case returned above. One step forward
        // lands on the first character of the next line.
        PlotState.textPos = lineEnd;              // reposition pointer at the line terminator
        PlotState.textPos++;                             // step over it to the first char of next line
        lineIndex = PlotState.textPos;                 // start of the next line
        PlotState.lineY += font.getHeight() + PlotState.lineGap;    // advance to the next text row
        PlotState.lineCount++;
        cursorRow = PlotState.lineStartX[PlotState.lineCount];

        // Fetch the length of the new current line and find its starting offset
        PlotState.textPos = findLineStart(PlotState.lineCount) + lineLengths[PlotState.lineCount];

        // Scroll if we have gone past the last visible row of a full page
        if (PlotState.lineY > PlotState.pageBottom) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            paintAlternateLines(graphics);
            PlotState.lineY -= font.getHeight() + PlotState.lineGap;
        }

        // Scan backward from the cursor position to locate the \r at the start of this line
        for (int pos = PlotState.textPos; PlotState.textBuffer[pos] != '\r' && PlotState.textBuffer[pos] != '\t'; pos--) {
            cursorRow += font.charWidth(PlotState.textBuffer[pos]);
        }
        PlotState.cursorX = cursorRow;                 // x-position of the cursor character on this line
        drawPos = PlotState.textPos;

        // Rewind to the line start anchor (\t or \r) and advance past it
        while (PlotState.textBuffer[drawPos] != '\t' & PlotState.textBuffer[drawPos] != '\r') {
            drawPos--;
        }
        drawPos++;
        penX = PlotState.lineStartX[PlotState.lineCount];
        graphics.setClip(PlotState.textX, PlotState.lineY, getWidth(), font.getHeight());

        // Highlight the new current line with background colour
        graphics.setColor(PlotState.highlightColor);
        graphics.fillRect(PlotState.textX, PlotState.lineY, getWidth(), font.getHeight());
        graphics.setColor(0);

        // Paint the new highlighted line
        while (PlotState.textBuffer[drawPos] != '\f' & PlotState.textBuffer[drawPos] != '\r') {
            graphics.drawChar(PlotState.textBuffer[drawPos], penX, PlotState.lineY, 20);
            penX += font.charWidth(PlotState.textBuffer[drawPos]);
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
            graphics.drawImage(TextInputMIDlet.calculator, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + 1 + font.getHeight(), 17);
        } else if (cell == 1) {
            graphics.drawImage(TextInputMIDlet.Graph, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight() - 3, 17);
        } else if (cell == 2) {
            graphics.drawImage(TextInputMIDlet.integral, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight(), 17);
        } else if (cell == 3) {
            graphics.drawImage(TextInputMIDlet.Function, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight(), 17);
        } else if (cell == 4) {
            graphics.drawImage(TextInputMIDlet.Equation, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight(), 17);
        } else if (cell == 5) {
            graphics.drawImage(TextInputMIDlet.LinearSystem, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + 1 + font.getHeight(), 17);
        }
    }

    private void drawIconB(Graphics graphics, int cell) {

        if (cell == 0) {
            graphics.drawImage(TextInputMIDlet.Statistics, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight() - 2, 17);
        } else if (cell == 1) {
            graphics.drawImage(TextInputMIDlet.Regression, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight() - 3, 17);
        } else if (cell == 2) {
            graphics.drawImage(TextInputMIDlet.Interpolation, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight() - 2, 17);
        } else if (cell == 3) {
            graphics.drawImage(TextInputMIDlet.Matrix, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight() - 2, 17);
        } else if (cell == 4) {
            graphics.drawImage(TextInputMIDlet.Back, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight(), 17);
        } else if (cell == 5) {
            graphics.drawImage(TextInputMIDlet.Forward, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight(), 17);
        }
    }

    private void drawIconC(Graphics graphics, int cell) {

        if (cell == 0) {
            graphics.drawImage(TextInputMIDlet.PeriodicTable, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight() - 3, 17);
        } else if (cell == 1) {
            graphics.drawImage(TextInputMIDlet.Fourier, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight() - 3, 17);
        } else if (cell == 2) {
            graphics.drawImage(TextInputMIDlet.Graph, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight() - 3, 17);
        } else if (cell == 3) {
            graphics.drawImage(TextInputMIDlet.Graph3D, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight() - 2, 17);
        } else if (cell == 4) {
            graphics.drawImage(TextInputMIDlet.Conversion, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight() - 2, 17);
        } else if (cell == 5) {
            graphics.drawImage(TextInputMIDlet.Back, originX + cell % 2 * cellWidth + cellWidth / 2 + 1, leftMargin + cell / 2 * cellHeight + font.getHeight(), 17);
        }
    }

    private void drawResultValue(Graphics graphics) {

        graphics.setColor(0xFFFFFF);
        // The result goes two text rows below textY. The row is filled white first so that a
        // shorter number leaves no digits of the previous one showing.
        graphics.fillRect(PlotState.textX, PlotState.textY + 2 * (font.getHeight() + PlotState.lineGap), getWidth(), font.getHeight());
        // 0xFF as an RGB value is pure blue.
        graphics.setColor(0xFF);
        graphics.drawString(Double.toString(resultValue), PlotState.textX, PlotState.textY + 2 * (font.getHeight() + PlotState.lineGap), 20);


    }

    /**
     * Returns PlotState.alphabet[value] for a random value below limit, so alphabet must hold at
     * least that many entries.
     */
    private static char randomChar(int limit, Random random) {

        char ch = '0';

        int value = 0;

        while (true) {
            // Generate a random integer in [0, limit-1] and take its absolute value
            value = Math.abs(random.nextInt(limit));
            if (value >= 0 && value <= 32) {      // accept only indices 0..32
                ch = PlotState.alphabet[value];
                return ch;                 // return the randomly selected character
            }
        }

    }

    /**
     * Rebuilds PlotState.randomKey from an empty string on every call.
     */
    public static void generateRandomKey() {

        int charCount = 7;

        int i = 0;

        char ch = '0';
        Random random = new Random();
        PlotState.randomKey = "";
        // The bound is inclusive: i runs 0..7, so the key gets 8 characters, each taken from
        // alphabet[0..31].
        for (; i <= charCount; ++i) {
            ch = randomChar(32, random);
            PlotState.randomKey += ch;            // append each character to the growing string
        }
    }

    private void drawScreenFrame(Graphics graphics) {

        // setGrayScale(0xFF) is white. The fill covers everything from the top down to baseline +
        // textY.
        graphics.setGrayScale(0xFF);
        graphics.fillRect(0, 0, getWidth(), baseline + PlotState.textY);
        PlotState.textX = 2;
        graphics.setColor(13884671);
        // The title band stops 2 px above textY, leaving a white gap before the subtitle row.
        graphics.fillRect(0, 0, getWidth(), PlotState.textY - 2);

        drawBackButtonBar(graphics);
        restoreFont(graphics);
        graphics.setColor(0);
        graphics.drawString(PlotState.titles[columnIndex2], 0, 0, 20);

        busy = false;
        backPressed = true;

        graphics.setColor(0);
        graphics.drawString(PlotState.subtitles[columnIndex2], PlotState.textX, PlotState.textY + font.getHeight(), 20);

        graphics.setColor(13884671);
        // This box starts one pixel above text row 2 and is one pixel taller than a line, framing
        // the random key drawn below.
        graphics.drawRect(PlotState.textX, PlotState.textY + 2 * font.getHeight() - 1, getWidth(), font.getHeight() + 1);

        graphics.setColor(0);
        graphics.drawString(PlotState.randomKey, PlotState.textX + 1, PlotState.textY + 2 * font.getHeight() - 1, 20);

        graphics.drawString(PlotState.footers[columnIndex2], PlotState.textX, PlotState.textY + 4 * font.getHeight(), 20);

        graphics.setColor(13884671);
        // This box frames text row 5, which is the edit line that resetScreen positions at textY +
        // 5 font heights.
        graphics.drawRect(PlotState.textX, PlotState.textY + 5 * font.getHeight() - 1, getWidth(), font.getHeight() + 1);

        // For example, a 320 px canvas with a 14 px small font gives 320 - 84 = 236.
        bottomY = getHeight() - 6 * PlotState.smallFont.getHeight();
        needsLayout = true;

        KeypadRenderer.paintScreen(graphics);

    }

    private void resetScreen(Graphics graphics) {

        drawScreenFrame(graphics);

        graphics.setColor(PlotState.highlightColor);
        // The cursor starts 2 px inside the text column, on the empty first line.
        PlotState.cursorX = PlotState.textX + 2;
        // This matches the second box drawn in drawScreenFrame, so the highlighted edit line fills
        // that frame.
        PlotState.lineY = PlotState.textY + 5 * font.getHeight();
        graphics.fillRect(PlotState.textX +1, PlotState.lineY, getWidth(), font.getHeight());

        PlotState.textPos = 0;
        // Index 0 always holds '\t' after a reset, and every backward scan in paintEditLine stops
        // on '\t' or '\r', which keeps those rewinds from running below index 0. The '\f' right
        // after it makes an empty document with a single empty line.
        PlotState.textBuffer[0] = '\t';
        PlotState.textBuffer[1] = '\f';

        // lineStartX and lineLengths need at least 199 entries. Every line restarts at textX with
        // a length of 0.
        for (int i = 0; i < 199; i++) {
            PlotState.lineStartX[i] = PlotState.textX;
            lineLengths[i] = 0;
        }

        PlotState.lineCount = 0;

        visible = false;
        pointerPressed = false;
        detailView = false;

    }

}
