package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphCanvas extends BaseCanvas implements CommandListener, Runnable
{
	public Display display;
	public Thread renderThread;
	public static int frameCount = 0;
	public static boolean cellLabelDrawn = false;
	public static Font font;
	public static int errorIndex = 0;
	public static int arrayPos2;
	public boolean animating2 = false;
	public boolean useAltLabels = false;
	public static String symbolName;
	public int functionDepth;
	public boolean spaceIsEnter = false;
	public static int dim;
	public static boolean refreshPending = false;
	public static boolean linearSystemMode = false;
	public static double[] initialVals = new double[10];
	public static boolean polynomialSolved = false;
	public static int polyDegree;
	public static boolean polynomialMode = false;
	public boolean active = true;
	/**
	 * One flag per cell, indexed by cellIndex in paintEntry.
	 */
	private boolean[] cellActive = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
			true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
	public String expectedCode;
	public String expectedKey;
	public boolean keyHandled = false;
	public static boolean screenDirty = false;
	public static boolean screenReady = false;
	public static String insertText;
	public boolean textRewritten = false;
	public static boolean initialized = false;
	public static boolean shiftMode;
	public boolean confirmPending = false;
	public static boolean altMode;
	public static boolean menuOpen;
	public static boolean helpOpen;
	public boolean instanceBoolean = false;
	public boolean fullRedraw = false;
	public static int lineSize2;
	public static char[] numberBuffer;
	public static String errorString;
	public static char[] tempChars;
	public int bufferSize;
	public static boolean parseError;
	public static boolean resultValid;
	public static char placeholderChar;
	/**
	 * Text written here plus its terminator must fit in 4000 chars.
	 */
	public char[] functionBuffer = new char[4000];
	public char[] boundaryBuffer = new char[4000];
	public char[] equationBuffer = new char[4000];
	private boolean cursorShown = false;
	public int inputTop = 0;
	public int inputBottom = 0;
	public static int keypadTop;
	public static boolean keypadShown;
	
	
	/**
	 * Always returns 0.0. It evaluates "f(x)=" with x0 and "f(y)=" with x1 through
	 * DisplayState.buffer, then renders.
	 */
	private double drawPointLabels(Graphics graphics, double x0, double x1)
	{
		String operatorsString[] = {"f(x)=", "f(y)="};
		parseError = false;
		DisplayState.buffer = Double.toString(x0);
		solveExpression(operatorsString[0]);
		DisplayState.buffer = Double.toString(x1);
		solveExpression(operatorsString[1]);
		renderFrame(graphics);
		return 0.0;
	}
			
	private void parseSingleExpression(Graphics graphics)
	{			
		int index = 0;
		this.functionDepth = 1;

		// All four parseNumber calls must succeed; the first failure loads the error message and
		// returns.
		for(int part = 0; part <= 3; part++)
		{
			if(!parseNumber(this.functionDepth, part))
			{
				errorString = DisplayState.messages[errorIndex];
				loadExpression();
				parseError = true;
				return;
			}
		}

		eqnText = "";
		// symbolName takes the text from functionDepth up to the first '\r' or '\f'.
		for(int pos = this.functionDepth; DisplayState.lineBuffer[pos]!='\r' && DisplayState.lineBuffer[pos]!='\f'; pos++)
		{	
			eqnText = new StringBuffer().append(eqnText).append(DisplayState.lineBuffer[pos]).toString();
		}
		symbolName = eqnText;

		drawPointLabels(graphics, 1.0, 1.0);
	}
	
	/**
	 * Turns "\t<v0>\r<v1>\r<f>\f" into "\ta<c0>=<v0>;a<c1>=<v1>;f(x)=<f>;\f", where <cN> is
	 * DisplayState.chars[N]. The old line is saved to backupBuffer before it is overwritten.
	 */
	private void rebuildFunctionText(Graphics graphics)
	{			
		int count = 1;
		parseError = false;
		numberBuffer = new char[lineSize2];
		int part = 0;
		arrayPos2 = 0;
		this.equationBuffer[arrayPos2] = '\t';
		arrayPos2++;

		while(part < 3)
		{
			if(part == 2)
			{
				this.equationBuffer[arrayPos2] = 'f';arrayPos2++;
				this.equationBuffer[arrayPos2] = '(';arrayPos2++;
				this.equationBuffer[arrayPos2] = 'x';arrayPos2++;
				this.equationBuffer[arrayPos2] = ')';arrayPos2++;
			}else 
			{
				this.equationBuffer[arrayPos2] = 'a';arrayPos2++;
				this.equationBuffer[arrayPos2] = DisplayState.chars[part];arrayPos2++;
			}
			this.equationBuffer[arrayPos2] = '=';
			arrayPos2++;
			while(DisplayState.lineBuffer[count]!='\r' && DisplayState.lineBuffer[count]!='\f')
			{	
				this.equationBuffer[arrayPos2] = DisplayState.lineBuffer[count];
				count++; arrayPos2++;
			}
			this.equationBuffer[arrayPos2] = ';';
			arrayPos2++;
			// The '\f' is not counted, so the next field overwrites it and only the last one
			// remains as the terminator.
			this.equationBuffer[arrayPos2] = '\f';
			part++;
			count++;
		}
		
		arrayPos = 0;
		while(DisplayState.lineBuffer[arrayPos]!='\f')
		{
			DisplayState.backupBuffer[arrayPos] = DisplayState.lineBuffer[arrayPos];
			arrayPos++;
		}
		DisplayState.backupBuffer[arrayPos] = '\f';
		
		arrayPos = 0;
		while(this.equationBuffer[arrayPos]!='\f')
		{
			DisplayState.lineBuffer[arrayPos] = this.equationBuffer[arrayPos];
			arrayPos++;
		}
		DisplayState.lineBuffer[arrayPos] = '\f';
		this.textRewritten = true;
		//a->f(x)
		parseError = false;
		initBuffers(graphics);
	}
	
	/**
	 * The line is saved before flushRepaintAndShow, and the message is then drawn in red at
	 * boxHeight.
	 */
	private void showError(Graphics graphics)
	{
		arrayPos = 0;
		while(DisplayState.lineBuffer[arrayPos]!='\f')
		{
			DisplayState.backupBuffer[arrayPos] = DisplayState.lineBuffer[arrayPos];
			arrayPos++;
		}
		DisplayState.backupBuffer[arrayPos] = '\f';
		
		flushRepaintAndShow(graphics);
		errorShown = true;
		graphics.setColor(0xff0000);
		graphics.drawString(DisplayState.messages[errorIndex], 2, DisplayState.boxHeight, Graphics.TOP|Graphics.LEFT);
	}
	
	private void paintEntry(Graphics graphics)
	{
		// cellIndex must stay below 30, the length of cellActive. An inactive cell consumes the
		// key without inserting anything.
		this.instanceBoolean = this.cellActive[cellIndex];
		
		if(keyPressed)
		{
			keyPressed = false;
			this.keyHandled = true;
			
			if(this.instanceBoolean)
				insertSelectedText(graphics);
			
			repaint();
			return;
		}
		
		parseLimits();
		if(parseError)
		{
			showError(graphics);
			return; 
		}
		prepareIntegral(graphics);
	}
	
	//reads the two numeric limits that follow the first tab
	private void parseLimits()
	{
		// Each of the two fields must parse as a double, otherwise parseError is set and reading
		// stops. Only the second limit remains in value.
		int count = 1;
		parseError = false;
		numberBuffer = new char[lineSize2];
		int limit = 0;
		
		while(limit < 2 && !parseError)
		{
			arrayPos = 0;
			eqnText = "";
			for(;DisplayState.lineBuffer[count]!='\r' && DisplayState.lineBuffer[count]!='\f'; count++)
			{	
				eqnText = new StringBuffer().append(eqnText).append(DisplayState.lineBuffer[count]).toString();
				arrayPos++;
			}
			
			try{
				value = Double.parseDouble(eqnText);
				limit++;
				count++;
			}catch(NumberFormatException numberformatexception){
				parseError = true;
				return;
			}
		}
	}
	
	/**
	 * Parses decimalValue+1 fields into initialVals[0..decimalValue] and writes "a[<cK>]=<text>;"
	 * for each one. initialVals has ten slots, so decimalValue must not exceed 9. On the first
	 * field that is not a double it stops with parseError set.
	 */
	private void parseCoefficients(int decimalValue)
	{			
		int count2 = 1;
		parseError = false;
		numberBuffer = new char[lineSize2];
		int count = 0;
		arrayPos2 = 0;
		
		while(count <= decimalValue)
		{
			arrayPos = 0;
			numberBuffer[arrayPos] = '\t';
			this.equationBuffer[arrayPos2] = 'a';arrayPos2++;
			this.equationBuffer[arrayPos2] = '[';arrayPos2++;
			this.equationBuffer[arrayPos2] = DisplayState.chars[count];arrayPos2++;
			this.equationBuffer[arrayPos2] = ']';arrayPos2++;
			this.equationBuffer[arrayPos2] = '=';arrayPos2++;
			eqnText = "";
			
			while(DisplayState.lineBuffer[count2]!='\r' && DisplayState.lineBuffer[count2]!='\f')
			{	
				eqnText = new StringBuffer().append(eqnText).append(numberBuffer[arrayPos] = DisplayState.lineBuffer[count2]).toString();
				this.equationBuffer[arrayPos2] = DisplayState.lineBuffer[count2];
				arrayPos++;count2++;arrayPos2++;
			}
				
			this.equationBuffer[arrayPos2] = ';';
			arrayPos2++;
			
			try{
				value = Double.parseDouble(eqnText);
			}catch(NumberFormatException numberformatexception){
				parseError = true;
				return;
			}
				
			initialVals[count] = value;
			this.equationBuffer[arrayPos2] = '\f';
			count++;
			count2++;		
		}
	}
	
	/**
	 * Builds "\tn=<chars[dim]>\r", then appends functionBuffer, equationBuffer and boundaryBuffer,
	 * each copied up to its '\f', so all three must already be terminated. The eqn4 text comes
	 * last.
	 */
	private void buildCombinedText(Graphics graphics)
	{		
		//generate n=.. text
		DisplayState.workBuffer[0] = '\t';DisplayState.workBuffer[1] = 'n';DisplayState.workBuffer[2] = '=';DisplayState.workBuffer[3] = DisplayState.chars[dim];DisplayState.workBuffer[4] = '\r';
		
		arrayPos = 5;
		arrayPos2 = 0;
		while(this.functionBuffer[arrayPos2] != '\f')
		{
			DisplayState.workBuffer[arrayPos] = this.functionBuffer[arrayPos2];
			arrayPos++; arrayPos2++;
		}
		
		//copy a[0]=.. equations into work buffer
		arrayPos2 = 0;
		while(this.equationBuffer[arrayPos2]!='\f')
		{
			DisplayState.workBuffer[arrayPos] = this.equationBuffer[arrayPos2];
			arrayPos++; arrayPos2++;
		}
		
		arrayPos2 = 0;
		while(this.boundaryBuffer[arrayPos2]!='\f')
		{
			DisplayState.workBuffer[arrayPos] = this.boundaryBuffer[arrayPos2];
			arrayPos++; arrayPos2++;
		}
		
		ExpressionParser2 exprParser = new ExpressionParser2();
		
		// backupBuffer serves first as scratch space for eqn4, with a '\n' sentinel.
		this.bufferSize = exprParser.eqn4.length();
		exprParser.eqn4.getChars(0, this.bufferSize, DisplayState.backupBuffer, 0);
		DisplayState.backupBuffer[this.bufferSize] = '\n';
		
		readPos = 0;
		while(DisplayState.backupBuffer[readPos] != '\n')
		{
			DisplayState.workBuffer[arrayPos] = DisplayState.backupBuffer[readPos];
			readPos++; arrayPos++;
		}
		DisplayState.workBuffer[arrayPos] = '\n';
		
		// eqn4 is already in workBuffer, so backupBuffer can now take the original line.
		arrayPos = 0;
		while(DisplayState.lineBuffer[arrayPos]!='\f')
		{
			DisplayState.backupBuffer[arrayPos] = DisplayState.lineBuffer[arrayPos];
			arrayPos++;
		}
		DisplayState.backupBuffer[arrayPos] = '\f';
		
		// Copying stops before '\n' and writes no '\f', so the appended text has to carry the
		// terminator.
		arrayPos = 0;
		while(DisplayState.workBuffer[arrayPos]!='\n')
		{
			DisplayState.lineBuffer[arrayPos] = DisplayState.workBuffer[arrayPos];
			arrayPos++;
		}
		parseError = false;
		
		initBuffers(graphics);
	}
	
	/**
	 * Rewrites lineBuffer "\t<x0>\r<x1>\r<f>\f" as "\tx0=<x0>\rx1=<x1>\rf(x)=<f>", followed by the
	 * rule text in backupBuffer. Example: "\t0\r1\rx*x\f" becomes
	 * "\tx0=0\rx1=1\rf(x)=x*x\rh=(x1-x0)/12...\rr:=\r\f". The first two fields must end in '\r',
	 * because only '\r' stops those copies.
	 */
	private void assembleFunctionText()
	{			
		String s = "\tx0=";
		
		this.bufferSize = s.length();
		s.getChars(0, this.bufferSize, tempChars, 0);
		tempChars[this.bufferSize] = '\n';
		arrayPos = 0;
		readPos = 0;
		
		while(tempChars[arrayPos] != '\n')
		{
			DisplayState.workBuffer[readPos] = tempChars[arrayPos];
			readPos++; arrayPos++;
		}
		
		arrayPos2 = 1;
		while(DisplayState.lineBuffer[arrayPos2] != '\r')
		{
			DisplayState.workBuffer[readPos] = DisplayState.lineBuffer[arrayPos2];
			readPos++; arrayPos2++;
		}
		arrayPos2++;
		
		String s2 =  "\rx1=";
		
		this.bufferSize = s2.length();
		s2.getChars(0, this.bufferSize, tempChars, 0);
		tempChars[this.bufferSize] = '\n';
		arrayPos = 0;
		
		while(tempChars[arrayPos] != '\n')
		{
			DisplayState.workBuffer[readPos] = tempChars[arrayPos];
			readPos++; arrayPos++;
		}
		
		while(DisplayState.lineBuffer[arrayPos2] != '\r')
		{
			DisplayState.workBuffer[readPos] = DisplayState.lineBuffer[arrayPos2];
			readPos++; arrayPos2++;
		}
		arrayPos2++;
		
		String s4 = "\rf(x)=";
		this.bufferSize = s4.length();
		s4.getChars(0, this.bufferSize, tempChars, 0);
		tempChars[this.bufferSize] = '\n';
		arrayPos = 0;
		
		while(tempChars[arrayPos] != '\n')
		{
			DisplayState.workBuffer[readPos] = tempChars[arrayPos];
			readPos++; arrayPos++;
		}
		
		//read f(x) from original text
		while(DisplayState.lineBuffer[arrayPos2]!= '\f')
		{
			DisplayState.workBuffer[readPos] = DisplayState.lineBuffer[arrayPos2];
			readPos++; arrayPos2++;
		}
		
		//copy function text into buffer
		arrayPos = 0;
		while(DisplayState.backupBuffer[arrayPos] != '\n')
		{
			DisplayState.workBuffer[readPos] = DisplayState.backupBuffer[arrayPos];
			readPos++; arrayPos++;
		}
		
		DisplayState.workBuffer[readPos] = '\n';
		
		// backupBuffer held the rule text until the copy above, and only now can it take the
		// backup of the original line.
		arrayPos = 0;
		while(DisplayState.lineBuffer[arrayPos]!='\f')
		{
			DisplayState.backupBuffer[arrayPos] = DisplayState.lineBuffer[arrayPos];
			arrayPos++;
		}
		DisplayState.backupBuffer[arrayPos] = '\f';
		
		// The '\n' is not copied, so lineBuffer ends at the '\f' that closes the rule text.
		arrayPos = 0;
		
		//put modified text into display buffer
		while(DisplayState.workBuffer[arrayPos]!='\n')
		{
			DisplayState.lineBuffer[arrayPos] = DisplayState.workBuffer[arrayPos];
			arrayPos++;
		}
	}
	
	/**
	 * Skips the x0 and x1 fields, then scans the function text for a lowercase word equal to sin
	 * or cos. 'z' lies outside the range, so it ends a word.
	 */
	private boolean containsTrigFunction()
	{
		boolean flag = false;
		
		arrayPos = 1;
		while(DisplayState.lineBuffer[arrayPos]!='\r')
			arrayPos++;
		
		do
		{
			arrayPos++;
		} while(DisplayState.lineBuffer[arrayPos]!='\r');
		
		arrayPos++;
		this.instanceBoolean = true;
		String eqnText0 = "";
		
		while(this.instanceBoolean && DisplayState.lineBuffer[arrayPos]!='\f')
		{
			while(DisplayState.lineBuffer[arrayPos]>='a' && DisplayState.lineBuffer[arrayPos]<'z')
			{	
				eqnText0 = new StringBuffer().append(eqnText0).append(DisplayState.lineBuffer[arrayPos]).toString();
				arrayPos++;
			}
			
			// Reference comparison: eqnText0 is only ever reset to the same interned "" literal,
			// while a collected word is a new String, so this is true exactly when a word was
			// read.
			if(eqnText0 != "")
			{
				// Steps back so the increment below lands on the character that ended the word.
				arrayPos--;
				if(!eqnText0.equals("sin") && !eqnText0.equals("cos"))
					eqnText0 = "";
				else
				{
					this.instanceBoolean = false;
					flag = true;
				}
			}
				
			arrayPos++;
		}
		return flag;
	}
	
	private void prepareIntegral(Graphics graphics)
	{
		ExpressionParser2 exprParser = new ExpressionParser2();
		
		// With nextTool the eqn3 text is used and extendedRule keeps its previous value.
		if(nextTool)
		{
			this.bufferSize = exprParser.eqn3.length();
			exprParser.eqn3.getChars(0, this.bufferSize, DisplayState.backupBuffer, 0);
		} else if(containsTrigFunction())
		{
			extendedRule = false;
			// Used when the function contains sin or cos. It has 12 panels with weights
			// 1,3,3,2,...,2,3,3,1, which sum to 32, scaled by (x1-x0)/32, so f=1 gives exactly
			// x1-x0. All samples stay inside [x0,x1].
			String rule = "\rh=(x1-x0)/12\rr=f(x0)+3*f(x0+h)+3*f(x0+2*h)+2*f(x0+3*h)\rr=r+3*f(x0+4*h)+3*f(x0+5*h)+2*f(x0+6*h)+3*f(x0+7*h)\rr=r+3*f(x0+8*h)+2*f(x0+9*h)+3*f(x0+10*h)+3*f(x0+11*h)+f(x0+12*h)\rr=((x1-x0)/32)*r\rr:=\r\f";
			this.bufferSize = rule.length();
			rule.getChars(0, this.bufferSize, DisplayState.backupBuffer, 0);
		}
		else
		{
			extendedRule = true;
			// Fallback rule with n=15 panels. Its end corrections sample f at x0-2h, x0-h, x1+h
			// and x1+2h, so f must be defined a little past both limits. Check with f=1: the
			// corrections give (22-164+3044+2858)/1440=4, the half end terms give 0.5*2=1, and the
			// ten samples i=3..12 give 10, so r=15 and r*h=x1-x0.
			String rule = "\rn=15;h=(x1-x0)/n\rr=11*(f(x0-2*h)+f(x1+2*h))\rr=r-82*(f(x0-h)+f(x1+h))\rr=r+1522*(f(x0+h)+f(x1-h))\rr=r+1429*(f(x0+2*h)+f(x1-2*h))\rr=r/1440\rr=r+0.5*(f(x0)+f(x1))\ri=3\rrepeat\rr=r+f(x0+i*h)\ri=i+1\runtil i>(n-3)\rr=r*h\rr:=\r\f";
			this.bufferSize = rule.length();
			rule.getChars(0, this.bufferSize, DisplayState.backupBuffer, 0);
		}
		
		// The '\n' sentinel ends the rule text for assembleFunctionText. The rule's own trailing
		// "\r\f" becomes the end of lineBuffer there.
		DisplayState.backupBuffer[this.bufferSize] = '\n';
		assembleFunctionText();
		parseError = false;
		initBuffers(graphics);
	}
	
	private static void resetInputPosition()
	{
		DisplayState.leftMargin = 10;
		DisplayState.xPos = DisplayState.leftMargin;
		DisplayState.yPos = DisplayState.boxHeight;
		refreshPending = false;
	}
	
	private void startLinearSystem(Graphics graphics)
	{
		eqnText = "";
		eqnText = new StringBuffer().append(eqnText).append(DisplayState.lineBuffer[1]).toString();
		try{
			arrayPos = Integer.parseInt(eqnText);
		}catch(NumberFormatException numberformatexception){
			return;
		}
		dim = arrayPos;
		// Only the single digit at lineBuffer[1] is read. dim runs from 2 to 9, and the input
		// loops index chars, cellX and cellOffsets up to dim.
		if(dim >= 2 && dim <= 9)
		{
			readSettings();
			// Sizes above 2 go on only when readSettings leaves unlockKey and unlockCode equal to
			// the expected values.
			if((!DisplayState.unlockKey.equals(this.expectedKey) || !DisplayState.unlockCode.equals(this.expectedCode)) && dim > 2)
				return;
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			resetInputPosition();
			refreshPending = false;
			drawLinearSystemInput(graphics);
		}
	}
	
	private void startPolynomial(Graphics graphics)
	{
		eqnText = new StringBuffer().append("").append(DisplayState.lineBuffer[1]).toString();
		try{
			arrayPos = Integer.parseInt(eqnText);
		}catch(NumberFormatException numberformatexception){
			return;
		}
		dim = arrayPos;
		if(dim >= 2 && dim <= 9)
		{
			readSettings();
			if((!DisplayState.unlockKey.equals(this.expectedKey) || !DisplayState.unlockCode.equals(this.expectedCode)) && dim > 2)
				return;
			// drawPolynomialInput replaces this margin with the width of "a1= ".
			DisplayState.leftMargin = 2;
			DisplayState.xPos = DisplayState.leftMargin;
			polyDegree = dim;
			polynomialSolved = false;
			drawPolynomialInput(graphics);
		}
	}
	
	private void drawPolynomialInput(Graphics graphics)
	{
		if(this.cursorShown)
			toggleCursor(graphics);
		
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, getWidth(), getHeight() / 2);
		graphics.setFont(font);
		drawHeader(graphics);
		DisplayState.boxHeight += font.getHeight() + DisplayState.lineSpacing;
		DisplayState.leftMargin = font.stringWidth("a1= ");
		DisplayState.textBottom = getHeight() - 6 * DisplayState.smallFont.getHeight() - font.getHeight();
		this.inputTop = DisplayState.textBottom;
		this.inputBottom = getHeight() - font.getHeight();
		
		//draw one a<n>= row per coefficient
		arrayPos = 0;
		drawY = DisplayState.boxHeight + arrayPos * (font.getHeight() + DisplayState.lineSpacing);
		while(arrayPos <= polyDegree && drawY < DisplayState.textBottom)
		{
			graphics.setColor(0);
			graphics.drawString(new StringBuffer().append("a").append(Integer.toString(arrayPos)).append("= ").toString(), 0,
					DisplayState.boxHeight + arrayPos * (font.getHeight() + DisplayState.lineSpacing), Graphics.TOP|Graphics.LEFT);
			graphics.setColor(DisplayState.BG);
			graphics.fillRect(DisplayState.leftMargin, DisplayState.boxHeight + arrayPos * (font.getHeight() + DisplayState.lineSpacing), getWidth(), font.getHeight());
			arrayPos++;
			drawY = DisplayState.boxHeight + arrayPos * (font.getHeight() + DisplayState.lineSpacing);
		}
		
		arrayPos = 0;
		// Degree d gives '\t', d times '\r', then '\f', which is d+1 empty coefficient fields. For
		// d=2 the line is "\t\r\r\f".
		DisplayState.lineBuffer[0] = '\t';
		arrayPos++;
		while(arrayPos <= polyDegree)
		{
			DisplayState.lineBuffer[arrayPos] = '\r';
			arrayPos++;
		}
		DisplayState.lineBuffer[arrayPos] = '\f';
		DisplayState.xPos = DisplayState.leftMargin;
		DisplayState.yPos = DisplayState.boxHeight;
		DisplayState.horizPos = 0;
		DisplayState.lineStartX = DisplayState.leftMargin;
		polynomialMode = true;
		
		arrayPos = 0;
		while(arrayPos < polyDegree + 1)
		{
			DisplayState.cellX[arrayPos] = DisplayState.leftMargin;
			cellOffsets[arrayPos] = 0;
			arrayPos++;
		}
		DisplayState.currentCell = 0;
		keypadTop = DisplayState.textBottom + font.getHeight();
		keypadShown = true;
		Keypad.draw(graphics);
	}
	
	private void drawLinearSystemInput(Graphics graphics)
	{
		if(this.cursorShown)
			toggleCursor(graphics);
		
		DisplayState.lineSpacing = 10;
		graphics.setFont(font);
		
		//build one line x1..+xn= per equation
		arrayPos = 0;
		// Each of the dim rows is "x<c1>pp+...+x<cn>=\r", with p being placeholderChar, and the
		// last '\r' becomes '\f' below. For dim=2 the line is
		// "\tx<c1>pp+x<c2>=\rx<c1>pp+x<c2>=\f".
		DisplayState.lineBuffer[0] = '\t';
		arrayPos++;
		arrayPos2 = 1;
		while(arrayPos2 <= dim)
		{
			readPos = 1;
			while(readPos < dim)
			{
				DisplayState.lineBuffer[arrayPos] = 'x';
				arrayPos++;
				DisplayState.lineBuffer[arrayPos] = DisplayState.chars[readPos];
				arrayPos++;
				charPos = 0;
				while(charPos < 2)
				{
					DisplayState.lineBuffer[arrayPos] = placeholderChar;
					arrayPos++;
					charPos++;
				}
				DisplayState.lineBuffer[arrayPos] = '+';
				arrayPos++;
				readPos++;
			}
			DisplayState.lineBuffer[arrayPos] = 'x';
			arrayPos++;
			DisplayState.lineBuffer[arrayPos] = DisplayState.chars[readPos];
			arrayPos++;
			DisplayState.lineBuffer[arrayPos] = '=';
			arrayPos++;
			DisplayState.lineBuffer[arrayPos] = '\r';
			arrayPos++;
			arrayPos2++;
		}
		DisplayState.lineBuffer[arrayPos - 1] = '\f';
		
		DisplayState.boxHeight = 0;
		DisplayState.xPos = DisplayState.leftMargin;
		DisplayState.yPos = DisplayState.boxHeight;
		DisplayState.horizPos = 0;
		DisplayState.lineStartX = DisplayState.leftMargin;
		drawY = DisplayState.boxHeight;
		DisplayState.textBottom = getHeight() - 6 * DisplayState.smallFont.getHeight() - font.getHeight();
		this.inputTop = DisplayState.textBottom + font.getHeight();
		this.inputBottom = getHeight() - font.getHeight();
		
		//draw the equation text
		charPos = 1;
		while(drawY <= DisplayState.textBottom && DisplayState.lineBuffer[charPos] != '\f')
		{
			drawX = DisplayState.lineStartX;
			charPos = charPos;
			while(DisplayState.lineBuffer[charPos] != '\r' && DisplayState.lineBuffer[charPos] != '\f')
			{
				graphics.setColor(0);
				graphics.drawChar(DisplayState.lineBuffer[charPos], drawX, drawY, Graphics.TOP|Graphics.LEFT);
				drawX += font.charWidth(DisplayState.lineBuffer[charPos]);
				charPos++;
			}
			// On '\f' the outer condition ends the loop, so the line advance is skipped.
			if(DisplayState.lineBuffer[charPos] == '\f')
				continue;
			charPos++;
			drawY += font.getHeight() + DisplayState.lineSpacing;
		}
		
		//highlight the coefficient fields
		drawY = DisplayState.boxHeight;
		charPos = 1;
		while(drawY <= DisplayState.textBottom && DisplayState.lineBuffer[charPos] != '\f')
		{
			drawX = DisplayState.lineStartX;
			charPos = charPos;
			while(DisplayState.lineBuffer[charPos] != '\r' && DisplayState.lineBuffer[charPos] != '\f')
			{
				if(DisplayState.lineBuffer[charPos] == 'x')
				{
					graphics.setColor(0xf0f000);
					// The 10-pixel field left of each x covers the '+' before it, so the '+' is
					// drawn again on top.
					graphics.fillRect(drawX - 10, drawY, 10, font.getHeight());
					if(DisplayState.lineBuffer[charPos - 1] == '+')
					{
						graphics.setColor(0);
						graphics.drawChar(DisplayState.lineBuffer[charPos - 1], drawX - font.charWidth(DisplayState.lineBuffer[charPos - 1]), drawY, Graphics.TOP|Graphics.LEFT);
					}
				} else if(DisplayState.lineBuffer[charPos] == '=')
				{
					graphics.setColor(0xf0f000);
					graphics.fillRect(drawX + font.charWidth(DisplayState.lineBuffer[charPos]), drawY, 10, font.getHeight());
				}
				drawX += font.charWidth(DisplayState.lineBuffer[charPos]);
				charPos++;
			}
			if(DisplayState.lineBuffer[charPos] == '\f')
				continue;
			charPos++;
			drawY += font.getHeight() + DisplayState.lineSpacing;
		}
		
		linearSystemMode = true;
		arrayPos = 0;
		while(arrayPos < dim + 1)
		{
			DisplayState.cellX[arrayPos] = DisplayState.leftMargin;
			cellOffsets[arrayPos] = 0;
			arrayPos++;
		}
		DisplayState.currentCell = 0;
		keypadTop = DisplayState.textBottom + font.getHeight();
		keypadShown = true;
		Keypad.draw(graphics);
	}
	
	/**
	 * Inserts the label after position horizPos. The label plus the rest of the line, up to and
	 * including '\f', go into workBuffer and are copied back from horizPos+1. Example: "\tab\f"
	 * with horizPos=1 and label "sin(" becomes "\tasin(b\f" with horizPos 5. The label must
	 * contain neither '\n' nor '\f'.
	 */
	private void insertSelectedText(Graphics graphics)
	{  
		cellLabelDrawn = false;
		DisplayState.selectedCell = cellIndex;
		
		if(this.useAltLabels)
			insertText = new String(DisplayState.labels2[cellIndex]);
		else
			insertText = new String(DisplayState.labels[cellIndex]);
		flushRepaint();
		
		if(this.cursorShown)
			toggleCursor(graphics);
		
		this.bufferSize = insertText.length();
		insertText.getChars(0, this.bufferSize, tempChars, 0);
		tempChars[this.bufferSize] = '\n';
		arrayPos2 = 0;
		arrayPos = 0;
		int newPos = DisplayState.horizPos;
		
		while(tempChars[arrayPos] != '\n')
		{
			DisplayState.workBuffer[arrayPos2] = tempChars[arrayPos];
			newPos++;
			DisplayState.xPos += font.charWidth(tempChars[arrayPos]);
			arrayPos2++;
			arrayPos++;
		}
		
		//append the rest of the line after the inserted text
		arrayPos = DisplayState.horizPos;
		arrayPos++;
		readPos = arrayPos;
		arrayPos = arrayPos;
		while(DisplayState.lineBuffer[arrayPos] != '\f')
		{
			DisplayState.workBuffer[arrayPos2] = DisplayState.lineBuffer[arrayPos];
			arrayPos2++; arrayPos++;
		}
		DisplayState.workBuffer[arrayPos2] = DisplayState.lineBuffer[arrayPos];
		
		arrayPos = 0;
		while(DisplayState.workBuffer[arrayPos]!='\f')
		{
			DisplayState.lineBuffer[readPos] = DisplayState.workBuffer[arrayPos];
			readPos++; arrayPos++;
		}
		DisplayState.lineBuffer[readPos] = DisplayState.workBuffer[arrayPos];

		DisplayState.horizPos = newPos;
		
		// Past the right edge, the cell scrolls left by cellWidth and the row is cleared for
		// redrawing.
		if(DisplayState.xPos > this.getWidth())
		{
			DisplayState.cellX[DisplayState.currentCell] -= cellWidth;
			graphics.setColor(DisplayState.BG);
			graphics.fillRect(DisplayState.leftMargin, DisplayState.yPos, this.getWidth(), font.getHeight());
		}
		
		moveCursorCells(graphics);
		drawCursor(graphics);
		restoreFont(graphics);
		drawCurrentLine2(graphics);
	}
}
