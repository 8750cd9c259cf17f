/*
 * Paints an on-screen keypad below the text area and turns a tap in the text area into a caret
 * position, working only through static fields of GraphCanvas and DisplayState. paintScreen first
 * runs paintHeader, which sets the header and keypad bounds and paints the header. It then runs
 * prepareGrid, which sizes the cells and draws either the 5x5 compact grid or the 11x5 grid, whose
 * bottom row and right edge hold merged keys. paintKey and paintCursor repaint one key as pressed
 * or outlined, using keyWidth, keyHeight, keypadTop and keypadMargin left by the last paintScreen.
 * moveCaretToTouch snaps touchY to a text row, then placeCaretOnLine walks the character buffer
 * from the current caret back to the first shown row and forward to the tapped one, where setCaret
 * stores cursorIndex, cursorX, lineY and rowNum.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * KeypadRenderer: paints the keypad grid and the softkey bar, and moves the caret to a tapped text row.
 */
public final class KeypadRenderer {

    /**
     * Full keypad repaint: it changes the font and clip of g and writes the layout fields that
     * paintKey, paintCursor and the grid painters read.
     */
    public static void paintScreen(Graphics g) {
        paintHeader(g);
        // prepareGrid reads keypadTop, keypadBottom, gridRowCount and columnCount, so it must run after
        // paintHeader has set them.
        prepareGrid(g);
        // Raised only after both painting passes have finished.
        GraphCanvas.cellLabelDrawn = true;
    }

