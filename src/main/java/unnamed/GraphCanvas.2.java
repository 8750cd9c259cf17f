package unnamed;

import TouchMaths_V2.TextInputMIDlet;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that edits the character buffer DisplayState.text and drives menus and grids from key
 * codes. The buffer starts with '\t', '\r' bounds each line and '\f' ends the text. The cursor
 * loops scan until they meet these markers, so they must be present.
 */
public final class GraphCanvas extends BaseCanvas implements CommandListener, Runnable
{
    public Display display;
    public Editor lineStore;
    public static int displayMode = 0;
    public static boolean cellLabelDrawn = false;
    public static boolean comparePending = false;
    public boolean dirty = false;
    public static Font font;
    public static int columnIndex2 = 0;
    public boolean busy = false;
    public boolean chartReady = false;
    public int rowCount = 3;
    public boolean selectionChanged = false;
    public static int charIndex;
    public static boolean editing2 = false;
    public boolean selectHandled = false;
    public boolean alternateEntry = false;
    public static boolean editing3 = false;
    public boolean dirty2 = false;
    public boolean bottomBar = false;
    public static boolean analyzed = false;
    public static boolean muted = false;
    public static boolean helpVisible = false;
    public static boolean editMode = false;
    public boolean dirty3 = false;
    public static boolean editorActive = false;
    public static boolean hasPlot = false;
    public boolean visible = true;
    public boolean pointerPressed = false;
    public boolean detailView = false;
    public String inputText;
    public String lastTitle;
    public boolean scrolledToEnd = false;
    public boolean editing = false;
    public static boolean inputLocked = false;
    public boolean menuShown = false;
    public static boolean keysEnabled;
    public boolean plotPending = false;
    public boolean atEnd = false;
    public boolean resultShown = false;
    public static boolean backPressed = false;
    public static boolean shiftActive;
    private TextInputMIDlet midlet;
    public int highlightColor;
    public static boolean autoRepeat;
    public int baseColor;
    /**
     * Negative values are key codes that handleKey dispatches.
     */
    public int caretIndex;
    public static char separator;
    /**
     * True while the cursor is on screen. It must be toggled off before the cursor moves.
     */
    private boolean cursorDrawn = false;
    public static int screenWidth;
    public static int screenHeight;
    public int leftMargin = 0;

    private void redrawShiftedLine(Graphics graphics)
    {
      if (editMode)
        {
          graphics.setColor(16777215);
        }
      else
        {
          graphics.setColor(DisplayState.background);
        }

      graphics.fillRect(DisplayState.left, DisplayState.top, getWidth(), font.getHeight());
      // Reached when the cursor passed rightLimit. The line start moves left by lineOffset and the
      // whole line is redrawn from there.
      DisplayState.offsets[DisplayState.selected] -= lineOffset;
      xPos = DisplayState.offsets[DisplayState.selected];
      charIndex = DisplayState.cursorPos;
      charIndex = charIndex;

      // walk back to the start of the current line
      do
        {
          if (DisplayState.text[charIndex] == '\r' || DisplayState.text[charIndex] == '\t')
            {
              break;
            }

          --charIndex;
        }
      while (true);

      ++charIndex;
      graphics.setClip(DisplayState.left, DisplayState.top, getWidth(), font.getHeight());

      do
        {
          // Draws until the line ends at '\r' or the text ends at '\f'. One of them must follow,
          // or the index runs past the array.
          if (DisplayState.text[charIndex] == '\f' || DisplayState.text[charIndex] == '\r')
            {
              break;
            }

          if (editMode)
            {
              // In editMode every character except 'x', '=', separator and the one straight after
              // an 'x' gets the yellow background. text[charIndex - 1] is in range because
              // charIndex starts one past a marker.
              if (DisplayState.text[charIndex] != 'x' && DisplayState.text[charIndex] != '=' && DisplayState.text[charIndex] != separator && DisplayState.text[charIndex - 1] != 'x')
                {
                  graphics.setColor(15790080);
                  graphics.fillRect(xPos, DisplayState.top, font.charWidth(DisplayState.text[charIndex]), font.getHeight());
                }
              else if (DisplayState.text[charIndex + 1] == 'x')
                {
                  graphics.setColor(15790080);
                  graphics.fillRect(xPos - font.charWidth(' '), DisplayState.top, 2 * font.charWidth(' '), font.getHeight());
                }
              else if (DisplayState.text[charIndex + 1] == '\r' || DisplayState.text[charIndex + 1] == '\f')
                {
                  graphics.setColor(15790080);
                  graphics.fillRect(xPos + font.charWidth('='), DisplayState.top, 2 * font.charWidth(' '), font.getHeight());
                }
            }

          graphics.setColor(0);
          // Anchor 20 is Graphics.TOP | Graphics.LEFT.
          graphics.drawChar(DisplayState.text[charIndex], xPos, DisplayState.top, 20);

          // The shift moved the cursor, so cursorX is reset to the right edge of the character
          // under it.
          if (charIndex == DisplayState.cursorPos)
            {
              DisplayState.cursorX = xPos;
              DisplayState.cursorX += font.charWidth(DisplayState.text[charIndex]);
            }

          xPos += font.charWidth(DisplayState.text[charIndex]);
          ++charIndex;
        }
      while (true);
    }

