/*
 * Holds the fixed set of DataLine series behind one graph and supplies the values drawing needs:
 * the combined minimum and maximum, a rounded-up ceiling for the value scale, and an HTML legend
 * for the tooltip. add() pushes one sample into each series by position, and clear() empties all
 * of them; the series count is set at construction.
 */
package com.obvelor.lisa.remote.devconsole.graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

final public class DataModel {

    private List<DataLine> lines = new ArrayList<DataLine>();

    DataModel(int lineCount, int dataCount) {
        for (int index = 0; index < lineCount; ++index) {
            DataLine line = new DataLine(index, dataCount);
            lines.add(line);
        }
    }

    /**
     * Builds one table row, with a colored swatch cell and the text, for each line that has legend
     * text; it returns null when no line has any, and a null tooltip text turns the tooltip off.
     */
    String getLegendText() {
        StringBuilder builder = new StringBuilder();
        for (DataLine line : lines) {
            String text = line.getLegendText();
            if (null != text) {
                builder.append("<tr><td bgcolor=\"");
                builder.append(toHTMLString(line.getColor()));
                builder.append("\">&nbsp;&nbsp;&nbsp;</td><td>");
                builder.append(text).append("</td></tr>");
            }
        }
        if (builder.length() > 0) {
            builder.insert(0, "<html><body><table>");
            builder.append("</table></body></html>");
        }
        return 0 == builder.length() ? null : builder.toString();
    }

    void setLegendText(int index, String text) {
        lines.get(index).setLegendText(text);
    }

    /**
     * data[i] goes to line i; more values than lines throws IndexOutOfBoundsException, and lines
     * beyond data.length receive no sample this round.
     */
    void add(long... data) {
        for (int loop = 0; loop < data.length; ++loop) {
            lines.get(loop).add(data[loop]);
        }
    }

    List<DataLine> getLines() {
        return lines;
    }

    long getMinValue() {
        long min = 0;
        for (DataLine line : lines) {
            min = Math.min(line.getMinValue(), min);
        }
        return min;
    }

    long getMaxValue() {
        long max = 0;
        for (DataLine line : lines) {
            max = Math.max(line.getMaxValue(), max);
        }
        return max;
    }

    /**
     * Raises the leading digit by one and keeps the digit count: 437 gives 500, 400 gives 500, 950
     * gives 1000, and 7 gives 8, while a maximum below 1 gives 0.
     */
    long getMaxRoundedUp() {
        long value = getMaxValue();
        if (value < 1) {
            return 0;
        }
        String text = Long.toString(value);
        StringBuilder builder = new StringBuilder();
        char ch = text.charAt(0);
        int zeros = text.length() - 1;
        if ('9' == ch) {
            builder.append("10");
        }
        else {
            builder.append(++ch);
        }
        for (int loop = 0; loop < zeros; ++loop) {
            builder.append('0');
        }
        return Long.parseLong(builder.toString());
    }

    void clear() {
        for (DataLine line : lines) {
            line.clear();
        }
    }

    /**
     * Alpha is dropped, so Color(64, 226, 162, 128) gives "#40E2A2".
     */
    public static String toHTMLString(Color color) {
        return "#" + toHex(color.getRed(), 2) + toHex(color.getGreen(), 2) + toHex(color.getBlue(), 2);
    }

    /**
     * Left-pads with zeros up to digits and upper-cases the result: 10 with 2 digits gives "0A",
     * and longer text is kept whole.
     */
    public static String toHex(int number, int digits) {
        String text = Integer.toHexString(number);
        if (text.length() < digits) {
            StringBuilder builder = new StringBuilder(digits);
            int needed = digits - text.length();
            for (int loop = 0; loop < needed; ++loop) {
                builder.append('0');
            }
            builder.append(text);
            text = builder.toString();
        }
        return text.toUpperCase();
    }

}