    // Lays out the header bar and keypad area, then paints the header.
    private static void paintHeader(Graphics g) {
        Font font = DisplayState.smallFont;
        g.setFont(font);
        // The header bar is one font line tall and starts at bottomY. The keypad begins under it,
        // at keypadTop.
        GraphCanvas.keypadTop = GraphCanvas.bottomY + font.getHeight();

        // The keypad is five font lines tall. With bottomY 200 and a font height of 14, keypadTop is
        // 214 and keypadBottom is 284.
        GraphCanvas.keypadBottom = GraphCanvas.keypadTop + 5 * font.getHeight();
        // Both layouts use five rows and differ only in column count, 5 for the compact grid and
        // 11 for the full keypad; every cell-index formula below divides by that count.
        if (GraphCanvas.compactGridShown) {
            GraphCanvas.gridRowCount = 5;
            GraphCanvas.columnCount = 5;
        } else {
            GraphCanvas.gridRowCount = 5;
            GraphCanvas.columnCount = 11;
        }

        // Clears the whole band from the header's top to the keypad's bottom in white, so the side
        // margins stay white while the coloured fills below cover only the span between the
        // margins.
        g.setColor(16777215);
        g.fillRect(0, GraphCanvas.bottomY, GraphCanvas.screenWidth, GraphCanvas.keypadBottom - GraphCanvas.bottomY);
        // Integer division leaves up to columnCount - 1 spare pixels, which the next line splits
        // into equal side margins. With screenWidth 240 and 11 columns, keyWidth is 21, the grid
        // spans 231 and keypadMargin is (240 - 231) / 2 = 4.
        GraphCanvas.keyWidth = GraphCanvas.screenWidth / GraphCanvas.columnCount;
        GraphCanvas.keypadMargin = (GraphCanvas.screenWidth - GraphCanvas.keyWidth * GraphCanvas.columnCount) / 2;

        // The compact layout paints no softkeys or status tag. Its header holds only a white box
        // one 'a' wide at the right end, crossed corner to corner by two black diagonals.
        if (GraphCanvas.compactGridShown) {
            g.setColor(3355596);
            g.fillRect(GraphCanvas.keypadMargin, GraphCanvas.bottomY, GraphCanvas.screenWidth - 2 * GraphCanvas.keypadMargin, font.getHeight());
            g.setColor(16777215);
            g.fillRect(GraphCanvas.screenWidth - font.charWidth('a') - GraphCanvas.keypadMargin, GraphCanvas.bottomY + 1, font.charWidth('a'), font.getHeight() - 2);
            g.setColor(0);
            g.drawLine(GraphCanvas.screenWidth - font.charWidth('a') - GraphCanvas.keypadMargin, GraphCanvas.bottomY + 1, GraphCanvas.screenWidth - GraphCanvas.keypadMargin, GraphCanvas.bottomY + font.getHeight() - 1);
            g.drawLine(GraphCanvas.screenWidth - font.charWidth('a') - GraphCanvas.keypadMargin, GraphCanvas.bottomY + font.getHeight() - 1, GraphCanvas.screenWidth - GraphCanvas.keypadMargin, GraphCanvas.bottomY + 1);
            g.setColor(8231907);
            // Keypad background, spanning the same width between the margins as the header bar.
            g.fillRect(GraphCanvas.keypadMargin, GraphCanvas.keypadTop, GraphCanvas.screenWidth - 2 * GraphCanvas.keypadMargin, GraphCanvas.keypadBottom - GraphCanvas.keypadTop);
        } else {
            g.setColor(3355596);
            g.fillRect(GraphCanvas.keypadMargin, GraphCanvas.bottomY, GraphCanvas.screenWidth - 2 * GraphCanvas.keypadMargin, font.getHeight());
            g.setColor(8231907);
            g.fillRect(GraphCanvas.keypadMargin, GraphCanvas.keypadTop, GraphCanvas.screenWidth - 2 * GraphCanvas.keypadMargin, GraphCanvas.keypadBottom - GraphCanvas.keypadTop);

            // Six softkey labels, indices 0 to 5, show only when none of these flags is set;
            // otherwise only the first label is drawn, so softKeyLabels needs at least six
            // entries.
            if (!GraphCanvas.backPressed && !GraphCanvas.helpVisible && !GraphCanvas.editMode && !GraphCanvas.editorActive && !GraphCanvas.hasPlot && !GraphCanvas.functionFormOpen && !GraphCanvas.calculatorOpen) {
                paintSoftKeys(g, 5, DisplayState.softKeyLabels);
            } else {
                paintSoftKeys(g, 0, DisplayState.softKeyLabels);
            }

            // With keyRepeat set, a status tag is right-aligned at screenWidth - keypadMargin over
            // a white box of its own width. It reads CAN when debugMode is set, else OK when
            // drawingEnabled is set, else ER. It is painted after the softkeys, so it covers any
            // label that reaches that far.
            if (GraphCanvas.keyRepeat) {
                g.setColor(16777215);
                if (GraphCanvas.debugMode) {
                    g.fillRect(GraphCanvas.screenWidth - font.stringWidth("CAN") - GraphCanvas.keypadMargin, GraphCanvas.bottomY + 1, font.stringWidth("CAN"), font.getHeight() - 2);
                    g.setColor(255 * 65536);
                    g.drawString("CAN", GraphCanvas.screenWidth - font.stringWidth("CAN") - GraphCanvas.keypadMargin, GraphCanvas.bottomY + 1, Graphics.TOP | Graphics.LEFT);
                } else if (GraphCanvas.drawingEnabled) {
                    g.fillRect(GraphCanvas.screenWidth - font.stringWidth("OK") - GraphCanvas.keypadMargin, GraphCanvas.bottomY + 1, font.stringWidth("OK"), font.getHeight() - 2);
                    g.setColor(255);
                    g.drawString("OK", GraphCanvas.screenWidth - font.stringWidth("OK") - GraphCanvas.keypadMargin, GraphCanvas.bottomY + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.fillRect(GraphCanvas.screenWidth - font.stringWidth("ER") - GraphCanvas.keypadMargin, GraphCanvas.bottomY + 1, font.stringWidth("ER"), font.getHeight() - 2);
                    g.setColor(255 * 65536);
                    g.drawString("ER", GraphCanvas.screenWidth - font.stringWidth("ER") - GraphCanvas.keypadMargin, GraphCanvas.bottomY + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws keys[0] through keys[lastKey] inclusive, left to right from the margin with a 5 px
     * gap. Each sits on a white box two pixels shorter than the font line, so keys needs at least
     * lastKey + 1 entries.
     */
    private static void paintSoftKeys(Graphics g, int lastKey, String[] keys) {
        int x = GraphCanvas.keypadMargin;
        Font font = DisplayState.smallFont;
        g.setFont(font);
        for (int index = 0; index <= lastKey; ++index) {
            g.setColor(16777215);
            // The white box is exactly the label width and sits one pixel inside the header bar at
            // top and bottom, so the header colour shows in the 5 px gaps.
            g.fillRect(x, GraphCanvas.bottomY + 1, font.stringWidth(keys[index]), font.getHeight() - 2);
            g.setColor(0);
            g.drawString(keys[index], x, GraphCanvas.bottomY + 1, Graphics.TOP | Graphics.LEFT);
            x += font.stringWidth(keys[index]) + 5;
        }
    }

    /**
     * Paints the selected key in its pressed state. Outside the 5-column layout no colour is set
     * before the fill, so it uses whatever colour g already has. When blackKeyLabelPending is set, the label is
     * drawn black once and the flag is cleared; otherwise the label is white.
     */
    public static void paintKey(Graphics g) {
        Font font = DisplayState.smallFont;
        g.setFont(font);
        // In the compact grid keyIndex maps straight to a cell, with column keyIndex % 5 and row
        // keyIndex / 5; index 12, for example, is column 2 of row 2.
        if (GraphCanvas.compactGridShown) {
            g.setColor(3355596);
            g.fillRect(GraphCanvas.keypadMargin + DisplayState.keyIndex % 5 * GraphCanvas.keyWidth + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 5 * GraphCanvas.keyHeight + 1, GraphCanvas.keyWidth - 1, GraphCanvas.keyHeight - 1);
            g.setColor(16777215);
            // The label is cut before its last character 40 when that character is not at index 0.
            // The shortened text is written back to currentLabel, so the trim outlasts this paint.
            if (GraphCanvas.currentLabel.lastIndexOf(40) > 0) {
                GraphCanvas.currentLabel = GraphCanvas.currentLabel.substring(0, GraphCanvas.currentLabel.lastIndexOf(40));
            }
            // Centred one pixel right of the cell's middle and three pixels below its top, the
            // same offsets paintCompactGrid uses, so the pressed label lands over the grid's own
            // label.
            g.drawString(GraphCanvas.currentLabel, GraphCanvas.keypadMargin + DisplayState.keyIndex % 5 * GraphCanvas.keyWidth + GraphCanvas.keyWidth / 2 + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 5 * GraphCanvas.keyHeight + 1 + 2, Graphics.TOP | Graphics.HCENTER);
        } else if (GraphCanvas.keyRow == 4) {
            // keyRow is the row index here, since keyIndex = keyRow * 11 + column. In
            // row 4, columns 0-1, 2-3 and 4-7 are merged keys, so the fill starts at the merged
            // key's first cell and spans its full width.
            if (GraphCanvas.columnIndex == 0 || GraphCanvas.columnIndex == 1) {
                // Columns 0 and 1 both snap to the merged key's first cell, index 44, whose column
                // is 44 % 11 = 0 and row is 44 / 11 = 4. keyIndex is overwritten with that index.
                DisplayState.keyIndex = GraphCanvas.keyRow * 11;
                g.fillRect(GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1, 2 * GraphCanvas.keyWidth - 1, GraphCanvas.keyHeight - 1);
                if (GraphCanvas.blackKeyLabelPending) {
                    g.setColor(0);
                    GraphCanvas.blackKeyLabelPending = false;
                } else {
                    g.setColor(16777215);
                }
                // Centred at the cell's left edge plus one keyWidth, which is the boundary between
                // the two merged cells and where paintGrid centres labels 44 and 46.
                g.drawString(GraphCanvas.currentLabel, GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + GraphCanvas.keyWidth + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1 + 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                if (GraphCanvas.columnIndex == 2 || GraphCanvas.columnIndex == 3) {
                    // Columns 2 and 3 snap to index 46, the first cell of the second two-cell key.
                    DisplayState.keyIndex = GraphCanvas.keyRow * 11 + 2;
                    g.fillRect(GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1, 2 * GraphCanvas.keyWidth - 1, GraphCanvas.keyHeight - 1);
                    if (GraphCanvas.blackKeyLabelPending) {
                        g.setColor(0);
                        GraphCanvas.blackKeyLabelPending = false;
                    } else {
                        g.setColor(16777215);
                    }
                    g.drawString(GraphCanvas.currentLabel, GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + GraphCanvas.keyWidth + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1 + 1, Graphics.TOP | Graphics.HCENTER);
                } else if (GraphCanvas.columnIndex == 4 | GraphCanvas.columnIndex == 5 | GraphCanvas.columnIndex == 6 | GraphCanvas.columnIndex == 7) {
                    // Columns 4 to 7 snap to index 48, and the fill spans four cells. This branch
                    // draws no label and leaves blackKeyLabelPending as it is.
                    DisplayState.keyIndex = GraphCanvas.keyRow * 11 + 4;
                    g.fillRect(GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1, 4 * GraphCanvas.keyWidth - 1, GraphCanvas.keyHeight - 1);
                } else {
                    // Columns 8 to 10 of row 4 are single cells, so the index is 44 plus the
                    // column, for example 54 for column 10.
                    DisplayState.keyIndex = GraphCanvas.keyRow * 11 + GraphCanvas.columnIndex;
                    g.fillRect(GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1, GraphCanvas.keyWidth - 1, GraphCanvas.keyHeight - 1);
                    if (GraphCanvas.blackKeyLabelPending) {
                        g.setColor(0);
                        GraphCanvas.blackKeyLabelPending = false;
                    } else {
                        g.setColor(16777215);
                    }
                    g.drawString(GraphCanvas.currentLabel, GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + GraphCanvas.keyWidth / 2 + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1 + 1, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else if (GraphCanvas.columnIndex == 10 && GraphCanvas.keyRow == 2 || GraphCanvas.columnIndex == 9 && GraphCanvas.keyRow == 3 || GraphCanvas.columnIndex == 10 && GraphCanvas.keyRow == 3) {
            // Cells (row 2, col 10), (row 3, col 9) and (row 3, col 10) form one L-shaped key, so
            // any of them paints the whole shape. Index 32 is row 2, column 10, filled a full
            // keyHeight tall so it meets the row below. Index 42 is row 3, column 9, filled two
            // cells wide. No label is drawn, and keyIndex is left at 42.
            DisplayState.keyIndex = 32;
            g.fillRect(GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1, GraphCanvas.keyWidth - 1, GraphCanvas.keyHeight);
            DisplayState.keyIndex = 42;
            g.fillRect(GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1, 2 * GraphCanvas.keyWidth - 1, GraphCanvas.keyHeight - 1);
        } else {
            // Single cell: the caller's keyIndex gives column keyIndex % 11 and row keyIndex / 11;
            // for example 25 is column 3 of row 2.
            g.fillRect(GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1, GraphCanvas.keyWidth - 1, GraphCanvas.keyHeight - 1);
            if (GraphCanvas.blackKeyLabelPending) {
                g.setColor(0);
                // paintGrid labels these five indices in colour 0xff, so their pressed label keeps
                // that colour instead of black.
                if (DisplayState.keyIndex == 10 || DisplayState.keyIndex == 19 || DisplayState.keyIndex == 29 || DisplayState.keyIndex == 31 || DisplayState.keyIndex == 41) {
                    g.setColor(255);
                }
                GraphCanvas.blackKeyLabelPending = false;
            } else {
                g.setColor(16777215);
            }
            g.drawString(GraphCanvas.currentLabel, GraphCanvas.keypadMargin + DisplayState.keyIndex % 11 * GraphCanvas.keyWidth + GraphCanvas.keyWidth / 2 + 1, GraphCanvas.keypadTop + DisplayState.keyIndex / 11 * GraphCanvas.keyHeight + 1 + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Computes the key cell size, then paints the keypad grid.
    private static void prepareGrid(Graphics g) {
        // Resets the clip to the whole screen so that getClipWidth on the next line returns
        // screenWidth. keyWidth therefore gets the same value paintHeader gave it, and
        // keypadMargin still centres the grid.
        g.setClip(0, 0, GraphCanvas.screenWidth, GraphCanvas.screenHeight);
        GraphCanvas.keyWidth = g.getClipWidth() / GraphCanvas.columnCount;
        Font font = DisplayState.smallFont;
        g.setFont(font);
        GraphCanvas.gridHeight = GraphCanvas.keypadBottom - GraphCanvas.keypadTop;
        // Row height. Since the keypad is five font lines and gridRowCount is 5, this equals the
        // font height; for example 70 / 5 = 14.
        GraphCanvas.keyHeight = GraphCanvas.gridHeight / GraphCanvas.gridRowCount;
        paintGrid(g);
    }

    // Draws the highlight edges of the selected key.
    public static void paintCursor(Graphics g) {
        // Only the top and left edges of the key are drawn, one pixel inside the grid lines.
        g.setColor(16777215);
        // Left edge of the selected column; the row-4 and L-shaped branches replace it with the
        // merged key's first column.
        int x = GraphCanvas.keypadMargin + GraphCanvas.columnIndex * GraphCanvas.keyWidth;
        if (GraphCanvas.compactGridShown) {
            g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + GraphCanvas.keyWidth - 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1);
            g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + GraphCanvas.keyHeight - 1);
        } else if (GraphCanvas.keyRow == 4) {
            // In row 4 the top edge runs across the whole merged key: two cells for columns 0-1
            // and 2-3, and four cells for 4-7, matching paintKey's fills.
            if (GraphCanvas.columnIndex == 0 || GraphCanvas.columnIndex == 1) {
                x = GraphCanvas.keypadMargin;
                g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + 2 * GraphCanvas.keyWidth - 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1);
                g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + GraphCanvas.keyHeight - 1);
            } else if (GraphCanvas.columnIndex == 2 || GraphCanvas.columnIndex == 3) {
                x = GraphCanvas.keypadMargin + 2 * GraphCanvas.keyWidth;
                g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + 2 * GraphCanvas.keyWidth - 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1);
                g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + GraphCanvas.keyHeight - 1);
            } else if ((GraphCanvas.columnIndex == 4 | GraphCanvas.columnIndex == 5 | GraphCanvas.columnIndex == 6 | GraphCanvas.columnIndex == 7)) {
                x = GraphCanvas.keypadMargin + 4 * GraphCanvas.keyWidth;
                g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + 4 * GraphCanvas.keyWidth - 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1);
                g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + GraphCanvas.keyHeight - 1);
            } else {
                g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + GraphCanvas.keyWidth - 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1);
                g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + GraphCanvas.keyHeight - 1);
            }
        } else if (GraphCanvas.columnIndex == 10 && GraphCanvas.keyRow == 3 || GraphCanvas.columnIndex == 9 && GraphCanvas.keyRow == 3 || GraphCanvas.columnIndex == 10 && GraphCanvas.keyRow == 2) {
            // Any cell of the L-shaped key outlines both of its parts: the top and left edges of
            // row 2, column 10, then those of row 3, column 9.
            x = GraphCanvas.keypadMargin + 10 * GraphCanvas.keyWidth;
            g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * 2 + 1, x + GraphCanvas.keyWidth - 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * 2 + 1);
            g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * 2 + 1, x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * 2 + GraphCanvas.keyHeight - 1);
            x = GraphCanvas.keypadMargin + 9 * GraphCanvas.keyWidth;
            g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * 3 + 1, x + GraphCanvas.keyWidth - 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * 3 + 1);
            g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * 3 + 1, x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * 3 + GraphCanvas.keyHeight - 1);
        } else if (GraphCanvas.columnIndex == 1 && GraphCanvas.keyRow == 4 || GraphCanvas.columnIndex == 3 && GraphCanvas.keyRow == 4 || GraphCanvas.columnIndex >= 4 && GraphCanvas.columnIndex < 8 && GraphCanvas.keyRow == 4) {
            g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + GraphCanvas.keyWidth, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1);
        } else {
            g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + GraphCanvas.keyWidth - 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1);
            g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + 1, x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * GraphCanvas.keyRow + GraphCanvas.keyHeight - 1);
        }
    }

    // Draws the 11x5 keypad grid lines and key labels.
    private static void paintGrid(Graphics g) {
        g.setFont(DisplayState.smallFont);
        g.setColor(0);
        if (GraphCanvas.compactGridShown) {
            paintCompactGrid(g);
        } else {
            // The loop runs to columnCount + 1, one past the right edge; column 12 matches no case
            // and draws nothing.
            for (int col = 0; col <= GraphCanvas.columnCount + 1; ++col) {
                if (col == 1 || col >= 3 && col < 8) {
                    g.drawLine(GraphCanvas.keypadMargin + col * GraphCanvas.keyWidth, GraphCanvas.keypadTop, GraphCanvas.keypadMargin + col * GraphCanvas.keyWidth, GraphCanvas.keypadTop + (GraphCanvas.gridRowCount - 1) * GraphCanvas.keyHeight);
                }
                if (col == 10) {
                    g.drawLine(GraphCanvas.keypadMargin + col * GraphCanvas.keyWidth, GraphCanvas.keypadTop, GraphCanvas.keypadMargin + col * GraphCanvas.keyWidth, GraphCanvas.keypadTop + (GraphCanvas.gridRowCount - 2) * GraphCanvas.keyHeight);
                    g.drawLine(GraphCanvas.keypadMargin + col * GraphCanvas.keyWidth, GraphCanvas.keypadTop + (GraphCanvas.gridRowCount - 1) * GraphCanvas.keyHeight, GraphCanvas.keypadMargin + col * GraphCanvas.keyWidth, GraphCanvas.keypadTop + GraphCanvas.gridRowCount * GraphCanvas.keyHeight);
                }
                // These lines bound keys in every row, so they run the full keypad height.
                if (col == 0 || col == 2 || col == 4 || col == 8 || col == 9 || col == 11) {
                    g.drawLine(GraphCanvas.keypadMargin + col * GraphCanvas.keyWidth, GraphCanvas.keypadTop, GraphCanvas.keypadMargin + col * GraphCanvas.keyWidth, GraphCanvas.keypadTop + GraphCanvas.gridRowCount * GraphCanvas.keyHeight);
                }
            }
            for (int row = 0; row <= GraphCanvas.gridRowCount; ++row) {
                // The line between rows 2 and 3 stops at the left edge of column 10, so row 2's
                // column 10 joins the cell below it.
                if (row == 3) {
                    g.drawLine(GraphCanvas.keypadMargin, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row, GraphCanvas.keypadMargin + (GraphCanvas.columnCount - 1) * GraphCanvas.keyWidth, GraphCanvas.keypadTop + row * GraphCanvas.keyHeight);
                } else {
                    g.drawLine(GraphCanvas.keypadMargin, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row, GraphCanvas.keypadMargin + GraphCanvas.columnCount * GraphCanvas.keyWidth, GraphCanvas.keypadTop + row * GraphCanvas.keyHeight);
                }
            }
            // Cell edges are drawn before the labels, so the labels end up on top.
            paintGridCells(g);

            // Key labels; 44 and 46 span two cells, 45 and 47 are their covered halves
            String label;
            // Index runs over all 11 x 5 = 55 cells, with column index % 11 and row index / 11;
            // 47, for example, is column 3 of row 4.
            for (int index = 0; index < 55; index++) {
                g.setColor(0);

                // numberKeysShown selects the number key labels. Both label arrays need at least 55
                // entries.
                if (GraphCanvas.numberKeysShown) {
                    label = new String(DisplayState.numberKeyLabels[index]);
                } else {
                    label = new String(DisplayState.letterKeyLabels[index]);
                }
                if (!(index == 44 || index == 46)) {
                    if (!(index == 45 || index == 47)) {
                        if (index == 10 || index == 19 || index == 29 || index == 31 || index == 41)
                            g.setColor(0xff);
                        // Single-cell labels are centred in their cell, two pixels below its top.
                        g.drawString(label, GraphCanvas.keypadMargin + index % 11 * GraphCanvas.keyWidth + GraphCanvas.keyWidth / 2, GraphCanvas.keypadTop + index / 11 * GraphCanvas.keyHeight + 2, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // Exactly one wide label gets colour 0xff0000: 44 with the number labels, 46
                    // with the letter labels.
                    if (GraphCanvas.numberKeysShown) {
                        if (index == 44)
                            g.setColor(0xff0000);
                    } else if (index == 46) {
                        g.setColor(0xff0000);
                    }
                    // Centred on the cell's right edge, which is the middle of its two-cell key.
                    g.drawString(label, GraphCanvas.keypadMargin + (index % 11 * GraphCanvas.keyWidth + GraphCanvas.keyWidth), GraphCanvas.keypadTop + index / 11 * GraphCanvas.keyHeight + 2, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0);
                }
            }
        }
    }

    // Draws the 5x5 grid with its labels and cell highlights.
    private static void paintCompactGrid(Graphics g) {
        // Six vertical and six horizontal lines bound the 5 x 5 cells. All run full length, since
        // this layout has no merged keys.
        for (int col = 0; col <= 5; ++col) {
            g.drawLine(GraphCanvas.keypadMargin + col * GraphCanvas.keyWidth, GraphCanvas.keypadTop, GraphCanvas.keypadMargin + col * GraphCanvas.keyWidth, GraphCanvas.keypadTop + 5 * GraphCanvas.keyHeight);
        }
        for (int row = 0; row <= 5; ++row) {
            // Lines end at screenWidth - keypadMargin, which is the right edge of the five cells.
            g.drawLine(GraphCanvas.keypadMargin, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row, GraphCanvas.screenWidth - GraphCanvas.keypadMargin, GraphCanvas.keypadTop + row * GraphCanvas.keyHeight);
        }
        g.setColor(0);
        for (int index = 0; index < 25; ++index) {
            // gridLabels needs at least 25 entries. Each label is trimmed before its last
            // character 40, as paintKey trims currentLabel, but here only the local copy changes.
            String label = new String(DisplayState.gridLabels[index]);
            if (label.lastIndexOf(40) > 0) {
                label = label.substring(0, label.lastIndexOf(40));
            }
            g.drawString(label, GraphCanvas.keypadMargin + index % 5 * GraphCanvas.keyWidth + GraphCanvas.keyWidth / 2 + 1, GraphCanvas.keypadTop + index / 5 * GraphCanvas.keyHeight + 1 + 2, Graphics.HCENTER | Graphics.TOP);
        }
        // Both loops run to their count inclusive, so the white top-and-left edges are drawn at
        // six rows and six columns of positions, one more than the grid's cells in each direction.
        g.setColor(16777215);
        for (int row = 0; row <= GraphCanvas.gridRowCount; ++row) {
            int x = GraphCanvas.keypadMargin;
            for (int col = 0; col <= GraphCanvas.columnCount; ++col) {
                g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row + 1, x + GraphCanvas.keyWidth - 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row + 1);
                g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row + 1, x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row + GraphCanvas.keyHeight - 1);
                x += GraphCanvas.keyWidth;
            }
        }
    }

    // Draws the white highlight edges of each cell of the full keypad.
    private static void paintGridCells(Graphics g) {
        // Same inclusive bounds as the compact version, here rows 0 to 5 and columns 0 to 11.
        g.setColor(16777215);
        for (int row = 0; row <= GraphCanvas.gridRowCount; ++row) {
            int x = GraphCanvas.keypadMargin;
            for (int col = 0; col <= GraphCanvas.columnCount; ++col) {
                // Row 3, column 10 is the covered half of the L-shaped key, so it gets no edges of
                // its own.
                if (col != 10 || row != 3) {
                    // Inside row 4's merged keys (cells 1, 3, 5, 6 and 7) only a top edge spanning
                    // the full cell width is drawn, with no left edge, so each merged key's top
                    // highlight runs unbroken.
                    if (col == 1 && row == 4 || col == 3 && row == 4 || col >= 5 && col < 8 && row == 4) {
                        g.drawLine(x, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row + 1, x + GraphCanvas.keyWidth, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row + 1);
                    } else {
                        g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row + 1, x + GraphCanvas.keyWidth - 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row + 1);
                        g.drawLine(x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row + 1, x + 1, GraphCanvas.keypadTop + GraphCanvas.keyHeight * row + GraphCanvas.keyHeight - 1);
                    }
                }
                x += GraphCanvas.keyWidth;
            }
        }
    }

    /**
     * Acts only when touchY lies in [topY, bottomY). scrollTarget is snapped to the top of the
     * text row at or above touchY, stepping from lineY by one pitch (font height + lineGap). With
     * lineY 100 and a pitch of 16, touchY 70 steps 84, 68 and gives 68. touchY 130 steps 116,
     * 132, then one step back gives 116.
     */
    public static void moveCaretToTouch(Graphics g) {
        // GraphCanvas.bottomY is the top of the header bar, so taps on the header or keypad never
        // move the caret.
        if (DisplayState.touchY >= DisplayState.topY && DisplayState.touchY < GraphCanvas.bottomY) {
            // Snapping starts from the caret's current row, so the result is lineY plus or minus
            // whole pitches and lines up with the rows placeCaretOnLine walks.
            DisplayState.scrollTarget = DisplayState.lineY;
            if (DisplayState.touchY < DisplayState.lineY) {
                while (DisplayState.scrollTarget > DisplayState.touchY)
                    DisplayState.scrollTarget -= GraphCanvas.font.getHeight() + DisplayState.lineGap;
                if (DisplayState.touchY < DisplayState.scrollTarget)
                    DisplayState.scrollTarget += GraphCanvas.font.getHeight() + DisplayState.lineGap;
                // The current caret index and row are passed as the starting point; the tapped row
                // is found later by comparing each row's y with scrollTarget.
                placeCaretOnLine(g, DisplayState.cursorIndex, DisplayState.lineY);
            } else if (DisplayState.touchY > DisplayState.lineY) {
                while (DisplayState.scrollTarget < DisplayState.touchY) DisplayState.scrollTarget += GraphCanvas.font.getHeight() + DisplayState.lineGap;
                if (DisplayState.touchY < DisplayState.scrollTarget) DisplayState.scrollTarget -= GraphCanvas.font.getHeight() + DisplayState.lineGap;
                placeCaretOnLine(g, DisplayState.cursorIndex, DisplayState.lineY);
            } else if (DisplayState.touchY == DisplayState.lineY) placeCaretOnLine(g, DisplayState.cursorIndex, DisplayState.lineY);
        }
    }

    // Walks back to the first visible line, then walks forward to the target line
    // and places the caret on it.
    private static void placeCaretOnLine(Graphics g, int pos, int y) {
        // top is the y of the first shown row, and line starts as the caret row's number.
        int top = DisplayState.topY;
        int line = DisplayState.rowNum;
        g.setFont(GraphCanvas.font);
        g.setColor(0);
        // Each pass scans back to the code 13 that ends the row above, moves y up one pitch and
        // steps before that 13. The walk stops at the start marker 9, or once y is above top, when
        // pos sits just before the 13 that precedes the first shown row.
        while (y >= top && DisplayState.source[pos] != 9) {
            for (; DisplayState.source[pos] != 13 && DisplayState.source[pos] != 9; --pos) ;
            y -= GraphCanvas.font.getHeight() + DisplayState.lineGap;
            if (DisplayState.source[pos] == 9) continue;
            --pos;
        }
        // From a 9, one step reaches the first character. From the character before a 13, two
        // steps skip the 13 and land on the first character of the row at top.
        if (DisplayState.source[pos] == 9) {
            ++pos;
        } else {
            ++pos;
            ++pos;
        }
        // Without keyRepeat, line is counted back one per row from lineY to top, so that
        // rowStart[line] matches the first shown row. With keyRepeat, line numbers are not
        // tracked and every row starts at startWidth.
        if (!GraphCanvas.keyRepeat) {
            for (int lineTop = DisplayState.lineY; lineTop > top; lineTop -= GraphCanvas.font.getHeight() + DisplayState.lineGap)
                --line;
        }
        // A row matches only if scrollTarget equals its y exactly, with rows at top plus whole
        // pitches. When none matches, the walk reaches textBottom or code 12 and returns with
        // nothing changed.
        int rowY = top;
        while (rowY <= DisplayState.textBottom && DisplayState.source[pos] != 12) {
            int width;
            if (GraphCanvas.keyRepeat) {
                // width starts at the row's starting x and grows by each character's width, so it
                // is always the x just right of source[pos].
                width = DisplayState.startWidth;
            } else {
                width = DisplayState.rowStart[line];
            }
            if (rowY == DisplayState.scrollTarget) {
                // An empty row begins directly with its 13, so the caret goes to left and
                // cursorIndex to the separator before the row; the caret sits after the character
                // at cursorIndex.
                if (DisplayState.source[pos] == 13) {
                    if (!GraphCanvas.keyRepeat) DisplayState.rowNum = line;
                    DisplayState.cursorX = DisplayState.left;
                    DisplayState.cursorIndex = pos - 1;
                    DisplayState.lineY = DisplayState.scrollTarget;
                    return;
                }
                for (; DisplayState.source[pos] != 13 && DisplayState.source[pos] != 12; ++pos) {
                    width += GraphCanvas.font.charWidth(DisplayState.source[pos]);
                    // When the next character ends the row or the text, a tap anywhere further
                    // right puts the caret after the row's last character.
                    if (DisplayState.source[pos + 1] == 13 || DisplayState.source[pos + 1] == 12) {
                        setCaret(pos, width, line);
                        return;
                    }
                    // The caret goes after pos once width plus half the next character's width
                    // reaches touchX. With width 30, a next character 8 wide and touchX 33, 30 + 4
                    // = 34 >= 33, so the caret lands after pos at x 30.
                    if (width + GraphCanvas.font.charWidth(DisplayState.source[pos + 1]) / 2 >= DisplayState.touchX) {
                        // Steps back one character, with width reduced to match, when left plus
                        // half of this character's width is already past touchX.
                        if (DisplayState.left + GraphCanvas.font.charWidth(DisplayState.source[pos]) / 2 > DisplayState.touchX) {
                            width -= GraphCanvas.font.charWidth(DisplayState.source[pos]);
                            --pos;
                        }
                        setCaret(pos, width, line);
                        return;
                    }
                }
            }
            // Skips the rest of a row that is not the target.
            for (; DisplayState.source[pos] != 13 && DisplayState.source[pos] != 12; ++pos) ;
            // At code 12 the loop condition fails on the next check, which ends the walk.
            if (DisplayState.source[pos] == 12) continue;
            ++pos;
            rowY += GraphCanvas.font.getHeight() + DisplayState.lineGap;
            if (!GraphCanvas.keyRepeat) ++line;
            // The text can end with an empty row right after a 13; if that row is the target, the
            // caret goes to its start, after the 13 at pos - 1.
            if (DisplayState.source[pos] == 12 && rowY == DisplayState.scrollTarget) {
                if (!GraphCanvas.keyRepeat) DisplayState.rowNum = line;
                DisplayState.cursorX = DisplayState.left;
                DisplayState.cursorIndex = pos - 1;
                DisplayState.lineY = DisplayState.scrollTarget;
                return;
            }
        }
    }

    /**
     * Stores the caret only if edit mode allows the spot; otherwise the caret, lineY and rowNum
     * stay as they were.
     */
    private static void setCaret(int pos, int width, int line) {
        // In editMode the caret refuses three kinds of position: one whose character is code 120;
        // one that follows a 120, unless its own character is the start marker 9; and one where
        // two separators meet.
        if (GraphCanvas.editMode && (DisplayState.source[pos] != 9 && DisplayState.source[pos - 1] == 120 || DisplayState.source[pos] == 120 || DisplayState.source[pos] == GraphCanvas.separator && DisplayState.source[pos + 1] == GraphCanvas.separator))
            return;
        if (!GraphCanvas.keyRepeat) {
            DisplayState.rowNum = line;
        }
        // cursorX is the x just right of source[pos], and lineY moves to the tapped row.
        DisplayState.cursorX = width;
        DisplayState.cursorIndex = pos;
        DisplayState.lineY = DisplayState.scrollTarget;
    }
}
