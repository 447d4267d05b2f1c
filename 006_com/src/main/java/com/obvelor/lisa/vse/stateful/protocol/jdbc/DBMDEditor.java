/*
 * Edits a map of database metadata values in two tables and hands back the edited map. The
 * constructor splits the incoming map: entries whose keys start with "supportsConvert." go to the
 * conversion grid, and all others go to the properties list. Each table model keeps its own
 * LinkedHashMap. Cell edits pass through normalize, which turns text into Boolean or Integer where
 * it can. A blank edit deletes the key, and getDataObject joins the two maps into a fresh one.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.Header;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.Row;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

final class DBMDEditor extends DatumEditor {

    /**
     * Each entry is a one-letter type code, a colon, then the property key, such as
     * "b:supportsUnion". The code is read with charAt(0) or substring(0, 1), and the key with
     * substring(2). The array order sets the row order of the properties table.
     */
    @NonNls
    private static final String[] PROPERTY_CONTROL = new String[]{
            "b:allProceduresAreCallable",
            "b:allTablesAreSelectable",
            "b:nullsAreSortedHigh",
            "b:nullsAreSortedLow",
            "b:nullsAreSortedAtStart",
            "b:nullsAreSortedAtEnd",
            "s:DatabaseProductName",
            "s:DatabaseProductVersion",
            "s:DriverName",
            "s:DriverVersion",
            "i:DriverMajorVersion",
            "i:DriverMinorVersion",
            "b:usesLocalFiles",
            "b:usesLocalFilePerTable",
            "b:supportsMixedCaseIdentifiers",
            "b:storesUpperCaseIdentifiers",
            "b:storesLowerCaseIdentifiers",
            "b:storesMixedCaseIdentifiers",
            "b:supportsMixedCaseQuotedIdentifiers",
            "b:storesUpperCaseQuotedIdentifiers",
            "b:storesLowerCaseQuotedIdentifiers",
            "b:storesMixedCaseQuotedIdentifiers",
            "s:IdentifierQuoteString",
            "s:SQLKeywords",
            "s:NumericFunctions",
            "s:StringFunctions",
            "s:SystemFunctions",
            "s:TimeDateFunctions",
            "s:SearchStringEscape",
            "s:ExtraNameCharacters",
            "b:supportsAlterTableWithAddColumn",
            "b:supportsAlterTableWithDropColumn",
            "b:supportsColumnAliasing",
            "b:nullPlusNonNullIsNull",
            "b:supportsConvert",
            "b:supportsTableCorrelationNames",
            "b:supportsDifferentTableCorrelationNames",
            "b:supportsExpressionsInOrderBy",
            "b:supportsOrderByUnrelated",
            "b:supportsGroupBy",
            "b:supportsGroupByUnrelated",
            "b:supportsGroupByBeyondSelect",
            "b:supportsLikeEscapeClause",
            "b:supportsMultipleResultSets",
            "b:supportsMultipleTransactions",
            "b:supportsNonNullableColumns",
            "b:supportsMinimumSQLGrammar",
            "b:supportsCoreSQLGrammar",
            "b:supportsExtendedSQLGrammar",
            "b:supportsANSI92EntryLevelSQL",
            "b:supportsANSI92IntermediateSQL",
            "b:supportsANSI92FullSQL",
            "b:supportsIntegrityEnhancementFacility",
            "b:supportsOuterJoins",
            "b:supportsFullOuterJoins",
            "b:supportsLimitedOuterJoins",
            "s:SchemaTerm",
            "s:ProcedureTerm",
            "s:CatalogTerm",
            "b:isCatalogAtStart",
            "s:CatalogSeparator",
            "b:supportsSchemasInDataManipulation",
            "b:supportsSchemasInProcedureCalls",
            "b:supportsSchemasInTableDefinitions",
            "b:supportsSchemasInIndexDefinitions",
            "b:supportsSchemasInPrivilegeDefinitions",
            "b:supportsCatalogsInDataManipulation",
            "b:supportsCatalogsInProcedureCalls",
            "b:supportsCatalogsInTableDefinitions",
            "b:supportsCatalogsInIndexDefinitions",
            "b:supportsCatalogsInPrivilegeDefinitions",
            "b:supportsPositionedDelete",
            "b:supportsPositionedUpdate",
            "b:supportsSelectForUpdate",
            "b:supportsStoredProcedures",
            "b:supportsSubqueriesInComparisons",
            "b:supportsSubqueriesInExists",
            "b:supportsSubqueriesInIns",
            "b:supportsSubqueriesInQuantifieds",
            "b:supportsCorrelatedSubqueries",
            "b:supportsUnion",
            "b:supportsUnionAll",
            "b:supportsOpenCursorsAcrossCommit",
            "b:supportsOpenCursorsAcrossRollback",
            "b:supportsOpenStatementsAcrossCommit",
            "b:supportsOpenStatementsAcrossRollback",
            "i:MaxBinaryLiteralLength",
            "i:MaxCharLiteralLength",
            "i:MaxColumnNameLength",
            "i:MaxColumnsInGroupBy",
            "i:MaxColumnsInIndex",
            "i:MaxColumnsInOrderBy",
            "i:MaxColumnsInSelect",
            "i:MaxColumnsInTable",
            "i:MaxConnections",
            "i:MaxCursorNameLength",
            "i:MaxIndexLength",
            "i:MaxSchemaNameLength",
            "i:MaxProcedureNameLength",
            "i:MaxCatalogNameLength",
            "i:MaxRowSize",
            "b:doesMaxRowSizeIncludeBlobs",
            "i:MaxStatementLength",
            "i:MaxStatements",
            "i:MaxTableNameLength",
            "i:MaxTablesInSelect",
            "i:MaxUserNameLength",
            "i:DefaultTransactionIsolation",
            "b:supportsTransactions",
            "b:supportsDataDefinitionAndDataManipulationTransactions",
            "b:supportsDataManipulationTransactionsOnly",
            "b:dataDefinitionCausesTransactionCommit",
            "b:dataDefinitionIgnoredInTransactions",
            "b:supportsBatchUpdates",
            "b:supportsSavepoints",
            "b:supportsNamedParameters",
            "b:supportsMultipleOpenResults",
            "b:supportsGetGeneratedKeys",
            "i:ResultSetHoldability",
            "i:DatabaseMajorVersion",
            "i:DatabaseMinorVersion",
            "i:JDBCMajorVersion",
            "i:JDBCMinorVersion",
            "i:SQLStateType",
            "b:locatorsUpdateCopy",
            "b:supportsStatementPooling",
            "b:isReadOnly",

            "b:supportsTransactionIsolationLevel.NONE",
            "b:supportsTransactionIsolationLevel.READ_COMMITTED",
            "b:supportsTransactionIsolationLevel.READ_UNCOMMITTED",
            "b:supportsTransactionIsolationLevel.REPEATABLE_READ",
            "b:supportsTransactionIsolationLevel.SERIALIZABLE",

            "b:supportsResultSetType.TYPE_FORWARD_ONLY",
            "b:supportsResultSetType.TYPE_SCROLL_INSENSITIVE",
            "b:supportsResultSetType.TYPE_SCROLL_SENSITIVE",

            "b:supportsResultSetConcurrency.TYPE_FORWARD_ONLY.CONCUR_READ_ONLY",
            "b:supportsResultSetConcurrency.TYPE_FORWARD_ONLY.CONCUR_UPDATABLE",
            "b:supportsResultSetConcurrency.TYPE_SCROLL_INSENSITIVE.CONCUR_READ_ONLY",
            "b:supportsResultSetConcurrency.TYPE_SCROLL_INSENSITIVE.CONCUR_UPDATABLE",
            "b:supportsResultSetConcurrency.TYPE_SCROLL_SENSITIVE.CONCUR_READ_ONLY",
            "b:supportsResultSetConcurrency.TYPE_SCROLL_SENSITIVE.CONCUR_UPDATABLE",

            "b:ownUpdatesAreVisible.TYPE_FORWARD_ONLY",
            "b:ownUpdatesAreVisible.TYPE_SCROLL_INSENSITIVE",
            "b:ownUpdatesAreVisible.TYPE_SCROLL_SENSITIVE",
            "b:ownDeletesAreVisible.TYPE_FORWARD_ONLY",
            "b:ownDeletesAreVisible.TYPE_SCROLL_INSENSITIVE",
            "b:ownDeletesAreVisible.TYPE_SCROLL_SENSITIVE",
            "b:ownInsertsAreVisible.TYPE_FORWARD_ONLY",
            "b:ownInsertsAreVisible.TYPE_SCROLL_INSENSITIVE",
            "b:ownInsertsAreVisible.TYPE_SCROLL_SENSITIVE",

            "b:othersUpdatesAreVisible.TYPE_FORWARD_ONLY",
            "b:othersUpdatesAreVisible.TYPE_SCROLL_INSENSITIVE",
            "b:othersUpdatesAreVisible.TYPE_SCROLL_SENSITIVE",
            "b:othersDeletesAreVisible.TYPE_FORWARD_ONLY",
            "b:othersDeletesAreVisible.TYPE_SCROLL_INSENSITIVE",
            "b:othersDeletesAreVisible.TYPE_SCROLL_SENSITIVE",
            "b:othersInsertsAreVisible.TYPE_FORWARD_ONLY",
            "b:othersInsertsAreVisible.TYPE_SCROLL_INSENSITIVE",
            "b:othersInsertsAreVisible.TYPE_SCROLL_SENSITIVE",

            "b:updatesAreDetected.TYPE_FORWARD_ONLY",
            "b:updatesAreDetected.TYPE_SCROLL_INSENSITIVE",
            "b:updatesAreDetected.TYPE_SCROLL_SENSITIVE",
            "b:deletesAreDetected.TYPE_FORWARD_ONLY",
            "b:deletesAreDetected.TYPE_SCROLL_INSENSITIVE",
            "b:deletesAreDetected.TYPE_SCROLL_SENSITIVE",
            "b:insertsAreDetected.TYPE_FORWARD_ONLY",
            "b:insertsAreDetected.TYPE_SCROLL_INSENSITIVE",
            "b:insertsAreDetected.TYPE_SCROLL_SENSITIVE",

            "b:supportsResultSetHoldability.HOLD_CURSORS_OVER_COMMIT",
            "b:supportsResultSetHoldability.CLOSE_CURSORS_AT_COMMIT"
    };
    /**
     * Maps a type code to the label shown in the properties table's type column; codes missing
     * from this map would show a null type.
     */
    private final static Map<String, String> TYPES = new HashMap<String, String>();

    static {
        TYPES.put("b", "boolean");
        TYPES.put("i", "int");
        TYPES.put("s", "String");
    }

    /**
     * The two models own the edited values; the tables only display and edit them through the
     * models.
     */
    private PropertiesModel propertiesModel;
    private Table propertiesTable;
    private ConversionModel conversionModel;
    private Table conversionTable;

    /**
     * A null dbInfo is accepted; both models then start empty, and every value cell shows null.
     */
    DBMDEditor(Map<String, Object> dbInfo) {
        super();
        propertiesModel = new PropertiesModel(dbInfo);
        propertiesTable = new Table(propertiesModel);
        conversionModel = new ConversionModel(dbInfo);
        conversionTable = new Table(conversionModel);

        final JScrollPane p = new JScrollPane(propertiesTable);
        final JScrollPane c = new JScrollPane(conversionTable);

        // The tables are sized after they are wrapped in scroll panes and before they are added to
        // this panel.
        propertiesTable.autoResize();
        conversionTable.autoResize();

        // The constraint strings give each component a name so later ones can refer to it; each
        // table is placed by its header's bottom edge (ph.by, ch.by) plus 4.
        add(new Header(ModuleLegacy.resources.get("vse.jdbc.dbmd.editor.basic")), "name = 'ph'; place: rx = parent.rx");
        add(p, "name = 'p'; y = ph.by + 4");
        add(new Header(ModuleLegacy.resources.get("vse.jdbc.dbmd.editor.conversion")), "name = 'ch'; y = p.by + 4; place: rx = parent.rx");
        add(c, "name = 'c'; y = ch.by + 4");
    }

    /**
     * The two maps can't share a key, because the split uses the "supportsConvert." prefix, so
     * putAll never overwrites. Property entries come first. Keys that came in but have no row in
     * PROPERTY_CONTROL stay in the properties map and are returned unchanged.
     */
    Object getDataObject() {
        Map<String, Object> l = new LinkedHashMap<String, Object>();
        l.putAll(propertiesModel.getDbInfo());
        l.putAll(conversionModel.getDbInfo());
        return l;
    }

    /**
     * Returns null for a null or all-blank value, which the callers treat as "remove this key".
     * Otherwise it returns the parsed value, or the original object when parsing does not apply or
     * fails.
     */
    private static Object normalize(Object value, char prefix) {
        String s = (value == null ? null : value.toString());
        if (s != null) {
            // Only this blank test trims; the parsing below uses the untrimmed text, so " true "
            // or " 12 " stays a String instead of becoming Boolean or Integer.
            int len = s.trim().length();
            if (len == 0) {
                s = null;
                value = null;
            }
        }
        if (s != null) {
            // Any text other than true or false, in any case, is kept as typed; for example "yes"
            // is stored as the String "yes".
            if (prefix == 'b') {
                if (s.equalsIgnoreCase("true")) {
                    value = Boolean.TRUE;
                } else if (s.equalsIgnoreCase("false")) {
                    value = Boolean.FALSE;
                }
            } else if (prefix == 'i') {
                // Integer parsing accepts an optional sign and digits only; "12" becomes 12, while
                // "12.5" throws and the original value is kept.
                try {
                    value = new Integer(s);
                } catch (NumberFormatException nfe) {
                    // NOOP
                }
            }
        }
        // For the 's' code, and for any code other than 'b' or 'i', the value comes back as given
        // once the blank test has passed.
        return value;
    }

    /**
     * Shows one row per PROPERTY_CONTROL entry with three columns: key, type label and value. Only
     * the value column can be edited.
     */
    private final class PropertiesModel extends AbstractTableModel {

        private Map<String, Object> values = new LinkedHashMap<String, Object>();

        /**
         * Copies the entries instead of keeping dbInfo, so edits never reach the caller's map
         * until getDataObject is called.
         */
        PropertiesModel(final Map<String, Object> dbInfo) {
            if (dbInfo != null) {
                for (final Map.Entry<String, Object> e : dbInfo.entrySet()) {
                    // This is the opposite test to ConversionModel's constructor, so each incoming
                    // entry lands in exactly one of the two models.
                    if (!e.getKey().toString().startsWith("supportsConvert.")) {
                        values.put(e.getKey(), e.getValue());
                    }
                }
            }
        }

        /**
         * Returns the live map, not a copy; getDataObject copies its contents into a new map.
         */
        Map<String, Object> getDbInfo() {
            return values;
        }

        /**
         * The row count is fixed by PROPERTY_CONTROL and not by the size of the map, so keys in
         * the map without a row are never shown.
         */
        public int getRowCount() {
            return PROPERTY_CONTROL.length;
        }

        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        public String getColumnName(int columnIndex) {
            return COLUMN_NAMES[columnIndex];
        }

        public Class getColumnClass(int columnIndex) {
            // The value column is typed Object because it may hold Boolean, Integer or String
            // values; the key and type columns hold only strings.
            return (columnIndex == 2 ? Object.class : String.class);
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    // Strips the two-character code prefix, so "i:MaxRowSize" shows as
                    // "MaxRowSize".
                    return PROPERTY_CONTROL[rowIndex].substring(2);
                case 1:
                    // The code is looked up in TYPES; for example "s:SchemaTerm" gives "String".
                    return TYPES.get(PROPERTY_CONTROL[rowIndex].substring(0, 1));
                case 2:
                    // Returns null when the map has no entry for the key, leaving the cell empty.
                    return values.get(PROPERTY_CONTROL[rowIndex].substring(2));
            }
            return null;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return (columnIndex == 2);
        }

        /**
         * The row alone fixes both the key and the parse rule; columnIndex matters only for the
         * repaint notice, because only column 2 is editable.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            String key = PROPERTY_CONTROL[rowIndex].substring(2);
            char prefix = PROPERTY_CONTROL[rowIndex].charAt(0);
            Object value = normalize(aValue, prefix);
            // Removing the key, instead of storing null, keeps cleared cells out of the map that
            // getDataObject returns.
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    /**
     * Shows a square grid of conversion flags: rows are the source SQL type names and columns 1
     * onward are the target names. Column 0 repeats the row's type name as a label.
     */
    private final class ConversionModel extends AbstractTableModel {

        private Map<String, Object> values = new LinkedHashMap<String, Object>();

        /**
         * Keeps only "supportsConvert." entries, under their full keys, because getValueAt and
         * setValueAt build the full key for each cell.
         */
        ConversionModel(final Map<String, Object> dbInfo) {
            if (dbInfo != null) {
                for (final Map.Entry<String, Object> e : dbInfo.entrySet()) {
                    if (e.getKey().toString().startsWith("supportsConvert.")) {
                        values.put(e.getKey(), e.getValue());
                    }
                }
            }
        }

        Map<String, Object> getDbInfo() {
            return values;
        }

        public int getRowCount() {
            // The grid size comes from Row.SQL_TYPE_NAMES, so it follows the length of that array.
            return Row.SQL_TYPE_NAMES.length;
        }

        public int getColumnCount() {
            // The extra column is the label column at index 0, which is why cell lookups use
            // SQL_TYPE_NAMES[columnIndex - 1].
            return Row.SQL_TYPE_NAMES.length + 1;
        }

        public String getColumnName(int columnIndex) {
            // Only the label column's header comes from the resource bundle; every other header is
            // a target type name.
            return (columnIndex == 0 ? ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.DBMDEditor.ConversionModel.str.0") : Row.SQL_TYPE_NAMES[columnIndex - 1]);
        }

        public Class getColumnClass(int columnIndex) {
            return (columnIndex == 0 ? String.class : Object.class);
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) return Row.SQL_TYPE_NAMES[rowIndex];
            // For row r and column c, the key is "supportsConvert." + SQL_TYPE_NAMES[r] + " --> "
            // + SQL_TYPE_NAMES[c - 1]. The incoming keys must match this form exactly, spaces
            // included, or their values never appear in the grid.
            String key = "supportsConvert." + Row.SQL_TYPE_NAMES[rowIndex] + " --> " + Row.SQL_TYPE_NAMES[columnIndex - 1] + "";
            return values.get(key);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return (columnIndex > 0);
        }

        /**
         * Builds the key the same way getValueAt does, so an edited cell reads back its new value.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            String key = "supportsConvert." + Row.SQL_TYPE_NAMES[rowIndex] + " --> " + Row.SQL_TYPE_NAMES[columnIndex - 1] + "";
            // Every conversion cell is parsed as a boolean; text that is not true or false is kept
            // as typed, and a blank cell removes the key.
            Object value = normalize(aValue, 'b');
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    /**
     * Headers for the three columns of PropertiesModel, in the order key, type, value.
     */
    private final static String[] COLUMN_NAMES;

    static {
        // This static block runs after the earlier static fields are set, and before any model can
        // be built, so getColumnName never sees a null array.
        COLUMN_NAMES = new String[]{ModuleLegacy.resources.get("vse.jdbc.dbmd.editor.property"), ModuleLegacy.resources.get("vse.jdbc.dbmd.editor.type"), ModuleLegacy.resources.get("vse.jdbc.dbmd.editor.value")};
    }
}
