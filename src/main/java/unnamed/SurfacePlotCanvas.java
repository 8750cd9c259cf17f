package unnamed;

import TouchMaths_V2.TextInputMIDlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Class used as visual canvas of the MIDlet
 */

public final class SurfacePlotCanvas extends Canvas {

    public GraphCanvas mainCanvas;

    public boolean firstPaint = true;

	public Hashtable variables = new Hashtable();

    public SurfacePlotCanvas( TextInputMIDlet midlet) {
        this.midlet = midlet;
        mainCanvas = midlet.mainCanvas;
        // Full-screen mode is set before the size is read, so canvasSize covers the whole screen.
        // canvasSize is static and is only written here.
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        // La taille du canvas sert à placer les axes 3D.
        canvasSize[0] = this.getWidth();
        canvasSize[1] = this.getHeight();
    }

    public final void redraw() {
        repaint();
    }

    private void drawScaledAxes(Graphics g, double[] bl, double[] ur, String[] nl, String[] al) {
        initBounds(bl, ur, nl);
        setAxisNames(g, al);
    }

    private void drawFrame(Graphics g) {
        update3DTransform();
        drawAxisLabels(g);
    }

    private void update3DTransform() {
        projectAxes();
    }

    /**
     * Recalcule les bornes des données puis la transformation 3D. Renvoie <code>stage - 1</code>.
     */
    private int doDrawing(Graphics g) {
        if (stage == 1) {
            //Specifie que c'est la premiere fois que le plotList est dessine.
            drawFirstStage(g);
        } else {
            drawLaterStage(g);
        }

        // With the default stage of 1 this returns 0.
        return stage - 1;
    }

    private void drawFirstStage(Graphics g) {
        if (stage > 0) {
            setDataRange(MatrixRange.min(plotPoints), MatrixRange.max(plotPoints));
        } else {
            double[] minis = new double[dimensions];
            double[] maxis = new double[dimensions];
            for (int i = 0; i < dimensions; i++) {
                if (scaleType(i).equalsIgnoreCase("lin")) {
                    minis[i] = 0;
                    maxis[i] = 1;
                } else if (scaleType(i).equalsIgnoreCase("log")) {
                    minis[i] = 1.0;
                    maxis[i] = 10.0;
                }
            }
            setDataRange(minis, maxis);
        }
        // Runs stage - 1 times, so not at all for stage 1.
        for (int i = 1; i < stage; i++) {
            expandRange(MatrixRange.min(plotPoints));
            expandRange(MatrixRange.max(plotPoints));
        }
        drawFrame(g);
    }

    private void drawLaterStage(Graphics g) {
        expandRange(MatrixRange.min(plotPoints));
        expandRange(MatrixRange.max(plotPoints));
        drawFrame(g);
    }

