package unnamed;

import TouchMaths_V2.TextInputMIDlet;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and edits a text buffer held in displayState.text: a '\t' opens the first line, each '\r'
 * starts a new line and a '\f' ends the text. cursorIndex names the character whose right edge the
 * cursor sits on, so a line's marker itself means column 0. xPositions holds each row's left x,
 * which can be shifted for horizontal scrolling.
 */
public final class GraphCanvas extends BaseCanvas implements CommandListener, Runnable
{
    public Display display;
    public Timer timer;
    public Model model;
    public static boolean ready = false;
    public static int mode = 0;
    public static Font font;
    public static int columnIndex2 = 0;
    public static int charIndex;
    public boolean running = false;
    public static boolean editMode = false;
    public int leftMargin2;
    public boolean cellHighlighted = false;
    public boolean menuOpen = false;
    public boolean dialogOpen = false;
    public boolean redrawNeeded = false;
    public static boolean firstPaint = false;
    public static boolean optionShown;
    public static boolean gridOn;
    public static boolean axesOn;
    public int lineIndex;
    public static boolean zoomed;
    public int cursorRow = 0;
    public int lineStartX;
    public int endRow;
    public static boolean tracing;
    public static boolean solved;
    public static boolean saved;
    public static char separator;
    public boolean atLineStart = false;
    private boolean cursorDrawn = false;
    public int cursorPos;

    /**
     * Moves the menu selection up one row. If the new position would be above topLimit, the list
     * is redrawn from the new first row instead of moving the highlight.
     */
    private void drawScrollUp(Graphics graphics)
    {
        menuY = menuY - font.getHeight();
        graphics.drawImage(TextInputMIDlet.down_active, getWidth() / 2, getHeight() - 7, 20);
        if (menuY < topLimit)
        {
            menuY = menuY + font.getHeight();
            if (rowIndex > 0)
            {
                rowIndex--;
                if (rowIndex == 0)
                {
                    graphics.drawImage(TextInputMIDlet.up_inactive, getWidth() / 2, getHeight() - 14, 20);
                }
                else
                {
                    graphics.drawImage(TextInputMIDlet.up_active, getWidth() / 2, getHeight() - 14, 20);
                }
                firstRow = rowIndex;
                drawMenuList(graphics, firstRow, rowIndex, topLimit, menuY);
            }
            return;
        }
        menuY = menuY + font.getHeight();
        if (rowIndex == 0)
        {
            return;
        }
        // Repaint the row being left in the unselected colours, then the row above it in the
        // selected ones.
        graphics.setColor(13884671);
        graphics.fillRect(menuX, menuY, displayState.width - 2, font.getHeight());
        graphics.setColor(255);
        lastWidth = getWidth();
        graphics.drawString(truncateLabel(displayState.labels[rowIndex][columnIndex][columnIndex2]), menuX, menuY, 20);
        rowIndex--;
        if (rowIndex <= 0)
        {
            graphics.drawImage(TextInputMIDlet.up_inactive, getWidth() / 2, getHeight() - 14, 20);
        }
        else
        {
            graphics.drawImage(TextInputMIDlet.up_active, getWidth() / 2, getHeight() - 14, 20);
        }
        menuY = menuY - font.getHeight();
        graphics.setColor(16711680);
        graphics.fillRect(menuX, menuY, displayState.width - 2, font.getHeight());
        graphics.setColor(16777215);
        lastWidth = getWidth();
        graphics.drawString(truncateLabel(displayState.labels[rowIndex][columnIndex][columnIndex2]), menuX, menuY, 20);
    }

