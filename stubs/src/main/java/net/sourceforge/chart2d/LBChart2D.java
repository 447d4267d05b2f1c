/*
 * Stand-in for net.sourceforge.chart2d.LBChart2D (the Chart2D charting library, not served by any registry).
 * A labels-bottom chart as a Swing component: title, legend, a value axis scaled to the data, the
 * category labels along the bottom, and each data set drawn as bars and/or a (filled) line.
 */
package net.sourceforge.chart2d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class LBChart2D extends JComponent {
    private static final long serialVersionUID = 1L;

    private Object2DProperties object2DProps = new Object2DProperties();
    private LegendProperties legendProps = new LegendProperties();
    private GraphChart2DProperties graphChart2DProps = new GraphChart2DProperties();
    private final List<GraphProperties> graphProps = new ArrayList<GraphProperties>();
    private final List<Dataset> datasets = new ArrayList<Dataset>();
    private final List<MultiColorsProperties> colors = new ArrayList<MultiColorsProperties>();

    public LBChart2D() {
        setPreferredSize(new Dimension(400, 200));
        setBackground(Color.WHITE);
        setOpaque(true);
    }

    public void setObject2DProperties(Object2DProperties props) {
        this.object2DProps = props;
    }

    public void setChart2DProperties(Chart2DProperties props) {
        repaint();
    }

    public void setLegendProperties(LegendProperties props) {
        this.legendProps = props;
    }

    public void setGraphChart2DProperties(GraphChart2DProperties props) {
        this.graphChart2DProps = props;
    }

    public void addGraphProperties(GraphProperties props) {
        graphProps.add(props);
    }

    public void addDataset(Dataset dataset) {
        datasets.add(dataset);
    }

    public void addMultiColorsProperties(MultiColorsProperties props) {
        colors.add(props);
    }

    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();
            g.setColor(getBackground());
            g.fillRect(0, 0, w, h);
            FontMetrics fm = g.getFontMetrics();
            int lh = fm.getHeight();
            int border = Math.max(0, object2DProps.borderThickness);
            if (border > 0) {
                g.setColor(Color.GRAY);
                g.setStroke(new BasicStroke(border));
                g.drawRect(border / 2, border / 2, w - border, h - border);
            }
            int top = border + 4;
            g.setColor(Color.BLACK);
            if (object2DProps.titleText != null) {
                g.drawString(object2DProps.titleText, (w - fm.stringWidth(object2DProps.titleText)) / 2, top + fm.getAscent());
                top += lh + 4;
            }

            // legend on the right
            String[] legend = legendProps.labelsTexts;
            int legendW = 0;
            for (String s : legend) {
                legendW = Math.max(legendW, fm.stringWidth(s) + lh + 4);
            }
            int right = w - border - 6 - (legendW > 0 ? legendW + 8 : 0);
            for (int i = 0; i < legend.length; i++) {
                int y = top + i * (lh + 2);
                g.setColor(colorOf(i));
                g.fillRect(right + 8, y + 2, lh - 4, lh - 4);
                g.setColor(Color.BLACK);
                g.drawString(legend[i], right + 8 + lh, y + fm.getAscent());
            }

            float max = 0f;
            for (Dataset d : datasets) {
                for (int s = 0; s < d.getNumSets(); s++) {
                    for (int c = 0; c < d.getNumCats(); c++) {
                        max = Math.max(max, d.get(s, c, 0));
                    }
                }
            }
            float scaleMax = niceCeiling(max);
            String maxLabel = format(scaleMax);
            int left = border + 6 + fm.stringWidth(maxLabel) + 4;
            int bottom = h - border - 6 - lh - 4;
            int plotH = bottom - top;
            int plotW = right - left;
            if (plotH <= 4 || plotW <= 4) {
                return;
            }

            // value axis with five steps
            g.setColor(Color.LIGHT_GRAY);
            for (int i = 0; i <= 4; i++) {
                int y = bottom - plotH * i / 4;
                g.drawLine(left, y, right, y);
                String s = format(scaleMax * i / 4);
                g.setColor(Color.BLACK);
                g.drawString(s, left - 4 - fm.stringWidth(s), y + fm.getAscent() / 2);
                g.setColor(Color.LIGHT_GRAY);
            }
            g.setColor(Color.BLACK);
            g.drawLine(left, top, left, bottom);
            g.drawLine(left, bottom, right, bottom);

            // category labels spread along the bottom
            String[] labels = graphChart2DProps.labelsAxisLabelsTexts;
            for (int i = 0; i < labels.length; i++) {
                int x;
                if (graphChart2DProps.labelsAxisTicksAlignment == GraphChart2DProperties.LABELS_AXIS_TICKS_ALIGNMENT_BETWEEN) {
                    x = labels.length == 1 ? left : left + plotW * i / (labels.length - 1);
                } else {
                    x = left + plotW * (2 * i + 1) / (2 * labels.length);
                }
                g.drawLine(x, bottom, x, bottom + 3);
                g.drawString(labels[i], x - fm.stringWidth(labels[i]) / 2, bottom + 4 + fm.getAscent());
            }

            int setBase = 0;
            for (int di = 0; di < datasets.size(); di++) {
                Dataset d = datasets.get(di);
                GraphProperties gp = di < graphProps.size() ? graphProps.get(di)
                        : graphProps.isEmpty() ? new GraphProperties() : graphProps.get(graphProps.size() - 1);
                int cats = d.getNumCats();
                Composite old = g.getComposite();
                if (gp.componentsAlphaComposite != null) {
                    g.setComposite(gp.componentsAlphaComposite);
                }
                for (int s = 0; s < d.getNumSets(); s++) {
                    Color color = colorOf(setBase + s);
                    int[] xs = new int[cats];
                    int[] ys = new int[cats];
                    for (int c = 0; c < cats; c++) {
                        xs[c] = cats == 1 ? left + plotW / 2 : left + plotW * c / (cats - 1);
                        float v = d.get(s, c, 0);
                        ys[c] = bottom - (int) (scaleMax <= 0 ? 0 : plotH * Math.max(0f, Math.min(v, scaleMax)) / scaleMax);
                    }
                    g.setColor(color);
                    if (gp.barsExistence) {
                        int bw = Math.max(1, plotW / Math.max(1, cats) / Math.max(1, d.getNumSets()));
                        for (int c = 0; c < cats; c++) {
                            g.fillRect(xs[c] - bw / 2 + s * bw / d.getNumSets(), ys[c], Math.max(1, bw - 1), bottom - ys[c]);
                        }
                    }
                    if (gp.linesExistence && cats > 0) {
                        if (gp.linesFillInterior) {
                            Polygon p = new Polygon();
                            p.addPoint(xs[0], bottom);
                            for (int c = 0; c < cats; c++) {
                                p.addPoint(xs[c], ys[c]);
                            }
                            p.addPoint(xs[cats - 1], bottom);
                            g.fillPolygon(p);
                        }
                        g.setStroke(new BasicStroke(Math.max(1, gp.linesThickness)));
                        g.drawPolyline(xs, ys, cats);
                    }
                }
                g.setComposite(old);
                setBase += d.getNumSets();
            }
        } finally {
            g.dispose();
        }
    }

    private Color colorOf(int set) {
        MultiColorsProperties m = colors.isEmpty() ? new MultiColorsProperties() : colors.get(0);
        return m.color(set);
    }

    /** 1, 2 or 5 times a power of ten, at least the value (1 for an all-zero chart). */
    private static float niceCeiling(float v) {
        if (v <= 0f) {
            return 1f;
        }
        double p = Math.pow(10, Math.floor(Math.log10(v)));
        for (double m : new double[] { 1, 2, 5, 10 }) {
            if (m * p >= v) {
                return (float) (m * p);
            }
        }
        return (float) (10 * p);
    }

    private static String format(float v) {
        if (v == Math.rint(v)) {
            return String.valueOf((long) v);
        }
        return String.format("%.2f", v);
    }
}
