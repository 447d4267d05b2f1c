/*
 * Stand-in for net.sourceforge.chart2d.Dataset (the Chart2D charting library, not served by any registry).
 * Numbers by data set, category and item (the chart draws item 0 of each category).
 */
package net.sourceforge.chart2d;

public class Dataset {
    private final float[][][] data;

    public Dataset(int sets, int categories, int items) {
        data = new float[sets][categories][items];
    }

    public int getNumSets() {
        return data.length;
    }

    public int getNumCats() {
        return data.length == 0 ? 0 : data[0].length;
    }

    public synchronized void set(int set, int category, int item, float value) {
        data[set][category][item] = value;
    }

    public synchronized float get(int set, int category, int item) {
        return data[set][category][item];
    }

    /**
     * Moves every category one place lower (the first is dropped) and puts the new values, one per set,
     * in item 0 of the last category.
     */
    public synchronized void doShiftLower(float[] values) {
        for (int s = 0; s < data.length; s++) {
            float[][] cats = data[s];
            if (cats.length == 0) {
                continue;
            }
            float[] first = cats[0];
            System.arraycopy(cats, 1, cats, 0, cats.length - 1);
            java.util.Arrays.fill(first, 0f);
            cats[cats.length - 1] = first;
            if (values != null && s < values.length && first.length > 0) {
                first[0] = values[s];
            }
        }
    }
}
