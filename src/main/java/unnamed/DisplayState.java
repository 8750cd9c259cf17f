package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The editor and screen state that every part of GraphCanvas shares.
 */
public class DisplayState {

    // The edited text: '\t' starts it, '\r' starts each further line, '\f' ends it.
    public static char[] source = new char[4000];

    // The user's text, kept while a generated program runs in source.
    public static char[] backupText = new char[4000];

    // Scratch text for building programs and lines.
    public static char[] workBuffer = new char[4000];
    public static char[] tempBuf = new char[4000];
    public static char[] scratch = new char[4000];
    public static char[] functionBuffer = new char[4000];
    public static String savedSource = "";
    public static String valueText = "";
    public static char endMarker = '\f';

    // The digits '0' to '9', used to write indices into generated programs.
    public static char[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    // Cursor and line geometry of the text on screen.
    public static int cursorIndex;
    public static int cursorX;
    public static int lineY;
    public static int rowNum;
    public static int left;
    public static int topY;
    public static int textBottom;
    public static int lineGap;
    public static int lineHeight;
    public static int lineStartX;
    public static int textStartX;
    // Right edge past which a right move scrolls the line (handleEdit sets it again after a run).
    public static int rightLimit = 150;
    public static int highlight;
    public static int cursor;
    public static int currentLine;
    public static int[] rowStart = new int[200];
    public static int scrollTarget;
    public static int startWidth;
    public static int textY;
    public static int height;
    public static int firstLine;
    public static int viewHeight;
    public static int menuWidth;
    public static int selectedIndex;
    public static int keyIndex;
    public static int touchX;
    public static int touchY;
    public static boolean quoted;

    public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Option-menu labels [item][group][language], filled by the GraphCanvas constructor.
    public static String[][][] menuLabels = new String[8][7][6];

    // Activation state: the stored device key and platform, and the strings the check reads.
    public static String storedKey = "";
    public static String storedPlatform = "";
    // With nothing stored, the value and count differ: the program starts in demo mode.
    public static String storedValue = "0";
    public static String storedCount = "1";
    public static String rangeMax = "";
    public static String codeString = "";
    public static String unlockCode = "";
    public static String platform = "";
    public static String randomKey = "";
    // Characters of the random key on the activation screen (generateRandomKey takes alphabet[0..31]).
    public static char[] alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    public static String[] settings = {};
    public static String resultText = "";
    public static String Xinitial = "";
    public static String Xfinal = "";
    public static int[] cells = {};
    public static int[] modes = cells;

    // Languages in every [lang] table: 0 English, 1 French, 2 German, 3 Italian, 4 Spanish, 5 Portuguese (order of the GraphCanvas constructor).

    // Main menu page 1 cells [lang][cell]: calculator, Graph, integral, Function (root finder), Equation (polynomial), LinearSystem; read by redrawFrameCells and drawMainMenu, icons from drawIconA.
    public static String[][] pageOneNames = {
        {"Calculator", "Graph", "Integral", "Roots", "Polynomial", "Lin. system"},
        {"Calculatrice", "Graphe", "Int\u00e9grale", "Racines", "Polyn\u00f4me", "Syst\u00e8me lin."},
        {"Rechner", "Graph", "Integral", "Nullstellen", "Polynom", "Lin. System"},
        {"Calcolatrice", "Grafico", "Integrale", "Radici", "Polinomio", "Sistema lin."},
        {"Calculadora", "Gr\u00e1fica", "Integral", "Ra\u00edces", "Polinomio", "Sistema lin."},
        {"Calculadora", "Gr\u00e1fico", "Integral", "Ra\u00edzes", "Polin\u00f3mio", "Sistema lin."}
    };

    // Main menu page 2 cells [lang][cell]: Statistics, Regression, Interpolation, Matrix, Back, Forward; read by redrawNameCells and drawNamedMenu, icons from drawIconB.
    public static String[][] pageTwoNames = {
        {"Statistics", "Regression", "Interpolation", "Matrix", "Back", "Next"},
        {"Statistiques", "R\u00e9gression", "Interpolation", "Matrice", "Retour", "Suite"},
        {"Statistik", "Regression", "Interpolation", "Matrix", "Zur\u00fcck", "Weiter"},
        {"Statistica", "Regressione", "Interpolazione", "Matrice", "Indietro", "Avanti"},
        {"Estad\u00edstica", "Regresi\u00f3n", "Interpolaci\u00f3n", "Matriz", "Atr\u00e1s", "Adelante"},
        {"Estat\u00edstica", "Regress\u00e3o", "Interpola\u00e7\u00e3o", "Matriz", "Voltar", "Avan\u00e7ar"}
    };

    // Main menu page 3 cells [lang][cell]: PeriodicTable, Fourier, Graph, Graph3D, Conversion, Back; read by redrawRangeCells and drawCaptionedMenu, icons from drawIconC.
    public static String[][] pageThreeNames = {
        {"Elements", "Fourier", "Graph 2D", "Graph 3D", "Conversion", "Back"},
        {"\u00c9l\u00e9ments", "Fourier", "Graphe 2D", "Graphe 3D", "Conversion", "Retour"},
        {"Elemente", "Fourier", "Graph 2D", "Graph 3D", "Umrechnung", "Zur\u00fcck"},
        {"Elementi", "Fourier", "Grafico 2D", "Grafico 3D", "Conversione", "Indietro"},
        {"Elementos", "Fourier", "Gr\u00e1fica 2D", "Gr\u00e1fica 3D", "Conversi\u00f3n", "Atr\u00e1s"},
        {"Elementos", "Fourier", "Gr\u00e1fico 2D", "Gr\u00e1fico 3D", "Convers\u00e3o", "Voltar"}
    };

    // 30-cell function grid (6 rows x 5) of the Graph, integral and root screens, inserted as is by insertSelectedText, drawn cut before the last '(' by drawFunctionGrid / move- / updateFunctionSelection; cells 2-4, 9, 10, 12, 14-18 (keyMap false) are the functions and constants.
    public static String[] labels = {
        "x", "^", "sqrt(", "exp(", "ln(",
        "(", ")", "+", "-", "abs(",
        "sin(", "*", "cos(", "/", "tan(",
        "sign(", "fact(", "pi", "e", ".",
        "1", "2", "3", "4", "5",
        "6", "7", "8", "9", "0"
    };

    // Alternate 30-cell grid for the 3D plot z=f(x,y) (useAlternateNames): as labels with y in cell 1 and ^ in cell 19; read by drawFunctionGrid, insertSelectedText and move-/updateFunctionSelection.
    public static String[] labelsShifted = {
        "x", "y", "sqrt(", "exp(", "ln(",
        "(", ")", "+", "-", "abs(",
        "sin(", "*", "cos(", "/", "tan(",
        "sign(", "fact(", "pi", "e", "^",
        "1", "2", "3", "4", "5",
        "6", "7", "8", "9", "0"
    };

    // 40-cell calculator grid (8 rows x 5): drawLargeGrid, move-/updateExtraSelection; a tap inserts the label through insertCalculatorKey, which handles "R/D" (degree/radian) and "cs" (clear) itself; keyHighlight-false cells 2-4, 9, 10, 12, 14-21, 23, 28, 29 hold the advanced entries.
    public static String[] calculatorLabels = {
        "cs", "ans", "R/D", "pi", "e",
        "(", ")", "(-", "1/", "^",
        "sqrt(", "^2", "^3", "00", "^-1",
        "sin(", "cos(", "tan(", "ln(", "exp(",
        "abs(", "sign(", "+", "fact(", "-",
        "*", "/", ".", "10^(", "E",
        "1", "2", "3", "4", "5",
        "6", "7", "8", "9", "0"
    };

    // Keypad (11 x 5 = 55 cells), first set: shown whenever a screen opens (numberKeysShown = true), numbers and operators; KeypadRenderer.paintGrid, GraphCanvas.pressKeypadKey; 10 clear, 19/29/31/41 arrows, 32+42+43 Done (32, 43 blank), 44-45 and 46-47 set switches, 48-51 space bar (49-51 repeat 48's label, since a tap there inserts its own label's charAt(0)); other keys insert charAt(0).
    public static String[] numberKeyLabels = {
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "C",
        "+", "-", "*", "/", "^", "(", ")", ".", "\u2191", ",", "=",
        "x", "y", "a", "b", "c", "n", "e", "\u2190", "E", "\u2192", "",
        "<", ">", "!", "[", "]", "{", "}", ":", "\u2193", "OK", "",
        "123", "123", "abc", "abc", " ", " ", " ", " ", ";", "\"", "_"
    };

    // Keypad second set (numberKeysShown = false, after key 46): letters a-z and the program punctuation, same special keys as the first set; KeypadRenderer.paintGrid, GraphCanvas.pressKeypadKey.
    public static String[] letterKeyLabels = {
        "q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "C",
        "a", "s", "d", "f", "g", "h", "j", "k", "\u2191", "l", "=",
        "z", "x", "c", "v", "b", "n", "m", "\u2190", "_", "\u2192", "",
        "<", ">", "!", "{", "}", "[", "]", ":", "\u2193", "OK", "",
        "123", "123", "abc", "abc", " ", " ", " ", " ", ";", "\"", ","
    };

    // Compact 5 x 5 label screen (compactGridShown): KeypadRenderer.paintCompactGrid (cut before the last '('), GraphCanvas.pressKeypadKey; a tap only picks the label.
    public static String[] gridLabels = {
        "sin(", "cos(", "tan(", "ln(", "exp(",
        "sqrt(", "abs(", "sign(", "fact(", "pi",
        "e", "x", "y", "^", ",",
        "(", ")", "+", "-", "=",
        "*", "/", ".", "x^2", "1/x"
    };

    // Two-row strip of 2 x 6 keys between bandTopY and gridTopY (handleTouch, keyChars[(row-1)*6 + col-1]): digits, point and minus for number fields.
    public static char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '.', '-'};

