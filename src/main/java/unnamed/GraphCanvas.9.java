package unnamed;

import TouchMaths_V2.TextInputMIDlet;

import java.util.Hashtable;
import java.util.Timer;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the program text, its result line and plots. In buffer and inputBuffer, '\r'
 * separates lines, '\t' precedes the first line and '\f' ends the text. lineChars and messageChars
 * end at the first '\n'.
 */
public final class GraphCanvas extends BaseCanvas implements CommandListener, Runnable {

	public Display display;
	public Timer timer;
	public Thread worker;
	public Editor editor;
	public static boolean initialized = false;
	public static int selection = 0;
	public static int mode = 0;
	public boolean active = false;
	public static boolean needsRedraw = false;
	public static Font font;
	public static int choice = 0;
	public boolean paused = false;
	public int yDivisions = 3;
	public static int charIndex;
	public int plotWidth;
	public double xStep;
	public boolean stopped = false;
	public static int currentLine;
	public static boolean editing = false;
	public static boolean editFailed = false;
	public static boolean scrolled = false;
	public static boolean equationLine = false;
	public static boolean plotted = false;
	public static int lastLine;
	public static boolean textLine = false;
	public Timer messageTimer;
	public double[] plotValues;
	public int modeCount = 5000000;
	public static boolean skipRefresh = false;
	public boolean restorePending = false;
	public static char quoteChar = '"';
	public static String resultText;
	public static short iteration;
	public static int[] lineIndices = new int[20];
	public static boolean evaluating;
	public int startLine;
	public static String commentMark = "''";
	public boolean searching = false;
	public double xMin;
	public double xMax;
	public int plotIndex;
	public static int plotCount;
	public boolean plotRequested = false;
	public int editStart;
	public static int plotCommandLength;
	public static char[] plotChars;
	public static String plotCommand;
	public static String errorText;
	public static char[] messageChars;
	public static String message;
	public static char[] lineChars;
	public static int messageLength;
	public static int evalLine;
	public static int firstEvalLine;
	public int textLength;
	public static boolean error;
	public static boolean calculating;
	public int lastKey;
	public static char blankChar;
	public static char separatorChar;
	public char[] formulaChars = new char[4000];
	public static char[] resultBuffer;
	public static char[] variableBuffer;
	public static char[] nameBuffer;
	public static char[] valueBuffer;
	public static char[] outputBuffer;
	public boolean keyHeld = false;
	public static int screenWidth;
	public static int screenHeight;
	public int plotTop = 0;
	public int plotBottom = 0;
	public static int panelTop;
	public static boolean panelVisible;
	public static int plotHeight;
	public Hashtable variables = new Hashtable<>();

	/**
	 * Draw the previous line.
	 */
	private void drawPreviousLine(Graphics g) {
		if (textLine) {
			// 16777215 is 0xFFFFFF (white). The fill clears from below the title row to above the
			// bottom font row.
			g.setColor(16777215);
			g.fillRect(0, DisplayState.line_height, getWidth(), getHeight()
					- font.getHeight() - DisplayState.line_height);
			index = DisplayState.cursorPos;

			// Reaching '\t' means the cursor is on the first line, so there is no earlier line to
			// show.
			while (DisplayState.buffer[index] != '\r' && DisplayState.buffer[index] != '\t') {
				index--;
			}
			if (DisplayState.buffer[index] == '\t') {
				return;
			}
			do {
				index--;
			} while (DisplayState.buffer[index] != '\r' && DisplayState.buffer[index] != '\t');
			index++;
			lineStart = index;

			drawLineNumbers(g);
			drawFooter(g);
		}
	}