    /**
     * Repaints the row holding the cursor and sets cursorX to the right edge of the character at
     * cursorIndex.
     */
    private void drawCurrentLine2(Graphics graphics)
    {
        graphics.setColor(displayState.background);
        graphics.fillRect(displayState.leftX, displayState.lineY, getWidth(), font.getHeight());
        charIndex = displayState.cursorIndex;
        while (displayState.text[charIndex] != 13 && displayState.text[charIndex] != 9)
        {
            charIndex--;
        }
        charIndex++;
        graphics.setColor(0);
        graphics.setClip(displayState.leftX, displayState.lineY, getWidth(), font.getHeight());
        drawX = displayState.xPositions[displayState.rowNum];
        while (displayState.text[charIndex] != '\r' && displayState.text[charIndex] != 12)
        {
            graphics.drawChar(displayState.text[charIndex], drawX, displayState.lineY, 20);
            drawX += font.charWidth(displayState.text[charIndex]);
            if (charIndex == displayState.cursorIndex)
            {
                displayState.cursorX = drawX;
            }
            charIndex++;
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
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
        if (displayState.text[displayState.cursorIndex] != '\r')
        {
            displayState.cursorX = displayState.cursorX - font.charWidth(displayState.text[displayState.cursorIndex]);
        }
        displayState.cursorIndex--;
        lineStart = displayState.cursorIndex + 1;
        lineStartX = displayState.cursorX;
        endRow = displayState.lineY;
        clearLineBackground(graphics);
        writeIndex = lineStart + 1;
        charIndex = 0;
        drawX = lineStartX;
        writeIndex = writeIndex;
        while (displayState.text[writeIndex] != 12)
        {
            displayState.buffer[charIndex] = displayState.text[writeIndex];
            charIndex++;
            writeIndex++;
        }
        displayState.buffer[charIndex] = displayState.text[writeIndex];
        drawX = lineStartX;
        copyIndex = lineStart - 1;
        charIndex = 0;
        charIndex = charIndex;
        while (displayState.buffer[charIndex] != 12)
        {
            copyIndex++;
            displayState.text[copyIndex] = displayState.buffer[charIndex];
            charIndex++;
        }
        copyIndex++;
        // The old last slot still holds a '\f' as well; only the first '\f' counts as the end.
        displayState.text[copyIndex] = 12;
        drawLineText(graphics, lineStart);
    }

    /**
     * Same deletion as reshapeLine, but it also moves the row's left x by shiftAmount and repaints
     * the whole row from its marker. cursorX is then set to the right edge of the character at
     * cursorIndex.
     */
    private void shiftLineRight(Graphics graphics)
    {
        displayState.cursorIndex--;
        lineStart = displayState.cursorIndex + 1;
        lineStartX = displayState.cursorX;
        endRow = displayState.lineY;
        writeIndex = lineStart + 1;
        charIndex = 0;
        drawX = lineStartX;
        writeIndex = writeIndex;
        while (displayState.text[writeIndex] != 12)
        {
            displayState.buffer[charIndex] = displayState.text[writeIndex];
            charIndex++;
            writeIndex++;
        }
        displayState.buffer[charIndex] = displayState.text[writeIndex];
        drawX = lineStartX;
        copyIndex = lineStart - 1;
        charIndex = 0;
        charIndex = charIndex;
        while (displayState.buffer[charIndex] != 12)
        {
            copyIndex++;
            displayState.text[copyIndex] = displayState.buffer[charIndex];
            charIndex++;
        }
        copyIndex++;
        displayState.text[copyIndex] = 12;
        savedCharPos = displayState.cursorIndex;
        savedY = displayState.lineY;
        displayState.xPositions[displayState.rowNum] += shiftAmount;
        if (editMode)
        {
            graphics.setColor(16777215);
        }
        else
        {
            graphics.setColor(displayState.background);
        }
        graphics.fillRect(displayState.leftX, displayState.lineY, getWidth(), font.getHeight());
        drawX = displayState.xPositions[displayState.rowNum];
        charIndex = displayState.cursorIndex;
        charIndex = charIndex;
        // Relies on a '\r' or '\t' at or before cursorIndex. Without one the scan runs below index
        // 0.
        while (displayState.text[charIndex] != '\r' && displayState.text[charIndex] != 9)
        {
            charIndex--;
        }
        charIndex++;
        graphics.setClip(displayState.leftX, displayState.lineY, getWidth(), font.getHeight());
        while (displayState.text[charIndex] != 12 && displayState.text[charIndex] != 13)
        {
            // In edit mode every character is highlighted except 'x', '=', the separator and the
            // character right after an 'x'. charIndex - 1 is never below the line's marker, so the
            // lookback stays in the array.
            if (editMode && displayState.text[charIndex] != 'x' && displayState.text[charIndex] != '=' && displayState.text[charIndex] != separator && displayState.text[charIndex - 1] != 'x')
            {
                graphics.setColor(15790080);
                graphics.fillRect(drawX, displayState.lineY, font.charWidth(displayState.text[charIndex]), font.getHeight());
            }
            graphics.setColor(0);
            graphics.drawChar(displayState.text[charIndex], drawX, displayState.lineY, 20);
            if (charIndex == displayState.cursorIndex)
            {
                displayState.cursorX = drawX;
                displayState.cursorX = displayState.cursorX + font.charWidth(displayState.text[charIndex]);
            }
            drawX += font.charWidth(displayState.text[charIndex]);
            charIndex++;
        }
    }

    private void clearLineBackground(Graphics graphics)
    {
        drawX = lineStartX;
        charIndex = lineStart;
        if (editMode)
        {
            graphics.setColor(16777215);
        }
        else
        {
            graphics.setColor(displayState.background);
        }
        graphics.fillRect(drawX, displayState.lineY, getWidth(), font.getHeight());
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
        drawX = displayState.cursorX;
        savedY = displayState.lineY;
        // An empty slot right after a trailing '=' still gets its two-space highlight, even though
        // no character is drawn there.
        if (editMode && displayState.text[charIndex] == '\r' && displayState.text[charIndex - 1] == '=')
        {
            graphics.setColor(15790080);
            graphics.fillRect(drawX, savedY, 2 * font.charWidth(' '), font.getHeight());
        }
        charIndex = charIndex;
        while (displayState.text[charIndex] != '\f' && displayState.text[charIndex] != '\r')
        {
            if (editMode)
            {
                if (displayState.text[charIndex] == '=')
                {
                    graphics.setColor(15790080);
                    graphics.fillRect(drawX + font.charWidth(displayState.text[charIndex]), savedY, 2 * font.charWidth(' '), font.getHeight());
                }
                else
                if (displayState.text[charIndex] == 'x' && displayState.text[charIndex - 1] == ' ')
                {
                    graphics.setColor(15790080);
                    graphics.fillRect(drawX - 2 * font.charWidth(' '), savedY, 2 * font.charWidth(' '), font.getHeight());
                }
                if (displayState.text[charIndex] != 'x' && displayState.text[charIndex] != '=' && displayState.text[charIndex] != separator && displayState.text[charIndex - 1] != 'x')
                {
                    graphics.setColor(15790080);
                    graphics.fillRect(drawX, savedY, font.charWidth(displayState.text[charIndex]), font.getHeight());
                }
            }
            graphics.setColor(0);
            graphics.drawChar(displayState.text[charIndex], drawX, savedY, 20);
            drawX += font.charWidth(displayState.text[charIndex]);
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
            graphics.drawImage(TextInputMIDlet.Menu, 0, getHeight() - TextInputMIDlet.Menu.getHeight(), 20);
            graphics.drawImage(TextInputMIDlet.BackToScreen, getWidth() - TextInputMIDlet.BackToScreen.getWidth(), getHeight() - TextInputMIDlet.BackToScreen.getHeight(), 20);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * The image-sized fill shows through any transparent pixels of the image. Anchor 20 is TOP |
     * LEFT.
     */
    private static void drawImageWithBackground(Graphics graphics, Image image, int x, int y, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, image.getWidth(), image.getHeight());
        graphics.drawImage(image, x, y, 20);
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
        leftMargin2 = lineLength(displayState.cursorIndex);
        cursorRow = displayState.xPositions[displayState.rowNum];
        savedXs[displayState.rowNum] = leftMargin2;
        // The cursor bar is erased before cursorX changes, otherwise it would stay on screen at
        // the old position.
        if (cursorDrawn)
        {
            toggleCursor(graphics);
        }
        int startIndex = displayState.cursorIndex;
        cursorPos = startIndex;
        // On a line marker, step past it so the scan measures the line that marker opens. The step
        // is undone if that line turns out to be the last one.
        if (displayState.text[startIndex] == '\r')
        {
            displayState.cursorIndex++;
            atLineStart = true;
        }
        int endIndex;
        for (endIndex = displayState.cursorIndex; displayState.text[endIndex] != '\f' && displayState.text[endIndex] != '\r'; endIndex++)
        {
        }
        if (displayState.text[endIndex] == '\f')
        {
            if (atLineStart)
            {
                displayState.cursorIndex--;
            }
            return;
        }
        atLineStart = false;
        displayState.cursorIndex = endIndex;
        displayState.cursorIndex++;
        lineIndex = displayState.cursorIndex;
        displayState.lineY += font_host.getHeight() + displayState.lineGap;
        displayState.rowNum++;
        cursorRow = displayState.xPositions[displayState.rowNum];
        displayState.cursorIndex = findLineStart(displayState.rowNum) + savedXs[displayState.rowNum];
        // Past the bottom, the rows are scrolled by paintNextLines and the cursor row goes back to
        // the last visible row.
        if (displayState.lineY > displayState.bottomY)
        {
            paintNextLines(graphics);
            displayState.lineY -= font_host.getHeight() + displayState.lineGap;
        }
        int index;
        // cursorX is the row's left x plus the widths of every character from cursorIndex back to
        // the marker, which puts it on the right edge of the character at cursorIndex.
        for (index = displayState.cursorIndex; displayState.text[index] != '\r' && displayState.text[index] != 9; index--)
        {
            cursorRow += font_host.charWidth(displayState.text[index]);
        }
        displayState.cursorX = cursorRow;
    }

    /**
     * Repaints the first line in edit mode at topY from index 1, after the leading '\t'. It always
     * uses the first row's x offset.
     */
    private void drawHighlightedTopLine(Graphics graphics)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, displayState.topY, getWidth(), font.getHeight());
        graphics.setColor(15790080);
        // The two-space slot at the far left of the first line is always highlighted.
        graphics.fillRect(0, displayState.topY, 2 * font.charWidth(' '), font.getHeight());
        scanPos = 1;
        writeIndex = 0;
        drawX = displayState.xPositions[writeIndex];
        while (displayState.text[scanPos] != '\r' && displayState.text[scanPos] != 12)
        {
            if (displayState.text[scanPos] != 'x' && displayState.text[scanPos] != '=' && displayState.text[scanPos] != separator && displayState.text[scanPos - 1] != 'x')
            {
                graphics.setColor(15790080);
                graphics.fillRect(drawX, displayState.topY + writeIndex * (font.getHeight() + displayState.lineGap), font.charWidth(displayState.text[scanPos]), font.getHeight());
            }
            else
            if (displayState.text[scanPos + 1] == 'x')
            {
                graphics.setColor(15790080);
                graphics.fillRect(drawX - font.charWidth(' '), displayState.topY + writeIndex * (font.getHeight() + displayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
            }
            else
            if (displayState.text[scanPos + 1] == '\r' || displayState.text[scanPos + 1] == 12)
            {
                graphics.setColor(15790080);
                graphics.fillRect(drawX + font.charWidth('='), displayState.topY + writeIndex * (font.getHeight() + displayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
            }
            graphics.setColor(0);
            graphics.drawChar(displayState.text[scanPos], drawX, displayState.topY + writeIndex * (font.getHeight() + displayState.lineGap), 20);
            drawX += font.charWidth(displayState.text[scanPos]);
            scanPos++;
        }
    }

    /**
     * Moves the cursor up one row. On the first line (a '\t' is found) it only goes to column 0
     * and undoes any horizontal shift of that row.
     */
    private void moveToPreviousLine(Graphics graphics, Font font_host)
    {
        leftMargin2 = lineLength(displayState.cursorIndex);
        cursorRow = displayState.xPositions[displayState.rowNum];
        savedXs[displayState.rowNum] = leftMargin2;
        if (cursorDrawn)
        {
            toggleCursor(graphics);
        }
        int unused = 0;
        cursorPos = displayState.cursorIndex;
        int startIndex;
        for (startIndex = displayState.cursorIndex; displayState.text[startIndex] != '\t' && displayState.text[startIndex] != '\r'; startIndex--)
        {
        }
        displayState.cursorIndex = startIndex;
        if (displayState.text[displayState.cursorIndex] == '\t')
        {
            displayState.cursorX = displayState.leftX;
            if (displayState.xPositions[displayState.rowNum] != displayState.leftX)
            {
                displayState.xPositions[displayState.rowNum] = displayState.leftX;
                savedCharPos = displayState.cursorIndex;
                savedY = displayState.lineY;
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
        displayState.lineY -= font_host.getHeight() + displayState.lineGap;
        // Above the top, the screen is scrolled by scrollScreenDown and the cursor row is pinned
        // to topY.
        if (displayState.lineY < displayState.topY)
        {
            scrollScreenDown(graphics);
            displayState.lineY = displayState.topY;
        }
        displayState.rowNum--;
        cursorRow = displayState.xPositions[displayState.rowNum];
        displayState.cursorIndex = findLineStart(displayState.rowNum) + savedXs[displayState.rowNum];
        int index;
        for (index = displayState.cursorIndex; displayState.text[index] != '\r' && displayState.text[index] != 9; index--)
        {
            cursorRow += font_host.charWidth(displayState.text[index]);
        }
        displayState.cursorX = cursorRow;
    }

    /**
     * Like moveToPreviousLine, but the row being left is first repainted plain. If the move stays
     * on screen, the row being entered is repainted too.
     */
    private void moveUpWithRedraw(Graphics graphics, Font font_host)
    {
        leftMargin2 = lineLength(displayState.cursorIndex);
        cursorRow = displayState.xPositions[displayState.rowNum];
        savedXs[displayState.rowNum] = leftMargin2;
        if (cursorDrawn)
        {
            toggleCursor(graphics);
        }
        int unused = 0;
        cursorPos = displayState.cursorIndex;
        int startIndex;
        for (startIndex = displayState.cursorIndex; displayState.text[startIndex] != '\t' && displayState.text[startIndex] != '\r'; startIndex--)
        {
        }
        displayState.cursorIndex = startIndex;
        if (displayState.text[displayState.cursorIndex] == '\t')
        {
            displayState.cursorX = displayState.leftX;
            if (displayState.xPositions[displayState.rowNum] != displayState.leftX)
            {
                displayState.xPositions[displayState.rowNum] = displayState.leftX;
                savedCharPos = displayState.cursorIndex;
                savedY = displayState.lineY;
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
        graphics.fillRect(displayState.leftX - 1, displayState.lineY, getWidth(), font_host.getHeight());
        graphics.setColor(0);
        displayState.cursorIndex = cursorPos;
        // Same as && on both tests; cursorIndex is used as the scan index here and restored from
        // cursorPos afterwards.
        while (((displayState.text[displayState.cursorIndex] != '\t' ? 1 : 0) & (displayState.text[displayState.cursorIndex] != '\r' ? 1 : 0)) != 0)
        {
            displayState.cursorIndex--;
        }
        displayState.cursorIndex++;
        scanPos = displayState.xPositions[displayState.rowNum];
        graphics.setClip(displayState.leftX, displayState.lineY, getWidth(), font_host.getHeight());
        while (((displayState.text[displayState.cursorIndex] != '\f' ? 1 : 0) & (displayState.text[displayState.cursorIndex] != '\r' ? 1 : 0)) != 0)
        {
            graphics.drawChar(displayState.text[displayState.cursorIndex], scanPos, displayState.lineY, 20);
            scanPos += font_host.charWidth(displayState.text[displayState.cursorIndex]);
            displayState.cursorIndex++;
        }
        displayState.lineY -= font_host.getHeight() + displayState.lineGap;
        if (displayState.lineY < displayState.topY)
        {
            graphics.setClip(0, 0, getWidth(), getHeight());
            displayState.cursorIndex = cursorPos;
            paintPreviousLine(graphics);
            displayState.lineY = displayState.topY;
            displayState.rowNum--;
            displayState.cursorIndex = findLineStart(displayState.rowNum) + savedXs[displayState.rowNum];
            cursorRow = displayState.xPositions[displayState.rowNum];
            int index;
            for (index = displayState.cursorIndex; displayState.text[index] != '\r' && displayState.text[index] != 9; index--)
            {
                cursorRow += font_host.charWidth(displayState.text[index]);
            }
            displayState.cursorX = cursorRow;
            return;
        }
        displayState.rowNum--;
        cursorRow = displayState.xPositions[displayState.rowNum];
        displayState.cursorIndex = findLineStart(displayState.rowNum) + savedXs[displayState.rowNum];
        int index;
        for (index = displayState.cursorIndex; displayState.text[index] != '\r' && displayState.text[index] != 9; index--)
        {
            cursorRow += font_host.charWidth(displayState.text[index]);
        }
        displayState.cursorX = cursorRow;
        writeIndex = displayState.cursorIndex;
        while (((displayState.text[writeIndex] != '\t' ? 1 : 0) & (displayState.text[writeIndex] != '\r' ? 1 : 0)) != 0)
        {
            writeIndex--;
        }
        writeIndex++;
        scanPos = displayState.xPositions[displayState.rowNum];
        graphics.setClip(displayState.leftX, displayState.lineY, getWidth(), font_host.getHeight());
        graphics.setColor(displayState.background);
        graphics.fillRect(displayState.leftX, displayState.lineY, getWidth(), font_host.getHeight());
        graphics.setColor(0);
        while (((displayState.text[writeIndex] != '\f' ? 1 : 0) & (displayState.text[writeIndex] != '\r' ? 1 : 0)) != 0)
        {
            graphics.drawChar(displayState.text[writeIndex], scanPos, displayState.lineY, 20);
            scanPos += font_host.charWidth(displayState.text[writeIndex]);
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
        graphics.setColor(displayState.background);
        graphics.fillRect(displayState.leftX, displayState.lineY, getWidth(), font.getHeight());
        graphics.setColor(0);
        drawX = displayState.xPositions[displayState.rowNum];
        charIndex = 1;
        graphics.setClip(displayState.leftX, displayState.lineY, getWidth(), font.getHeight());
        while (displayState.text[charIndex] != '\f' && displayState.text[charIndex] != '\r')
        {
            graphics.drawChar(displayState.text[charIndex], drawX, displayState.lineY, 20);
            drawX += font.charWidth(displayState.text[charIndex]);
            charIndex++;
        }
        displayState.cursorX = displayState.xPositions[displayState.rowNum];
        displayState.cursorIndex = 0;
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
            graphics.setColor(displayState.background);
            graphics.drawLine(displayState.cursorX - 1, displayState.lineY + 1, displayState.cursorX - 1, displayState.lineY + font.getHeight() - 2);
            cursorDrawn = !cursorDrawn;
            return;
        }
        graphics.setColor(0);
        graphics.drawLine(displayState.cursorX - 1, displayState.lineY + 1, displayState.cursorX - 1, displayState.lineY + font.getHeight() - 2);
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
            while (displayState.text[index] != '\t' && displayState.text[index] != '\r' && displayState.text[index] != 12)
            {
                index++;
            }
            if (displayState.text[index] != '\t' && displayState.text[index] != '\r')
            {
                cellHighlighted = false;
            }
            else
            {
                index++;
                lineNumber++;
                if (targetLine == index || targetLine == index - 1)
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
            while (displayState.text[index] != '\t' && displayState.text[index] != '\r' && displayState.text[index] != 12)
            {
                index++;
            }
            if (displayState.text[index] != '\t' && displayState.text[index] != '\r')
            {
                cellHighlighted = false;
            }
            else
            {
                index++;
                lineNumber++;
                if (displayState.cursorIndex == index || displayState.cursorIndex == index - 1)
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
        lineNumber = displayState.rowNum - 1;
        graphics.setColor(displayState.background);
        graphics.fillRect(displayState.leftX, displayState.topY, getWidth(), font.getHeight());
        cellHighlighted = true;
        restoreFont(graphics);
        graphics.setColor(0);
        scanPos = targetLine;
        // If targetLine is on a '\r', that first break does not move down a row.
        if (displayState.text[scanPos] == '\r')
        {
            skipLineAdvance = 1;
        }
        writeIndex = 0;
        drawX = displayState.xPositions[lineNumber];
        while (cellHighlighted)
        {
            while (displayState.text[scanPos] != '\r' && displayState.text[scanPos] != 12)
            {
                // Characters scrolled left of leftX are not drawn, but their width still counts so
                // the rest of the row keeps its place.
                if (drawX >= displayState.leftX)
                {
                    graphics.drawChar(displayState.text[scanPos], drawX, displayState.topY + writeIndex * (font.getHeight() + displayState.lineGap), 20);
                }
                drawX += font.charWidth(displayState.text[scanPos]);
                scanPos++;
            }
            if (displayState.text[scanPos] == 12)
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
                if (displayState.topY + writeIndex * (font.getHeight() + displayState.lineGap) > displayState.bottomY)
                {
                    cellHighlighted = false;
                }
                lineNumber++;
                drawX = displayState.xPositions[lineNumber];
            }
        }
    }

}
