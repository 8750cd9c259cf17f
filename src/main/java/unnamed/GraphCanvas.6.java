package unnamed;

import TouchMaths_V2.TextInputMIDlet;
import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphCanvas extends BaseCanvas implements CommandListener, Runnable {
  public Display display;
  public Timer timer;
  public Thread renderThread;
  public static int frameCount = 0;
  public static int columnCount = 0;
  public boolean inputMode = false;
  public boolean dirty = false;
  public static Font font;
  public static int columnIndex2 = 0;
  public boolean editing = false;
  public static int charIndex;
  public int menuIndex;
  public boolean useAlternateNames = false;
  public static boolean editing3 = false;
  public boolean dirty2 = false;
  public boolean bottomBar = false;
  public static boolean exitRequested = false;
  public static boolean editMode = false;
  public static int degree;
  public static boolean hasPlot = false;
  public double[] coefficients3;
  public int currentLine;
  public boolean cellHighlighted = false;
  public int sampleIndex;
  public int penColor;
  public static boolean ready;
  public static char separator;
  public boolean atLineStart = false;
  public boolean autoScroll = false;
  public int leftMargin = 0;
  public int marginTop = 0;
  public static int bottomY;
  public static boolean needsLayout;
  public static int columnSpacing;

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
    if (DisplayState.text[charPos] == 13) {
      skipFirstRow = true;
    }

    row = 0;
    textX = DisplayState.lineStarts[lineIndex];

    while(this.cellHighlighted) {
      // The text must hold a '\f' (12) after the start index, or the scan runs past the end of the
      // array.
      while(DisplayState.text[charPos] != 13 && DisplayState.text[charPos] != 12) {
        // Characters left of leftX are not drawn but still advance textX, so a lineStarts entry
        // below leftX scrolls that line sideways.
        if (textX >= DisplayState.leftX) {
          // Anchor 20 is Graphics.TOP | Graphics.LEFT. A row's y is topY + row * (font height +
          // lineGap): topY 30, height 14 and gap 2 put row 2 at 62.
          graphics.drawChar(DisplayState.text[charPos], textX, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 20);
        }

        textX += font.charWidth(DisplayState.text[charPos]);
        ++charPos;
      }

      if (DisplayState.text[charPos] == 12) {
        this.cellHighlighted = false;
      } else {
        ++charPos;
        if (skipFirstRow) {
          skipFirstRow = false;
        } else {
          ++row;
        }

        // Drawing stops once the next row's top would pass bottomLimit.
        if (DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap) > DisplayState.bottomLimit) {
          this.cellHighlighted = false;
        }

        ++lineIndex;
        textX = DisplayState.lineStarts[lineIndex];
      }
    }

  }

  private void initLayout(Graphics graphics) {
    graphics.setFont(DisplayState.bodyFont);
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
      graphics.drawImage(TextInputMIDlet.cancel, this.getWidth() - TextInputMIDlet.cancel.getWidth(), this.getHeight() - TextInputMIDlet.cancel.getHeight(), 20);
    } catch (Exception e) {
    }

  }

  private void drawCoefficientLabels(Graphics graphics) {
    // Draws one "aN= " label and input box per coefficient, a0 to a<degree>, and stops before a
    // row would start at bottomLimit. The box runs from leftX for the full canvas width and is
    // clipped at the right edge.
    for(charPos = 0; charPos <= degree && DisplayState.topY + charPos * (font.getHeight() + DisplayState.lineGap) < DisplayState.bottomLimit; ++charPos) {
      graphics.setColor(0);
      graphics.drawString((new StringBuffer()).append("a").append(Integer.toString(charPos)).append("= ").toString(), 0, DisplayState.topY + charPos * (font.getHeight() + DisplayState.lineGap), 20);
      graphics.setColor(DisplayState.highlightColor);
      graphics.fillRect(DisplayState.leftX, DisplayState.topY + charPos * (font.getHeight() + DisplayState.lineGap), this.getWidth(), font.getHeight());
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
    for(textX = 0; charIndex > 0; --charIndex) {
      charPos = degree - charIndex;
      label = (new StringBuffer()).append("a").append(Integer.toString(charPos)).toString();
      graphics.drawString(label, textX, textY, 20);
      textX += font.stringWidth(label);
      // The first power is written as a plain "x", with no exponent.
      if (charIndex == 1) {
        label = "x+";
      } else {
        label = (new StringBuffer()).append("x^").append(Integer.toString(charIndex)).append('+').toString();
      }

      graphics.drawString(label, textX, textY, 20);
      textX += font.stringWidth(label);
    }

    label = (new StringBuffer()).append("a").append(Integer.toString(degree)).toString();
    graphics.drawString(label, textX, textY, 20);
    textX += font.stringWidth(label);
    graphics.drawString("=0", textX, textY, 20);
  }

  private void drawTextLines(Graphics graphics) {
    this.seekLine();
    this.cellHighlighted = true;
    restoreFont(graphics);
    graphics.setColor(0);
    charPos = this.startIndex;
    row = 0;
    textX = DisplayState.lineStarts[lineIndex];

    while(this.cellHighlighted) {
      while(DisplayState.text[charPos] != 13 && DisplayState.text[charPos] != 12) {
        if (textX >= DisplayState.leftX) {
          graphics.drawChar(DisplayState.text[charPos], textX, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 20);
        }

        textX += font.charWidth(DisplayState.text[charPos]);
        ++charPos;
      }

      if (DisplayState.text[charPos] == 12) {
        this.cellHighlighted = false;
      } else {
        ++charPos;
        ++row;
        if (DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap) > DisplayState.bottomLimit) {
          this.cellHighlighted = false;
        }

        ++lineIndex;
        textX = DisplayState.lineStarts[lineIndex];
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
    textX = DisplayState.lineStarts[lineIndex];

    while(this.cellHighlighted) {
      while(DisplayState.text[charPos] != 13 && DisplayState.text[charPos] != 12) {
        if (textX >= DisplayState.leftX) {
          graphics.drawChar(DisplayState.text[charPos], textX, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 20);
        }

        textX += font.charWidth(DisplayState.text[charPos]);
        ++charPos;
      }

      if (DisplayState.text[charPos] == 12) {
        this.cellHighlighted = false;
      } else {
        ++charPos;
        ++row;
        if (DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap) > DisplayState.bottomLimit) {
          this.cellHighlighted = false;
        } else if (DisplayState.topY + (row + 1) * (font.getHeight() + DisplayState.lineGap) > DisplayState.bottomLimit) {
          graphics.setColor(DisplayState.highlightColor);
          graphics.fillRect(DisplayState.leftX, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), this.getWidth(), font.getHeight());
        }

        ++lineIndex;
        textX = DisplayState.lineStarts[lineIndex];
      }
    }

  }

  private void drawFirstBarSet(Graphics graphics) {
    // Resets the clip to the whole canvas and zeroes the widths before layout, so values from an
    // earlier layout do not carry over.
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    col1Width = 0;
    col2Width = 0;
    clipWidth = 0;
    GraphCanvas.columnSpacing = 0;
    DisplayState.layoutMode = layoutMode;
    this.layoutColumns(graphics);
    this.drawFirstColumn(graphics);
  }

  private void drawSecondBarSet(Graphics graphics) {
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    col1Width = 0;
    col2Width = 0;
    clipWidth = 0;
    GraphCanvas.columnSpacing = 0;
    DisplayState.layoutMode = layoutMode;
    this.layoutThreeColumns(graphics);
    this.drawSecondColumn(graphics);
  }

  private void drawThirdBarSet(Graphics graphics) {
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    col1Width = 0;
    col2Width = 0;
    clipWidth = 0;
    GraphCanvas.columnSpacing = 0;
    DisplayState.layoutMode = layoutMode;
    this.layoutThreeColumns(graphics);
    this.drawThirdColumn(graphics);
  }

  // Counts the lines ('\t' or '\r' separated) before the start index into lineIndex.
  private void seekLine() {
    this.cellHighlighted = true;
    // lineIndex counts separators, starting at -1. In "ab\rcd\f" a start index of 2 or 3 gives
    // lineIndex 0. If no separator matches, the scan ends at '\f'.
    lineIndex = -1;

    int pos;
    for(int lineStart = 0; this.cellHighlighted; lineStart = pos) {
      for(pos = lineStart; DisplayState.text[pos] != 9 && DisplayState.text[pos] != 13 && DisplayState.text[pos] != 12; ++pos) {
      }

      // Reaching '\f' here means there are no more lines to count.
      if (DisplayState.text[pos] != 9 && DisplayState.text[pos] != 13) {
        this.cellHighlighted = false;
      } else {
        ++pos;
        ++lineIndex;
        if (this.startIndex == pos || this.startIndex == pos - 1) {
          this.cellHighlighted = false;
        }
      }
    }

  }

  /**
   * Branch priority is hasPlot over editMode over editing3.
   */
  private void drawScreen(Graphics graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    if (hasPlot) {
      this.initLayout(graphics);
      graphics.setFont(DisplayState.bodyFont);
      graphics.setColor(16777215);
      restoreFont(graphics);
      this.drawPolynomial(graphics);
      DisplayState.topY += font.getHeight() + DisplayState.lineGap;
      DisplayState.leftX = font.stringWidth("a1= ");
      this.drawCoefficientLabels(graphics);

      // Each paint copies backupText into text, including its '\f' terminator, so drawing starts
      // from the backup contents. backupText must contain a 12.
      for(charPos = 0; DisplayState.backupText[charPos] != 12; ++charPos) {
        DisplayState.text[charPos] = DisplayState.backupText[charPos];
      }

      DisplayState.text[charPos] = 12;
      this.drawTextLines(graphics);

      // Six body-font rows are left at the bottom for Painter.
      bottomY = getHeight() - 6 * DisplayState.bodyFont.getHeight();
      needsLayout = true;
      Painter.paint(graphics);
    } else if (editMode) {
      this.initLayout(graphics);
      graphics.setFont(DisplayState.bodyFont);
      graphics.setColor(16777215);
      restoreFont(graphics);
      DisplayState.leftX = 10;

      for(charPos = 0; DisplayState.backupText[charPos] != 12; ++charPos) {
        DisplayState.text[charPos] = DisplayState.backupText[charPos];
      }

      DisplayState.text[charPos] = 12;
      this.drawEditableEquation(graphics);

      bottomY = getHeight() - 6 * DisplayState.bodyFont.getHeight();
      needsLayout = true;
      Painter.paint(graphics);
    } else if (editing3) {
        graphics.setColor(8231907);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (solverMode || rangeMode) {
          // With useAlternateNames the fields start at the very top, with no heading gap, and text
          // is not restored from backupText below.
          if (useAlternateNames) {
            DisplayState.topY = 0;
          } else {
            this.initLayout(graphics);
          }

          graphics.setFont(DisplayState.bodyFont);
          graphics.setColor(16777215);
          restoreFont(graphics);
          if (rangeMode) {
            // The boxes start after the widest label, so every row lines up.
            DisplayState.leftX = font.stringWidth("maxX= ");
            graphics.setColor(0);
            graphics.drawString("minX=", 3, DisplayState.topY, 20);
            graphics.setColor(DisplayState.highlightColor);
            graphics.fillRect(DisplayState.leftX, DisplayState.topY, this.getWidth(), font.getHeight());
            graphics.setColor(0);
            graphics.drawString("maxX=", 3, DisplayState.topY + font.getHeight() + DisplayState.lineGap, 20);
            graphics.setColor(DisplayState.highlightColor);
            graphics.fillRect(DisplayState.leftX, DisplayState.topY + font.getHeight() + DisplayState.lineGap, this.getWidth(), font.getHeight());
            if (useAlternateNames) {
              graphics.setColor(0);
              graphics.drawString("minY=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, 20);
              graphics.setColor(DisplayState.highlightColor);
              graphics.fillRect(DisplayState.leftX, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, this.getWidth(), font.getHeight());
              graphics.setColor(0);
              graphics.drawString("maxY=", 3, DisplayState.topY + 3 * font.getHeight() + 3 * DisplayState.lineGap, 20);
              graphics.setColor(DisplayState.highlightColor);
              graphics.fillRect(DisplayState.leftX, DisplayState.topY + 3 * font.getHeight() + 3 * DisplayState.lineGap, this.getWidth(), font.getHeight());
              graphics.setColor(0);
              graphics.drawString("f(x,y)=", 3, DisplayState.topY + 4 * font.getHeight() + 4 * DisplayState.lineGap, 20);
              graphics.setColor(DisplayState.highlightColor);
              graphics.fillRect(DisplayState.leftX, DisplayState.topY + 4 * font.getHeight() + 4 * DisplayState.lineGap, this.getWidth(), font.getHeight());
            } else {
              graphics.setColor(0);
              graphics.drawString("f(x)=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, 20);
              graphics.setColor(DisplayState.highlightColor);
              graphics.fillRect(DisplayState.leftX, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, this.getWidth(), font.getHeight());
            }
          } else {
            // The x1, x2 and f(x) boxes all start after "f(x)=" plus the 3-pixel label indent.
            DisplayState.leftX = font.stringWidth("f(x)=") + 3;
            graphics.setColor(0);
            graphics.drawString("x1  =", 3, DisplayState.topY, 20);
            graphics.setColor(DisplayState.highlightColor);
            graphics.fillRect(DisplayState.leftX, DisplayState.topY, this.getWidth(), font.getHeight());
            graphics.setColor(0);
            graphics.drawString("x2  =", 3, DisplayState.topY + font.getHeight() + DisplayState.lineGap, 20);
            graphics.setColor(DisplayState.highlightColor);
            graphics.fillRect(DisplayState.leftX, DisplayState.topY + font.getHeight() + DisplayState.lineGap, this.getWidth(), font.getHeight());
            graphics.setColor(0);
            graphics.drawString("f(x)=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, 20);
            graphics.setColor(DisplayState.highlightColor);
            graphics.fillRect(DisplayState.leftX, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, this.getWidth(), font.getHeight());
          }

          this.computeColumnLayout(graphics);
          if (!useAlternateNames) {
            for(charPos = 0; DisplayState.backupText[charPos] != 12; ++charPos) {
              DisplayState.text[charPos] = DisplayState.backupText[charPos];
            }

            DisplayState.text[charPos] = 12;
          }

          this.drawTextLines(graphics);
        } else if (functionMode) {
          this.initLayout(graphics);
          graphics.setFont(DisplayState.bodyFont);
          graphics.setColor(16777215);
          restoreFont(graphics);
          DisplayState.leftX = font.stringWidth("f(x)=") + 3;
          graphics.setColor(0);
          // The header line reads "f(x)=0, x1<x<x2, x=?", with "x=?" in blue (255). The fields
          // below start one font height lower, with no lineGap.
          rowY = DisplayState.topY;
          graphics.drawString("f(x)=0", 3, rowY, 20);
          secondColX = 3 + font.stringWidth("f(x)=0, ");
          graphics.drawString("x1<x<x2", secondColX, rowY, 20);
          graphics.setColor(255);
          graphics.drawString("x=?", secondColX + font.stringWidth("x1<x<x2, "), rowY, 20);
          DisplayState.topY += font.getHeight();
          graphics.setColor(0);
          graphics.drawString("x1  =", 3, DisplayState.topY, 20);
          graphics.setColor(DisplayState.highlightColor);
          graphics.fillRect(DisplayState.leftX, DisplayState.topY, this.getWidth(), font.getHeight());
          graphics.setColor(0);
          graphics.drawString("x2  =", 3, DisplayState.topY + font.getHeight() + DisplayState.lineGap, 20);
          graphics.setColor(DisplayState.highlightColor);
          graphics.fillRect(DisplayState.leftX, DisplayState.topY + font.getHeight() + DisplayState.lineGap, this.getWidth(), font.getHeight());
          graphics.setColor(0);
          graphics.drawString("f(x)=", 3, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, 20);
          graphics.setColor(DisplayState.highlightColor);
          graphics.fillRect(DisplayState.leftX, DisplayState.topY + 2 * font.getHeight() + 2 * DisplayState.lineGap, this.getWidth(), font.getHeight());
          this.computeColumnLayout(graphics);

          for(charPos = 0; DisplayState.backupText[charPos] != 12; ++charPos) {
            DisplayState.text[charPos] = DisplayState.backupText[charPos];
          }

          DisplayState.text[charPos] = 12;
          this.drawTextLines(graphics);
        }
    }

    // Every branch ends here, so Painter.paint also runs after the calls already made in the
    // hasPlot and editMode paths.
    bottomY = getHeight() - 6 * DisplayState.bodyFont.getHeight();
    Painter.paint(graphics);
  }

  // Draws the equation text, highlighting the editable parts around 'x', '=' and the separator.
  private void drawEditableEquation(Graphics graphics) {
    // This scan matches only a start index that sits exactly at a line start. A start index on the
    // separator itself does not match, unlike seekLine.
    this.cellHighlighted = true;
    charPos = this.startIndex;
    int lineNumber = -1;

    int lineStart;
    int pos;
    for(lineStart = 0; this.cellHighlighted; lineStart = pos) {
      for(pos = lineStart; DisplayState.text[pos] != 9 && DisplayState.text[pos] != 13 && DisplayState.text[pos] != 12; ++pos) {
      }

      if (DisplayState.text[pos] != 9 && DisplayState.text[pos] != 13) {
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
    textX = DisplayState.lineStarts[lineNumber];
    row = 0;
    graphics.setColor(15790080);
    graphics.fillRect(0, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());

    while(this.cellHighlighted) {
      while(DisplayState.text[charPos] != 13 && DisplayState.text[charPos] != 12) {
        // Characters other than 'x', '=', the separator and the character right after an 'x' get
        // their own highlight cell. Those four only get a two-space gap box, either before a
        // following 'x' or after the line's last character. text[charPos - 1] is read, so the
        // start index must be at least 1.
        if (DisplayState.text[charPos] == 'x' || DisplayState.text[charPos] == '=' || DisplayState.text[charPos] == separator || DisplayState.text[charPos - 1] == 'x') {
          if (DisplayState.text[charPos + 1] == 'x') {
            graphics.setColor(15790080);
            graphics.fillRect(textX - font.charWidth(' '), DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
          } else if (DisplayState.text[charPos + 1] == 13 || DisplayState.text[charPos + 1] == 12) {
            graphics.setColor(15790080);
            graphics.fillRect(textX + font.charWidth('='), DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
          }
        } else {
          graphics.setColor(15790080);
          graphics.fillRect(textX, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), font.charWidth(DisplayState.text[charPos]), font.getHeight());
        }

        graphics.setColor(0);
        graphics.drawChar(DisplayState.text[charPos], textX, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 20);
        textX += font.charWidth(DisplayState.text[charPos]);
        ++charPos;
      }

      graphics.setColor(15790080);
      graphics.fillRect(0, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
      if (DisplayState.text[charPos] == 12) {
        this.cellHighlighted = false;
      } else {
        ++charPos;
        ++row;
        ++lineNumber;
        // This stops four font heights above the canvas bottom, not at bottomLimit.
        if (DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap) > this.getHeight() - 4 * font.getHeight()) {
          this.cellHighlighted = false;
        } else {
          textX = DisplayState.lineStarts[lineNumber];
          graphics.setColor(15790080);
          graphics.fillRect(0, DisplayState.topY + row * (font.getHeight() + DisplayState.lineGap), 2 * font.charWidth(' '), font.getHeight());
        }
      }
    }

    bottomY = getHeight() - 6 * DisplayState.bodyFont.getHeight();
    needsLayout = true;
    Painter.paint(graphics);
  }

  private void computeColumnLayout(Graphics graphics) {
    // Integer division truncates: a clip width of 240 gives col1Width 48, and a spacing of 124
    // gives col2Width 20.
    clipWidth = graphics.getClipWidth();
    GraphCanvas.columnSpacing = marginTop - leftMargin;
    col1Width = clipWidth / 5;
    col2Width = GraphCanvas.columnSpacing / 6;
    layoutMode = 1;
    DisplayState.layoutMode = 1;
    frameCount = 6;
    columnCount = 5;
    colOffset = 0;
    this.drawColumnLabels(graphics);
    this.drawColumnValues(graphics);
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
    textX = (this.getWidth() - font.stringWidth(title)) / 2;
    graphics.drawString(title, textX, textY, 20);
  }

  public final void run() {
    // Repaints are requested back to back, with no pause, until either exitRequested or finished
    // is set.
    while(!exitRequested && !finished) {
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
    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the heading is centred at half the width,
    // one pixel down.
    graphics.drawString(DisplayState.headingTexts[columnIndex2], this.getWidth() / 2, 1, 17);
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
      graphics.drawImage(TextInputMIDlet.cancel, this.getWidth() - TextInputMIDlet.cancel.getWidth(), this.getHeight() - TextInputMIDlet.cancel.getHeight(), 20);
    } catch (Exception e) {
    }

    graphics.setColor(255);
    graphics.drawString((new StringBuffer()).append("   ").append(DisplayState.plotNames[columnIndex2]).toString(), 0, this.getHeight() / 2 - font.getHeight(), 20);
    setHeadingFont(graphics);
    graphics.setColor(16777215);
    graphics.drawString("Plot", this.getWidth() / 2, 1, 17);
    graphics.setFont(font);
  }

  private void drawProgressBar(Graphics graphics) {
    // penColor holds a percentage here: sampleIndex 30 of menuIndex 120 gives 25. A menuIndex of 0
    // throws ArithmeticException.
    this.penColor = this.sampleIndex * 100 / this.menuIndex;
    int barY = this.getHeight() / 2;
    graphics.setColor(16777215);
    graphics.fillRect(16, barY - 3, this.getWidth(), 25);
    graphics.setColor(255);
    graphics.drawRect(18, barY - 1, this.getWidth() - 38, 20);
    graphics.setColor(13884671);
    // The fill scales to the bar's inner width: a canvas 240 wide gives 202 pixels, and 25% fills
    // 50 of them.
    graphics.fillRect(19, barY, this.penColor * (this.getWidth() - 38) / 100, 19);
  }

}