	private void showNextLine(Graphics g) {
		if (equationLine) {
			index = lineStart;
			while (DisplayState.buffer[index] != '\r' && DisplayState.buffer[index] != '\f') {
				index++;
			}
			// A line ending in '\f' is the last one; returning before the fill leaves the screen
			// unchanged.
			if (DisplayState.buffer[index] == '\f') {
				return;
			}
			g.setColor(16777215);
			g.fillRect(0, DisplayState.line_height, getWidth(), getHeight()
					- font.getHeight() - DisplayState.line_height);

			index++;
			lineStart = index;
			drawEditableEquation(g);

		} else {
			if (textLine) {
				index = lineStart;
				while (DisplayState.buffer[index] != '\r' && DisplayState.buffer[index] != '\f') {
					index++;
				}
				if (DisplayState.buffer[index] == '\f') {
					return;
				}
				g.setColor(16777215);
				g.fillRect(0, DisplayState.line_height, getWidth(), getHeight()
						- font.getHeight() - DisplayState.line_height);

				index++;
				lineStart = index;
				drawTextLineNumbers(g);
				drawTextLines(g);

				panelTop = getHeight() - 6 * DisplayState.smallFont.getHeight();
				panelVisible = true;
				BottomPanel.draw(g);

			} else {
				// redraw the lines from the editing position upwards
				lineEnd = editStart;
				yPos = DisplayState.height - font.getHeight();
				xPos = DisplayState.leftMargin;
				charIndex = lineEnd;
				while (DisplayState.buffer[charIndex] != '\f' && DisplayState.buffer[charIndex] != '\r') {
					chooseColor(g);
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					g.drawChar(DisplayState.buffer[charIndex], xPos, DisplayState.bottom, 20);
					xPos += font.charWidth(DisplayState.buffer[charIndex]);
					charIndex++;
				}
				yPos = yPos - font.getHeight();
				// editStart is a line start, so editStart-1 is the preceding '\r' and editStart-2
				// the last character of the previous line.
				lineEnd = lineEnd - 2;
				while (yPos >= DisplayState.line_height) {
					xPos = DisplayState.leftMargin;
					lineBegin = lineEnd;
					while (DisplayState.buffer[lineBegin] != '\t' && DisplayState.buffer[lineBegin] != '\r') {
						lineBegin--;
					}
					lineEnd = lineBegin - 1;
					lineBegin++;
					charIndex = lineBegin;
					while (DisplayState.buffer[charIndex] != '\f' && DisplayState.buffer[charIndex] != '\r') {
						chooseColor(g);
						g.drawChar(DisplayState.buffer[charIndex], xPos, yPos, 20);
						xPos += font.charWidth(DisplayState.buffer[charIndex]);
						charIndex++;
					}
					yPos = yPos - font.getHeight();
					lineBegin = lineEnd;
				}
			}
		}
	}