    /**
     * Calcule la grille des abscisses et ordonnées à partir des bornes de <code>GraphCanvas.surfaceBounds</code>,
     * évalue l'expression sur cette grille puis met en place les axes et les bornes du tracé.
     */
    private void computeSurface(Graphics g) {
        double xinc;
        double x0;
        if (GraphCanvas.surfaceBounds[0] < GraphCanvas.surfaceBounds[1]) {
            // The step makes gridSize steps span the range from the smaller bound. For bounds -2
            // and 2 with gridSize 20, xinc is 0.2 and xValues runs -2, -1.8, ..., 2 over 21
            // entries. Equal bounds give a step of 0 and identical values.
            xinc = (GraphCanvas.surfaceBounds[1] - GraphCanvas.surfaceBounds[0]) / gridSize;
            x0 = GraphCanvas.surfaceBounds[0];
        } else {
            xinc = (GraphCanvas.surfaceBounds[0] - GraphCanvas.surfaceBounds[1]) / gridSize;
            x0 = GraphCanvas.surfaceBounds[1];
        }
        // Only index 0 matters afterwards, because the loop below overwrites indices 1 to gridSize
        // from it.
        index = 0;
        xValues[index] = x0;
        index++;
        xValues[index] = x0;
        index++;
        xValues[index] = x0;
        index++;
        xValues[index] = x0;
        index++;
        xValues[index] = x0;
        index++;
        xValues[index] = x0;
        index = 0;
        for (index = index + 1; index <= gridSize; index++) {
            xValues[index] = xValues[index - 1] + xinc;
        }

        double yinc;
        double y0;
        // Same construction as for x, with surfaceBounds 2 and 3 as the y bounds.
        if (GraphCanvas.surfaceBounds[2] < GraphCanvas.surfaceBounds[3]) {
            yinc = (GraphCanvas.surfaceBounds[3] - GraphCanvas.surfaceBounds[2]) / gridSize;
            y0 = GraphCanvas.surfaceBounds[2];
        } else {
            yinc = (GraphCanvas.surfaceBounds[2] - GraphCanvas.surfaceBounds[3]) / gridSize;
            y0 = GraphCanvas.surfaceBounds[3];
        }
        index = 0;
        yValues[index] = y0;
        index++;
        yValues[index] = y0;
        index++;
        yValues[index] = y0;
        index++;
        yValues[index] = y0;
        index++;
        yValues[index] = y0;
        index++;
        yValues[index] = y0;
        index = 0;
        for (index = index + 1; index <= gridSize; index++) {
            yValues[index] = yValues[index - 1] + yinc;
        }

        // The expression is evaluated once per grid node, 21 × 21 = 441 times by default.
        zValues = evaluateGrid(g, xValues, yValues);

        buildPlotPoints();

        // Builds the axis labels against provisional 0 to 10 linear bounds, and the second call
        // resets the scales to defaultScales. Both must come before doDrawing, which needs the
        // axes, the scales and the bound arrays.
        drawScaledAxes(g, new double[]{0, 0, 0}, new double[]{10, 10, 10}, new String[]{"lin", "lin", "lin"}, new String[]{"x", "y", "z"});
        initBounds(MatrixRange.min(plotPoints), MatrixRange.max(plotPoints), defaultScales);
    }
    public final void paint(Graphics g) {
        // Si l'aide est demandée, elle est affichée
        if (helpShown) {
            drawHelpMode(g);
        }
        // Sinon, si la surface n'est pas en cours de calcul, on l'affiche
        else if (!busy) {

            clearScreen(g);
            if (firstPaint) {
                // busy is raised while the splash forces a repaint, so a paint serviced during
                // that call takes the empty branch instead of entering this block again.
                // firstPaint is cleared before computeSurface, so the surface is evaluated only
                // once.
                busy =true;
                showSplash(g);
                firstPaint = false;
                busy=false;
                computeSurface(g);
            }

            // Recomputes bounds and the 3D projection from plotPoints on every paint. This must
            // come before the drawing below, which projects through screenPoints.
            doDrawing(g);
            g.setColor(0xffffff);
            // Covers everything drawn so far on g, including the hourglass, so only what follows
            // stays visible.
            g.fillRect(0, 0, getWidth(), getHeight());
            drawAxisSet(g);

            // Dessin de la surface proprement dite
            drawSurfaceGrid(g);
            drawButtons(g);

        } else {
            //Sinon, on n'affiche rien car la surface est en cours de calcul
        }
    }