    // Keypad characters refused before activation (GraphCanvas.isSpecialKey / shouldInsertKey, indices 0-5): the program-structure characters.
    public static char[] specialChars = {'{', '}', '[', ']', ':', '"'};

    // Soft-key bar of the keypad: KeypadRenderer.paintHeader draws softKeyLabels[0..5] or softKeyLabels[0]; handleSoftKeys hit-tests softKeyLabels[0] only, which sends -6 (back to the menu); keys 1-5 have no action, so they are left blank.
    public static String[] softKeyLabels = {"Menu", "", "", "", "", ""};

    // Activation screen (drawScreenFrame): title in the top band, subtitle above the random key box, footer above the code field.
    public static String[] titles = {"Activation", "Activation", "Aktivierung", "Attivazione", "Activaci\u00f3n", "Ativa\u00e7\u00e3o"};
    public static String[] subtitles = {"Your key:", "Votre cl\u00e9 :", "Ihr Schl\u00fcssel:", "La tua chiave:", "Su clave:", "A sua chave:"};
    public static String[] footers = {"Enter the code:", "Entrez le code :", "Code eingeben:", "Inserisci il codice:", "Introduzca el c\u00f3digo:", "Introduza o c\u00f3digo:"};

    // Heading of the solver result and error screens (drawHeading).
    public static String[] headingTexts = {"Result", "R\u00e9sultat", "Ergebnis", "Risultato", "Resultado", "Resultado"};

