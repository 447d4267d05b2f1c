/*
 * Assembles a live time-series chart from a title label, a ValueAxis, a TimeAxis and a Graph, all
 * built around one DataModel whose sample capacity equals the seconds on the time axis. Callers
 * push one value per series with add(), and each add or clear calls mark() on the time axis, then
 * revalidates and repaints. Layout is done by hand: the title on top, the value axis at the left,
 * the graph beside it and the time axis below the graph. In mini mode the axes are not added and
 * the graph is placed at the origin. Tooltips, mouse listeners and enabled state go to the graph,
 * and the cursor goes to both the panel and the graph.
 */
package com.obvelor.lisa.remote.devconsole.graph;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class RollingTimeGraph extends JPanel {

    final static Font FONT = new Font("Dialog", Font.PLAIN, 10);

    private DataModel model;
    private JLabel title;
    private TimeAxis timeAxis;
    private ValueAxis valueAxis;
    private Graph graph;
    private boolean mini;

    /**
     * Creates a rolling time graph to track data changes over time.
     * 
     * @param title The graph title text, or null if no title is to be shown.
     * @param seconds Number of seconds on the graph's time x-axis, also the number of samples kept per line.
     * @param divisions Number of divisions of the value axis.
     * @param lineCount Number of data lines to graph.
     */
    public RollingTimeGraph(String title, int seconds, int divisions, int lineCount) {
        this(title, seconds, divisions, lineCount, false);
    }

    /**
     * title may be null; the label is still created and measured in layout but not added, and
     * lineCount beyond the four DataLine colors fails while the model builds its lines.
     */
    public RollingTimeGraph(String title, int seconds, int divisions, int lineCount, boolean mini) {
        model = new DataModel(lineCount, seconds);
        this.title = new JLabel(title, SwingConstants.CENTER);
        timeAxis = new TimeAxis(seconds);
        valueAxis = new ValueAxis(model, divisions);
        graph = new Graph(model, timeAxis, valueAxis, mini);
        this.mini = mini;

        this.title.setFont(FONT);

        // No line has legend text yet, so this sets a null tooltip until setLegendText is called.
        graph.setToolTipText(model.getLegendText());

        if (title != null) {
            add(this.title);
        }

        if (!mini) {
            add(valueAxis);
            add(timeAxis);
        }
        add(graph);
    }

    public void setLegendText(int index, String text) {
        model.setLegendText(index, text);
        // Rebuilds the tooltip from all legends, replacing any text set earlier through
        // setToolTipText.
        graph.setToolTipText(model.getLegendText());
    }

    /**
     * Takes one value per series in line order; this varargs add does not clash with the inherited
     * add(Component), because the overload is chosen by argument type.
     */
    public void add(long... data) {
        model.add(data);
        modelUpdated();
    }

    public void clear() {
        model.clear();
        modelUpdated();
    }

    /**
     * Shared by add and clear, so both refresh the time axis and the display the same way.
     */
    private void modelUpdated() {
        timeAxis.mark();

        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Insets insets = getInsets();
        Dimension titlePref = title.getPreferredSize();
        Dimension timePref = timeAxis.getPreferredSize();
        Dimension valuePref = valueAxis.getPreferredSize();
        int tew = timeAxis.getExtraSpace();
        int veh = valueAxis.getExtraSpace();
        // The left column is the larger of the value axis width and the time axis extra space,
        // followed by the time axis width and the extra space again; a 40-pixel value axis, extra
        // space 10 and a 300-pixel time axis give 350.
        int w1 = Math.max(valuePref.width, tew) + timePref.width + tew;
        int w = Math.max(titlePref.width, w1);
        // Stacks the title with its 4-pixel gap (or the value axis extra space, if that is
        // larger), the value axis, and the time axis.
        int h = Math.max(titlePref.height + 4, veh) + valuePref.height + timePref.height;
        w += insets.left + insets.right;
        h += insets.top + insets.bottom;
        return new Dimension(w, h);
    }

    @Override
    public void doLayout() {
        Insets insets = getInsets();
        Dimension titlePref = title.getPreferredSize();
        Dimension timePref = timeAxis.getPreferredSize();
        Dimension valuePref = valueAxis.getPreferredSize();
        int tew = timeAxis.getExtraSpace();
        // The left column width is computed as in getPreferredSize, so the graph starts where that
        // width reserved room.
        int vew = Math.max(valuePref.width, tew);

        int x = insets.left;
        int y = insets.top;
        int w = getWidth() - insets.left - insets.right;

        title.setBounds(x, y, w, titlePref.height);
        // A 4-pixel gap under the title, matching the preferred height.
        y += titlePref.height + 4;

        // The value axis is given width vew; the graph starts at that same offset.
        valueAxis.setBounds(x, y, vew, valuePref.height);
        x += vew;
        if (!mini) {
            // The graph takes the time axis preferred width and the value axis preferred height,
            // so it does not stretch with the panel.
            graph.setBounds(x, y, timePref.width, valuePref.height);
        }
        else {
            graph.setBounds(0, 0, timePref.width, valuePref.height);
        }

        y += valuePref.height;

        // The time axis sits directly below the graph, starting at the same x.
        timeAxis.setBounds(x, y, timePref.width, timePref.height);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        graph.setEnabled(enabled);
        // Graph fills with its background color, so a disabled graph shows light gray.
        graph.setBackground(enabled ? Color.black : Color.lightGray);
    }

    @Override
    public void setToolTipText(String text) {
        graph.setToolTipText(text);
    }

    @Override
    public void setCursor(Cursor c) {
        super.setCursor(c);
        graph.setCursor(c);
    }

    @Override
    public void addMouseListener(MouseListener l) {
        // Only the graph gets the listener, and the panel itself never registers it.
        graph.addMouseListener(l);
    }

}