    private void moveCursorLeft(Graphics graphics)
    {
      // '\t' is the start of the text, so there is nothing to the left.
      if (DisplayState.text[DisplayState.cursorPos] == '\t')
        {
          return;
        }

      // The cursor is erased at its old place before cursorPos changes. Otherwise the old mark
      // stays on screen.
      if (cursorDrawn)
        {
          toggleCursor(graphics);
        }

      --DisplayState.cursorPos;

      // text[cursorPos + 1] is the character the cursor just left. If it is a '\r' marker, the
      // step is undone and nothing is redrawn.
      if (DisplayState.text[DisplayState.cursorPos + 1] == '\r')
        {
          ++DisplayState.cursorPos;
          return;
        }
      else
        {
          redrawScrolled(graphics);
          return;
        }
    }

    private void moveCursorRight(Graphics graphics)
    {
      // Never steps onto the '\f' end marker.
      if (DisplayState.text[DisplayState.cursorPos + 1] == '\f')
        {
          return;
        }

      if (cursorDrawn)
        {
          toggleCursor(graphics);
        }

      ++DisplayState.cursorPos;

      // The cursor never rests on a '\r' marker, so this step is undone.
      if (DisplayState.text[DisplayState.cursorPos] == '\r')
        {
          --DisplayState.cursorPos;
          return;
        }

      if (editMode)
        {
          if (DisplayState.text[DisplayState.cursorPos] == 'x')
            {
              // step over the variable and any separators that follow it
              xPos = DisplayState.cursorX + font.charWidth(DisplayState.text[DisplayState.cursorPos]);
              ++DisplayState.cursorPos;
              xPos += font.charWidth(DisplayState.text[DisplayState.cursorPos]);
              ++DisplayState.cursorPos;
              xPos += font.charWidth(DisplayState.text[DisplayState.cursorPos]);
              ++DisplayState.cursorPos;
              // Ends on the last separator. For an 'x' at 10 with separators at 13 and 14,
              // cursorPos ends at 14 and xPos is the right edge of all five characters.
              if (DisplayState.text[DisplayState.cursorPos] == separator)
                {
                  for (; DisplayState.text[DisplayState.cursorPos] == separator; ++DisplayState.cursorPos)
                    {
                      xPos += font.charWidth(DisplayState.text[DisplayState.cursorPos]);
                    }

                  --DisplayState.cursorPos;
                }
              else
                {
                  // With no separator, the cursor rests two places past the 'x'.
                  --DisplayState.cursorPos;
                }
            }
          else
            {
              xPos = DisplayState.cursorX + font.charWidth(DisplayState.text[DisplayState.cursorPos]);
            }
        }
      else
        {
          xPos = DisplayState.cursorX + font.charWidth(DisplayState.text[DisplayState.cursorPos]);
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
          DisplayState.cursorX += font.charWidth(DisplayState.text[DisplayState.cursorPos]);
        }
    }