    // Text above the progress bar while a graph is computed (drawPlotScreen, after three blanks).
    public static String[] plottingTexts = {"Plotting...", "Trac\u00e9 en cours...", "Wird gezeichnet...", "Disegno in corso...", "Dibujando...", "A desenhar..."};

    // Error when a number field cannot be read (parseSingleExpression, showError).
    public static String[] invalidNumberTexts = {"Invalid number", "Nombre invalide", "Ung\u00fcltige Zahl", "Numero non valido", "N\u00famero no v\u00e1lido", "N\u00famero inv\u00e1lido"};

    // Message box shown before a menu tap is carried out (drawStatus).
    public static String[] waitTexts = {"Please wait...", "Patientez...", "Bitte warten...", "Attendere...", "Espere...", "Aguarde..."};

    // Result line when the root finder finds no root (refreshInputLine, xEmpty && solveMode).
    public static String[] noRootTexts = {"No root found", "Pas de racine", "Keine Nullstelle", "Nessuna radice", "No hay ra\u00edz", "Nenhuma raiz"};

    // Polynomial degree prompt (paint, openDetails): promptTitles is the field label, descriptions the explanation (subText).
    public static String[] promptTitles = {"Degree n=", "Degr\u00e9 n=", "Grad n=", "Grado n=", "Grado n=", "Grau n="};
    public static String[] descriptions = {
        "Roots of a polynomial of degree 2 to 9",
        "Racines d'un polyn\u00f4me de degr\u00e9 2 \u00e0 9",
        "Nullstellen eines Polynoms vom Grad 2 bis 9",
        "Radici di un polinomio di grado da 2 a 9",
        "Ra\u00edces de un polinomio de grado 2 a 9",
        "Ra\u00edzes de um polin\u00f3mio de grau 2 a 9"
    };

    // Linear-system size prompt, followed on the same line by the input field (drawSelectedName).
    public static String[] systemLabels = {"Equations n=", "\u00c9quations n=", "Gleichungen n=", "Equazioni n=", "Ecuaciones n=", "Equa\u00e7\u00f5es n="};

    // Title of the help text screen when the language list is not shown (drawLanguageMenu, !languageListShown).
    public static String[] helpTitles = {"Help", "Aide", "Hilfe", "Aiuto", "Ayuda", "Ajuda"};

    // Text after an unknown name, as " " + notDefinedTexts[lang] (EquationInterpreter: calculator line and program errors).
    public static String[] notDefinedTexts = {"is not defined", "n'est pas d\u00e9fini", "ist nicht definiert", "non \u00e8 definito", "no est\u00e1 definido", "n\u00e3o est\u00e1 definido"};

    // Result text after an apostrophe when the value is not a finite number (evaluateCurrentLine, rawValue NaN).
    public static String[] undefinedTexts = {"Undefined", "Ind\u00e9fini", "Undefiniert", "Indefinito", "Indefinido", "Indefinido"};
}