    /**
     * Affiche le sablier d'attente.
     *
     * @param g le contexte graphique
     */
    private void showSplash(Graphics g) {
        try {
            // Any failure drawing the hourglass, such as a null image, is swallowed so painting
            // continues.
            g.drawImage(TextInputMIDlet.hourglass, (this.getWidth() - TextInputMIDlet.hourglass.getWidth()) / 2, this.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
        repaint();
        serviceRepaints();

    }

    private void buildPlotPoints() {
        plotPoints = new double[xValues.length * yValues.length][3];

        for (int i = 0; i < xValues.length; i++) {
            for (int j = 0; j < yValues.length; j++) {
                // The flat index is i + j × nx, so rows run along x. With 21 x values, node (i 3,
                // j 2) is entry 45. zValues is indexed [y][x], hence [j][i].
                plotPoints[i + j * xValues.length][0] = xValues[i];
                plotPoints[i + j * xValues.length][1] = yValues[j];
                plotPoints[i + j * xValues.length][2] = zValues[j][i];
            }
        }
    }

    private static void drawPolyline(Graphics g, int[] x, int[] y, int color) {
        // Draws n - 1 open segments between consecutive points. The path is not closed, and a
        // single point draws nothing.
        int npoints = x.length - 1;
        g.setColor(color);
        for (int i = 0; i < npoints; i++) {
            g.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
        }
    }

    /**
     * Fills a polygon by cutting off triangles at the vertex given by
     * PolygonUtils.findConvexVertex. It draws in the current color of g, so callers set the color
     * first.
     */
    private static void fillPolygon(Graphics g, int[] x, int[] y) {
        // Decompose polygon into triangles
        while (true) {
            // Fewer than three vertices leave nothing to fill, which ends the loop and the
            // recursion.
            if (x.length <= 2) {
                break;
            }
            int idxconv = PolygonUtils.findConvexVertex(x);
            // Neighbours of the chosen vertex, wrapping at both ends of the arrays.
            int idxNext = ((idxconv + 1) % x.length);
            int idxPrev = ((idxconv <= 0) ? x.length - 1 : idxconv - 1);

            int idxin = -1;
            boolean inside = false;
            // A triangle has no other vertex to test, so the search is skipped.
            if (x.length > 3) {
                for (int i = 0; i < x.length; i++) {
                    if (i == idxconv || i == idxNext || i == idxPrev) {
                        continue;
                    }

                    boolean in = PolygonUtils.isInsideTriangle(x[i], y[i], x[idxconv], y[idxconv], x[idxNext], y[idxNext], x[idxPrev], y[idxPrev]);

                    // Among the vertices inside the triangle, the one with the smallest x is kept.
                    if (in && (!inside || x[i] < x[idxin])) {
                        idxin = i;
                        inside = true;
                    }
                }
            }

            if (!inside) {
                // If there is no strict interior point, just emit the triangle
                g.fillTriangle(x[idxconv], y[idxconv], x[idxNext], y[idxNext], x[idxPrev], y[idxPrev]);

                // Now create a new polygon and fill in that polygon
                int[][] newpoly = PolygonUtils.removeVertex(x, y, idxconv);
                x = newpoly[0];
                y = newpoly[1];
            } else {
                // If there is a strict interior point, then break into 2
                int[][][] npolys = PolygonUtils.split(x, y, idxconv, idxin);
                // and then fill each polygon;
                int[][] newpoly = npolys[0];
                // Splitting from the chosen vertex to the inside vertex gives two polygons that
                // are filled recursively. The loop then stops because both halves are done.
                fillPolygon(g, newpoly[0], newpoly[1]);
                newpoly = npolys[1];
                fillPolygon(g, newpoly[0], newpoly[1]);
                break;
            }
        }
    }

    /**
     * Methode de calcul d'une expression litterale. L'expression doit etre stockee dans <code>GraphCanvas.bufferAText</code>.
     * La valeur calculee est rangee dans <code>result</code> ; elle vaut NaN si la valeur de controle de l'evaluateur
     * vaut NaN.
     */
    private void evaluateExpression() throws ParseException {
        // Parsing de l'expression pour evaluation

        int index = 0;
        // bufferAText must contain a tab, or charAt runs past the end and throws
        // StringIndexOutOfBoundsException. Parsing starts at the tab position.
        while (GraphCanvas.bufferAText.charAt(index) != '\t')
            index++;

        FunctionTable parser = new FunctionTable(this, GraphCanvas.bufferAText, index, 0);
        EvalResult evaluation = parser.evaluate(midlet);

        result = evaluation.evaluate(variables);
        double checkValue;
        // A NaN control value turns a numeric result into NaN; a NaN result stays NaN.
        if (!Double.isNaN(result) && Double.isNaN(checkValue = parser.rawValue)) {
            result = checkValue;
        }
    }

    /**
     * Methode qui applique la fonction a des x et y donnes.
     *
     * @param x   l'abscisse
     * @param y   l'ordonnee
     * @return la valeur ainsi calculee
     */
    private double f(Graphics g, double x, double y) {
        // Text and coordinates are set before evaluateExpression, so this order must stay.
        // result is static and the next evaluation overwrites it, so it is copied out right away.
        GraphCanvas.eqnText = GraphCanvas.symbolName;
        mainCanvas.showValues(x, y);

        try {
            evaluateExpression();
        } catch (ParseException e) {
            // A point where the expression cannot be evaluated is left out of the plot.
            result = Double.NaN;
        }
        return result;
    }

    /**
     * Precalcule les valeurs du plotList sur le domaine de definition en abscisse et en ordonnee
     *
     * @return le tableau des valeurs
     */
    private double[][] evaluateGrid(Graphics g, double[] xvalues, double[] yvalues) {
        // Rows are y and columns are x, matching the zValues[k][j] lookups in drawSurfaceGrid.
        double[][] z = new double[yvalues.length][xvalues.length];
        for (int x = 0; x < xvalues.length; x++) {
            for (int y = 0; y < yvalues.length; y++) {
                z[y][x] = f(g, xvalues[x], yvalues[y]);
            }
        }
        return z;
    }

    private void drawButtons(Graphics g) {

        try {
            // Affichage du bouton de retour au clavier
            g.drawImage(TextInputMIDlet.BackToScreen, (this.getWidth() - TextInputMIDlet.BackToScreen.getWidth()), (this.getHeight() - TextInputMIDlet.BackToScreen.getHeight()), Graphics.TOP | Graphics.LEFT);

            // Affichage du bouton d'affichage de l'aide
            if (!helpShown) {
                g.drawImage(TextInputMIDlet.Help, 0, (this.getHeight() - TextInputMIDlet.Help.getHeight()), Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }

    }

    // Affichage d'un libellé à une position précise dans les axes
    public final void drawLabel(Graphics g, String label, double[] bl) {
        // Coordinates are in data units and go through the axis scales. The bold small font set
        // below stays on g after the method returns.
        int[] pos = projectScaled(bl);
        Font font = g.getFont();
        int x = pos[0];
        int y = pos[1];
        final int lw = font.stringWidth(label);
        final int lh = font.getHeight();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Affichage d'un libellé ancré à une position précise dans les axes
    public final void drawAnchoredLabel(LabelAnchor anchor, Graphics g, String label, double[] bl) {
        // Coordinates here are axis fractions, not data units: 0 is the origin and 1 the end of
        // the axis.
        int[] pos = projectLinear(bl);
        Font font = g.getFont();
        int x = pos[0];
        int y = pos[1];
        final int lw = font.stringWidth(label);
        final int lh = font.getHeight();
        // Shifts by a share of the label size. With xFactor 0.5, a label 30 pixels wide moves 15
        // left and is centred. The extra -5 lifts the label 5 pixels.
        x -= (int) (lw * anchor.xFactor);
        y += (int) (lh * anchor.yFactor) - 5;
        g.setColor(0x0000);
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSurfaceGrid(Graphics g) {
        double[] c0, c1, c2, c3;

        // The quads are filled first and the grid lines drawn after, so the lines show on the
        // surface.
        if (showSurface) {
            // FILL THE PLOTTING SURFACE

            g.setColor(surfaceColor);
            // The fill color is set only once, because drawQuad and fillPolygon never change it.
            for (int k = 0; k < yValues.length - 1; k++) {
                for (int j = 0; j < xValues.length - 1; j++) {
                    // The corners go round the cell in order, so the four points form a loop
                    // rather than crossing diagonals.
                    c0 = new double[]{xValues[j], yValues[k], zValues[k][j]};
                    c1 = new double[]{xValues[j + 1], yValues[k], zValues[k][j + 1]};
                    c2 = new double[]{xValues[j + 1], yValues[k + 1], zValues[k + 1][j + 1]};
                    c3 = new double[]{xValues[j], yValues[k + 1], zValues[k + 1][j]};
                    drawQuad(g, c0, c1, c2, c3);
                }
            }
        }
        if (showGrid) {
            // DRAW THE GRID LINES
            for (int j = 0; j < xValues.length; j++) {
                for (int k = 0; k < yValues.length - 1; k++) {
                    c0 = new double[]{xValues[j], yValues[k], zValues[k][j]};
                    c1 = new double[]{xValues[j], yValues[k + 1], zValues[k + 1][j]};
                    drawLine3D(g, c0, c1, gridColor);
                }
            }
            for (int k = 0; k < yValues.length; k++) {
                for (int j = 0; j < xValues.length - 1; j++) {
                    c0 = new double[]{xValues[j], yValues[k], zValues[k][j]};
                    c1 = new double[]{xValues[j + 1], yValues[k], zValues[k][j + 1]};

                    drawLine3D(g, c0, c1, gridColor);
                }
            }
        }
    }

    private void drawQuad(Graphics g, double[] c0, double[] c1, double[] c2, double[] c3) {
        if (isUndefined(c0) || isUndefined(c1) || isUndefined(c2) || isUndefined(c3)) {
            return;
        }
        int[][] screenPts = new int[4][2];

        screenPts[0] = projectScaled(c0);
        screenPts[1] = projectScaled(c1);
        screenPts[2] = projectScaled(c2);
        screenPts[3] = projectScaled(c3);
        int[] x = new int[screenPts.length];
        for (int i = 0; i < screenPts.length; i++) {
            x[i] = screenPts[i][0];
        }
        int[] y = new int[screenPts.length];
        for (int i = 0; i < screenPts.length; i++) {
            y[i] = screenPts[i][1];
        }
        fillPolygon(g, x, y);
    }

    public final void drawLine3D(Graphics g, double[] src, double[] dst, int color) {
        if (isUndefined(src) || isUndefined(dst)) {
            return;
        }
        int[][] screenPts = new int[2][];
        g.setColor(color);
        screenPts[0] = projectScaled(src);
        screenPts[1] = projectScaled(dst);
        drawSegments(g, screenPts, color);
    }

    // A point where the expression has no finite value is not drawn.
    private static boolean isUndefined(double[] c) {
        return Double.isNaN(c[2]) || Double.isInfinite(c[2]);
    }

    private static void drawSegments(Graphics g, int[][] screenPts, int color) {
        g.setColor(color);
        int[] x = new int[screenPts.length];
        for (int i = 0; i < screenPts.length; i++) {
            x[i] = screenPts[i][0];
        }
        int[] y = new int[screenPts.length];
        for (int i = 0; i < screenPts.length; i++) {
            y[i] = screenPts[i][1];
        }
        drawPolyline(g, x, y, color);
    }

    private void projectAxes() {
        screenPoints = new int[gridData.length][2];
        // Row 0 of screenPoints is the projected origin and row i is the end of axis i - 1. Only
        // dimensions + 1 rows are filled.
        for (int i = 0; i < dimensions + 1; i++) {
            double[] normalized = normalizeCoords(gridData[i]);
            // With margin 0.15, a normalised 0 maps to 15 % of the width and 1 to 85 %. For width
            // 240, 0.5 gives 240 × (0.15 + 0.7 × 0.5) = 120.
            screenPoints[i][0] = (int) (canvasSize[0] * (margin + (1 - 2 * margin) * normalized[0]));           //2D x screen coord for point i
            // Subtracted from the height so that larger normalised values appear higher on screen.
            screenPoints[i][1] = (int) (canvasSize[1] - canvasSize[1] * (margin + (1 - 2 * margin) * normalized[1]));       //2D y screen coord for point i
        }
    }

    /**
     * Moves from the origin along each axis vector by the value's fraction of that axis. With
     * linear bounds [-1, 1], a value of 0 goes halfway along. Log axes use the ratio of
     * logarithms, so values and bounds must be positive.
     */
    private int[] projectScaled(double[] values) {
        double[] result = new double[2];
        result[0] = screenPoints[0][0];
        result[1] = screenPoints[0][1];

        for (int i = 0; i < dimensions; i++) {
            if (scales[i].equalsIgnoreCase("log")) {
                result[0] = result[0] + (MathUtils.log(values[i]) - MathUtils.log(gridData[0][i])) / (MathUtils.log(gridData[i + 1][i]) - MathUtils.log(gridData[0][i])) * (screenPoints[i + 1][0] - screenPoints[0][0]);
                result[1] = result[1] + (MathUtils.log(values[i]) - MathUtils.log(gridData[0][i])) / (MathUtils.log(gridData[i + 1][i]) - MathUtils.log(gridData[0][i])) * (screenPoints[i + 1][1] - screenPoints[0][1]);
            } else if (scales[i].equalsIgnoreCase("lin")) {
                result[0] = result[0] + (values[i] - gridData[0][i]) / (gridData[i + 1][i] - gridData[0][i]) * (screenPoints[i + 1][0] - screenPoints[0][0]);
                result[1] = result[1] + (values[i] - gridData[0][i]) / (gridData[i + 1][i] - gridData[0][i]) * (screenPoints[i + 1][1] - screenPoints[0][1]);

            }
        }
        // Consideration des offsets -> decalage par rapport aux axes a une valeur precisee dans offsets

        if (offsets != null) {
            for (int j = 0; j < dimensions; j++) {
                // offsets are measured in axis lengths; offset2D below is in pixels.
                result[0] = result[0] + offsets[j] * (screenPoints[j + 1][0] - screenPoints[0][0]);
                result[1] = result[1] + offsets[j] * (screenPoints[j + 1][1] - screenPoints[0][1]);
            }
        }

        // Enfin, consideration d'un eventuel decalage en 2D
        if (offset2D != null) {
            result[0] = result[0] + offset2D[0];
            result[1] = result[1] + offset2D[1];
        }
        // The cast truncates toward zero.
        return new int[]{(int) result[0], (int) result[1]};
    }

    private int[] projectLinear(double[] values) {
        double[] result = new double[2];
        result[0] = screenPoints[0][0];
        result[1] = screenPoints[0][1];

        for (int i = 0; i < dimensions; i++) {
            result[0] = result[0] + (values[i]) * (screenPoints[i + 1][0] - screenPoints[0][0]);
            result[1] = result[1] + (values[i]) * (screenPoints[i + 1][1] - screenPoints[0][1]);
        }
        // Consideration des offsets -> decalage par rapport aux axes a une valeur precisee dans offsets

        if (offsets != null) {
            for (int j = 0; j < dimensions; j++) {
                result[0] = result[0] + offsets[j] * (screenPoints[j + 1][0] - screenPoints[0][0]);
                result[1] = result[1] + offsets[j] * (screenPoints[j + 1][1] - screenPoints[0][1]);
            }
        }

        // Enfin, consideration d'un eventuel decalage en 2D
        if (offset2D != null) {
            result[0] = result[0] + offset2D[0];
            result[1] = result[1] + offset2D[1];
        }
        return new int[]{(int) result[0], (int) result[1]};
    }


    private double[] normalizeCoords(double[] pos) {
        double[] screenPos = new double[2];
        // Each coordinate is centred on the middle of its bounds and divided by their span, giving
        // -0.5 to 0.5, then rotated by azimuth and elevation. The centre of the box always lands
        // at (0.5, 0.5). Dividing by zoom means a larger zoom draws a smaller picture. setBounds
        // never stores equal bounds, so the spans are nonzero.
        screenPos[0] = (0.5 + ((Math.cos(azimuth) * ((pos[1] - (maxBounds[1] + minBounds[1]) / 2) / (maxBounds[1] - minBounds[1]))) - (Math.sin(azimuth) * ((pos[0] - (maxBounds[0] + minBounds[0]) / 2) / (maxBounds[0] - minBounds[0])))) / zoom);
        screenPos[1] = (0.5 + ((Math.cos(elevation) * ((pos[2] - (maxBounds[2] + minBounds[2]) / 2) / (maxBounds[2] - minBounds[2]))) - ((Math.sin(elevation) * Math.cos(azimuth)) * ((pos[0] - (maxBounds[0] + minBounds[0]) / 2) / (maxBounds[0] - minBounds[0]))) - ((Math.sin(elevation) * Math.sin(azimuth)) * ((pos[1] - (maxBounds[1] + minBounds[1]) / 2) / (maxBounds[1] - minBounds[1])))) / zoom);
        return screenPos;
    }

    private void initBounds(double[] min, double[] max, String[] cl) {
        dataMin = min;
        dataMax = max;
        // The length of min sets dimensions, and with it the size of every per-axis array.
        dimensions = dataMin.length;
        scales = cl;
        allocateArrays(dataMin.length);
        // At this point dataMin and dataMax are the zero arrays allocateArrays just made, so the
        // min and max passed in only fix the number of dimensions. Each linear axis is bounded
        // here as [-1, 0], and drawFirstStage later applies the real data range.
        setDataRange(dataMin, dataMax);
        computeGridLines();
    }

    private void allocateArrays(int axisCount) {
        tickSpacing = new double[axisCount];
        minBounds = new double[axisCount];
        maxBounds = new double[axisCount];
        dataMin = new double[axisCount];
        dataMax = new double[axisCount];
    }

    private void computeGridLines() {
        // Origine puis extremite de chaque axe
        gridData = new double[dimensions + 1][100];


        // Row 0 is the origin, with every coordinate at its minimum. Row i is the same except
        // coordinate i - 1 is at its maximum. In 3D, row 2 is (min0, max1, min2).
        for (int i = 0; i < gridData.length; i++) {
            for (int j = 0; j < minBounds.length; j++) {
                gridData[i][j] = minBounds[j];
            }
            if (i > 0) {
                gridData[i][i - 1] = maxBounds[i - 1];
            }
        }
    }

    //espacement des graduations : une puissance de 10
    private void computeTickSpacing(int i, double min, double max) {
        // Uses the largest power of ten not above the range, so a range of 37 gives 10 and 0.5
        // gives 0.1. An empty or inverted range gets spacing 1.
        if ((max - min) > 0) {

            tickSpacing[i] = MathUtils.pow(10.0, Math.floor(MathUtils.log(max - min) / MathUtils.log(10.0)));
        } else {
            tickSpacing[i] = 1;
        }
    }

    public final String scaleType(int dim) {
        return scales[dim];
    }

    private void setBounds(int dim, double min, double max) {
        // Log scales need a positive lower bound.
        if (min <= 0 && scales[dim].equalsIgnoreCase("log")) {
            throw new IllegalArgumentException("Error while bounding dimension " + (dim + 1) + " : bounds [" + min + "," + max + "] are incompatible with Logarithm scale.");
        }
        // Equal bounds are widened downward by 1, so a flat surface at z = 3 is bounded [2, 3].
        if (min == max) {
            min = max - 1;
        }
        // These exceptions propagate out of paint.
        if (min > max) {
            throw new IllegalArgumentException("Error while bounding dimension " + (dim + 1) + " : min " + min + " must be < to max " + max);
        }

        minBounds[dim] = min;
        maxBounds[dim] = max;
        computeGridLines();
    }

    private void clearScreen(Graphics g) {
        g.setColor(0xffffff);   //background color
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0x0000ff);
    }

    private void autoBound(int dim) {
        // Uses the current data range, so dataMin and dataMax must be set first.
        computeTickSpacing(dim, dataMin[dim], dataMax[dim]);
        if (scales[dim].equalsIgnoreCase("log")) {
            // Log bounds snap to whole decades, so [3, 450] gives [1, 1000].
            setBounds(dim, MathUtils.pow(10.0, Math.floor(MathUtils.log(dataMin[dim]) / MathUtils.log(10.0))), MathUtils.pow(10.0, Math.ceil(MathUtils.log(dataMax[dim]) / MathUtils.log(10.0))));

        } else if (scales[dim].equalsIgnoreCase("lin")) {
            // Linear bounds snap outward to multiples of the spacing. Data [-0.3, 2.7] gives
            // spacing 1 and bounds [-1, 3].
            setBounds(dim, tickSpacing[dim] * Math.floor(dataMin[dim] / tickSpacing[dim]), tickSpacing[dim] * Math.ceil(dataMax[dim] / tickSpacing[dim]));
        }
    }

    private void setDataRange(double[] min, double[] max) {
        // Values are copied, so dataMin never aliases the caller's array. dataMin and dataMax must
        // already hold at least min.length slots.
        for (int j = 0; j < min.length; j++) {
            dataMin[j] = min[j];
            dataMax[j] = max[j];
            autoBound(j);
        }
    }

    private void expandRange(double[] newLim) {
        for (int i = 0; i < minBounds.length; i++) {
            // Bounds only grow here; a smaller new extreme never shrinks the range.
            if (newLim[i] < dataMin[i]) {
                dataMin[i] = newLim[i];
            }
        }
        for (int i = 0; i < maxBounds.length; i++) {
            if (newLim[i] > dataMax[i]) {
                dataMax[i] = newLim[i];
            }
        }
        setDataRange(dataMin, dataMax);
    }

    //Set the axes names
    private void setAxisNames(Graphics g, String[] al) {

        createAxes(g, lineColor, al);
    }


    private void createAxes(Graphics g, int color, String[] alphabet) {
        // One name is required per axis.
        if (alphabet.length != dimensions) {
            throw new IllegalArgumentException("String array of axes names must have " + dimensions + " elements.");
        }
        axisColor = color;

        // The axis labels are rebuilt on every call.
        axes = new AxisLabel[dimensions];
        for (int i = 0; i < dimensions; i++) {
            axes[i] = new AxisLabel(g, this, alphabet[i], axisColor, i);
        }
    }

    private static void drawHelp(BitmapFont bf, Graphics g) {
        // Rows are lineHeight tall: the title is on row 0, row 1 is blank, then one icon per row
        // with its text 4 pixels to the right. An exception, such as a missing icon, silently
        // stops the remaining items.
        try {
            // Affichage de l'icone d'augmentation de la taille du plotList
            g.drawImage(TextInputMIDlet.RP, 0, 2 * BitmapFont.lineHeight, Graphics.TOP | Graphics.LEFT);

            // Affichage de l'icone de diminution de la taille du plotList
            g.drawImage(TextInputMIDlet.RM, 0, 3 * BitmapFont.lineHeight, Graphics.TOP | Graphics.LEFT);

            // Affichage de l'icone de rotation gauche
            g.drawImage(TextInputMIDlet.RL, 0, 4 * BitmapFont.lineHeight, Graphics.TOP | Graphics.LEFT);

            // Affichage de l'icone de rotation droite
            g.drawImage(TextInputMIDlet.RR, 0, 5 * BitmapFont.lineHeight, Graphics.TOP | Graphics.LEFT);

            // Affichage de l'icone de rotation supérieure
            g.drawImage(TextInputMIDlet.RUP, 0, 6 * BitmapFont.lineHeight, Graphics.TOP | Graphics.LEFT);

            // Affichage de l'icone de rotation inferieure
            g.drawImage(TextInputMIDlet.RDOWN, 0, 7 * BitmapFont.lineHeight, Graphics.TOP | Graphics.LEFT);

            bf.drawText(g, "Help", 0, 0);

            bf.drawText(g, "Resize(+)", TextInputMIDlet.RP.getWidth() + 4, 2 * BitmapFont.lineHeight);
            bf.drawText(g, "Resize(-)", TextInputMIDlet.RM.getWidth() + 4, 3 * BitmapFont.lineHeight);
            bf.drawText(g, "Rotate left", TextInputMIDlet.RL.getWidth() + 4, 4 * BitmapFont.lineHeight);
            bf.drawText(g, "Rotate right", TextInputMIDlet.RR.getWidth() + 4, 5 * BitmapFont.lineHeight);
            bf.drawText(g, "Rotate up", TextInputMIDlet.RUP.getWidth() + 4, 6 * BitmapFont.lineHeight);
            bf.drawText(g, "Rotate down", TextInputMIDlet.RDOWN.getWidth() + 4, 7 * BitmapFont.lineHeight);
        } catch (Exception e) {
        }
    }

    private void drawAxisSet(Graphics g) {
        if (!showAxes) {
            return;
        }
        for (int i = 0; i < axes.length; i++) {
            axes[i].draw(this, g);
        }

    }

    // Affichage de l'aide à l'aide d'une police bitmap
    // préalablement chargée à partir d'une ressource
    private static void drawHelpScreen(Graphics g) {
        boolean ok = true;
        BitmapFont bf = null;
        try {
            // The font resource is loaded each time help is painted. If loading fails, a plain
            // "Help" in the device font replaces the screen.
            BitmapFont.load("/Images/mediumeight.bin");
        } catch (IOException e) {
            ok = false;
        }
        bf = BitmapFont.getInstance();
        if (ok) {
            drawHelp(bf, g);
        } else {
            g.setColor(0x0000);
            g.drawString("Help", 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawAxisLabels(Graphics g) {

        for (int i = 0; i < axes.length; i++)
            axes[i].update(g, this);
    }

    /**
     * Capture des touches haut/bas/gauche/droite pour la rotation de la surface 3D,
     * de * et # pour le zoom, et des touches -6/-7 pour l'aide et le retour.
     */
    public final synchronized void keyPressed(int keyCode) {

        switch (keyCode) {
            case Canvas.KEY_STAR:
                if (!helpShown) {
                    // The limit is tested before the step, so zoom can pass a limit by less than
                    // one 0.2 step. Lowering zoom enlarges the drawing, since normalizeCoords
                    // divides by it.
                    if (zoom <= minZoom) {
                        break;
                    }
                    zoom = zoom - 0.2;
                    //After changing one of the values, we redraw the graph
                    repaint();
                }
                break;
            case Canvas.KEY_POUND:
                if (!helpShown) {
                    if (zoom >= maxZoom) {
                        break;
                    }
                    zoom = zoom + 0.2;
                    repaint();
                }
                break;
            case -1:
                if (!helpShown) {
                    // Each press turns by π/16, so 32 presses make a full turn. azimuth and
                    // elevation are static and keep their values for any later canvas.
                    elevation -= Math.PI / 16;
                    //After changing one of the values, we redraw the graph
                    repaint();
                }
                break;
            case -2:
                if (!helpShown) {
                    elevation += Math.PI / 16;
                    //After changing one of the values, we redraw the graph
                    repaint();
                }
                break;
            case -3:
                if (!helpShown) {
                    azimuth += Math.PI / 16;
                    //After changing one of the values, we redraw the graph
                    repaint();
                }
                break;
            case -4:
                if (!helpShown) {
                    azimuth -= Math.PI / 16;
                    //After changing one of the values, we redraw the graph
                    repaint();
                }
                break;
            case -6:
                // -6 only opens help. -7 closes help, or when help is not shown, hands control to
                // midlet.mainCanvas.
                if (helpShown) {
                    return;
                }
                helpShown = true;
                repaint();
                break;
            case -7:
                if (helpShown) {
                    helpShown = false;
                    repaint();
                } else {
                    midlet.mainCanvas.show();
                }
                break;
            default:
        }
    }

    private void drawHelpMode(Graphics g) {
        clearScreen(g);
        drawButtons(g);
        drawHelpScreen(g);
    }
    /**
     * midlet principal.
     */
    public TextInputMIDlet midlet;

    /**
     * Variable d'état interne indiquant si le tracé est en cours de calcul. Si c'est le cas, rien n'est dessiné.
     */
    public boolean busy = false;

    /**
     * Le rapport d'échelle
     */
    public double zoom = 1.2;

    public double maxZoom = 1.4;

    public double minZoom = 0.8;
    /**
     * Échelles par défaut des trois axes, appliquées aux bornes de la surface calculée.
     */
    public String[] defaultScales = new String[]{"lin", "lin", "lin"};

    // axes
    public boolean showAxes = true;
    public static int lineColor = 0x0000FF;
    // Cooordinates of the 3D grid
    // (includes origin and the three axes)
    public double[][] gridData;
    public AxisLabel[] axes;
    public int dimensions = 3; // 3 dimensions assumed
    public String[] scales;
    public double[] tickSpacing;
    public double[] minBounds;
    public double[] maxBounds;
    public double[] dataMin;
    public double[] dataMax;
    public int axisColor;

    // For 3D to 2D conversion
    public double[] offsets;
    public int[] offset2D;
    public static double azimuth = Math.PI / 4;
    public static double elevation = Math.PI / 4;
    public int[][] screenPoints;
    public int index;

    // l'aide est-elle affichée
    public boolean helpShown = false;

    /**
     * Field initializers run top to bottom, so this must stay above xValues and yValues, which get
     * gridSize + 1 slots (21 by default). computeSurface always writes indices 0 to 5 and fills up
     * to index gridSize, so gridSize must be at least 5 and must not grow without reallocating
     * those arrays.
     */
    public int gridSize = 20;
    // la matrice des valeurs de la grille, rangees indicees par y et ordonnees indicees par x
    public double xValues[] = new double[gridSize + 1], yValues[] = new double[gridSize + 1], zValues[][] = new double[20][20];

    // la marge retranchée de chaque côté du canvas
    // valeur par defaut 15%
    public static double defaultMargin = 0.15;

    // affichage de la grille et de la surface
    public boolean showGrid = true;
    public boolean showSurface = true;

    public static int defaultMode = 2;

    // Dimensions du conteneur
    public static int[] canvasSize = new int[2];
    public double margin = defaultMargin;
    // La couleur de la surface
    public int surfaceColor = 0xff0000;

    // nombre de pas courants
    public int stage = 1;
    //Matrice des points a afficher
    private double[][] plotPoints;
    public int gridColor = 0xeeddff;

    // dernier résultat de l'évaluation de l'expression
    public static double result = 0;
}
