package com.obvelor.lisa.stats;

import java.awt.event.MouseEvent;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;

/**
 * Chart panel for the metric charts whose tool tip over a point names the metric and shows its
 * unscaled value, taken from the NoScaleDataSet.
 */
public class XYTTChartPanel extends ChartPanel {

    private List onDisplay;
    private NoScaleDataSet dataSet;

    /**
     * @param onDisplay the MetricStatusInfo of each series, in series order
     */
    public XYTTChartPanel(JFreeChart chart, List onDisplay, NoScaleDataSet dataSet) {
        super(chart);
        this.onDisplay = onDisplay;
        this.dataSet = dataSet;
        setDisplayToolTips(true);
    }

    public String getToolTipText(MouseEvent e) {
        if (getChartRenderingInfo() == null || dataSet == null) {
            return super.getToolTipText(e);
        }
        EntityCollection entities = getChartRenderingInfo().getEntityCollection();
        if (entities == null) {
            return super.getToolTipText(e);
        }
        java.awt.Insets insets = getInsets();
        int x = (int) ((e.getX() - insets.left) / getScaleX());
        int y = (int) ((e.getY() - insets.top) / getScaleY());
        ChartEntity entity = entities.getEntity(x, y);
        if (!(entity instanceof XYItemEntity)) {
            return super.getToolTipText(e);
        }
        XYItemEntity item = (XYItemEntity) entity;
        int series = item.getSeriesIndex();
        Number value = dataSet.getYValue(series, item.getItem(), false);
        String name = null;
        if (onDisplay != null && series >= 0 && series < onDisplay.size()) {
            Object o = onDisplay.get(series);
            name = (o instanceof MetricStatusInfo) ? ((MetricStatusInfo) o).getName() : String.valueOf(o);
        }
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append(name).append(": ");
        }
        sb.append(value == null ? "-" : value.toString());
        return sb.toString();
    }
}