    private void deleteBeforeCursor(Graphics graphics)
    {
      graphics.setFont(font);

      // Nothing is deleted at the '\t' start or at a '\r' marker.
      if (DisplayState.text[DisplayState.cursorPos] == '\t')
        {
          return;
        }
      else if (DisplayState.text[DisplayState.cursorPos] == '\r')
        {
          return;
        }
      else
        {
          if (editMode)
            {
              // In editMode, separator and '=' characters are never deleted.
              if (DisplayState.text[DisplayState.cursorPos] == separator || DisplayState.text[DisplayState.cursorPos] == '=')
                {
                  return;
                }
            }

          if (cursorDrawn)
            {
              toggleCursor(graphics);
            }

          updateCursorState();
          xPos = DisplayState.cursorX - font.charWidth(DisplayState.text[DisplayState.cursorPos]);

          if (xPos < DisplayState.left)
            {
              shiftLineRight(graphics);
              return;
            }
          else
            {
              shiftLineLeft(graphics);
              return;
            }
        }
    }

    private void handleKey(Graphics graphics)
    {
      // Only negative codes are handled; any other caretIndex does nothing.
      if (caretIndex < 0)
        {
          switch (caretIndex)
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

              if (atLineStart && DisplayState.text[DisplayState.cursorPos] == '\r')
                {
                  return;
                }

              deleteBeforeCursor(graphics);
              return;

            case -7:
              if (backPressed)
                {
                  // caretIndex is rewritten to -8 and the method re-enters, so this key acts as
                  // delete. caretIndex stays -8 afterwards.
                  caretIndex = -8;
                  handleKey(graphics);
                  return;
                }

              if (editing2 || editMode || hasPlot || editing3 || menuOpen)
                {
                  // Same redirect to delete while any editing state or the menu is active.
                  caretIndex = -8;
                  handleKey(graphics);
                  return;
                }

              if ((visible || pointerPressed || detailView))
                {
                  if (scrollActive)
                    {
                      clearDrawBuffer();
                      return;
                    }

                  midlet.openTextInput();
                }

              // text[1] == '\f' means the buffer holds only its two markers, so there is nothing
              // more to do.
              if (DisplayState.text[1] == '\f')
                {
                  return;
                }

              if (helpVisible || editorActive)
                {
                  caretIndex = -8;
                  handleKey(graphics);
                  return;
                }

              break;

            case -6:
              if (backPressed)
                {
                  clearDrawBuffer();
                  return;
                }

              if (menuOpen)
                {
                  if (axisLabelShown)
                    {
                      return;
                    }

                  // During number entry this key ends the entry and draws the help screen instead
                  // of leaving the menu.
                  if (numberEntry)
                    {
                      drawHelpScreen(graphics);
                      numberEntry = false;
                      return;
                    }

                  clearFlags();
                  detailView = true;
                  repaint();
                  return;
                }

              if (editing3 || hasPlot || editing2 || editMode || editorActive || helpVisible)
                {
                  pendingRedraw = false;
                  clearDrawBuffer();
                  return;
                }

              if ((visible || pointerPressed || detailView))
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

              if (editing3)
                {
                  cellLabelDrawn = false;
                  sequenceActive = true;

                  if (altLayout)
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
                  drawInputLine2(graphics);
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

              if ((visible || pointerPressed || detailView) && scrollActive)
                {
                  handleItemAction(graphics);
                  return;
                }
              else if (backPressed)
                {
                  cellLabelDrawn = false;
                  reloadNeeded = true;
                  backPressed = false;
                  repaint();
                  return;
                }
              else
                {
                  if (visible)
                    {
                      prepareAction();

                      // The example loads only when rangeMin equals lastTitle and stepSize equals
                      // inputText. Any difference goes to handleMismatch.
                      if (DisplayState.rangeMin.equals(lastTitle) && DisplayState.stepSize.equals(inputText))
                        {
                          DisplayState.bufferC = DisplayState.rangeMax;
                          comparePending = true;
                          loadExample(graphics);
                          return;
                        }
                      else
                        {
                          handleMismatch();
                          return;
                        }
                    }

                  if (pointerPressed)
                    {
                      savedCursor = cursorIndex;

                      // Indices 0 to 3 and anything above 5 reach drawHourglass. Only 4 and 5
                      // switch the view.
                      if (cursorIndex != 0 && cursorIndex != 1 && cursorIndex != 2 && cursorIndex != 3)
                        {
                          if (cursorIndex == 4)
                            {
                              clearFlags();
                              bottomBar = false;
                              pointerPressed = false;
                              visible = true;
                              nextState = 1;
                              cursorIndex = 0;
                              repaint();
                              return;
                            }

                          if (cursorIndex == 5)
                            {
                              clearFlags();
                              bottomBar = false;
                              pointerPressed = false;
                              detailView = true;
                              nextState = 3;
                              cursorIndex = 0;
                              repaint();
                              return;
                            }
                        }

                      drawHourglass(graphics);
                      return;
                    }

                  if (detailView)
                    {
                      nextState = 3;
                      visible = false;
                      pointerPressed = false;
                      dirty3 = false;
                      bottomBar = false;
                      savedCursor = cursorIndex;
                      // These resets apply for every cursorIndex, before the choice below.
                      DisplayState.background = 15790080;

                      // Indices 0, 1 and above 5 reach drawHourglass. There is no return after it,
                      // so the help, editor and editing2 checks below still run.
                      if (cursorIndex != 0 && cursorIndex != 1)
                        {
                          if (cursorIndex == 2)
                            {
                              clearFlags();
                              DisplayState.currentLine = 2;
                              detailView = false;
                              subState = 1;
                              atEnd = true;
                              repaint();
                              return;
                            }

                          if (cursorIndex == 3)
                            {
                              clearFlags();
                              DisplayState.currentLine = 2;
                              subState = 1;
                              atEnd = true;
                              alternateEntry = true;
                              detailView = false;
                              repaint();
                              return;
                            }

                          // Index 4 leaves the detail view without a repaint.
                          if (cursorIndex == 4)
                            {
                              clearFlags();
                              detailView = false;
                              return;
                            }

                          if (cursorIndex == 5)
                            {
                              cursorIndex = 0;
                              dirty2 = false;
                              detailView = false;
                              pointerPressed = true;
                              nextState = 2;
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

                  if (editing2)
                    {
                      if (wideLayout)
                        {
                          wideLayout = false;
                          restartPending = true;
                          setOrderAndPlot(graphics);
                          repaint();
                          return;
                        }

                      // A new Editor replaces lineStore on every press.
                      lineStore = new Editor(this);
                      lineStore.show(graphics, font);
                      return;
                    }
                }

              break;

            case -4:
              if (dirty)
                {
                  return;
                }

              if (backPressed)
                {
                  moveCursorRight(graphics);
                  return;
                }

              // Inside this case caretIndex is always -4, so the second test never holds and only
              // the layout and view flags pick grid or cursor movement.
              if (!wideLayout && !narrowLayout || caretIndex != -4)
                {
                  if (!visible && !pointerPressed && !detailView || caretIndex != -4)
                    {
                      moveCursorRight(graphics);
                      return;
                    }

                  // stay within the same row of two
                  if (cursorIndex / 2 == (cursorIndex + 1) / 2)
                    {
                      DisplayState.pending = cursorIndex + 1;
                    }

                  repaint();
                  return;
                }

              // stay within the same row of five
              if (cursorIndex / 5 == (cursorIndex + 1) / 5)
                {
                  DisplayState.pending = cursorIndex + 1;
                }

              repaint();
              return;

            case -3:
              if (backPressed)
                {
                  moveCursorLeft(graphics);
                  return;
                }

              // As with the -4 case, caretIndex is -3 here, so the caretIndex tests are always
              // false.
              if (!wideLayout && !narrowLayout || caretIndex != -3)
                {
                  if (!visible && !pointerPressed && !detailView || caretIndex != -3)
                    {
                      moveCursorLeft(graphics);
                      return;
                    }

                  // Java division truncates toward zero, so (0 - 1) / 2 is 0 and cell 0 would seem
                  // to share a row with -1; the cursorIndex > 0 test stops that move. From 3, 3/2
                  // and 2/2 are both 1, so the move to 2 is allowed.
                  if (cursorIndex / 2 == (cursorIndex - 1) / 2 && cursorIndex > 0)
                    {
                      DisplayState.pending = cursorIndex - 1;
                    }

                  repaint();
                  return;
                }

              // Same truncation guard for rows of five: (0 - 1) / 5 is 0. From 5, 5/5 = 1 but 4/5
              // = 0, so the first column stays put.
              if (cursorIndex / 5 == (cursorIndex - 1) / 5 && cursorIndex > 0)
                {
                  DisplayState.pending = cursorIndex - 1;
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

              if (narrowLayout && caretIndex == -2)
                {
                  // The narrow grid has 30 cells and the wide one 40, five per row. Down from the
                  // last row does nothing.
                  if (cursorIndex + 5 < 30)
                    {
                      DisplayState.pending = cursorIndex + 5;
                    }

                  repaint();
                  return;
                }

              if (wideLayout && caretIndex == -2)
                {
                  if (cursorIndex + 5 < 40)
                    {
                      DisplayState.pending = cursorIndex + 5;
                    }

                  repaint();
                  return;
                }

              if (!visible && !pointerPressed && !detailView || caretIndex != -2)
                {
                  if (editing2)
                    {
                      return;
                    }

                  if (editing3)
                    {
                      restoreFont(graphics);
                      // scratch is the bottom of the next line. Past leftMargin, the cursor does
                      // not move down.
                      scratch = DisplayState.top + 2 * font.getHeight();

                      if (scratch > leftMargin)
                        {
                          return;
                        }
                    }

                  moveToNextLine(graphics, font);
                  return;
                }

              // The two-column list has rowCount * 2 cells. With rowCount 3, cells 4 and 5 cannot
              // move down.
              if (cursorIndex + 2 < rowCount * 2)
                {
                  DisplayState.pending = cursorIndex + 2;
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

              if (narrowLayout && caretIndex == -1)
                {
                  // Up from the top row leaves the narrow grid instead of moving.
                  if (cursorIndex - 5 >= 0)
                    {
                      DisplayState.pending = cursorIndex - 5;
                    }
                  else
                    {
                      narrowLayout = false;
                      scrolledToEnd = true;
                    }

                  repaint();
                  return;
                }

              if (wideLayout && caretIndex == -1)
                {
                  if (cursorIndex - 5 >= 0)
                    {
                      DisplayState.pending = cursorIndex - 5;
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

              if (!visible && !pointerPressed && !detailView || caretIndex != -1)
                {
                  moveToPreviousLine(graphics, font);
                  return;
                }

              if (cursorIndex - 2 >= 0)
                {
                  DisplayState.pending = cursorIndex - 2;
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
      savedCursor = cursorIndex;
      scrollActive = true;
      startSelection();
      layoutMenu(g);
      // A new list opens on its first item, so down is active and up inactive. The arrows sit
      // centred, 7 and 14 pixels above the bottom.
      g.drawImage(TextInputMIDlet.down_active, getWidth() / 2, getHeight() - 7, 20);
      g.drawImage(TextInputMIDlet.up_inactive, getWidth() / 2, getHeight() - 14, 20);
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
              drawHelpScreen(g);
              return;

            case 2:
              return;

            case 3:
              // dirty makes the next number-entry request open the detail view and blocks the -4
              // key.
              dirty = true;
              drawHelpScreen(g);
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
          drawHelpScreen(g);
          return;

        case 1:
          return;

        case 2:
          dirty = true;
          drawHelpScreen(g);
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
          numText = "";
          lineIndex = 1;

          do
            {
              if (DisplayState.text[lineIndex] == '\f')
                {
                  break;
                }

              numText = (new StringBuffer()).append(numText).append(DisplayState.text[lineIndex]).toString();
              ++lineIndex;
            }
          while (true);

          try
            {
              value = Double.parseDouble(numText);
            }
          catch (NumberFormatException e)
            {
              // Text that is not a number leaves the entry open with nothing drawn.
              return;
            }

          StringLoader stringloader = new StringLoader();
          stringloader = null;
          // savedF is the selection stored when the entry opened, so the conversion matches the
          // prompt.
          value = StringLoader.convert(value, savedF);
          drawResultLine(graphics);
          return;
        }

      if (dirty)
        {
          columnIndex2 = DisplayState.selected;
          clearFlags();
          detailView = true;
          repaint();
          return;
        }

      // Empties the buffer to its start and end markers before prompting.
      DisplayState.text[0] = '\t';
      DisplayState.text[1] = '\f';
      DisplayState.cursorPos = 0;
      savedF = DisplayState.selected;
      numberEntry = true;
      StringLoader stringloader1 = new StringLoader();
      stringloader1 = null;
      promptConversion(graphics, StringLoader.lowerBound(DisplayState.selected), StringLoader.upperBound(DisplayState.selected));
    }

    private void layoutMenu(Graphics graphics)
    {
      // Keeps one font line free below the list. For example, height 320, font height 20 and
      // visibleRows 5 give baseY = 320 - 20 - 100 = 200.
      baseY = getHeight() - font.getHeight() - visibleRows * font.getHeight();
      drawY = baseY;
      offsetX = 0;
      firstRow = 0;
      scrollPos = 0;
      drawSoftKeys(graphics);
      measureMenuWidth();
      drawMenuList(graphics, firstRow, scrollPos, baseY, drawY);
    }

    private void measureMenuWidth()
    {
      xPos = font.stringWidth(DisplayState.functionLabel[0][groupIndex][columnIndex2]);

      for (lineIndex = 1; lineIndex < visibleRows; ++lineIndex)
        {
          if ((scratch = font.stringWidth(DisplayState.functionLabel[lineIndex][groupIndex][columnIndex2])) > xPos)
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
          g.drawString(truncateLabel(DisplayState.functionLabel[lineIndex][groupIndex][columnIndex2]), 0, rowY, 20);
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
      g.drawString(truncateLabel(DisplayState.functionLabel[highlightItem][groupIndex][columnIndex2]), 0, highlightY, 20);
    }

    private void scrollMenuDown(Graphics g)
    {
      drawY += font.getHeight();
      // After a move down there is an item above, so up turns active.
      g.drawImage(TextInputMIDlet.up_active, getWidth() / 2, getHeight() - 14, 20);

      // drawY has already moved one row down. If that passes the last visible row, the highlight
      // stays on the bottom row and the list scrolls instead.
      if (drawY >= baseY + visibleRows * font.getHeight())
        {
          // highlight is at the bottom: scroll the whole list by one
          drawY -= font.getHeight();

          // At the last item nothing is redrawn, since drawY was restored above.
          if (scrollPos + 1 < itemCounts[groupIndex])
            {
              ++scrollPos;

              if (scrollPos + 1 < itemCounts[groupIndex])
                {
                  g.drawImage(TextInputMIDlet.down_active, getWidth() / 2, getHeight() - 7, 20);
                }
              else
                {
                  g.drawImage(TextInputMIDlet.down_inactive, getWidth() / 2, getHeight() - 7, 20);
                }

              // Puts the highlighted item on the bottom row. With visibleRows 4 and scrollPos 6,
              // firstRow is 3 and items 3 to 6 are shown.
              firstRow = scrollPos - visibleRows + 1;
              drawMenuList(g, firstRow, scrollPos, baseY, drawY);
            }
        }
      else
        {
          // Repaints the old row in list colours before moving the highlight down.
          drawY -= font.getHeight();
          g.setColor(13884671);
          g.fillRect(0, drawY, DisplayState.menuWidth - 2, font.getHeight());
          g.setColor(255);
          textWidth = getWidth();
          g.drawString(truncateLabel(DisplayState.functionLabel[scrollPos][groupIndex][columnIndex2]), offsetX, drawY, 20);
          ++scrollPos;

          // Down stays active only while an item exists below the new highlight.
          if (scrollPos + 1 < itemCounts[groupIndex])
            {
              g.drawImage(TextInputMIDlet.down_active, getWidth() / 2, getHeight() - 7, 20);
            }
          else
            {
              g.drawImage(TextInputMIDlet.down_inactive, getWidth() / 2, getHeight() - 7, 20);
            }

          drawY += font.getHeight();
          g.setColor(0xff0000);
          g.fillRect(0, drawY, DisplayState.menuWidth - 2, font.getHeight());
          g.setColor(0xffffff);
          textWidth = getWidth();
          g.drawString(truncateLabel(DisplayState.functionLabel[scrollPos][groupIndex][columnIndex2]), offsetX, drawY, 20);
        }
    }
}
