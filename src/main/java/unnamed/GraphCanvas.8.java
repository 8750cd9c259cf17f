package unnamed;

import TouchMaths_V2.TextInputMIDlet;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphCanvas extends BaseCanvas implements CommandListener, Runnable {

    public EquationInterpreter lineStore;

    public static int frameCount = 0;
    public static int columnCount = 0;

    public static Font font;
    public static int columnIndex2 = 0;

    public static int charIndex;
    public boolean useAlternateNames = false;
    public static boolean helpVisible = false;
    public static boolean editMode = false;

    public static int historyIndex;
    public static boolean editorActive = false;
    public static int degree;
    public static boolean hasPlot = false;

    public static final boolean[] enabledMenus = {true, true, true, true, true, true};
    private boolean[] enabledCommands = {true, true, true, true, true, true};
    private boolean[] visibleCommands = {true, true, true, true, true, true};

    public boolean blinking = false;
    public int lineIndex;

    public static boolean cursorLocked;
    public boolean atLineStart = false;


    private boolean cursorDrawn = false;

    public int baseline;
    public int bottomLimit = 0;
    public int leftMargin = 0;
    public int marginTop = 0;
    public static int bottomY;

    public static boolean needsLayout;
    public static int columnSpacing;

    /**
     * Only repaints when the cursor has moved. It paints the new cell highlight, clears the old
     * cell, redraws both labels, and only then records the cursor in selectedCell, so the next
     * call compares against this move.
     */
    private void redrawFrameCells(Graphics g) {
        if (display.cursor != selectedCell) {
            g.setFont(display.cellFont);

            // ===== Highlight newly selected cell =====
            g.setColor(0xFF00FF);
            // Cells run two per row: column is cell % 2 and row is cell / 2. For example, cell 3
            // sits at column 1, row 1. The +1 offsets and -1 sizes keep the one-pixel grid lines.
            g.fillRect(
                    cellOriginX + ((display.cursor) % 2) * cellWidth + 1,
                    leftMargin + ((display.cursor) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);

            // ===== Clear previously selected cell =====
            g.setColor(255,255,255);
            g.fillRect(
                    cellOriginX + ((selectedCell) % 2) * cellWidth + 1,
                    leftMargin + ((selectedCell) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);
            // Text is red by default. It turns white on the highlighted cell, or black on the
            // cleared cell, only when the cell's flag is set. The flag arrays hold six entries, so
            // the cursor must stay in 0..5.
            g.setColor(0xFF0000);
            if (visibleCommands[display.cursor]) g.setColor(255, 255, 255);
            text = new String(display.valueBuf[columnIndex2][display.cursor]);
            g.setFont(display.cellFont);
            formatCell(g, display.cursor);
            // The label is centred at cellWidth / 2 + 1 and sits 2 px below the cell top.
            g.drawString(truncateLabel(text), cellOriginX + ((display.cursor) % 2) * cellWidth + cellWidth / 2 + 1, leftMargin + ((display.cursor) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFF0000);
            if (visibleCommands[selectedCell]) g.setColor(0, 0, 0);
            text = new String(display.valueBuf[columnIndex2][selectedCell]);
            g.setFont(display.cellFont);
            formatCell(g, selectedCell);
            g.drawString(truncateLabel(text), cellOriginX + ((selectedCell) % 2) * cellWidth + cellWidth / 2 + 1, leftMargin + ((selectedCell) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);

            selectedCell = display.cursor;
        }

        g.setFont(font);
    }

    private void redrawNameCells(Graphics g) {
        // Confines the repaint to the band that starts at leftMargin. The clip is reset to the
        // whole canvas afterwards so later drawing is not cut off.
        g.setClip(0, leftMargin, getWidth(), marginTop);
        if (display.cursor != selectedCell) {
            g.setFont(display.cellFont);

            // ===== Highlight newly selected cell =====
            g.setColor(0xFF00FF);
            g.fillRect(
                    cellOriginX + ((display.cursor) % 2) * cellWidth + 1,
                    leftMargin + ((display.cursor) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);

            // ===== Clear previously selected cell =====
            g.setColor(255,255,255);
            g.fillRect(
                    cellOriginX + ((selectedCell) % 2) * cellWidth + 1,
                    leftMargin + ((selectedCell) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);

            g.setColor(0xFF0000);
            if (enabledMenus[display.cursor]) g.setColor(255, 255, 255);
            text = new String(display.nameBuf[columnIndex2][display.cursor]);
            g.setFont(display.cellFont);
            formatNameCell(g, display.cursor);
            g.drawString(truncateLabel(text), cellOriginX + ((display.cursor) % 2) * cellWidth + cellWidth / 2 + 1, leftMargin + ((display.cursor) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0xFF0000);
            if (enabledMenus[selectedCell]) g.setColor(0, 0, 0);
            text = new String(display.nameBuf[columnIndex2][selectedCell]);
            g.setFont(display.cellFont);
            formatNameCell(g, selectedCell);
            g.drawString(truncateLabel(text), cellOriginX + ((selectedCell) % 2) * cellWidth + cellWidth / 2 + 1, leftMargin + ((selectedCell) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);

            selectedCell = display.cursor;
        }
        // Full clip restored. The screen builders read getClipWidth() to size cells.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(font);
    }

    private void redrawRangeCells(Graphics g) {
        g.setClip(0, leftMargin, getWidth(), marginTop);
        if (display.cursor != selectedCell) {
            g.setFont(display.cellFont);

            // ===== Highlight newly selected cell =====
            g.setColor(0xFF00FF);
            g.fillRect(
                    cellOriginX + ((display.cursor) % 2) * cellWidth + 1,
                    leftMargin + ((display.cursor) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);

            // ===== Clear previously selected cell =====
            g.setColor(255,255,255);
            g.fillRect(
                    cellOriginX + ((selectedCell) % 2) * cellWidth + 1,
                    leftMargin + ((selectedCell) / 2) * cellHeight + 1,
                    cellWidth - 1,
                    cellHeight - 1);


            g.setColor(0xFF0000);
            if (enabledCommands[display.cursor]) g.setColor(255, 255, 255);
            text = new String(display.rangeBuf[columnIndex2][display.cursor]);
            g.setFont(display.cellFont);
            formatRangeCell(g, display.cursor);
            g.drawString(truncateLabel(text), cellOriginX + ((display.cursor) % 2) * cellWidth + cellWidth / 2 + 1, leftMargin + ((display.cursor) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0xFF0000);
            if (enabledCommands[selectedCell]) g.setColor(0, 0, 0);
            text = new String(display.rangeBuf[columnIndex2][selectedCell]);
            g.setFont(display.cellFont);
            formatRangeCell(g, selectedCell);
            g.drawString(truncateLabel(text), cellOriginX + ((selectedCell) % 2) * cellWidth + cellWidth / 2 + 1, leftMargin + ((selectedCell) / 2) * cellHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);

            selectedCell = display.cursor;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(font);
    }

    private void drawFunctionScreen(Graphics g) {

        if (cursorDrawn) {
            toggleCursor(g);
        }

        g.setColor(0x7D9BE3);
        g.fillRect(0, 0, getWidth(), getHeight());
        display.top = 0;
        restoreFont(g);

        g.setColor(0);
        labelY = display.top;
        labelX = 3;
        // The field column starts after the widest label, so every input box lines up.
        display.left = font.stringWidth("maxX= ");
        // minX
        g.setColor(0x000000);
        g.drawString("minX=", 3, display.top, Graphics.TOP | Graphics.LEFT);
        g.setColor(display.highlight);
        g.fillRect(display.left, display.top, getWidth(), font.getHeight());

        g.setColor(0x000000);
        g.drawString("maxX=", 3, display.top + font.getHeight() + display.lineGap, Graphics.TOP | Graphics.LEFT);
        g.setColor(display.highlight);
        g.fillRect(display.left, display.top + font.getHeight() + display.lineGap, getWidth(), font.getHeight());
        // index holds the last field row: 2 for minX, maxX and f(x), or 4 when minY, maxY and
        // f(x,y) are added.
        index = 2;
        if (useAlternateNames) {
            // minY
            g.setColor(0x000000);
            g.drawString("minY=", 3, display.top + 2 * font.getHeight() + 2 * display.lineGap, Graphics.TOP | Graphics.LEFT);
            g.setColor(display.highlight);
            g.fillRect(display.left,
                    display.top + 2 * font.getHeight() + 2 * display.lineGap,
                    getWidth(),
                    font.getHeight());
            // maxY

            g.setColor(0x000000);
            g.drawString("maxY=", 3, display.top + 3 * font.getHeight() + 3 * display.lineGap, Graphics.TOP | Graphics.LEFT);
            g.setColor(display.highlight);
            g.fillRect(display.left,
                    display.top + 3 * font.getHeight() + 3 * display.lineGap,
                    getWidth(),
                    font.getHeight());
            // f(x,y)=

            g.setColor(0x000000);
            g.drawString("f(x,y)=", 3, display.top + 4 * font.getHeight() + 4 * display.lineGap, Graphics.TOP | Graphics.LEFT);
            g.setColor(display.highlight);
            g.fillRect(display.left,
                    display.top + 4 * font.getHeight() + 4 * display.lineGap,
                    getWidth(),
                    font.getHeight());
            index = 4;
        } else {
            // f(x)=

            g.setColor(0x000000);
            g.drawString("f(x)=", 3, display.top + index * font.getHeight() + index * display.lineGap, Graphics.TOP | Graphics.LEFT);
            g.setColor(display.highlight);
            g.fillRect(display.left,
                    display.top + index * font.getHeight() + index * display.lineGap,
                    getWidth(),
                    font.getHeight());
        }
        // This is the bottom of the last field row. For example, with a 16 px font, a 2 px gap and
        // index 2: 0 + 2*18 + 16 = 52.
        leftMargin = display.top + index * font.getHeight() + index * display.lineGap + font.getHeight();
        display.contentBottom = leftMargin;

        // Reserves six cellFont lines at the bottom for the key grid. For example, a height of 320
        // and a 15 px cellFont give 230.
        marginTop = getHeight() - 6 * display.cellFont.getHeight();
        labelY = marginTop - font.getHeight();
        // The buffer is rebuilt only when not blinking, so a blink repaint keeps the typed input.
        if (blinking == false) {
            // Input markers: 9 starts the buffer, 13 separates the fields, 12 ends it
            rowIndex = 0;
            display.lineTypes[0] = 9;
            display.lineTypes[1] = 13;
            display.lineTypes[2] = 13;
            rowIndex = 2;
            if (useAlternateNames) {
                display.lineTypes[3] = 13;
                display.lineTypes[4] = 13;
                rowIndex = 4;
            }
            // rowIndex ends one past the last separator, so three fields give [9,13,13,12] and
            // five give [9,13,13,13,13,12]. The loop below resets that many rows.
            rowIndex++;
            display.lineTypes[rowIndex] = 12;
            display.lineStartX = display.left;
            display.lineStartY = display.top;
            display.scrollPos = 0;
            for (index = 0; index < rowIndex; index++) {
                display.rowStart[index] = display.left;
                rowOffsets[index] = 0;
            }
            display.scrollIndex = 0;
        }
        // cellWidth follows the current clip width, so the clip must span the full canvas when
        // this runs.
        clipWidth = g.getClipWidth();
        columnSpacing = marginTop - leftMargin;
        frameCount = 6;
        columnCount = 5;
        // Integer division leaves any remainder pixels unused at the right and bottom. For
        // example, a clip width of 243 gives cells 48 px wide.
        cellWidth = clipWidth / columnCount;
        cellHeight = columnSpacing / frameCount;
        cellOriginX = 0;
        // selectedCell and the cursor both start at 1, so the redraw methods see no move until the
        // cursor changes.
        selectedCell = 1;
        display.cursor = 1;
        bottomY = marginTop;
        layoutCells(g);
        layoutLabels(g);
        // needsLayout is set before paint so the painter lays out the cells it has just been
        // given.
        needsLayout = true;
        painter.paint(g);

    }

    private void drawRootScreen(Graphics g) {
        if (cursorDrawn) {
            toggleCursor(g);
        }

        g.setColor(0x7D9BE3);
        g.fillRect(0, 0, getWidth(), getHeight());
        display.top = 0;
        restoreFont(g);

        g.setColor(0);
        labelY = display.top;
        g.drawString("f(x)=0", 3, labelY, Graphics.TOP | Graphics.LEFT);
        // labelX is placed after "f(x)=0, " so the header reads as one line: f(x)=0, x1<x<x2, x=?.
        labelX = 3 + font.stringWidth("f(x)=0, ");
        // Shifts the field rows down one line to leave room for the header.
        display.top = display.top + font.getHeight();

        g.drawString("x1<x<x2", labelX, labelY, Graphics.TOP | Graphics.LEFT);
        // x=?
        g.setColor(0xFF);
        g.drawString("x=?", labelX + font.stringWidth("x1<x<x2, "), labelY, Graphics.TOP | Graphics.LEFT);
        labelX = 3;
        labelY = labelY + font.getHeight();
        display.left = font.stringWidth("f(x)=") + 3;
        // x1
        g.setColor(0x000000);
        g.drawString("x1  =", 3, display.top, Graphics.TOP | Graphics.LEFT);
        g.setColor(display.highlight);
        g.fillRect(display.left, display.top, getWidth(), font.getHeight());
        // x2
        g.setColor(0x000000);
        g.drawString("x2  =", 3, display.top + font.getHeight() + display.lineGap, Graphics.TOP | Graphics.LEFT);
        g.setColor(display.highlight);
        g.fillRect(display.left, display.top + font.getHeight() + display.lineGap, getWidth(), font.getHeight());
        // f(x)=
        g.setColor(0x000000);
        g.drawString("f(x)=", 3, display.top + 2 * font.getHeight() + 2 * display.lineGap, Graphics.TOP | Graphics.LEFT);
        g.setColor(display.highlight);
        g.fillRect(display.left,
                display.top + 2 * font.getHeight() + 2 * display.lineGap,
                getWidth(),
                font.getHeight());
        leftMargin = display.top + 2 * font.getHeight() + 2 * display.lineGap + font.getHeight();
        marginTop = getHeight() - 6 * display.cellFont.getHeight();
        display.lineTypes[0] = 9;
        display.lineTypes[1] = 13;
        display.lineTypes[2] = 13;
        display.lineTypes[3] = 12;
        display.lineStartX = display.left;
        display.lineStartY = display.top;
        display.scrollPos = 0;
        display.contentBottom = leftMargin;
        // This screen always has three fields (x1, x2, f(x)), matching the fixed markers above.
        for (index = 0; index < 3; index++) {
            display.rowStart[index] = display.left;
            rowOffsets[index] = 0;
        }

        display.scrollIndex = 0;
        clipWidth = g.getClipWidth();
        columnSpacing = marginTop - leftMargin;
        frameCount = 6;
        columnCount = 5;
        cellWidth = clipWidth / columnCount;
        cellHeight = columnSpacing / frameCount;
        cellOriginX = 0;
        selectedCell = 1;
        display.cursor = 1;
        layoutCells(g);
        layoutLabels(g);
        bottomY = marginTop;
        needsLayout = true;
        painter.paint(g);

    }

    private void drawIntegralScreen(Graphics g) {
        if (cursorDrawn) {
            toggleCursor(g);
        }
        g.setColor(0x7D9BE3);
        g.fillRect(0, 0, getWidth(), getHeight());
        display.top = 0;
        restoreFont(g);

        g.setColor(0);
        // Vertically centres the label text on the integral image: image height / 2 minus font
        // height / 2.
        labelY = display.top + TextInputMIDlet.integral.getHeight() / 2 - font.getHeight() / 2;
        display.left = font.stringWidth("f(x)=") + 3;
        // x1
        g.setColor(0x000000);
        g.drawString("x1  =", 3, display.top, Graphics.TOP | Graphics.LEFT);
        g.setColor(display.highlight);
        g.fillRect(display.left, display.top, getWidth(), font.getHeight());
        // x2
        g.setColor(0x000000);
        g.drawString("x2  =", 3, display.top + font.getHeight() + display.lineGap, Graphics.TOP | Graphics.LEFT);
        g.setColor(display.highlight);
        g.fillRect(display.left, display.top + font.getHeight() + display.lineGap, getWidth(), font.getHeight());
        // f(x)

        g.setColor(0x000000);
        g.drawString("f(x)=", 3, display.top + 2 * font.getHeight() + 2 * display.lineGap, Graphics.TOP | Graphics.LEFT);

        g.setColor(display.highlight);
        g.fillRect(display.left,
                display.top + 2 * font.getHeight() + 2 * display.lineGap,
                getWidth(),
                font.getHeight());
        display.contentBottom = display.top + 3 * font.getHeight() + 2 * display.lineGap;
        leftMargin = display.top + 2 * font.getHeight() + 2 * display.lineGap + font.getHeight();
        marginTop = getHeight() - 6 * display.cellFont.getHeight();
        display.lineTypes[0] = 9;
        display.lineTypes[1] = 13;
        display.lineTypes[2] = 13;
        display.lineTypes[3] = 12;
        display.lineStartX = display.left;
        display.lineStartY = display.top;
        display.scrollPos = 0;
        for (index = 0; index < 3; index++) {
            display.rowStart[index] = display.left;
            rowOffsets[index] = 0;
        }
        display.scrollIndex = 0;
        clipWidth = g.getClipWidth();
        columnSpacing = marginTop - leftMargin;

        frameCount = 6;
        columnCount = 5;
        cellWidth = clipWidth / columnCount;
        cellHeight = columnSpacing / frameCount;
        cellOriginX = 0;
        selectedCell = 1;
        display.cursor = 1;
        layoutCells(g);
        layoutLabels(g);
        bottomY = marginTop;
        needsLayout = true;
        painter.paint(g);

    }

    /**
     * Table mode uses 8 rows by 5 columns. The clip is widened first because cellWidth is derived
     * from it.
     */
    private void setupTableLayout(Graphics g) {

        g.setClip(0, 0, getWidth(), getHeight());
        cellWidth = 0;
        cellHeight = 0;
        clipWidth = 0;
        columnSpacing = 0;
        selectedCell = 1;
        display.cursor = 1;
        frameCount = 8;
        columnCount = 5;
        cellOriginX = 0;

        clipWidth = g.getClipWidth();
        cellWidth = clipWidth / columnCount;
        layoutCells(g);
        layoutBlankCells(g);
    }

    private void drawTopBar(Graphics g) {

        g.setColor(0x525252);
        g.setFont(display.cellFont);
        // The bar is sized from cellFont, and `font` is restored before returning.
        int barHeight = g.getFont().getHeight() + 2;
        g.fillRect(0, 0, getWidth(), barHeight);
        g.setFont(font);
    }

    private void drawTitleBar(Graphics g) {
        g.setGrayScale(255);
        g.fillRect(0, display.top, getWidth(), baseline);
        drawTopBar(g);
        // drawTopBar leaves `font` set, so this height is measured with `font`, not cellFont.
        int barHeight = g.getFont().getHeight() + 2;
        g.setColor(0xFFFFFF);
        g.drawString("TouchMaths v3.0", getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
        display.top = barHeight;
        leftMargin = display.top;
        marginTop = getHeight() - font.getHeight();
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

    private void drawSelectedName(Graphics g) {
        display.left = 0;
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(display.cellFont);
        display.top = 0;
        restoreFont(g);
        g.setColor(0);
        g.drawString(display.labels[columnIndex2], display.left, display.top, Graphics.TOP | Graphics.LEFT);
        g.setColor(display.highlight);
        display.lineStartY = display.top;
        // The input field begins right after the label text. The buffer is left empty: [9,12].
        display.lineStartX = display.left + font.stringWidth(display.labels[columnIndex2]);
        display.left = display.lineStartX;
        g.fillRect(display.lineStartX, display.lineStartY, getWidth(), font.getHeight());
        helpVisible = true;
        display.lineTypes[0] = 9;
        display.lineTypes[1] = 12;
        display.scrollPos = 0;
        bottomLimit = font.getHeight();
        leftMargin = bottomLimit + 2 * font.getHeight();
        bottomY = getHeight() - 6 * display.cellFont.getHeight();
        needsLayout = true;
        painter.paint(g);

        g.setFont(font);
    }

    private void drawErrorScreen(Graphics g) {
        display.left = 0;
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());

        display.top = 0;
        restoreFont(g);
        g.setColor(0);
        g.drawString(errorText, display.left, display.top, Graphics.TOP | Graphics.LEFT);
        g.setColor(display.highlight);
        display.lineStartY = display.top;
        display.lineStartX = display.left + font.stringWidth(errorText);

        g.fillRect(display.lineStartX, display.lineStartY, getWidth(), font.getHeight());
        editorActive = true;
        display.lineTypes[0] = 9;
        display.lineTypes[1] = 12;
        display.scrollPos = 0;
        bottomLimit = font.getHeight();
        leftMargin = bottomLimit + 2 * font.getHeight();
        bottomY = getHeight() - 6 * display.cellFont.getHeight();
        needsLayout = true;
        painter.paint(g);

    }

    private void drawEmptyScreen(Graphics g) {

        g.setColor(0x7D9BE3);
        g.fillRect(0, 0, getWidth(), getHeight());

        // lineGap lives on the shared display object, so this zero also applies to any screen
        // drawn later.
        display.lineGap = 0;
        display.scrollIndex = 0;
        display.left = 1;
        display.lineStartX = display.left;
        display.rowStart[display.scrollIndex] = display.left;
        display.scrollPos = 0;
        display.lineTypes[0] = 9;
        display.lineTypes[1] = 12;
        display.top = 0;
        display.lineStartY = display.top;
        // bottomLimit is 3 px above the top edge, so the highlight band starts off screen.
        bottomLimit = display.top - 3;
        restoreFont(g);
        // For example, with a 16 px font, historyIndex is 18 and leftMargin is 36, so the band
        // spans from -3 with a height of 39.
        historyIndex = display.top + g.getFont().getHeight() + 2;
        leftMargin = historyIndex + g.getFont().getHeight() + 2;

        g.setColor(display.highlight);
        g.fillRect(0, bottomLimit, getWidth(), leftMargin - bottomLimit);
        marginTop = getHeight() - 6 * display.cellFont.getHeight();
        display.contentBottom = font.getHeight();
        bottomY = marginTop;
        needsLayout = true;
        painter.paint(g);
    }

    /**
     * Draws one "aN= " label and field per coefficient, starting at firstRow. For example, degree
     * 3 and firstRow 0 give a0 to a3. It stops early once a row's top reaches contentBottom.
     */
    private void drawSequenceLines(Graphics g) {
        seekToSavedLine();
        index = firstRow;
        rowIndex = 0;
        // Draw one coefficient row per index up to the degree, while rows still fit
        rowY = display.top + rowIndex * (font.getHeight() + display.lineGap);
        while (index <= degree && rowY < display.contentBottom) {
            g.setColor(0x000000);
            g.drawString(new StringBuffer().append("a").append(Integer.toString(index)).append("= ").toString(), 0, display.top + rowIndex * (font.getHeight() + display.lineGap), Graphics.TOP | Graphics.LEFT);
            g.setColor(display.highlight);
            g.fillRect(display.left, display.top + rowIndex * (font.getHeight() + display.lineGap), getWidth(), font.getHeight());
            index++;
            rowIndex++;
            rowY = display.top + rowIndex * (font.getHeight() + display.lineGap);
        }
    }

    /**
     * lineTypes stores character codes with markers mixed in: 9 marks the buffer start, 13
     * separates fields and 12 ends the buffer. Every backward scan here relies on a 9 at or before
     * its starting index. Without one, the index drops below zero and the array access throws.
     */
    private void drawTextBody(Graphics g) {
        if (editMode) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, display.top, getWidth(), getHeight() - font.getHeight() - display.top);

            index = startIndex;
            // Walks back to the start of the current field. If that is the buffer start, there is
            // no earlier field and only the cleared area remains.
            while (display.lineTypes[index] != 13 && display.lineTypes[index] != 9) {
                index--;
            }
            if (display.lineTypes[index] == 9) return;
            // Steps over the separator and walks back again. The ++ then lands on the first
            // character of the previous field.
            index--;
            while (display.lineTypes[index] != 13 && display.lineTypes[index] != 9) {
                index--;
            }
            index++;
            startIndex = index;
            drawEditableEquation(g);
            return;
        }
        if (hasPlot) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, display.top, getWidth(), getHeight() - font.getHeight() - display.top);

            index = display.scrollPos;
            while (display.lineTypes[index] != 13 && display.lineTypes[index] != 9) {
                index--;
            }
            if (display.lineTypes[index] == 9) return;
            // When the position before is itself a separator, index stays on it and the scan is
            // skipped.
            index--;
            if (display.lineTypes[index] != 13) {
                while (display.lineTypes[index] != 13 && display.lineTypes[index] != 9) {
                    index--;
                }
                index++;
            }
            startIndex = index;
            drawSequenceLines(g);
            drawTextBlock(g);
            bottomY = getHeight() - 6 * display.cellFont.getHeight();
            needsLayout = true;
            painter.paint(g);
            return;
        }
        rowY = display.top;
        colX = display.textStartX;
        charIndex = lineIndex;
        // Draws character by character until the end marker, or until the row passes
        // contentBottom. A 13 starts a new line at textStartX.
        while (display.lineTypes[charIndex] != 12 && rowY <= display.contentBottom) {
            charIndex = charIndex;
            while (display.lineTypes[charIndex] != 12 && display.lineTypes[charIndex] != 13) {
                chooseLineColor(g);
                g.drawChar((char) display.lineTypes[charIndex], colX, rowY, Graphics.TOP | Graphics.LEFT);
                colX = colX + font.charWidth((char) display.lineTypes[charIndex++]);
            }
            // An end marker inside a line stops drawing at once.
            if (display.lineTypes[charIndex] == 12) return;
            colX = display.textStartX;
            charIndex++;
            rowY = rowY + font.getHeight();
        }
    }

}
