// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class TabularData {

    private final String[] columnNames;
    private final Object[][] data;

    public TabularData(String[] columnNames, Object[][] data) {
        this.columnNames = columnNames;
        this.data = data;
    }

    public String[] getColumnNames() {
        return columnNames.clone();
    }

    public Object[][] getAllData() {
        return data.clone();
    }
}
