package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EquationInterpreter {
    public GraphCanvas canvas;

    public EquationInterpreter(GraphCanvas canvas) {
        this.canvas = canvas;
    }

    // Executes the statement that starts at position i of the program source.
    private void executeStatement(Graphics g, Font f, int i) {
        if (GraphCanvas.calculatorOpen) { runCalculatorLine(g, f); return; }
        int p = i;
        // Empty line
        if (DisplayState.source[p] == '\r')
        { GraphCanvas.bufferReady = true; GraphCanvas.resumePos = p; return; }
        // Skip leading separators and '{'
        while (DisplayState.source[p] == GraphCanvas.separator
                || DisplayState.source[p] == GraphCanvas.separatorChar
                || DisplayState.source[p] == '{')
            { p++; }
        // Record the start of the statement (used for error messages)
        GraphCanvas.initialIndex = p;
        GraphCanvas.statementWord = "";
        // Collect the leading identifier/keyword
        while ((DisplayState.source[p] >= 'a' && DisplayState.source[p] <= 'z')
                || (DisplayState.source[p] >= '0' && DisplayState.source[p] <= '9')
                || DisplayState.source[p] == '_')
            { GraphCanvas.statementWord = GraphCanvas.statementWord + DisplayState.source[p]; p++; }
        // Skip trailing spaces
        while (DisplayState.source[p] == GraphCanvas.separator) { p++; }
        // p now points at the character following the identifier
        GraphCanvas.resumePos = p;
        // Dispatch on that character
        switch (DisplayState.source[p]) {

            // End of program
            case '\f':
                if (GraphCanvas.statementWord.equals("")) { GraphCanvas.bufferReady = true; return; }
                GraphCanvas.errorMessage = " missing assignement(=)";
                ErrorReporter.reportAt(g, GraphCanvas.initialIndex);
                return;

            // End of line
            case '\r':
                if (GraphCanvas.statementWord.equals("repeat")) {
                    while (DisplayState.source[p] == GraphCanvas.separator) { p++; }
                    if (DisplayState.source[p] != '\r') {
                        if (DisplayState.source[p] == '\f') return;
                        GraphCanvas.errorMessage = "   'repeat should be alone";
                        GraphCanvas.raiseError(); GraphCanvas.error = true;
                        return;
                    }
                    // remember where the loop body starts
                    GraphCanvas.depth++; GraphCanvas.stack[GraphCanvas.depth] = p + 1;
                    return;
                }
                if (GraphCanvas.statementWord.equals("")) { GraphCanvas.bufferReady = true; GraphCanvas.resumePos++; return; }
                GraphCanvas.errorMessage = " missing assignement(=)";
                ErrorReporter.reportAt(g, GraphCanvas.initialIndex);
                return;

            case '"':
                GraphCanvas.bufferReady = true;
                return;

            // Function call, "if(...)" or "until(...)"
            case '(':
                if (GraphCanvas.statementWord.equals(""))
                { GraphCanvas.errorMessage = "function's name not valid ";
                    ErrorReporter.reportAt(g, GraphCanvas.initialIndex); GraphCanvas.error = true; return; }
                if (GraphCanvas.statementWord.equals("until")) {
                    if (GraphCanvas.depth <= 0)
                    { GraphCanvas.errorMessage = "   'until without repeat";
                        GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
                    handleUntil(g, p);
                    return;
                }
                parseStatement(g, p);
                return;

            // Arithmetic expression
            case '*':
            case '+':
            case '-':
            case '/':
                if (hasNoAssignment(p))
                { GraphCanvas.errorMessage = "missing assignement (=) ";
                    ErrorReporter.reportAt(g, GraphCanvas.initialIndex); GraphCanvas.error = true; return; }
                evaluateExpressionLine(g, p);
                return;

            // Label or ":=" assignment
            case ':': {
                int q = p + 1;
                while (DisplayState.source[q] == GraphCanvas.separator) { q++; }
                if (DisplayState.source[q] == GraphCanvas.equalsChar) {
                    GraphCanvas.equalsPos = q;
                    int len = GraphCanvas.statementWord.length();
                    GraphCanvas.bufferE = new char[GraphCanvas.charLimit];
                    GraphCanvas.statementWord.getChars(0, len, GraphCanvas.bufferE, 0);
                    GraphCanvas.bufferE[len] = '\n';
                    GraphCanvas.bufferEText = new String(GraphCanvas.bufferE);
                    substituteValue(g);
                    return;
                }
                GraphCanvas.resumePos = p + 1;
                executeStatement(g, f, GraphCanvas.resumePos);
                return;
            }

            // Assignment "name=..." or "name=<...>"
            case '=':
                if (GraphCanvas.statementWord.equals(""))
                { GraphCanvas.errorMessage = "   'no variable or function to be assigned";
                    GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
                if (GraphCanvas.statementWord.charAt(0) >= 'a'
                        && GraphCanvas.statementWord.charAt(0) <= 'z') {
                    int q = p + 1;
                    while (DisplayState.source[q] == GraphCanvas.separator) { q++; }
                    if (DisplayState.source[q] == '<') {
                        int k = 0;
                        q++;
                        // Copy the text after '<'
                        while (DisplayState.source[q] != GraphCanvas.separatorChar
                                && DisplayState.source[q] != '\r'
                                && DisplayState.source[q] != '\f'
                                && DisplayState.source[q] != '>')
                            { GraphCanvas.bufferG[k] = DisplayState.source[q]; q++; k++; }
                        GraphCanvas.bufferG[k] = '\n';
                        int len = GraphCanvas.statementWord.length();
                        GraphCanvas.bufferE = new char[GraphCanvas.charLimit];
                        GraphCanvas.statementWord.getChars(0, len, GraphCanvas.bufferE, 0);
                        GraphCanvas.bufferE[len] = '\n';
                        GraphCanvas.bufferEText = new String(GraphCanvas.bufferE);
                        storeTextEntry(g);
                        return;
                    }
                    GraphCanvas.nameEnd = p - 1;
                    GraphCanvas.equalsPos = GraphCanvas.nameEnd + 1;
                    GraphCanvas.rhsStart = p + 1;
                    GraphCanvas.bufferEText = extractLine(GraphCanvas.nameEnd);
                    evaluateAssignment(g, p);
                    if (GraphCanvas.error) return;
                    if (GraphCanvas.storeAsVariable) { storeVariable(g); return; }
                    if (GraphCanvas.storeAsExpression) storeExpression(g);
                    return;
                }
                GraphCanvas.errorMessage = "should start with letter";
                ErrorReporter.reportAt(g, GraphCanvas.initialIndex); GraphCanvas.error = true;
                return;

            // Indexed assignment "a[...]=..."
            case '[': {
                if (hasNoAssignment(p))
                { GraphCanvas.errorMessage = "missing assignement (=) ";
                    ErrorReporter.reportAt(g, GraphCanvas.initialIndex); GraphCanvas.error = true; return; }
                GraphCanvas.indexedAssignment = true;
                int q = p;
                // Extract the bracketed index expression
                GraphCanvas.bufferD = new char[GraphCanvas.charLimit];
                int k = 0;
                while (DisplayState.source[q] != ']'
                        && DisplayState.source[q] != '\r'
                        && DisplayState.source[q] != '\f')
                    { GraphCanvas.bufferD[k] = DisplayState.source[q]; q++; k++; }
                if (DisplayState.source[q] != ']') {
                    GraphCanvas.errorMessage = "  ']' expected";
                    GraphCanvas.raiseError(); GraphCanvas.error = true;
                    return;
                }
                GraphCanvas.bufferD[k] = ']';
                k++;
                GraphCanvas.bufferD[k] = '\n';
                GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
                // Check for ":=" or "=" after the bracket expression
                int r = q + 1;
                while (DisplayState.source[r] == GraphCanvas.separator) { r++; }
                if (DisplayState.source[r] == ':') {
                    r++;
                    while (DisplayState.source[r] == GraphCanvas.separator) { r++; }
                    if (DisplayState.source[r] != '=')
                    { GraphCanvas.errorMessage = "   'Syntax Error";
                        GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
                    GraphCanvas.indexedAssignment = false;
                    initializeAssignment(p);
                    substituteValue(g);
                    return;
                }
                if (DisplayState.source[r] != '=') {
                    GraphCanvas.indexedAssignment = false;
                    evaluateExpressionLine(g, q);
                    return;
                }
                processArrays(g);
                initializeAssignment(p);
                while (DisplayState.source[GraphCanvas.rhsStart] == GraphCanvas.separator)
                { GraphCanvas.rhsStart++; }
                if (DisplayState.source[GraphCanvas.rhsStart] != '\r'
                        && DisplayState.source[GraphCanvas.rhsStart] != '\f') {
                    // Extract the assigned expression
                    GraphCanvas.bufferD = new char[GraphCanvas.charLimit];
                    int n = 0;
                    int s = GraphCanvas.rhsStart;
                    while (DisplayState.source[s] != GraphCanvas.separatorChar
                            && DisplayState.source[s] != '\r'
                            && DisplayState.source[s] != '\f'
                            && DisplayState.source[s] != '}')
                        { GraphCanvas.bufferD[n] = DisplayState.source[s]; s++; n++; }
                    GraphCanvas.bufferD[n] = '\n';
                    GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
                    evaluateVariable(g, f, p);
                    return;
                }
                evaluateAssignment(g, p);
                return;
            }

            case '{':
                if (GraphCanvas.statementWord.equals("else")) {
                    handleElse(p);
                    return;
                }
                GraphCanvas.errorMessage = "   'Syntax Error";
                GraphCanvas.raiseError(); GraphCanvas.error = true;
                return;

            // Closing brace - skip it
            case '}':
                GraphCanvas.resumePos++;
                return;

            // Keywords without parentheses: until / repeat / goto
            default:
                if (GraphCanvas.statementWord.equals("until")) {
                    if (GraphCanvas.depth <= 0)
                    { GraphCanvas.errorMessage = "   'until without repeat";
                        GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
                    handleUntil(g, p);
                    return;
                }
                if (GraphCanvas.statementWord.equals("repeat")) {
                    while (DisplayState.source[p] == GraphCanvas.separator) { p++; }
                    if (DisplayState.source[p] != ';') {
                        if (DisplayState.source[p] == '\f') return;
                        GraphCanvas.errorMessage = "   'repeat should be alone";
                        GraphCanvas.raiseError(); GraphCanvas.error = true;
                        return;
                    }
                    // loop body starts after ';'
                    GraphCanvas.depth++; GraphCanvas.stack[GraphCanvas.depth] = p + 1;
                    return;
                }
                if (GraphCanvas.statementWord.equals("goto")) {
                    parseGoto(g, p);
                    if (!GraphCanvas.gotoJump)
                    { GraphCanvas.errorMessage = "  'Etiket does not exist";
                        GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
                }
                else { GraphCanvas.errorMessage = "   'Unexpected token";
                    GraphCanvas.raiseError(); GraphCanvas.error = true; }
                return;
        }
    }

    // ------------------------------------------------------------------
    // Executes the statements of one line starting at i.
    // Stops on an error, at the end of the line or when a jump is taken.
    // ------------------------------------------------------------------
    public final void runLine(Graphics g, Font f, int i) {
        GraphCanvas.jumpPending = false; GraphCanvas.gotoJump = false; GraphCanvas.repeatJump = false;
        GraphCanvas.initialIndex = i;
        executeStatement(g, f, GraphCanvas.initialIndex);
        if (GraphCanvas.programActive && (GraphCanvas.gotoJump || GraphCanvas.repeatJump)) {
            GraphCanvas.statementIndex = GraphCanvas.jumpTarget;
            GraphCanvas.repeatJump = false; GraphCanvas.gotoJump = false;
            GraphCanvas.jumpPending = true;
            return;
        }
        if (GraphCanvas.bufferReady) { GraphCanvas.bufferReady = false; return; }
        if (GraphCanvas.error) return;
        // Scan forward for the next statement on the line
        int p = GraphCanvas.resumePos;
        while (DisplayState.source[p] != GraphCanvas.quoteChar
                && DisplayState.source[p] != '\r'
                && DisplayState.source[p] != '\f')
        {
            p = GraphCanvas.resumePos;
            while (DisplayState.source[p] != GraphCanvas.quoteChar
                    && DisplayState.source[p] != '\r'
                    && DisplayState.source[p] != GraphCanvas.separatorChar
                    && DisplayState.source[p] != '\f'
                    && DisplayState.source[p] != '{'
                    && DisplayState.source[p] != '}')
                { p++; }
            if (DisplayState.source[p] == '{' || DisplayState.source[p] == '}') { p++; }
            GraphCanvas.initialIndex = p;
            if (DisplayState.source[p] != GraphCanvas.quoteChar
                    && DisplayState.source[p] != '\r'
                    && DisplayState.source[p] != '\f')
            {
                executeStatement(g, f, GraphCanvas.initialIndex);
                if (GraphCanvas.programActive && (GraphCanvas.gotoJump || GraphCanvas.repeatJump)) {
                    GraphCanvas.statementIndex = GraphCanvas.jumpTarget;
                    GraphCanvas.repeatJump = false; GraphCanvas.gotoJump = false;
                    GraphCanvas.jumpPending = true;
                    return;
                }
                if (GraphCanvas.error) return;
                if (GraphCanvas.bufferReady) { GraphCanvas.bufferReady = false; return; }
            }
        }
    }

    // Evaluates the whole source as "ans=..." and draws the result line.
    public final void runCalculatorLine(Graphics g, Font f) {
        GraphCanvas.rhsStart = 1;
        GraphCanvas.bufferE[0] = 'a'; GraphCanvas.bufferE[1] = 'n'; GraphCanvas.bufferE[2] = 's'; GraphCanvas.bufferE[3] = '\n';
        GraphCanvas.bufferEText = new String(GraphCanvas.bufferE);
        GraphCanvas.identScanPos = 0;
        int i = 1;
        int j = 0;
        while (DisplayState.source[i] != '\f')
            { GraphCanvas.bufferD[j] = DisplayState.source[i]; i++; j++; }
        GraphCanvas.bufferD[j] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
        while (nextIdentifier(GraphCanvas.identScanPos))
        {
            if (findVariable()) { substituteVariableInBody(); continue; }
            GraphCanvas.errorMessage = " " + DisplayState.notDefinedTexts[GraphCanvas.languageIndex];
            g.setColor(15790080);
            g.fillRect(0, GraphCanvas.scrollOffset, GraphCanvas.screenWidth, f.getHeight());
            g.setColor(16711680);
            int x = 0;
            for (int c = 0; GraphCanvas.bufferE[c] != '\n'; c++)
            { g.drawChar(GraphCanvas.bufferE[c], x, GraphCanvas.scrollOffset, Graphics.TOP | Graphics.LEFT);
                x += f.charWidth(GraphCanvas.bufferE[c]); }
            g.drawString(GraphCanvas.errorMessage, x, GraphCanvas.scrollOffset, Graphics.TOP | Graphics.LEFT);
            return;
        }
        GraphCanvas.error = false;
        showValuesLine(g);
        g.setColor(15790080);
        g.fillRect(0, GraphCanvas.scrollOffset, GraphCanvas.screenWidth, f.getHeight());
        if (GraphCanvas.error) { g.setColor(16711680);
            g.drawString(GraphCanvas.message, 0, GraphCanvas.scrollOffset, Graphics.TOP | Graphics.LEFT); return; }
        g.setColor(255);
        int width = 0;
        for (int c = 0; GraphCanvas.bufferG[c] != '\n'; c++) width += f.charWidth(GraphCanvas.bufferG[c]);
        if (width > GraphCanvas.screenWidth) {
            // Too wide: shorten the mantissa before the exponent
            int e;
            for (e = 0; GraphCanvas.bufferG[e] != '\n' && GraphCanvas.bufferG[e] != 'E'; e++) { }
            int d = e - 1;
            if (GraphCanvas.bufferG[e] == 'E')
            { while (width > GraphCanvas.screenWidth) { width -= f.charWidth(GraphCanvas.bufferG[d]); d--; }
                for (; GraphCanvas.bufferG[e] != '\n'; e++) { GraphCanvas.bufferG[d] = GraphCanvas.bufferG[e]; d++; }
                GraphCanvas.bufferG[d] = '\n';
                int x = 0;
                for (int c = 0; GraphCanvas.bufferG[c] != '\n'; c++)
                    { g.drawChar(GraphCanvas.bufferG[c], x, GraphCanvas.scrollOffset, Graphics.TOP | Graphics.LEFT);
                        x += f.charWidth(GraphCanvas.bufferG[c]); }
            }
            else { g.drawString(GraphCanvas.resultText, 0, GraphCanvas.scrollOffset, Graphics.TOP | Graphics.LEFT); }
        }
        else { g.drawString(GraphCanvas.resultText, 0, GraphCanvas.scrollOffset, Graphics.TOP | Graphics.LEFT); }
        GraphCanvas.bufferE[0] = 'a'; GraphCanvas.bufferE[1] = 'n'; GraphCanvas.bufferE[2] = 's'; GraphCanvas.bufferE[3] = '\n';
        storeVariable(g);
    }

    // ------------------------------------------------------------------
    // Handle an "else" keyword after an if { } block.
    // ------------------------------------------------------------------
    private void handleElse(int i) {
        if (GraphCanvas.ifBlockSkipped) { GraphCanvas.ifBlockSkipped = false; return; }
        i++; skipBlock(i);
    }

    // ------------------------------------------------------------------
    // Evaluate an "if(condition){...}" construct.
    // ------------------------------------------------------------------
    private void handleIf(Graphics g, int i) {
        int l = i;
        while (DisplayState.source[i] != '{' && DisplayState.source[i] != '\r'
                && DisplayState.source[i] != '\f') i++;
        if (DisplayState.source[i] != '{')
        { GraphCanvas.errorMessage = "  '{' expected";
            GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
        int j = i + 1;
        int c;
        for (c = l; DisplayState.source[c] != '>' && DisplayState.source[c] != '<'
                && DisplayState.source[c] != '!' && DisplayState.source[c] != '\r'
                && DisplayState.source[c] != '\f' && DisplayState.source[c] != '='; c++) { }
        if (DisplayState.source[c] == '>') {
            if (DisplayState.source[c + 1] == '=') {
                evalRelationalExpr(g, l, '>');
                if (GraphCanvas.error) return;
                if (!(GraphCanvas.compareLeft > GraphCanvas.compareRight) && GraphCanvas.compareLeft != GraphCanvas.compareRight)
                { skipBlock(j); GraphCanvas.ifBlockSkipped = true; return; }
                GraphCanvas.ifBlockSkipped = false; return;
            }
            evalRelationalExpr(g, l, '>');
            if (GraphCanvas.error) return;
            if (GraphCanvas.compareLeft > GraphCanvas.compareRight) { GraphCanvas.ifBlockSkipped = false; return; }
            skipBlock(j); GraphCanvas.ifBlockSkipped = true; return;
        }
        if (DisplayState.source[c] == '<') {
            if (DisplayState.source[c + 1] == '=') {
                evalRelationalExpr(g, l, '<');
                if (GraphCanvas.error) return;
                if (!(GraphCanvas.compareLeft < GraphCanvas.compareRight) && GraphCanvas.compareLeft != GraphCanvas.compareRight)
                { skipBlock(j); GraphCanvas.ifBlockSkipped = true; return; }
                GraphCanvas.ifBlockSkipped = false; return;
            }
            evalRelationalExpr(g, l, '<');
            if (GraphCanvas.error) return;
            if (GraphCanvas.compareLeft < GraphCanvas.compareRight) { GraphCanvas.ifBlockSkipped = false; return; }
            skipBlock(j); GraphCanvas.ifBlockSkipped = true; return;
        }
        if (DisplayState.source[c] == '!') {
            if (DisplayState.source[c + 1] == '=') {
                evalRelationalExpr(g, l, '!');
                if (GraphCanvas.error) return;
                if (GraphCanvas.compareLeft == GraphCanvas.compareRight)
                { skipBlock(j); GraphCanvas.ifBlockSkipped = true; return; }
                GraphCanvas.ifBlockSkipped = false;
                return;
            }
        }
        else if (DisplayState.source[c] == '=') {
            evalRelationalExpr(g, l, '=');
            if (GraphCanvas.error) return;
            if (GraphCanvas.compareLeft == GraphCanvas.compareRight) { GraphCanvas.ifBlockSkipped = false; return; }
            skipBlock(j); GraphCanvas.ifBlockSkipped = true; return;
        }
    }

    // ------------------------------------------------------------------
    // Scan forward to the matching '}', balancing nested braces.
    // ------------------------------------------------------------------
    private static void skipBlock(int j) {
        int i = 1;
        while (true) {
            if (DisplayState.source[j] != '}' && DisplayState.source[j] != '{'
                    && DisplayState.source[j] != '\r' && DisplayState.source[j] != '\f')
            { j++; continue; }
            if (DisplayState.source[j] == '\r' || DisplayState.source[j] == '\f')
            { GraphCanvas.errorMessage = "  '}' expected";
                GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
            if (DisplayState.source[j] == '{') i++;
            else if (--i == 0) { GraphCanvas.resumePos = j; return; }
            j++;
        }
    }

    // Reads the function name before '(' and, if the argument is numeric, the argument.
    private static boolean parseFunctionHeader(int i) {
        int j = i; j--;
        while (DisplayState.source[j] != '\t' && DisplayState.source[j] != '\r'
                && DisplayState.source[j] != '<' && DisplayState.source[j] != '>'
                && DisplayState.source[j] != '=' && DisplayState.source[j] != GraphCanvas.separatorChar)
            { j--; }
        j++;
        int k = 0; GraphCanvas.identLength = 0;
        while (DisplayState.source[j] != '(')
        { if (DisplayState.source[j] != GraphCanvas.separator)
            { GraphCanvas.bufferE[k] = DisplayState.source[j]; GraphCanvas.identLength++; k++; }
            j++; }
        GraphCanvas.bufferE[k] = '\n';
        int l = 0; j++;
        while (DisplayState.source[j] == GraphCanvas.separator) { j++; }
        if ((DisplayState.source[j] >= '0' && DisplayState.source[j] <= '9')
                || DisplayState.source[j] == '+' || DisplayState.source[j] == '-')
        { while (DisplayState.source[j] != ')') {
            if (DisplayState.source[j] != GraphCanvas.separator)
            { GraphCanvas.numberBuffer[l] = DisplayState.source[j]; l++; }
            j++; }
            GraphCanvas.numberBuffer[l] = '\r';
            return true; }
        return false;
    }

    // ------------------------------------------------------------------
    // Remove the value after the '=' at or after i from the source
    // ------------------------------------------------------------------
    private static void replaceAssignment(int i) {
        while (DisplayState.source[i] != '=') i++;
        int k; for (k = 0; k <= i; k++) DisplayState.scratch[k] = DisplayState.source[k];
        GraphCanvas.charIndex = k;
        while (DisplayState.source[i] != '\r' && DisplayState.source[i] != '\f'
                && DisplayState.source[i] != GraphCanvas.separatorChar) i++;
        while (DisplayState.source[i] != '\f')
            { DisplayState.scratch[k] = DisplayState.source[i]; k++; i++; }
        DisplayState.scratch[k] = '\f';
        int m = 0;
        while (DisplayState.scratch[m] != '\f') { DisplayState.source[m] = DisplayState.scratch[m]; m++; }
        DisplayState.source[m] = '\f';
    }

    private static boolean isAtLineStart(int i) {
        while (DisplayState.source[i] != '\r' && DisplayState.source[i] != '\t'
                && DisplayState.source[i] != GraphCanvas.quoteChar) i--;
        return DisplayState.source[i] != GraphCanvas.quoteChar;
    }

    // Looks for the definition "name(" of the function in bufferE within the source.
    private boolean matchFunctionCall(Graphics g) {
        boolean found = false;
        int l = GraphCanvas.identLength + 1; char[] c = new char[GraphCanvas.bufferSize];
        int i; for (i = 0; GraphCanvas.bufferE[i] != '\n'; ++i) c[i] = GraphCanvas.bufferE[i];
        c[i] = '('; i++; c[i] = '\n';
        int j = 0; int m = 0;
        for (i = 1; DisplayState.source[i] != '\f' && c[j] != '\n'; i++)
        { while (DisplayState.source[i] == GraphCanvas.separator) i++;
            if (DisplayState.source[i] == c[j])
            { if (isAtLineStart(i)) { found = true; j++; m++; }
                else { found = false; j = 0; i -= m; m = 0; } }
            else { found = false; j = 0; i -= m; m = 0; }
        }
        i--;
        if (found && c[j] == '\n' && m == l)
        { GraphCanvas.identStart = i - l + 1; GraphCanvas.identScanPos = i;
            for (j = GraphCanvas.identStart; DisplayState.source[j] != '('; j++);
            if (parseFunctionHeader(j)) return false;
            return true; }
        return false;
    }

    // ------------------------------------------------------------------
    // Copy the matched function definition line into tempBuf
    // ------------------------------------------------------------------
    private boolean expandFunctionCall(Graphics g) {
        if (matchFunctionCall(g))
        { int i = 0;
            while (DisplayState.source[GraphCanvas.identStart] != '\r' && DisplayState.source[GraphCanvas.identStart]
                    != '\f' && DisplayState.source[GraphCanvas.identStart] != GraphCanvas.separatorChar)
            { DisplayState.tempBuf[i] = DisplayState.source[GraphCanvas.identStart]; GraphCanvas.identStart++; i++; }
            DisplayState.tempBuf[i] = '\n';
            return true; }
        return false;
    }

    // ------------------------------------------------------------------
    // Split the function definition in tempBuf into parameter and body
    // ------------------------------------------------------------------
    private static void parseFunctionDefinition() {
        int i = 0;
        while (DisplayState.tempBuf[i] != '(') i++;
        i++; GraphCanvas.identLength = 0; int k = 0;
        while (DisplayState.tempBuf[i] != ')')
        { if (DisplayState.tempBuf[i] != GraphCanvas.separator)
            { GraphCanvas.bufferE[k] = DisplayState.tempBuf[i]; GraphCanvas.identLength++; k++; }
            i++; }
        GraphCanvas.bufferE[k] = '\n';
        GraphCanvas.bufferEText = new String(GraphCanvas.bufferE);
        int m;
        for (m = 0; DisplayState.tempBuf[m] != '='; m++);
        m++; int j = 0;
        while (DisplayState.tempBuf[m] != '\n')
            { GraphCanvas.bufferD[j] = DisplayState.tempBuf[m]; m++; j++; }
        GraphCanvas.bufferD[j] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
    }

    // ------------------------------------------------------------------
    // Find the parameter name in bufferBText starting at index i
    // ------------------------------------------------------------------
    private static boolean findIdentifier(int i) {
        String idString = "";
        for (int l = 0; GraphCanvas.bufferE[l] != '\n'; l++) { idString = idString + GraphCanvas.bufferE[l]; }
        boolean inBody = true;
        while (inBody) {
            if (GraphCanvas.bufferBText.charAt(i) >= 'a'
                    && GraphCanvas.bufferBText.charAt(i) <= 'z') {
                String t = "";
                while ((GraphCanvas.bufferBText.charAt(i) >= 'a'
                        && GraphCanvas.bufferBText.charAt(i) <= 'z')
                        || (GraphCanvas.bufferBText.charAt(i) >= '0'
                        && GraphCanvas.bufferBText.charAt(i) <= '9'))
                { t = t + GraphCanvas.bufferBText.charAt(i); i++; }
                if (t.equals(idString))
                { GraphCanvas.identStart = i - idString.length();
                    return true; }
            }
            inBody = true;
            if (GraphCanvas.bufferBText.charAt(i) == '\n') inBody = false;
            i++;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Substitute the identifier at identStart with numberBuffer
    // ------------------------------------------------------------------
    private static void replaceParameter() {
        int l;
        for (l = 0; l < GraphCanvas.identStart; ++l) DisplayState.scratch[l] = GraphCanvas.bufferBText.charAt(l);
        for (int k = 0; GraphCanvas.numberBuffer[k] != '\r'; ++k) { DisplayState.scratch[l] = GraphCanvas.numberBuffer[k]; l++; }
        for (int k = GraphCanvas.identStart + GraphCanvas.identLength; GraphCanvas.bufferBText.charAt(k) != '\n'; ++k)
            { DisplayState.scratch[l] = GraphCanvas.bufferBText.charAt(k); l++; }
        DisplayState.scratch[l] = '\r';
        int i; for (i = 0; DisplayState.scratch[i] != '\r'; ++i) GraphCanvas.bufferD[i] = DisplayState.scratch[i];
        GraphCanvas.bufferD[i] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
    }

    // Looks up the name in bufferE in the expression table.
    private static boolean findExpression() {
        boolean inBody = false; int j = 1, k = 0;
        for (; GraphCanvas.bufferT[j] != '\f' && GraphCanvas.bufferE[k] != '\n'; j++) {
            if (GraphCanvas.bufferT[j] == GraphCanvas.bufferE[k]) { inBody = true; k++; } else inBody = false;
            if (!inBody) { while (GraphCanvas.bufferT[j] != '\r' && GraphCanvas.bufferT[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.bufferT[j] == '\f') return false;
                k = 0; }
            if (inBody && GraphCanvas.bufferE[k] == '\n' && GraphCanvas.bufferT[j] != '\f'
                    && GraphCanvas.bufferT[j + 1] != GraphCanvas.equalsChar)
            { while (GraphCanvas.bufferT[j] != '\r' && GraphCanvas.bufferT[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.bufferT[j] == '\f') return false;
                k = 0; inBody = false; }
        }
        j--;
        if (inBody && GraphCanvas.bufferE[k] == '\n') {
            while (GraphCanvas.bufferT[j] != '\t' && GraphCanvas.bufferT[j] != '\r') j--;
            j++; GraphCanvas.entryStart = j; return true;
        }
        return false;
    }

    // Replaces the identifier at identStart with the expression table value.
    private static void substituteExpression() {
        int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferT[j] != '='; j++);
        j++; GraphCanvas.valueStart = j;
        int k = 0;
        for (int m = GraphCanvas.valueStart; GraphCanvas.bufferT[m] != '\r' && GraphCanvas.bufferT[m] != '\f'; m++)
            { GraphCanvas.numberBuffer[k] = GraphCanvas.bufferT[m]; k++; }
        GraphCanvas.numberBuffer[k] = '\r';
        int l;
        for (l = 0; l < GraphCanvas.identStart; l++) DisplayState.scratch[l] = GraphCanvas.bufferBText.charAt(l);
        for (int n = 0; GraphCanvas.numberBuffer[n] != '\r'; n++) { DisplayState.scratch[l] = GraphCanvas.numberBuffer[n]; l++; }
        for (int n = GraphCanvas.identStart + GraphCanvas.identLength; GraphCanvas.bufferBText.charAt(n) != '\n'; n++)
            { DisplayState.scratch[l] = GraphCanvas.bufferBText.charAt(n); l++; }
        DisplayState.scratch[l] = '\r';
        int i; for (i = 0; DisplayState.scratch[i] != '\r'; i++) GraphCanvas.bufferD[i] = DisplayState.scratch[i];
        GraphCanvas.bufferD[i] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
    }

    // Substitutes all variables in bufferBText and evaluates it as "va".
    private void runBody(Graphics g) {
        while (nextIdentifier(GraphCanvas.identScanPos)) {
            if (findVariable()) { substituteVariableInBody(); continue; }
            if (!findExpression())
            { GraphCanvas.errorMessage = " " + DisplayState.notDefinedTexts[GraphCanvas.languageIndex];
                ErrorReporter.report(); return; }
            substituteExpression();
        }
        processArrays(g);
        if (GraphCanvas.error) return;
        GraphCanvas.bufferE[0] = 'v'; GraphCanvas.bufferE[1] = 'a'; GraphCanvas.bufferE[2] = '\n';
        GraphCanvas.bufferEText = new String(GraphCanvas.bufferE);
        showValuesLine(g);
    }

    // ------------------------------------------------------------------
    // Handle a user-defined function call.
    // ------------------------------------------------------------------
    private void callFunction(Graphics g) {
        GraphCanvas.identScanPos = 0;
        parseFunctionDefinition();
        while (findIdentifier(GraphCanvas.identScanPos)) replaceParameter();
        runBody(g);
        if (GraphCanvas.error) return;
    }

    private static int findLineEnd(int i)
    { while (DisplayState.source[i] != '\r' && DisplayState.source[i] != GraphCanvas.separatorChar && DisplayState.source[i] != '\f') i++;
        return --i; }

    // Loads the statement around i into tempBuf and its right-hand side into rhsBuf.
    private void loadLine(Graphics g, int i)
    {
        do { i--; } while (DisplayState.source[i] != '\t' && DisplayState.source[i]
                != '\r' && DisplayState.source[i] != GraphCanvas.separatorChar) ;
        i++;
        GraphCanvas.bufferEText = extractLine(findLineEnd(i));
        int k = 0, j = 0;
        while (GraphCanvas.bufferEText.charAt(k) != '\n')
        { DisplayState.tempBuf[j] = GraphCanvas.bufferEText.charAt(k); k++; j++; }
        DisplayState.tempBuf[j] = '\n';
        j = 0; while (DisplayState.tempBuf[j] != '=') j++;
        j++; k = 0;
        while (DisplayState.tempBuf[j] != '\n') { GraphCanvas.rhsBuf[k] = DisplayState.tempBuf[j]; j++; k++; }
        GraphCanvas.rhsBuf[k] = '\n'; int l = GraphCanvas.statementWord.length();
        GraphCanvas.statementWord.getChars(0, l, GraphCanvas.bufferH, 0); GraphCanvas.bufferH[l] = '\n';
    }

    private void evalLoop(Graphics g) {
        while (nextIdentifier(GraphCanvas.identScanPos)) {
            if (findVariable()) { substituteVariableInBody(); continue; }
            if (!findExpression())
            { GraphCanvas.errorMessage = " " + DisplayState.notDefinedTexts[GraphCanvas.languageIndex];
                ErrorReporter.report(); return; }
            substituteExpression();
        }
    }

    private static void copyBuffer() {
        int i; for (i = 0; DisplayState.tempBuf[i] != '\n'; ++i) GraphCanvas.lineBuf[i] = DisplayState.tempBuf[i];
        GraphCanvas.lineBuf[i] = '\n';
    }

    private static void extractName(int i) {
        int j = i, l = 0; GraphCanvas.nameCharCount = 1;
        while (GraphCanvas.lineBuf[j] != '(')
        { if (GraphCanvas.lineBuf[j] != GraphCanvas.separator) { GraphCanvas.valueBuf[l] = GraphCanvas.lineBuf[j]; GraphCanvas.nameCharCount++; l++; } j++; }
        GraphCanvas.valueBuf[l] = '\n';
    }

    // Returns true when a call to a function that is not built in is found.
    private boolean findUnknownFunction(int i) {
        while (GraphCanvas.lineBuf[i] != '\n') {
            while (GraphCanvas.lineBuf[i] != '(' && GraphCanvas.lineBuf[i] != '\n') i++;
            if (GraphCanvas.lineBuf[i] == '(') { GraphCanvas.callScanPos = i + 1; int k = i; k--;
                if ((GraphCanvas.lineBuf[k] >= '0' && GraphCanvas.lineBuf[k] <= '9') || (GraphCanvas.lineBuf[k] >= 'a' && GraphCanvas.lineBuf[k] <= 'z'))
                {
                    while ((GraphCanvas.lineBuf[k] >= '0' && GraphCanvas.lineBuf[k] <= '9') || (GraphCanvas.lineBuf[k] >= 'a' && GraphCanvas.lineBuf[k] <= 'z')) k--;
                    k++; extractName(k);
                    String t = "";
                    for (int j = 0; GraphCanvas.valueBuf[j] != '\n'; ++j) t = t + GraphCanvas.valueBuf[j];
                    if (FunctionTable.functions.get(t) == null) return true; }
                i++; }
        }
        return false;
    }

    private static boolean findFunctionInBody() {
        boolean inBody = false; int j = 1, k = 0;
        for (; GraphCanvas.valueText[j] != '\f' && GraphCanvas.valueBuf[k] != '\n'; j++) {
            if (GraphCanvas.valueText[j] == GraphCanvas.valueBuf[k]) { inBody = true; k++; } else inBody = false;
            if (!inBody) { while (GraphCanvas.valueText[j] != '\r' && GraphCanvas.valueText[j] != '\f'
                    && j <= GraphCanvas.bufferSize) { j++; }
                if (GraphCanvas.valueText[j] == '\f') return false;
                k = 0; }
            if (inBody && GraphCanvas.valueBuf[k] == '\n' && GraphCanvas.valueText[j] != '\f'
                    && GraphCanvas.valueText[j + 1] != GraphCanvas.equalsChar)
            { while (GraphCanvas.valueText[j] != '\r' && GraphCanvas.valueText[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.valueText[j] == '\f') return false;
                k = 0; inBody = false; }
        }
        j--;
        if (inBody && GraphCanvas.valueBuf[k] == '\n') {
            while (GraphCanvas.valueText[j] != '\t' && GraphCanvas.valueText[j] != '\r') j--;
            j++; GraphCanvas.entryStart = j; return true;
        }
        return false;
    }

    private void resolveFunctionCalls(Graphics g)
    {
        copyBuffer(); GraphCanvas.callScanPos = 0;
        while (GraphCanvas.lineBuf[GraphCanvas.callScanPos] != '=') GraphCanvas.callScanPos++;
        boolean inBody = true;
        while (findUnknownFunction(GraphCanvas.callScanPos) && inBody) {
            if (findFunctionInBody()) continue;
            GraphCanvas.errorMessage = "'";
            for (int k = 0; GraphCanvas.valueBuf[k] != '\n'; k++)
                GraphCanvas.errorMessage = GraphCanvas.errorMessage + GraphCanvas.valueBuf[k];
            GraphCanvas.errorMessage = GraphCanvas.errorMessage + "'";
            GraphCanvas.errorMessage = GraphCanvas.errorMessage + " does not exist.";
            GraphCanvas.raiseError(); GraphCanvas.error = true; inBody = false;
        }
    }

    // Stores or updates the function definition "name=rhs" in the function table.
    private void applyFunctionCall(Graphics g) {
        if (findDefinitionInBody()) {
            int j; for (j = GraphCanvas.entryStart; GraphCanvas.valueText[j] != '='; j++) ;
            j++; GraphCanvas.valueStart = j;
            int e;
            for (e = j; GraphCanvas.valueText[e] != '\r' && GraphCanvas.valueText[e] != '\f'; e++) ;
            int k = 0;
            for (int s = e; GraphCanvas.valueText[s] != '\f'; s++) { GraphCanvas.bufferM[k] = GraphCanvas.valueText[s]; k++; }
            GraphCanvas.bufferM[k] = '\f';
            int d = GraphCanvas.valueStart; k = 0;
            while (GraphCanvas.rhsBuf[k] != '\n') { GraphCanvas.valueText[d] = GraphCanvas.rhsBuf[k]; k++; d++; }
            k = 0;
            while (GraphCanvas.bufferM[k] != '\f') { GraphCanvas.valueText[d] = GraphCanvas.bufferM[k]; k++; d++; }
            GraphCanvas.valueText[d] = '\f';
            return;
        }
        int j; for (j = 0; GraphCanvas.valueText[j] != '\f'; j++) ;
        for (int k = 0; GraphCanvas.bufferH[k] != '\n'; k++) { GraphCanvas.valueText[j] = GraphCanvas.bufferH[k]; j++; }
        GraphCanvas.valueText[j] = '='; j++;
        int k = 0;
        while (GraphCanvas.rhsBuf[k] != '\n') { GraphCanvas.valueText[j] = GraphCanvas.rhsBuf[k]; k++; j++; }
        GraphCanvas.valueText[j] = '\r'; j++; GraphCanvas.valueText[j] = '\f';
    }

    private static boolean findDefinitionInBody()
    {
        boolean inBody = false; int j = 1, k = 0;
        for (; GraphCanvas.valueText[j] != '\f' && GraphCanvas.bufferH[k] != '\n'; j++) {
            if (GraphCanvas.valueText[j] == GraphCanvas.bufferH[k]) { inBody = true; k++; } else inBody = false;
            if (!inBody) { while (GraphCanvas.valueText[j] != '\r' && GraphCanvas.valueText[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.valueText[j] == '\f') return false; k = 0; }
            if (inBody && GraphCanvas.bufferH[k] == '\n' && GraphCanvas.valueText[j] != '\f'
                    && GraphCanvas.valueText[j + 1] != GraphCanvas.equalsChar)
            { while (GraphCanvas.valueText[j] != '\r' && GraphCanvas.valueText[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.valueText[j] == '\f') return false;
                k = 0; inBody = false; }
        }
        j--;
        if (inBody && GraphCanvas.bufferH[k] == '\n') {
            while (GraphCanvas.valueText[j] != '\t' && GraphCanvas.valueText[j] != '\r') j--;
            j++; GraphCanvas.entryStart = j; return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Defines a function "name(param)=body" after checking its body.
    // ------------------------------------------------------------------
    private void solveEquation(Graphics g, int i)
    {
        GraphCanvas.numberBuffer[0] = '\u0001'; GraphCanvas.numberBuffer[1] = '\r';
        loadLine(g, i); GraphCanvas.identScanPos = 0;
        parseFunctionDefinition();
        while (findIdentifier(GraphCanvas.identScanPos)) replaceParameter();
        evalLoop(g); processArrays(g);
        if (GraphCanvas.error) return;
        int k = 0, j = 0;
        while (DisplayState.tempBuf[k] != '\n') { GraphCanvas.bufferA[j] = DisplayState.tempBuf[k]; k++; j++; }
        GraphCanvas.bufferA[j] = '\t'; GraphCanvas.bufferAText = new String(GraphCanvas.bufferA);
        canvas.evaluateCurrentLine(g);
        if (GraphCanvas.error) return;
        resolveFunctionCalls(g); if (GraphCanvas.error) return;
        applyFunctionCall(g);
    }

    private static void skipParens(int i) {
        boolean inBody = true;
        int k = 1;
        while (inBody) {
            while (DisplayState.source[i] != ')' && DisplayState.source[i] != '('
                    && DisplayState.source[i] != '\r' && DisplayState.source[i] != '\f')
            { i++; }
            if (DisplayState.source[i] == '\r' || DisplayState.source[i] == '\f')
            { GraphCanvas.errorMessage = "  ')' expected";
                GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
            if (DisplayState.source[i] == '(') k++;
            else if (--k == 0) inBody = false;
            i++; }
    }

    // Evaluates both sides of a comparison into compareLeft and compareRight.
    private void evalComparison(Graphics g, int i, char op) {
        GraphCanvas.openParen = false;
        if (DisplayState.source[i] == '(') {
            i++;
            skipParens(i);
            if (GraphCanvas.error) return;
            GraphCanvas.openParen = true;
        }
        int k = 0;
        while (DisplayState.source[i] != op) { GraphCanvas.bufferD[k] = DisplayState.source[i]; i++; k++; }
        i++;
        if (DisplayState.source[i] == '=') i++;
        GraphCanvas.bufferD[k] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
        runBody(g);
        if (GraphCanvas.error) return;
        GraphCanvas.compareLeft = GraphCanvas.parsedValue;
        GraphCanvas.bufferD = new char[GraphCanvas.bufferSize];
        copyExpression(i);
        if (GraphCanvas.error) return;
        runBody(g);
        if (GraphCanvas.error) return;
        GraphCanvas.compareRight = GraphCanvas.parsedValue;
    }

    private static void copyExpression(int j) {
        int k = 0;
        while (DisplayState.source[j] != GraphCanvas.separatorChar
                && DisplayState.source[j] != '\r'
                && DisplayState.source[j] != '\f')
        { GraphCanvas.bufferD[k] = DisplayState.source[j]; j++; k++; }
        if (GraphCanvas.openParen) { while (GraphCanvas.bufferD[k] != ')') k--;
            GraphCanvas.openParen = false; }
        GraphCanvas.bufferD[k] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
    }

    // Handles "name(...)=..." either as a call with a numeric argument or as a definition.
    private void processCall(Graphics g, int i)
    {
        if (parseFunctionHeader(i))
        { if (GraphCanvas.programActive) replaceAssignment(i);
            if (expandFunctionCall(g))
            { callFunction(g);
                if (GraphCanvas.error) return;
                int k; for (k = 0; GraphCanvas.bufferG[k] != '\n'; k++) GraphCanvas.numberBuffer[k] = GraphCanvas.bufferG[k];
                GraphCanvas.numberBuffer[k] = '\r';
                if (GraphCanvas.programActive) insertNumber();
                return;
            }
            GraphCanvas.errorMessage = "'Function does not exist";
            GraphCanvas.raiseError(); GraphCanvas.error = true;
            return;
        }
        solveEquation(g, i);
    }

    // Evaluates an "until" condition; jumps back to the loop start when it fails.
    private void handleUntil(Graphics g, int i) {
        int j = i;
        while (DisplayState.source[i] != '>' && DisplayState.source[i] != '<'
                && DisplayState.source[i] != '!' && DisplayState.source[i] != '\r'
                && DisplayState.source[i] != '\f' && DisplayState.source[i] != '=') i++;
        if (DisplayState.source[i] == '>') {
            if (DisplayState.source[i + 1] == '=') {
                evalComparison(g, j, '>');
                if (GraphCanvas.error) return;
                if (!(GraphCanvas.compareLeft > GraphCanvas.compareRight) && GraphCanvas.compareLeft != GraphCanvas.compareRight)
                { GraphCanvas.jumpTarget = GraphCanvas.stack[GraphCanvas.depth];
                    GraphCanvas.repeatJump = true; return; }
                GraphCanvas.depth--; return;
            }
            evalComparison(g, j, '>');
            if (GraphCanvas.error) return;
            if (GraphCanvas.compareLeft > GraphCanvas.compareRight) { GraphCanvas.depth--; return; }
            GraphCanvas.jumpTarget = GraphCanvas.stack[GraphCanvas.depth];
            GraphCanvas.repeatJump = true; return;
        }
        if (DisplayState.source[i] == '<') {
            if (DisplayState.source[i + 1] == '=') {
                evalComparison(g, j, '<');
                if (GraphCanvas.error) return;
                if (!(GraphCanvas.compareLeft < GraphCanvas.compareRight) && GraphCanvas.compareLeft != GraphCanvas.compareRight)
                { GraphCanvas.jumpTarget = GraphCanvas.stack[GraphCanvas.depth];
                    GraphCanvas.repeatJump = true; return; }
                GraphCanvas.depth--; return;
            }
            evalComparison(g, j, '<');
            if (GraphCanvas.error) return;
            if (GraphCanvas.compareLeft < GraphCanvas.compareRight) { GraphCanvas.depth--; return; }
            GraphCanvas.jumpTarget = GraphCanvas.stack[GraphCanvas.depth];
            GraphCanvas.repeatJump = true; return;
        }
        if (DisplayState.source[i] == '!') {
            if (DisplayState.source[i + 1] == '=') {
                evalComparison(g, j, '!');
                if (GraphCanvas.error) return;
                if (GraphCanvas.compareLeft == GraphCanvas.compareRight)
                { GraphCanvas.jumpTarget = GraphCanvas.stack[GraphCanvas.depth];
                    GraphCanvas.repeatJump = true; return; }
                GraphCanvas.depth--; return;
            }
        }
        else if (DisplayState.source[i] == '=') {
            evalComparison(g, j, '=');
            if (GraphCanvas.error) return;
            if (GraphCanvas.compareLeft == GraphCanvas.compareRight) { GraphCanvas.depth--; return; }
            GraphCanvas.jumpTarget = GraphCanvas.stack[GraphCanvas.depth];
            GraphCanvas.repeatJump = true; return;
        }
    }

    // Finds the closing ')' and decides between a call/definition and an expression.
    private void parseAssignment(Graphics g, int i) {
        int k = 1, l = i;
        while (true) {
            if (DisplayState.source[i] != ')' && DisplayState.source[i] != '('
                    && DisplayState.source[i] != '\r' && DisplayState.source[i] != '\f')
            { i++; continue; }
            if (DisplayState.source[i] == '\r' || DisplayState.source[i] == '\f')
            { GraphCanvas.errorMessage = "  ')' expected";
                GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
            if (DisplayState.source[i] == '(') k++;
            else if (--k == 0) { i++;
                while (DisplayState.source[i] == GraphCanvas.separator) { i++; }
                if (DisplayState.source[i] == '=') { processCall(g, l); return; }
                evaluateExpressionLine(g, l);
                return;
            }
            i++; }
    }

    private void parseStatement(Graphics g, int i)
    {
        if (GraphCanvas.statementWord.charAt(0) >= 'a' && GraphCanvas.statementWord.charAt(0) <= 'z') {
            if (GraphCanvas.statementWord.equals("if")) { handleIf(g, i); return; }
            if (hasNoAssignment(i))
            { GraphCanvas.errorMessage = "  'missing assignement '='";
                GraphCanvas.raiseError(); return; }
            i++; parseAssignment(g, i);
            return;
        }
        GraphCanvas.errorMessage = "should start with leter";
        ErrorReporter.reportAt(g, GraphCanvas.initialIndex); GraphCanvas.error = true;
    }

    // ------------------------------------------------------------------
    // Copy the statement text from initialIndex up to k, without separators
    // ------------------------------------------------------------------
    private static String extractLine(int k) {
        int l = 0;
        for (int i = GraphCanvas.initialIndex; i <= k; ++i)
            if (DisplayState.source[i] != GraphCanvas.separator)
                { GraphCanvas.bufferE[l] = DisplayState.source[i]; l++; }
        GraphCanvas.bufferE[l] = '\n'; GraphCanvas.bufferEText = new String(GraphCanvas.bufferE);
        return GraphCanvas.bufferEText;
    }

    // Stores or updates "name=value" in the variable table.
    private void storeVariable(Graphics g) {
        if (findVariable()) {
            int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferQ[j] != '='; j++) ;
            j++; GraphCanvas.valueStart = j;
            int e;
            for (e = j; GraphCanvas.bufferQ[e] != '\r' && GraphCanvas.bufferQ[e] != '\f'; e++) ;
            int k = 0;
            for (int s = e; GraphCanvas.bufferQ[s] != '\f'; s++) { GraphCanvas.bufferM[k] = GraphCanvas.bufferQ[s]; k++; }
            GraphCanvas.bufferM[k] = '\f';
            int d = GraphCanvas.valueStart; k = 0;
            while (GraphCanvas.bufferG[k] != '\n') { GraphCanvas.bufferQ[d] = GraphCanvas.bufferG[k]; k++; d++; }
            k = 0;
            while (GraphCanvas.bufferM[k] != '\f') { GraphCanvas.bufferQ[d] = GraphCanvas.bufferM[k]; k++; d++; }
            GraphCanvas.bufferQ[d] = '\f';
            return;
        }
        int j; for (j = 0; GraphCanvas.bufferQ[j] != '\f'; j++) ;
        for (int k = 0; GraphCanvas.bufferE[k] != '\n'; k++) { GraphCanvas.bufferQ[j] = GraphCanvas.bufferE[k]; j++; }
        GraphCanvas.bufferQ[j] = '='; j++;
        int k = 0;
        while (GraphCanvas.bufferG[k] != '\n') { GraphCanvas.bufferQ[j] = GraphCanvas.bufferG[k]; k++; j++; }
        GraphCanvas.bufferQ[j] = '\r'; j++; GraphCanvas.bufferQ[j] = '\f';
    }

    // Copies the right-hand side into bufferBText; true when it is not a plain number.
    private static boolean containsNonNumeric() {
        int i = GraphCanvas.rhsStart;
        int k = 0;
        GraphCanvas.storeAsVariable = false;
        for (; DisplayState.source[i] != '\r' && DisplayState.source[i] != '\f'
                && DisplayState.source[i] != GraphCanvas.separatorChar && DisplayState.source[i] != '}'; i++) {
            if (DisplayState.source[i] != GraphCanvas.separator) {
                if (DisplayState.source[i] >= '0' && DisplayState.source[i] <= '9' || DisplayState.source[i] == '.'
                        || DisplayState.source[i] == '+' || DisplayState.source[i] == '-' || DisplayState.source[i] == 'e') {
                    if ((DisplayState.source[i] == '+' || DisplayState.source[i] == '-') && DisplayState.source[i - 1] != '=') {
                        GraphCanvas.hasSign = true;
                    }
                } else {
                    GraphCanvas.storeAsVariable = true;
                }
                GraphCanvas.bufferD[k] = DisplayState.source[i];
                k++;
            }
        }
        GraphCanvas.bufferD[k] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
        if (GraphCanvas.hasSign && GraphCanvas.storeAsVariable) {
            GraphCanvas.hasSign = false;
        }
        return GraphCanvas.storeAsVariable;
    }

    // Evaluates "bufferEText=bufferBText".
    private void makeLine(Graphics g) {
        int k = 0, l = 0;
        while (GraphCanvas.bufferEText.charAt(k) != '\n') { GraphCanvas.bufferA[l] = GraphCanvas.bufferEText.charAt(k); k++; l++; }
        GraphCanvas.bufferA[l] = '='; l++;
        for (k = 0; GraphCanvas.bufferBText.charAt(k) != '\n'; k++) { GraphCanvas.bufferA[l] = GraphCanvas.bufferBText.charAt(k); l++; }
        GraphCanvas.bufferA[l] = '\t'; GraphCanvas.bufferAText = new String(GraphCanvas.bufferA);
        canvas.evaluateCurrentLine(g);
    }

    // Evaluates the right-hand side of an assignment at i.
    private void evaluateAssignment(Graphics g, int i) {
        GraphCanvas.storeAsVariable = false; GraphCanvas.storeAsExpression = false;
        if (DisplayState.source[i + 1] != '\r' && DisplayState.source[i + 1] != '\f') {
            if (containsNonNumeric()) { GraphCanvas.identScanPos = 0;
                while (nextIdentifier(GraphCanvas.identScanPos)) {
                    if (findVariable()) { substituteVariableInBody(); continue; }
                    if (!findExpression())
                    { GraphCanvas.errorMessage = " " + DisplayState.notDefinedTexts[GraphCanvas.languageIndex];
                        ErrorReporter.report(); return; }
                    substituteExpression();
                }
                processArrays(g); if (GraphCanvas.error) return;
                showValuesLine(g); GraphCanvas.bufferEText = extractLine(GraphCanvas.nameEnd);
                if (!GraphCanvas.error && Double.isNaN(GraphCanvas.parsedValue)) { GraphCanvas.errorMessage = "not a number"; GraphCanvas.raiseError(); }
                return; }
            GraphCanvas.storeAsVariable = false;
            if (findVariable()) {
                if (GraphCanvas.programActive) { makeLine(g);
                    if (GraphCanvas.error) return; GraphCanvas.storeAsVariable = true; return; }
                return;
            }
            makeLine(g); if (GraphCanvas.error) return; GraphCanvas.storeAsExpression = true;
            return;
        }
        substituteValue(g);
    }

    // Writes numberBuffer into the source after position charIndex, replacing the old value.
    private void expandBuffer(Graphics g)
    { int k = 0, count = 0, i;
        for (i = 0; DisplayState.source[i] != '\f' && i <= GraphCanvas.charIndex; i++)
        { if (count < 3996) { DisplayState.scratch[k] = DisplayState.source[i]; count++; } k++; }
        for (int r = 0; GraphCanvas.numberBuffer[r] != '\r'; r++)
        { if (count < 3996) { DisplayState.scratch[k] = GraphCanvas.numberBuffer[r]; count++; } k++; }
        while (DisplayState.source[i] != '\f' && DisplayState.source[i] != '\r'
                && DisplayState.source[i] != GraphCanvas.separatorChar) i++;
        for (; DisplayState.source[i] != '\f'; i++)
        { if (count >= 3996) { DisplayState.scratch[k] = '\f'; copyBufferBack(); return; }
            DisplayState.scratch[k] = DisplayState.source[i]; count++; k++; }
        DisplayState.scratch[k] = '\f'; copyBufferBack();
    }

    private static void copyBufferBack() { int k = 0; for (int i = 0; DisplayState.scratch[i] != '\f'; i++, k++) { DisplayState.source[k] = DisplayState.scratch[i]; } DisplayState.source[k] = '\f'; }

    private void substituteVariable(Graphics g) {
        int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferQ[j] != '='; j++);
        j++; GraphCanvas.valueStart = j; int k = 0;
        for (int m = GraphCanvas.valueStart; GraphCanvas.bufferQ[m] != '\r' && GraphCanvas.bufferQ[m] != '\f'; m++)
            { GraphCanvas.numberBuffer[k] = GraphCanvas.bufferQ[m]; k++; }
        GraphCanvas.numberBuffer[k] = '\r'; GraphCanvas.charIndex = GraphCanvas.equalsPos;
        expandBuffer(g);
    }

    private void substituteExpressionValue(Graphics g) {
        int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferT[j] != '='; j++);
        j++; GraphCanvas.valueStart = j; int k = 0;
        for (int m = GraphCanvas.valueStart; GraphCanvas.bufferT[m] != '\r' && GraphCanvas.bufferT[m] != '\f'; m++)
            { GraphCanvas.numberBuffer[k] = GraphCanvas.bufferT[m]; k++; }
        GraphCanvas.numberBuffer[k] = '\r'; GraphCanvas.charIndex = GraphCanvas.equalsPos;
        expandBuffer(g);
    }

    private static boolean findArrayEntry() {
        boolean inBody = false; int j = 1, k = 0;
        for (; GraphCanvas.bufferV[j] != '\f' && GraphCanvas.bufferE[k] != '\n'; j++) {
            if (GraphCanvas.bufferV[j] == GraphCanvas.bufferE[k]) { inBody = true; k++; } else inBody = false;
            if (!inBody) { while (GraphCanvas.bufferV[j] != '\r' && GraphCanvas.bufferV[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.bufferV[j] == '\f') return false; k = 0; }
            if (inBody && GraphCanvas.bufferE[k] == '\n' && GraphCanvas.bufferV[j] != '\f'
                    && GraphCanvas.bufferV[j + 1] != GraphCanvas.equalsChar)
            { while (GraphCanvas.bufferV[j] != '\r' && GraphCanvas.bufferV[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.bufferV[j] == '\f') return false;
                k = 0; inBody = false; }
        }
        j--;
        if (inBody && GraphCanvas.bufferE[k] == '\n') {
            while (GraphCanvas.bufferV[j] != '\t' && GraphCanvas.bufferV[j] != '\r') j--;
            j++; GraphCanvas.entryStart = j; return true;
        }
        return false;
    }

    private void substituteArrayValue(Graphics g) {
        int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferV[j] != '='; j++);
        j++; GraphCanvas.valueStart = j; int k = 0;
        for (int m = GraphCanvas.valueStart; GraphCanvas.bufferV[m] != '\r' && GraphCanvas.bufferV[m] != '\f'; m++)
            { GraphCanvas.numberBuffer[k] = GraphCanvas.bufferV[m]; k++; }
        GraphCanvas.numberBuffer[k] = '\r'; GraphCanvas.charIndex = GraphCanvas.equalsPos;
        expandBuffer(g);
    }

    private static boolean findTextEntry() {
        boolean inBody = false; int j = 1, k = 0;
        for (; GraphCanvas.bufferU[j] != '\f' && GraphCanvas.bufferE[k] != '\n'; j++) {
            if (GraphCanvas.bufferU[j] == GraphCanvas.bufferE[k]) { inBody = true; k++; } else inBody = false;
            if (!inBody) { while (GraphCanvas.bufferU[j] != '\r' && GraphCanvas.bufferU[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.bufferU[j] == '\f') return false; k = 0; }
            if (inBody && GraphCanvas.bufferE[k] == '\n' && GraphCanvas.bufferU[j] != '\f'
                    && GraphCanvas.bufferU[j + 1] != GraphCanvas.equalsChar)
            { while (GraphCanvas.bufferU[j] != '\r' && GraphCanvas.bufferU[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.bufferU[j] == '\f') return false;
                k = 0; inBody = false; }
        }
        j--;
        if (inBody && GraphCanvas.bufferE[k] == '\n') {
            while (GraphCanvas.bufferU[j] != '\t' && GraphCanvas.bufferU[j] != '\r') j--;
            j++; GraphCanvas.entryStart = j; return true;
        }
        return false;
    }

    private void substituteTextValue(Graphics g) {
        int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferU[j] != '='; j++);
        j++; GraphCanvas.valueStart = j; int k = 0;
        for (int m = GraphCanvas.valueStart; GraphCanvas.bufferU[m] != '\r' && GraphCanvas.bufferU[m] != '\f'; m++)
            { GraphCanvas.numberBuffer[k] = GraphCanvas.bufferU[m]; k++; }
        GraphCanvas.numberBuffer[k] = '\r'; GraphCanvas.charIndex = GraphCanvas.equalsPos;
        expandBuffer(g);
    }

    // Writes the stored value of the name in bufferE into the source.
    private void substituteValue(Graphics g) {
        if (findVariable()) { substituteVariable(g); return; }
        if (findExpression()) { substituteExpressionValue(g); return; }
        if (findArrayEntry()) { substituteArrayValue(g); return; }
        if (findTextEntry()) { substituteTextValue(g); return; }
        GraphCanvas.errorMessage = " " + DisplayState.notDefinedTexts[GraphCanvas.languageIndex];
        ErrorReporter.reportAt(g, GraphCanvas.initialIndex);
        GraphCanvas.error = true;
    }

    // ------------------------------------------------------------------
    // Returns true if the line at position i has no '=' before a newline
    // or form-feed terminator.
    // ------------------------------------------------------------------
    private static boolean hasNoAssignment(int i) {
        while (DisplayState.source[i] != '=' && DisplayState.source[i] != '\r'
                && DisplayState.source[i] != '\f') i++;
        return DisplayState.source[i] != '=';
    }

    // Evaluates the expression before ":=" and writes its value after it.
    private void evaluateExpressionLine(Graphics g, int i) {
        while (DisplayState.source[i] != '\r' && DisplayState.source[i] != '\t'
                && DisplayState.source[i] != GraphCanvas.separatorChar) i--;
        i++;
        int k = 0;
        GraphCanvas.bufferD = new char[GraphCanvas.bufferSize];
        for (; DisplayState.source[i] != '\r' && DisplayState.source[i] != GraphCanvas.equalsChar
                && DisplayState.source[i] != '\f'; i++)
            { GraphCanvas.bufferD[k] = DisplayState.source[i]; k++; }
        GraphCanvas.bufferD[k] = '\n';
        if (DisplayState.source[i] == GraphCanvas.equalsChar) {
            GraphCanvas.equalsPos = i;
            GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
            runBody(g);
            if (GraphCanvas.error) return;
            if (!Double.isNaN(GraphCanvas.parsedValue)) {
                int n = 0;
                for (int m = 0; GraphCanvas.bufferG[m] != '\n'; m++) { GraphCanvas.numberBuffer[n] = GraphCanvas.bufferG[m]; n++; }
                GraphCanvas.numberBuffer[n] = '\r';
                if (GraphCanvas.programActive) {
                    GraphCanvas.charIndex = GraphCanvas.equalsPos;
                    expandBuffer(g);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Try to match a goto label; on a match jumpTarget is set to the
    // position immediately after the ':' terminator.
    // ------------------------------------------------------------------
    private static boolean matchLabel(int j) {
        while (DisplayState.source[j] != '\r' && DisplayState.source[j] != '\t') { j--; }
        do { j++; } while (DisplayState.source[j] == GraphCanvas.separator) ;
        boolean match = true; int k = j;
        int l; for (l = 0; GraphCanvas.labelBuf[l] != '\n'; l++) { }
        int m = 0;
        while (DisplayState.source[j] != ':' && DisplayState.source[j] != GraphCanvas.separator)
        { m++; j++; }
        if (m != l) return false;
        m = 0;
        while (DisplayState.source[k] != ':' && match
                && DisplayState.source[k] != GraphCanvas.separator)
        { if (GraphCanvas.labelBuf[m] != DisplayState.source[k])
            { match = false; continue; } k++; m++; }
        if (l != m) return false;
        k++; GraphCanvas.jumpTarget = k; return true;
    }

    private boolean labelExists(Graphics g) {
        boolean found = false; boolean inBody = true; int k = 1;
        while (inBody) {
            while (DisplayState.source[k] != ':' && DisplayState.source[k] != '\f') k++;
            if (DisplayState.source[k] == '\f') { inBody = false; }
            else if (matchLabel(k)) { inBody = false; found = true; }
            k++; }
        if (found) return true;
        return false;
    }

    private void parseGoto(Graphics g, int i) {
        int k = 0;
        while ((DisplayState.source[i] >= '0' && DisplayState.source[i] <= '9')
                || (DisplayState.source[i] >= 'a' && DisplayState.source[i] <= 'z'))
        { GraphCanvas.labelBuf[k] = DisplayState.source[i]; i++; k++; }
        GraphCanvas.labelBuf[k] = '\n';
        if (GraphCanvas.programActive) {
            if (labelExists(g)) { GraphCanvas.gotoJump = true; return; }
            GraphCanvas.gotoJump = false;
        }
    }

    // Inserts numberBuffer into the source at position charIndex.
    private static void insertNumber() {
        int i;
        for (i = 0; i <= GraphCanvas.charIndex - 1; i++) DisplayState.scratch[i] = DisplayState.source[i];
        int k = 0;
        while (GraphCanvas.numberBuffer[k] != '\r') { DisplayState.scratch[i] = GraphCanvas.numberBuffer[k]; k++; i++; }
        for (int p = GraphCanvas.charIndex; DisplayState.source[p] != '\f'; p++) { DisplayState.scratch[i] = DisplayState.source[p]; i++; }
        DisplayState.scratch[i] = '\f';
        int m;
        for (m = 0; DisplayState.scratch[m] != '\f'; m++) DisplayState.source[m] = DisplayState.scratch[m];
        DisplayState.source[m] = '\f';
    }

    private static void initializeAssignment(int i) {
        int l = GraphCanvas.statementWord.length();
        GraphCanvas.targetBuf = new char[GraphCanvas.charLimit];
        GraphCanvas.statementWord.getChars(0, l, GraphCanvas.targetBuf, 0);
        GraphCanvas.targetBuf[l] = '\n'; int k; for (k = 0; GraphCanvas.targetBuf[k] != '\n'; k++);
        int j = 0;
        while (GraphCanvas.bufferBText.charAt(j) != '\n')
            { GraphCanvas.targetBuf[k] = GraphCanvas.bufferBText.charAt(j); k++; j++; }
        GraphCanvas.targetBuf[k] = '\n';
        if (GraphCanvas.error) return;
        while (DisplayState.source[i] != '=') i++;
        GraphCanvas.equalsPos = i; GraphCanvas.rhsStart = i + 1;
        for (j = 0; GraphCanvas.targetBuf[j] != '\n'; ++j)
            GraphCanvas.bufferE[j] = GraphCanvas.targetBuf[j];
        GraphCanvas.bufferE[j] = '\n'; GraphCanvas.bufferEText = new String(GraphCanvas.bufferE);
    }

    // Stores or updates "name=value" in the array table.
    private void storeArrayEntry(Graphics g, Font f) {
        if (findArrayEntry()) {
            int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferV[j] != '='; j++) ;
            j++; GraphCanvas.valueStart = j;
            int e;
            for (e = j; GraphCanvas.bufferV[e] != '\r' && GraphCanvas.bufferV[e] != '\f'; e++) ;
            int k = 0;
            for (int s = e; GraphCanvas.bufferV[s] != '\f'; s++) { GraphCanvas.bufferM[k] = GraphCanvas.bufferV[s]; k++; }
            GraphCanvas.bufferM[k] = '\f';
            int d = GraphCanvas.valueStart; k = 0;
            while (GraphCanvas.bufferG[k] != '\n') { GraphCanvas.bufferV[d] = GraphCanvas.bufferG[k]; k++; d++; }
            k = 0;
            while (GraphCanvas.bufferM[k] != '\f') { GraphCanvas.bufferV[d] = GraphCanvas.bufferM[k]; k++; d++; }
            GraphCanvas.bufferV[d] = '\f';
        }
        else { int j; for (j = 0; GraphCanvas.bufferV[j] != '\f'; j++);
            for (int k = 0; GraphCanvas.bufferE[k] != '\n'; k++) { GraphCanvas.bufferV[j] = GraphCanvas.bufferE[k]; j++; }
            GraphCanvas.bufferV[j] = '='; j++;
            int k = 0;
            while (GraphCanvas.bufferG[k] != '\n') { GraphCanvas.bufferV[j] = GraphCanvas.bufferG[k]; k++; j++; }
            GraphCanvas.bufferV[j] = '\r'; j++; GraphCanvas.bufferV[j] = '\f';
        }
        for (int i = 0; GraphCanvas.bufferV[i] != '\f'; i++) {
            f.charWidth(GraphCanvas.bufferV[i]);
        }
    }

    // ------------------------------------------------------------------
    // Evaluate the value of an indexed assignment and store it.
    // ------------------------------------------------------------------
    private void evaluateVariable(Graphics g, Font f, int i) {
        GraphCanvas.bufferE = new char[GraphCanvas.charLimit];
        GraphCanvas.bufferE[0] = 'v'; GraphCanvas.bufferE[1] = 'a'; GraphCanvas.bufferE[2] = '\n';
        GraphCanvas.bufferEText = new String(GraphCanvas.bufferE);
        GraphCanvas.indexedAssignment = false;
        evaluateAssignment(g, i);
        if (GraphCanvas.error) return;
        int k;
        for (k = 0; GraphCanvas.targetBuf[k] != '\n'; ++k)
            { GraphCanvas.bufferE[k] = GraphCanvas.targetBuf[k]; }
        GraphCanvas.bufferE[k] = '\n';
        GraphCanvas.bufferEText = new String(GraphCanvas.bufferE);
        storeArrayEntry(g, f);
    }

    // Looks up the name in bufferE in the variable table.
    private static boolean findVariable() {
        boolean inBody = false; int j = 1, k = 0;
        for (; GraphCanvas.bufferQ[j] != '\f' && GraphCanvas.bufferE[k] != '\n'; j++) {
            if (GraphCanvas.bufferQ[j] == GraphCanvas.bufferE[k]) { inBody = true; k++; } else inBody = false;
            if (!inBody) { while (GraphCanvas.bufferQ[j] != '\r' && GraphCanvas.bufferQ[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.bufferQ[j] == '\f') return false; k = 0; }
            if (inBody && GraphCanvas.bufferE[k] == '\n' && GraphCanvas.bufferQ[j] != '\f'
                    && GraphCanvas.bufferQ[j + 1] != GraphCanvas.equalsChar)
            { while (GraphCanvas.bufferQ[j] != '\r' && GraphCanvas.bufferQ[j] != '\f'
                    && j <= GraphCanvas.bufferSize) j++;
                if (GraphCanvas.bufferQ[j] == '\f') return false;
                k = 0; inBody = false; }
        }
        j--;
        if (inBody && GraphCanvas.bufferE[k] == '\n') {
            while (GraphCanvas.bufferQ[j] != '\t' && GraphCanvas.bufferQ[j] != '\r') j--;
            j++; GraphCanvas.entryStart = j; return true;
        }
        return false;
    }

    // Replaces the identifier at identStart with the variable table value.
    private static void substituteVariableInBody() {
        DisplayState.scratch = new char[4000];
        int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferQ[j] != '='; j++);
        j++; GraphCanvas.valueStart = j;
        int k = 0;
        for (int m = GraphCanvas.valueStart; GraphCanvas.bufferQ[m] != '\r' && GraphCanvas.bufferQ[m] != '\f'; m++)
            { GraphCanvas.numberBuffer[k] = GraphCanvas.bufferQ[m]; k++; }
        GraphCanvas.numberBuffer[k] = '\r';
        int l;
        for (l = 0; l < GraphCanvas.identStart; l++) DisplayState.scratch[l] = GraphCanvas.bufferBText.charAt(l);
        for (int n = 0; GraphCanvas.numberBuffer[n] != '\r'; n++) { DisplayState.scratch[l] = GraphCanvas.numberBuffer[n]; l++; }
        for (int n = GraphCanvas.identStart + GraphCanvas.identLength; GraphCanvas.bufferBText.charAt(n) != '\n'; n++)
            { DisplayState.scratch[l] = GraphCanvas.bufferBText.charAt(n); l++; }
        DisplayState.scratch[l] = '\r';
        int i; for (i = 0; DisplayState.scratch[i] != '\r'; i++) GraphCanvas.bufferD[i] = DisplayState.scratch[i];
        GraphCanvas.bufferD[i] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
    }

    // Evaluates "bufferEText=bufferBText".
    private void showValuesLine(Graphics g) {
        int k = 0, l = 0;
        while (GraphCanvas.bufferEText.charAt(k) != '\n') { GraphCanvas.bufferA[l] = GraphCanvas.bufferEText.charAt(k); k++; l++; }
        GraphCanvas.bufferA[l] = '='; l++;
        for (k = 0; GraphCanvas.bufferBText.charAt(k) != '\n'; k++) { GraphCanvas.bufferA[l] = GraphCanvas.bufferBText.charAt(k); l++; }
        GraphCanvas.bufferA[l] = '\t'; GraphCanvas.bufferAText = new String(GraphCanvas.bufferA);
        canvas.evaluateCurrentLine(g);
    }

    // Stores or updates "name=value" in the graph table.
    private void storeTextEntry(Graphics g) {
        if (findTextEntry()) {
            int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferU[j] != '='; j++) ;
            j++; GraphCanvas.valueStart = j;
            int e;
            for (e = j; GraphCanvas.bufferU[e] != '\r' && GraphCanvas.bufferU[e] != '\f'; e++) ;
            int k = 0;
            for (int s = e; GraphCanvas.bufferU[s] != '\f'; s++) { GraphCanvas.bufferM[k] = GraphCanvas.bufferU[s]; k++; }
            GraphCanvas.bufferM[k] = '\f';
            int d = GraphCanvas.valueStart; k = 0;
            while (GraphCanvas.bufferG[k] != '\n') { GraphCanvas.bufferU[d] = GraphCanvas.bufferG[k]; k++; d++; }
            k = 0;
            while (GraphCanvas.bufferM[k] != '\f') { GraphCanvas.bufferU[d] = GraphCanvas.bufferM[k]; k++; d++; }
            GraphCanvas.bufferU[d] = '\f';
            return;
        }
        int j; for (j = 0; GraphCanvas.bufferU[j] != '\f'; j++);
        for (int k = 0; GraphCanvas.bufferE[k] != '\n'; k++) { GraphCanvas.bufferU[j] = GraphCanvas.bufferE[k]; j++; }
        GraphCanvas.bufferU[j] = '='; j++;
        int k = 0;
        while (GraphCanvas.bufferG[k] != '\n') { GraphCanvas.bufferU[j] = GraphCanvas.bufferG[k]; k++; j++; }
        GraphCanvas.bufferU[j] = '\r'; j++; GraphCanvas.bufferU[j] = '\f';
    }

    // Stores or updates "name=value" in the expression table.
    private void storeExpression(Graphics g) {
        if (findExpression()) {
            int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferT[j] != '='; j++) ;
            j++; GraphCanvas.valueStart = j;
            int e;
            for (e = j; GraphCanvas.bufferT[e] != '\r' && GraphCanvas.bufferT[e] != '\f'; e++) ;
            int k = 0;
            for (int s = e; GraphCanvas.bufferT[s] != '\f'; s++) { GraphCanvas.bufferM[k] = GraphCanvas.bufferT[s]; k++; }
            GraphCanvas.bufferM[k] = '\f';
            int d = GraphCanvas.valueStart; k = 0;
            while (GraphCanvas.bufferG[k] != '\n') { GraphCanvas.bufferT[d] = GraphCanvas.bufferG[k]; k++; d++; }
            k = 0;
            while (GraphCanvas.bufferM[k] != '\f') { GraphCanvas.bufferT[d] = GraphCanvas.bufferM[k]; k++; d++; }
            GraphCanvas.bufferT[d] = '\f';
            return;
        }
        int j; for (j = 0; GraphCanvas.bufferT[j] != '\f'; j++);
        for (int k = 0; GraphCanvas.bufferE[k] != '\n'; k++) { GraphCanvas.bufferT[j] = GraphCanvas.bufferE[k]; j++; }
        GraphCanvas.bufferT[j] = '='; j++;
        int k = 0;
        while (GraphCanvas.bufferG[k] != '\n') { GraphCanvas.bufferT[j] = GraphCanvas.bufferG[k]; k++; j++; }
        GraphCanvas.bufferT[j] = '\r'; j++; GraphCanvas.bufferT[j] = '\f';
    }

    // Replaces the first index after position i with the evaluated value.
    private static void insertArrayElement(int i) {
        int k = 0;
        for (int j = 0; j <= i; j++) { DisplayState.scratch[k] = GraphCanvas.bufferBText.charAt(j); k++; }
        for (int j = 0; GraphCanvas.bufferG[j] != '\n'; j++) { DisplayState.scratch[k] = GraphCanvas.bufferG[j]; k++; }
        int j;
        for (j = i + 1; GraphCanvas.bufferBText.charAt(j) != ']' && GraphCanvas.bufferBText.charAt(j) != ','; j++) { }
        for (; GraphCanvas.bufferBText.charAt(j) != '\n'; j++) { DisplayState.scratch[k] = GraphCanvas.bufferBText.charAt(j); k++; }
        DisplayState.scratch[k] = '\r';
        int m = 0;
        GraphCanvas.spliceBuf = new char[GraphCanvas.charLimit];
        for (; DisplayState.scratch[m] != '\r'; m++) GraphCanvas.spliceBuf[m] = DisplayState.scratch[m];
        GraphCanvas.spliceBuf[m] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.spliceBuf);
        int n;
        for (n = i + 1; GraphCanvas.bufferBText.charAt(n) != ']' && GraphCanvas.bufferBText.charAt(n) != '['
                && GraphCanvas.bufferBText.charAt(n) != '\n'; n++) { }
        if (GraphCanvas.bufferBText.charAt(n) != '\n' && GraphCanvas.bufferBText.charAt(n) != '[') return;
        GraphCanvas.errorMessage = "  ']' expected";
        GraphCanvas.raiseError(); GraphCanvas.error = true;
    }

    // Replaces the second index after the ',' at position i with the evaluated value.
    private static void insertSubscript(int i) {
        int k = 0;
        for (int j = 0; j <= i; j++) { DisplayState.scratch[k] = GraphCanvas.bufferBText.charAt(j); k++; }
        for (int j = 0; GraphCanvas.bufferG[j] != '\n'; j++) { DisplayState.scratch[k] = GraphCanvas.bufferG[j]; k++; }
        int j;
        for (j = i + 1; GraphCanvas.bufferBText.charAt(j) != ']' && GraphCanvas.bufferBText.charAt(j) != ','; j++) { }
        for (; GraphCanvas.bufferBText.charAt(j) != '\n'; j++) { DisplayState.scratch[k] = GraphCanvas.bufferBText.charAt(j); k++; }
        DisplayState.scratch[k] = '\r';
        int m = 0;
        GraphCanvas.spliceBuf = new char[GraphCanvas.charLimit];
        for (; DisplayState.scratch[m] != '\r'; m++) GraphCanvas.spliceBuf[m] = DisplayState.scratch[m];
        GraphCanvas.spliceBuf[m] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.spliceBuf);
        for (int n = i + 1; GraphCanvas.bufferBText.charAt(n) != ']'; n++) { }
    }

    // ------------------------------------------------------------------
    // Replace the array reference at identStart with its stored value
    // ------------------------------------------------------------------
    private static void replaceArrayReference() {
        int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferV[j] != '='; j++);
        j++; GraphCanvas.valueStart = j; int k = 0;
        for (int m = GraphCanvas.valueStart; GraphCanvas.bufferV[m] != '\r' && GraphCanvas.bufferV[m] != '\f'; m++)
            { GraphCanvas.numberBuffer[k] = GraphCanvas.bufferV[m]; k++; }
        GraphCanvas.numberBuffer[k] = '\r';
        int l;
        for (l = 0; l < GraphCanvas.identStart; l++) DisplayState.scratch[l] = GraphCanvas.bufferBText.charAt(l);
        for (int n = 0; GraphCanvas.numberBuffer[n] != '\r'; n++) { DisplayState.scratch[l] = GraphCanvas.numberBuffer[n]; l++; }
        for (int n = GraphCanvas.afterIndexPos; GraphCanvas.bufferBText.charAt(n) != '\n'; n++)
            { DisplayState.scratch[l] = GraphCanvas.bufferBText.charAt(n); l++; }
        DisplayState.scratch[l] = '\r';
        GraphCanvas.bufferD = new char[GraphCanvas.charLimit];
        int i; for (i = 0; DisplayState.scratch[i] != '\r'; i++) GraphCanvas.bufferD[i] = DisplayState.scratch[i];
        GraphCanvas.bufferD[i] = '\n';
        GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
    }

    // Reads the array reference ending at position i and substitutes its value.
    private void resolveArrayReference(Graphics g, int i) {
        int p = i;
        GraphCanvas.bufferE = new char[GraphCanvas.charLimit];
        while (p >= 0 && GraphCanvas.bufferBText.charAt(p) != '=' && GraphCanvas.bufferBText.charAt(p) != '+'
                && GraphCanvas.bufferBText.charAt(p) != '-' && GraphCanvas.bufferBText.charAt(p) != '/'
                && GraphCanvas.bufferBText.charAt(p) != '*' && GraphCanvas.bufferBText.charAt(p) != '('
                && GraphCanvas.bufferBText.charAt(p) != '{' && GraphCanvas.bufferBText.charAt(p)
                != GraphCanvas.separatorChar) p--;
        GraphCanvas.identStart = p + 1;
        int q = p + 1;
        int j = 0;
        for (; GraphCanvas.bufferBText.charAt(q) != ']'; q++) {
            if (GraphCanvas.bufferBText.charAt(q) != GraphCanvas.separator)
                { GraphCanvas.bufferE[j] = GraphCanvas.bufferBText.charAt(q); j++; }
        }
        GraphCanvas.afterIndexPos = q + 1; GraphCanvas.lengthLimit = GraphCanvas.identStart;
        GraphCanvas.bufferE[j] = ']'; j++; GraphCanvas.bufferE[j] = '\n';
        if (findArrayEntry()) { replaceArrayReference(); return; }
        GraphCanvas.errorMessage = " " + DisplayState.notDefinedTexts[GraphCanvas.languageIndex];
        ErrorReporter.reportAt(g, GraphCanvas.initialIndex); GraphCanvas.error = true;
    }

    // ------------------------------------------------------------------
    // Evaluate the [i] or [i,j] indexes in bufferBText
    // ------------------------------------------------------------------
    private void processArrays(Graphics g) {
        int j = 0;
        while (GraphCanvas.bufferBText.charAt(j) != '\n') {
            while (GraphCanvas.bufferBText.charAt(j) != '[' && GraphCanvas.bufferBText.charAt(j)
                    != '\n') { j++; }
            if (GraphCanvas.bufferBText.charAt(j) == '[') { GraphCanvas.lengthLimit = j;
                GraphCanvas.bufferA[0] = 'v'; GraphCanvas.bufferA[1] = 'a'; GraphCanvas.bufferA[2] = '=';
                int k = 3;
                j++;
                while (GraphCanvas.bufferBText.charAt(j) != ']' && GraphCanvas.bufferBText.charAt(j)
                        != ',' && GraphCanvas.bufferBText.charAt(j) != '\n')
                { GraphCanvas.bufferA[k] = GraphCanvas.bufferBText.charAt(j); j++; k++; }
                GraphCanvas.bufferA[k] = '\t';
                if (GraphCanvas.bufferBText.charAt(j) == '\n')
                { GraphCanvas.errorMessage = "  ']' expected";
                    GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
                GraphCanvas.bufferAText = new String(GraphCanvas.bufferA);
                canvas.evaluateCurrentLine(g);
                if (GraphCanvas.error) return;
                insertArrayElement(GraphCanvas.lengthLimit);
                if (GraphCanvas.error) return;
                int m;
                for (m = GraphCanvas.lengthLimit; GraphCanvas.bufferBText.charAt(m) != ']' && GraphCanvas.bufferBText.charAt(m)
                        != ','; m++) { }
                if (GraphCanvas.bufferBText.charAt(m) == ',') {
                    int comma = m;
                    GraphCanvas.bufferA[0] = 'v'; GraphCanvas.bufferA[1] = 'a';
                    GraphCanvas.bufferA[2] = '=';
                    int n = 3; m++;
                    while (GraphCanvas.bufferBText.charAt(m) != ']')
                        { GraphCanvas.bufferA[n] = GraphCanvas.bufferBText.charAt(m); m++; n++; }
                    GraphCanvas.bufferA[n] = '\t'; GraphCanvas.bufferAText = new String(GraphCanvas.bufferA);
                    canvas.evaluateCurrentLine(g);
                    if (GraphCanvas.error) return;
                    insertSubscript(comma);
                }
                if (!GraphCanvas.indexedAssignment)
                { resolveArrayReference(g, GraphCanvas.lengthLimit);
                    if (GraphCanvas.error) return; }
                j = GraphCanvas.lengthLimit;
            }
            if (GraphCanvas.bufferBText.charAt(j) != '\n') j++;
        }
    }

    // ------------------------------------------------------------------
    // Read an identifier from bufferBText starting at j.
    // Returns the identifier string and leaves identEnd at the end.
    // ------------------------------------------------------------------
    private static String readIdentifier(int j) {
        String id = "";
        while ((GraphCanvas.bufferBText.charAt(j) != '\n'
                && GraphCanvas.bufferBText.charAt(j) >= 'a'
                && GraphCanvas.bufferBText.charAt(j) <= 'z')
                || (GraphCanvas.bufferBText.charAt(j) != '\n'
                && GraphCanvas.bufferBText.charAt(j) >= '0'
                && GraphCanvas.bufferBText.charAt(j) <= '9'))
        { id = id + GraphCanvas.bufferBText.charAt(j); j++; }
        GraphCanvas.identEnd = j;
        return id;
    }

    // ------------------------------------------------------------------
    // Finds the first identifier in bufferBText that is not the constant
    // pi or e and copies it into bufferE.
    // ------------------------------------------------------------------
    private boolean nextIdentifier(int i) {
        String t = ""; boolean inBody = true; int j = 0;
        while (inBody) {
            if (GraphCanvas.bufferBText.charAt(j) == '\n') inBody = false;
            else if (GraphCanvas.bufferBText.charAt(j) >= 'a'
                    && GraphCanvas.bufferBText.charAt(j) <= 'z') {
                inBody = false; GraphCanvas.identStart = j;
                String first = t + GraphCanvas.bufferBText.charAt(j); j++; t = first + readIdentifier(j);
                for (j = GraphCanvas.identEnd; GraphCanvas.bufferBText.charAt(j) == GraphCanvas.separator; j++) { }
                if (GraphCanvas.bufferBText.charAt(j) == '+' || GraphCanvas.bufferBText.charAt(j) == '-'
                        || GraphCanvas.bufferBText.charAt(j) == '*' || GraphCanvas.bufferBText.charAt(j) == '/'
                        || GraphCanvas.bufferBText.charAt(j) == ')' || GraphCanvas.bufferBText.charAt(j) == ']'
                        || GraphCanvas.bufferBText.charAt(j) == '\n')
                {
                    if (t.equals("pi") || t.equals("e")) { t = ""; inBody = true; j--; }
                }
                else { t = ""; inBody = true; } }
            else inBody = true;
            j++;
        }
        if (t.equals("")) return false;
        int l = t.length();
        GraphCanvas.identLength = l; t.getChars(0, l, GraphCanvas.bufferE, 0);
        GraphCanvas.bufferE[l] = '\n'; return true;
    }

    // Evaluates both sides of an if-condition into compareLeft and compareRight.
    private void evalRelationalExpr(Graphics g, int i, char op) {
        while (DisplayState.source[i] != '(') i++;
        i++; int k = 0;
        while (DisplayState.source[i] != op)
            { GraphCanvas.bufferD[k] = DisplayState.source[i]; i++; k++; }
        i++; if (DisplayState.source[i] == '=') i++;
        GraphCanvas.bufferD[k] = '\n'; GraphCanvas.bufferBText = new String(GraphCanvas.bufferD);
        runBody(g); if (GraphCanvas.error) return;
        GraphCanvas.compareLeft = GraphCanvas.parsedValue;
        GraphCanvas.bufferD = new char[GraphCanvas.bufferSize]; copyCondition(i);
        if (GraphCanvas.error) return;
        runBody(g); if (GraphCanvas.error) return; GraphCanvas.compareRight = GraphCanvas.parsedValue;
    }

    // Copies the right side of an if-condition up to the closing ')' before '{'.
    private static void copyCondition(int i) {
        int depth = 1; int k = 0;
        while (true) {
            if (DisplayState.source[i] != ')' && DisplayState.source[i] != '('
                    && DisplayState.source[i] != '\r' && DisplayState.source[i] != '\f') {
                GraphCanvas.bufferD[k] = DisplayState.source[i]; i++; k++; continue; }
            if (DisplayState.source[i] == '\r' || DisplayState.source[i] == '\f')
            { GraphCanvas.errorMessage = "  ')' expected";
                GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
            if (DisplayState.source[i] == '(')
            { GraphCanvas.bufferD[k] = DisplayState.source[i]; k++; depth++; }
            else {
                if (--depth == 0) { i++; while (DisplayState.source[i] == GraphCanvas.separator) i++;
                    if (DisplayState.source[i] == '{') { GraphCanvas.bufferD[k] = '\n';
                        GraphCanvas.bufferBText = new String(GraphCanvas.bufferD); return; }
                    GraphCanvas.errorMessage = "  '{' expected";
                    GraphCanvas.raiseError(); GraphCanvas.error = true; return; }
                GraphCanvas.bufferD[k] = DisplayState.source[i]; k++;
            }
            i++;
        }
    }

    // Runs the line at lineStart and moves lineStart when a jump was taken.
    public final void stepProgram(Graphics g, Font f) {
        GraphCanvas.statementIndex = GraphCanvas.lineStart;
        int j = GraphCanvas.lineStart;
        runLine(g, f, GraphCanvas.statementIndex);
        if (GraphCanvas.jumpPending)
        { GraphCanvas.lineStart = GraphCanvas.jumpTarget; GraphCanvas.jumpPending = false;
            GraphCanvas.statementIndex = GraphCanvas.lineStart;
            if (DisplayState.source[GraphCanvas.lineStart] != '\r') GraphCanvas.resumeMidLine = true; }
        else { GraphCanvas.lineStart = j; }
        if (GraphCanvas.error) { GraphCanvas.running = false; GraphCanvas.idle = true; canvas.evaluationFinished = true; canvas.repaint(); }
    }

    public final void drawPolynomialRoots(Graphics g, Font f) {
        if (GraphCanvas.polynomialCoefficients[GraphCanvas.degree] == 0.0)
        { g.drawString("x" + Integer.toString(GraphCanvas.degree) + "=0", 0, drawRootsBeforeLast(g, f), Graphics.TOP | Graphics.LEFT);
            return; }
        drawAllRoots(g, f);
    }

    // Copies the array table value at entryStart into numberBuffer.
    private static void loadArrayValue() {
        int j; for (j = GraphCanvas.entryStart; GraphCanvas.bufferV[j] != '='; j++);
        j++; GraphCanvas.valueStart = j; int k = 0;
        for (int m = GraphCanvas.valueStart; GraphCanvas.bufferV[m] != '\r' && GraphCanvas.bufferV[m] != '\f'; m++)
        { GraphCanvas.numberBuffer[k] = GraphCanvas.bufferV[m]; k++; }
        GraphCanvas.numberBuffer[k] = '\r';
    }

    // ------------------------------------------------------------------
    // Evaluate f at numberBuffer and draw the value when f is close to 0.
    // ------------------------------------------------------------------
    private void drawRootIfZero(Graphics g, Font f, int y) {
        g.setColor(255);
        GraphCanvas.bufferA = new char[GraphCanvas.bufferSize];
        GraphCanvas.bufferA[0] = 'v'; GraphCanvas.bufferA[1] = '=';
        GraphCanvas.bufferA[2] = 'f'; GraphCanvas.bufferA[3] = '(';
        int j = 4;
        int r = 0;
        while (GraphCanvas.numberBuffer[r] != '\r')
            { GraphCanvas.bufferA[j] = GraphCanvas.numberBuffer[r]; r++; j++; }
        GraphCanvas.bufferA[j] = ')'; j++; GraphCanvas.bufferA[j] = '\t';
        GraphCanvas.bufferAText = new String(GraphCanvas.bufferA);
        canvas.evaluateCurrentLine(g);
        if (Math.abs(GraphCanvas.parsedValue) < 0.01) {
            String s = "x" + GraphCanvas.unknownIndex + '=';
            g.drawString(s, 0, y, Graphics.TOP | Graphics.LEFT);
            int x = f.stringWidth(s);
            for (int k = 0; GraphCanvas.numberBuffer[k] != '\r'; k++)
            { g.drawChar(GraphCanvas.numberBuffer[k], x, y, Graphics.TOP | Graphics.LEFT); x += f.charWidth(GraphCanvas.numberBuffer[k]); }
            return;
        }
    }

    private int drawRootsBeforeLast(Graphics g, Font f) {
        buildExpressionFormat();
        canvas.evaluateCurrentLine(g);
        int k = DisplayState.topY;
        GraphCanvas.unknownIndex = 1;
        while (GraphCanvas.unknownIndex < GraphCanvas.degree)
        { GraphCanvas.bufferE[0] = 'x'; GraphCanvas.bufferE[1] = '[';
            GraphCanvas.bufferE[2] = DisplayState.digitChars[GraphCanvas.unknownIndex]; GraphCanvas.bufferE[3] = '.';
            GraphCanvas.bufferE[4] = DisplayState.digitChars[0]; GraphCanvas.bufferE[5] = ']'; GraphCanvas.bufferE[6] = '\n';
            if (findArrayEntry()) { loadArrayValue(); drawRootIfZero(g, f, k); }
            GraphCanvas.bufferE[0] = 'y'; GraphCanvas.bufferE[1] = '[';
            GraphCanvas.bufferE[2] = DisplayState.digitChars[GraphCanvas.unknownIndex]; GraphCanvas.bufferE[3] = '.';
            GraphCanvas.bufferE[4] = DisplayState.digitChars[0]; GraphCanvas.bufferE[5] = ']'; GraphCanvas.bufferE[6] = '\n';
            k += f.getHeight(); GraphCanvas.unknownIndex++; }
        int i; for (i = 0; DisplayState.backupText[i] != '\f'; i++) DisplayState.source[i] = DisplayState.backupText[i];
        DisplayState.source[i] = '\f';
        return k;
    }

    private void drawAllRoots(Graphics g, Font f) {
        buildExpressionFormat();
        canvas.evaluateCurrentLine(g);
        int k = DisplayState.topY;
        GraphCanvas.unknownIndex = 1;
        while (GraphCanvas.unknownIndex <= GraphCanvas.degree)
        { GraphCanvas.bufferE[0] = 'x'; GraphCanvas.bufferE[1] = '[';
            GraphCanvas.bufferE[2] = DisplayState.digitChars[GraphCanvas.unknownIndex]; GraphCanvas.bufferE[3] = '.';
            GraphCanvas.bufferE[4] = DisplayState.digitChars[0]; GraphCanvas.bufferE[5] = ']'; GraphCanvas.bufferE[6] = '\n';
            if (findArrayEntry()) { loadArrayValue(); drawRootIfZero(g, f, k); }
            GraphCanvas.bufferE[0] = 'y'; GraphCanvas.bufferE[1] = '[';
            GraphCanvas.bufferE[2] = DisplayState.digitChars[GraphCanvas.unknownIndex]; GraphCanvas.bufferE[3] = '.';
            GraphCanvas.bufferE[4] = DisplayState.digitChars[0]; GraphCanvas.bufferE[5] = ']'; GraphCanvas.bufferE[6] = '\n';
            k += f.getHeight(); GraphCanvas.unknownIndex++; }
        int i; for (i = 0; DisplayState.backupText[i] != '\f'; i++) DisplayState.source[i] = DisplayState.backupText[i];
        DisplayState.source[i] = '\f';
    }

    // Draws the values x1..xn of the solved system.
    public final void solveSystem(Graphics g, Font f)
    {
        GraphCanvas.bufferDone = false;
        int i; for (i = 0; DisplayState.source[i] != '\f'; ++i);
        while (DisplayState.source[i] != ':') i--;
        do { i--; } while (DisplayState.source[i] != ':') ;
        i++;
        i++;
        if (DisplayState.source[i] != '\r')
        {
            GraphCanvas.resultText = "no unique solution"; int l = GraphCanvas.resultText.length();
            GraphCanvas.resultText.getChars(0, l, GraphCanvas.lineChars, 0); GraphCanvas.lineChars[l] = '\n'; return;
        }
        int k = DisplayState.topY;
        // The values take the place of the equation rows, which end where the keypad begins.
        g.setColor(0xffffff); g.fillRect(0, k, canvas.getWidth(), canvas.gridTopY - k);
        GraphCanvas.unknownIndex = 1;
        while (GraphCanvas.unknownIndex <= GraphCanvas.dim)
        { GraphCanvas.bufferE[0] = 'x'; GraphCanvas.bufferE[1] = '[';
            GraphCanvas.bufferE[2] = DisplayState.digitChars[GraphCanvas.unknownIndex]; GraphCanvas.bufferE[3] = '.';
            GraphCanvas.bufferE[4] = DisplayState.digitChars[0]; GraphCanvas.bufferE[5] = ']'; GraphCanvas.bufferE[6] = '\n';
            if (findArrayEntry()) { loadArrayValue(); k = drawAndAdvance(g, f, k); }
            GraphCanvas.unknownIndex++; }
        int j; for (j = 0; DisplayState.backupText[j] != '\f'; j++) DisplayState.source[j] = DisplayState.backupText[j];
        DisplayState.source[j] = '\f';
        GraphCanvas.bufferDone = true;
    }

    // Builds "name=body" in bufferAText for the function in tempBuf.
    public final void buildEquation()
    {
        GraphCanvas.identScanPos = 0; parseFunctionDefinition();
        while (findIdentifier(GraphCanvas.identScanPos))
            replaceParameter();
        GraphCanvas.bufferA = new char[GraphCanvas.bufferSize]; int j = 0; int k = 0;
        while (GraphCanvas.bufferEText.charAt(k) != '\n')
        { GraphCanvas.bufferA[j] = GraphCanvas.bufferEText.charAt(k); k++; j++; }
        GraphCanvas.bufferA[j] = '='; j++;
        for (k = 0; GraphCanvas.bufferBText.charAt(k) != '\n'; k++)
            { GraphCanvas.bufferA[j] = GraphCanvas.bufferBText.charAt(k); j++; }
        GraphCanvas.bufferA[j] = '\t'; GraphCanvas.bufferAText = new String(GraphCanvas.bufferA);
    }

    // Builds the polynomial "f(x)=..." from the coefficients.
    private static void buildExpressionFormat() {
        int k = GraphCanvas.degree; GraphCanvas.bufferAText = "";
        GraphCanvas.bufferAText = GraphCanvas.bufferAText + 'f'; GraphCanvas.bufferAText = GraphCanvas.bufferAText + '(';
        GraphCanvas.bufferAText = GraphCanvas.bufferAText + 'x'; GraphCanvas.bufferAText = GraphCanvas.bufferAText + ')';
        GraphCanvas.bufferAText = GraphCanvas.bufferAText + '=';
        while (k > 0) {
            int n = GraphCanvas.degree - k;
            if (GraphCanvas.polynomialCoefficients[n] >= 0.0) GraphCanvas.bufferAText = GraphCanvas.bufferAText + '+';
            GraphCanvas.bufferAText = GraphCanvas.bufferAText + Double.toString(GraphCanvas.polynomialCoefficients[n]);
            GraphCanvas.bufferAText = GraphCanvas.bufferAText + '*';
            if (k == 1) GraphCanvas.bufferAText = GraphCanvas.bufferAText + 'x';
            else { GraphCanvas.bufferAText = GraphCanvas.bufferAText + 'x';
                GraphCanvas.bufferAText = GraphCanvas.bufferAText + '^';
                GraphCanvas.bufferAText = GraphCanvas.bufferAText + Integer.toString(k); }
            k--;
        }
        if (GraphCanvas.polynomialCoefficients[GraphCanvas.degree] >= 0.0) GraphCanvas.bufferAText = GraphCanvas.bufferAText + '+';
        GraphCanvas.bufferAText = GraphCanvas.bufferAText + Double.toString(GraphCanvas.polynomialCoefficients[GraphCanvas.degree]);
        GraphCanvas.bufferAText = GraphCanvas.bufferAText + '\t';
    }

    private static int drawAndAdvance(Graphics g, Font f, int y) {
        g.setColor(255);
        String s = "x" + GraphCanvas.unknownIndex + '='; g.drawString(s, 0, y, Graphics.TOP | Graphics.LEFT);
        int i = f.stringWidth(s);
        for (int k = 0; GraphCanvas.numberBuffer[k] != '\r'; k++)
        { g.drawChar(GraphCanvas.numberBuffer[k], i, y, Graphics.TOP | Graphics.LEFT); i += f.charWidth(GraphCanvas.numberBuffer[k]); }
        return y + f.getHeight();
    }

    // Plot sample: evaluates f at the x text in numberBuffer into parsedValue (NaN on failure).
    public final void evaluate() {
        GraphCanvas.parsedValue = Double.NaN;
        GraphCanvas.bufferA = new char[GraphCanvas.bufferSize];
        GraphCanvas.bufferA[0] = 'v'; GraphCanvas.bufferA[1] = '=';
        GraphCanvas.bufferA[2] = 'f'; GraphCanvas.bufferA[3] = '(';
        int j = 4;
        for (int r = 0; GraphCanvas.numberBuffer[r] != '\r'; r++)
            { GraphCanvas.bufferA[j] = GraphCanvas.numberBuffer[r]; j++; }
        GraphCanvas.bufferA[j] = ')'; j++; GraphCanvas.bufferA[j] = '\t';
        GraphCanvas.bufferAText = new String(GraphCanvas.bufferA);
        canvas.evaluateCurrentLine(null);
    }
}