	private void advanceLine(Graphics g) {
		if (textLine) {
			index = lineStart;
			while (DisplayState.buffer[index] != '\r' && DisplayState.buffer[index] != '\f') {
				index++;
			}
			if (DisplayState.buffer[index] == '\f') {
				return;
			}
			g.setColor(16777215);
			g.fillRect(0, DisplayState.line_height, getWidth(), getHeight()
					- font.getHeight() - DisplayState.line_height);

			index++;
			lineStart = index;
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
		yPos = DisplayState.line_height + outIndex
				* (font.getHeight() + DisplayState.line_spacing);
		// Labels show index+1, so the first row reads firstLine. Rows stop after index lastLine+1
		// or once a row would start at DisplayState.bottom.
		while (index <= lastLine + 1 && yPos < DisplayState.bottom) {
			g.setColor(0);
			g.drawString(index + 1 + ".", 0, DisplayState.line_height
					+ outIndex
					* (font.getHeight() + DisplayState.line_spacing), 20);

			g.setColor(255, 255, 255);
			// The fill starts at DisplayState.left, so it only covers what lies right of that
			// column.
			g.fillRect(DisplayState.left, DisplayState.line_height + outIndex
					* (font.getHeight() + DisplayState.line_spacing),
					getWidth(), font.getHeight());

			index++;
			outIndex++;
			yPos = DisplayState.line_height
					+ outIndex
					* (font.getHeight() + DisplayState.line_spacing);
		}
	}

	private void drawLineNumbersFrom(Graphics g) {
		// Runs before the hideLineNumbers check, so it happens even when numbers are hidden.
		seekToSavedLine();
		if (hideLineNumbers) {
			return;
		}

		index = firstVisibleLine;
		outIndex = 0;
		yPos = DisplayState.line_height + outIndex
				* (font.getHeight() + DisplayState.line_spacing);
		while (index <= lastLine + 1 && yPos < DisplayState.bottom) {
			g.setColor(0);
			g.drawString(index + 1 + ".", 0, DisplayState.line_height
					+ outIndex
					* (font.getHeight() + DisplayState.line_spacing), 20);

			g.setColor(255, 255, 255);
			g.fillRect(DisplayState.left, DisplayState.line_height + outIndex
					* (font.getHeight() + DisplayState.line_spacing),
					getWidth(), font.getHeight());

			index++;
			outIndex++;
			yPos = DisplayState.line_height
					+ outIndex
					* (font.getHeight() + DisplayState.line_spacing);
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
		while (DisplayState.buffer[index] != quoteChar && DisplayState.buffer[index] != '\r'
				&& DisplayState.buffer[index] != '\t'
				&& DisplayState.buffer[index] != separatorChar && DisplayState.buffer[index] != ':') {
			index--;
		}
		if (DisplayState.buffer[index] == quoteChar) {
			// 16711680 is 0xFF0000, the same red as setColor(255, 0, 0).
			g.setColor(16711680);
			return;
		}
		if (DisplayState.buffer[index] == ':') {
			index++;
			while (DisplayState.buffer[index] == blankChar) {
				index++;
			}
			if (DisplayState.buffer[index] == '=') {
				g.setColor(0, 0, 255);
				return;
			}
		}
		index = charIndex;
		while (DisplayState.buffer[index] != commentMark.charAt(0) && DisplayState.buffer[index] != '\r'
				&& DisplayState.buffer[index] != '\t') {
			index--;
		}
		if (DisplayState.buffer[index] == commentMark.charAt(0)) {
			g.setColor(255, 0, 0);
			return;
		}
		index = charIndex;
		while (DisplayState.buffer[index] != commentMark.charAt(0) && DisplayState.buffer[index] != '\r'
				&& DisplayState.buffer[index] != '\f') {
			index++;
		}
		if (DisplayState.buffer[index] == commentMark.charAt(0)) {
			g.setColor(16711680);
			return;
		}
		g.setColor(0);
	}

	public final void refresh() {
		repaint();
	}

	public final void activate() {
		display.setCurrent(this);
		editMode = true;
		graphMode = false;
		inputVisible = true;
		menuVisible = false;
		needsRedraw = true;
		repaint();
	}

	public final synchronized void keyReleased(int keyCode) {
		lastKey = keyCode;
		if (timer != null) {
			// A cancelled java.util.Timer cannot schedule again, so a new one is needed for later
			// tasks.
			timer.cancel();
		}
		keyHeld = false;
		repaint();
	}

	private void drawStatus(Graphics g) {
		drawMessage(g, DisplayState.choices_s[choice]);
	}

	private void showEvaluatingMessage(Graphics g) {
		drawMessage(g, "Evaluate first");
		// A new Timer is created per call; EvalTask runs once after 1000 ms.
		messageTimer = new Timer();
		messageTimer.schedule(new EvalTask(this), 1000L);// 1 second
	}

	// Start the calculation of the program on the worker thread
	private void startCalculation(Graphics g) {
		idle = false;
		editing = false;
		editMode = false;
		calculating = true;
		error = false;
		iteration = 0;
		lineIndices = new int[20];
		evaluating = true;
		evalLine = 1;
		firstEvalLine = evalLine;
		editor = new Editor(this);
		// The first line is evaluated on the calling thread. On error the flags are reset and no
		// worker is started.
		editor.evaluate(g, font, evalLine);
		if (error) {
			evaluating = false;
			idle = true;
			calculating = false;
			repaint();
			return;
		}
		startLine = evalLine;
		currentLine = startLine;
		title = DisplayState.choices_s[choice];
		drawTitle(g);
		drawWorkArea(g);
		worker = new Thread(this);
		worker.start();
	}

	private void extractXDefinition() {
		index = 0;
		xEmpty = false;
		searching = true;
		while (searching) {
			// Find ':'
			while (DisplayState.buffer[index] != ':') {
				index++;
			}
			// check before it is an 'x'
			if (DisplayState.buffer[index - 1] == 'x') {
				// xEmpty is set when exactly one character follows the ':' before the line break.
				if (DisplayState.buffer[index + 2] == '\r') {// check two more in advance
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
		while (DisplayState.buffer[index] != '\r') {
			lineChars[outIndex] = DisplayState.buffer[index];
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
				runProgram(g);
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

		// Index 0 of inputBuffer is skipped. Its first line becomes x0, its second x1, and
		// everything up to '\f' becomes the body of f(x).
		charIndex = 1;
		while (DisplayState.inputBuffer[charIndex] != '\r') {
			DisplayState.workBuffer[outIndex] = DisplayState.inputBuffer[charIndex];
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

		while (DisplayState.inputBuffer[charIndex] != '\r') {
			DisplayState.workBuffer[outIndex] = DisplayState.inputBuffer[charIndex];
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

		while (DisplayState.inputBuffer[charIndex] != '\f') {
			DisplayState.workBuffer[outIndex] = DisplayState.inputBuffer[charIndex];
			outIndex++;
			charIndex++;
		}

		new IntegrationRules();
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
			DisplayState.buffer[index] = DisplayState.workBuffer[index];
			index++;
		}
	}

	private void parseIntegralLine() {
		index = 0;
		// Find ':'
		while (DisplayState.buffer[index] != ':') {
			index++;
		}
		// skip past ':'
		index++;
		outIndex = 0;
		lineChars[outIndex] = 'I';
		outIndex++;
		while (DisplayState.buffer[index] != '\f') {
			lineChars[outIndex] = DisplayState.buffer[index];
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
		while (DisplayState.inputBuffer[index] != '\f') {
			DisplayState.buffer[index] = DisplayState.inputBuffer[index];
			index++;
		}
		DisplayState.buffer[index] = '\f';
	}

	/**
	 * Determine the edit state and take the according action.
	 * <p>
	 * Update the display as necessary.
	 */
	private void handleEdit(Graphics g) {
		scrollX = 0;
		scrollLimit = 150;
		DisplayState.left = 2;

		// A pending restore takes precedence over every other edit action.
		if (restorePending) {
			restoreBuffer(g);
			restorePending = false;
			return;
		}
		// skipRefresh suppresses the result line, but buffer is still copied back from inputBuffer
		// below.
		if (skipRefresh) {
			skipRefresh = false;
		} else {
			if (error) {
				loadResult(g);
				// Returning here keeps the rewritten integration program in buffer instead of
				// copying inputBuffer back over it.
				if (firstAttempt && integralMode) {
					firstAttempt = false;
					return;
				}
			} else {
				if (solveMode) {
					extractXDefinition();
				} else {
					// Text lines return before the copy-back, leaving buffer as the editor left
					// it.
					if (textLine) {// Text line
						editor = new Editor(this);
						editor.editText(g, font);
						return;
					}
					if (equationLine) {// Equation line
						editor = new Editor(this);
						editor.editEquation(g, font);

						if (editFailed) {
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
		while (DisplayState.inputBuffer[index] != '\f') {
			DisplayState.buffer[index] = DisplayState.inputBuffer[index];
			index++;
		}
		DisplayState.buffer[index] = '\f';
	}

	/**
	 * Draws the result line, in red after an error.
	 */
	private void refreshInputLine(Graphics g) {
		// The error flag is consumed here, so red applies to one draw only.
		if (error) {
			error = false;
			g.setColor(255, 0, 0);
		} else {
			g.setColor(0, 0, 255);
		}

		if (xEmpty && solveMode) {
			g.drawString(DisplayState.commandLabels[choice], 2, DisplayState.line_height,
					20);
		} else {
			index = 0;
			xPos = 1;
			yPos = DisplayState.line_height;
			while (lineChars[index] != '\n') {
				g.drawChar(lineChars[index], xPos, yPos, 20);
				xPos += font.charWidth(lineChars[index]);
				index++;
				if (xPos >= getWidth()) {
					xPos = 1;
					yPos += font.getHeight();
				}
			}
		}
	}

	private static int lineLength(int line) {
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
		while (DisplayState.buffer[x] != '\r' && DisplayState.buffer[x] != '\t') {
			x--;
			len++;
		}
		return len;
	}

	/**
	 * Returns the index of the '\r' that ends the given 1-based line. For "\tab\rcd\r", line 1
	 * gives 3; line 0 gives 0 by clamping.
	 */
	private static int lineOffset(int line) {
		int x = 0;
		int y = 0;
		// Position in buffer of the line break that ends the given line
		while (y < line) {
			if (DisplayState.buffer[x] == '\r') {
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

	public static void setError() {
		// message already ends in '\n' and a second '\n' is written after it; readers stop at the
		// first. messageChars must hold the message length plus one.
		message = errorText + '\n';
		messageLength = message.length();
		message.getChars(0, messageLength, messageChars, 0);
		messageChars[messageLength] = '\n';
		error = true;
	}

	private static void reloadError() {
		// Reuses the current message without appending '\n', so it must already end with one.
		messageLength = message.length();
		message.getChars(0, messageLength, messageChars, 0);
		messageChars[messageLength] = '\n';
		error = true;
	}

	private void resetModes() {
		// The 5,000,000-entry reset runs only when Xinitial and Xfinal differ. Xinitial must then
		// parse as an int, or parseInt throws NumberFormatException.
		if (!DisplayState.Xinitial.equals(DisplayState.Xfinal)) {
			index = 0;
			while (index < modeCount) {
				DisplayState.modes[index] = ExpressionParser.defaultMode;
				index++;
			}
			index = Integer.parseInt(DisplayState.Xinitial);
		}
	}

	private void runProgram(Graphics g) {
		// buffer[1] being '\f' means the program is the empty form "\t\f", so nothing runs.
		if (DisplayState.buffer[1] == '\f') {
			return;
		}
		// Each work buffer starts as the empty form "\t\f" with room for 4000 chars.
		resultBuffer = new char[4000];
		resultBuffer[0] = '\t';
		resultBuffer[1] = '\f';
		nameBuffer = new char[4000];
		nameBuffer[0] = '\t';
		nameBuffer[1] = '\f';
		valueBuffer = new char[4000];
		valueBuffer[0] = '\t';
		valueBuffer[1] = '\f';
		outputBuffer = new char[4000];
		outputBuffer[0] = '\t';
		outputBuffer[1] = '\f';
		variableBuffer = new char[4000];
		variableBuffer[0] = '\t';
		variableBuffer[1] = '\f';
		startCalculation(g);
	}

	public final void show() {
		display.setCurrent(this);
		repaint();
	}

	// Builds "plot(<first bound>,<second bound>,f)" from the buffer
	private void buildPlotCommand(Graphics g) {
		plotRequested = true;
		plotChars = new char[plotCommandLength];
		plotChars[0] = 'p';
		plotChars[1] = 'l';
		plotChars[2] = 'o';
		plotChars[3] = 't';
		plotChars[4] = '(';
		int target = 5;
		int source;

		source = 1;
		while (DisplayState.buffer[source] != '=') {
			source++;
		}
		source++;

		while (DisplayState.buffer[source] != ';') {
			plotChars[target] = DisplayState.buffer[source];
			source++;
			target++;
		}

		source++;
		while (DisplayState.buffer[source] != '=') {
			source++;
		}
		source++;

		plotChars[target] = ',';
		target++;

		while (DisplayState.buffer[source] != ';') {
			plotChars[target] = DisplayState.buffer[source];
			source++;
			target++;
		}

		plotChars[target] = ',';
		target++;

		plotChars[target] = 'f';

		target++;

		plotChars[target] = ')';

		plotChars[target + 1] = '\t';
		plotCommand = new String(plotChars);
		runPlot(g);
	}

	private void setRange(Graphics g, SequentialParser range) {
		this.xMin = range.from.evaluate(variables);
		xMax = range.to.evaluate(variables);

		// Swapping keeps xMin no greater than xMax, so xStep in startPlot is never negative.
		if (this.xMin > xMax) {
			double t = this.xMin;
			this.xMin = xMax;
			xMax = t;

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
		while (DisplayState.buffer[index] != 'f') {
			index++;
		}
		while (DisplayState.buffer[index] != '\f' && DisplayState.buffer[index] != ';') {
			DisplayState.functionBuffer[j] = DisplayState.buffer[index];
			j++;
			index++;
		}
		DisplayState.functionBuffer[j] = '\n';
		plotCount = 0;
		plotIndex = 0;
		g.setFont(DisplayState.smallFont);
		// Leaves room for a "0.00" label plus 2 pixels, one sample per column. Width 176 with a
		// 24-pixel label gives 150 columns and xStep = (xMax-xMin)/150. A negative width would
		// fail the array allocation.
		plotWidth = getWidth() - font.stringWidth("0.00") - 2;
		xStep = (xMax - xMin) / plotWidth;
		plotValues = new double[plotWidth];
		g.setFont(font);

		editMode = false;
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
					screenHeight / 2, 20);
		} catch (Exception e) {
		}
	}

	private void layoutAxes(Graphics g) {
		g.setFont(DisplayState.smallFont);
		clipWidth = g.getClipWidth();
		plotHeight = plotBottom - plotTop;
		// Integer division: plotHeight 120 with yDivisions 3 puts originY at 40.
		originY = plotHeight / yDivisions;
		originX = clipWidth / 2;

		scrollOffset = 0;
		DisplayState.plotSetting = plotSetting;
		g.setFont(font);
	}

	private void layoutDefaultAxes(Graphics g) {
		g.setFont(DisplayState.smallFont);
		clipWidth = g.getClipWidth();
		plotHeight = plotBottom - plotTop;
		originY = plotHeight / 3;
		originX = clipWidth / 2;
		scrollOffset = 0;
		DisplayState.plotSetting = plotSetting;
		g.setFont(font);
	}
}
