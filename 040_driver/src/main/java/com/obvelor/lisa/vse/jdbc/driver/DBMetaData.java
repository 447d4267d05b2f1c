package com.obvelor.lisa.vse.jdbc.driver;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DatabaseMetaData whose answers depend on connection.getState(). In state 3 every answer comes
 * from values held in dbInfo. In state 2 answers come from the real meta data and are also
 * recorded through the driver. In any other state the real meta data is passed through. Scalar
 * answers are keyed by the method name, with the "get" prefix dropped for getters (for example
 * "DriverName"). Answers that take arguments add readable names of those arguments to the key.
 */
public class DBMetaData
implements DatabaseMetaData
{

  private Connection connection;
  private DatabaseMetaData metaData;
  private Map dbInfo;
  private Driver driver;
  private static final String QUERY = "DESCRIBE FROM META-DATA";
  private static final String TYPE = "META-DATA-TYPE";

  /**
   * When no real DatabaseMetaData is passed in, the stored values are loaded at once. Construction
   * then fails with SQLException if the endpoint cannot be reached.
   */
  DBMetaData(Connection conn, DatabaseMetaData metadata, Driver driver)
    throws SQLException
  {
    connection = conn;
    metaData = metadata;
    this.driver = driver;
    // Insertion order is kept so that recorded snapshots list keys in the order they were first
    // seen.
    dbInfo = new LinkedHashMap();
    if(metaData == null)
    {
      retrieveMDProperties();
    }
  }

  public boolean allProceduresAreCallable()
    throws SQLException
  {
    ensureMetaData();
    // The state test must sit inside the argument, because in state 3 metaData may be null and
    // Java evaluates the argument before getBoolean runs. The false passed in that case is never
    // returned, since getBoolean reads the stored value instead. The same pattern is used by every
    // scalar method below.
    return getBoolean("allProceduresAreCallable", connection.getState() == 3 ? false : metaData.allProceduresAreCallable());
  }

  public boolean allTablesAreSelectable()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("allTablesAreSelectable", connection.getState() == 3 ? false : metaData.allTablesAreSelectable());
  }

  public boolean nullsAreSortedHigh()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("nullsAreSortedHigh", connection.getState() == 3 ? false : metaData.nullsAreSortedHigh());
  }

  public boolean nullsAreSortedLow()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("nullsAreSortedLow", connection.getState() == 3 ? false : metaData.nullsAreSortedLow());
  }

  public boolean nullsAreSortedAtStart()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("nullsAreSortedAtStart", connection.getState() == 3 ? false : metaData.nullsAreSortedAtStart());
  }

  public boolean nullsAreSortedAtEnd()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("nullsAreSortedAtEnd", connection.getState() == 3 ? false : metaData.nullsAreSortedAtEnd());
  }

  public String getDatabaseProductName()
    throws SQLException
  {
    ensureMetaData();
    // In state 3 the null argument is only a placeholder. getString returns the stored text
    // instead.
    return getString("DatabaseProductName", connection.getState() == 3 ? null : metaData.getDatabaseProductName());
  }

  public String getDatabaseProductVersion()
    throws SQLException
  {
    ensureMetaData();
    return getString("DatabaseProductVersion", connection.getState() == 3 ? null : metaData.getDatabaseProductVersion());
  }

  public String getDriverName()
    throws SQLException
  {
    ensureMetaData();
    return getString("DriverName", connection.getState() == 3 ? null : metaData.getDriverName());
  }

  public String getDriverVersion()
    throws SQLException
  {
    ensureMetaData();
    return getString("DriverVersion", connection.getState() == 3 ? null : metaData.getDriverVersion());
  }

  /**
   * The interface gives this method no checked exception, so an SQLException is rethrown
   * unchecked. In state 3 a missing key therefore surfaces as RuntimeException.
   */
  public int getDriverMajorVersion()
  {
    try
    {
      ensureMetaData();
      return getInt("DriverMajorVersion", connection.getState() == 3 ? 0 : metaData.getDriverMajorVersion());
    }
    catch(SQLException sqle)
    {
      throw new RuntimeException("An error occurred trying to obtain the JDBC driver version.", sqle);
    }
  }

  /**
   * Wraps SQLException unchecked, for the same reason as getDriverMajorVersion.
   */
  public int getDriverMinorVersion()
  {
    try
    {
      ensureMetaData();
      return getInt("DriverMinorVersion", connection.getState() == 3 ? 0 : metaData.getDriverMinorVersion());
    }
    catch(SQLException sqle)
    {
      throw new RuntimeException("An error occurred trying to obtain the JDBC driver version.", sqle);
    }
  }

  public boolean usesLocalFiles()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("usesLocalFiles", connection.getState() == 3 ? false : metaData.usesLocalFiles());
  }

  public boolean usesLocalFilePerTable()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("usesLocalFilePerTable", connection.getState() == 3 ? false : metaData.usesLocalFilePerTable());
  }

  public boolean supportsMixedCaseIdentifiers()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsMixedCaseIdentifiers", connection.getState() == 3 ? false : metaData.supportsMixedCaseIdentifiers());
  }

  public boolean storesUpperCaseIdentifiers()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("storesUpperCaseIdentifiers", connection.getState() == 3 ? false : metaData.storesUpperCaseIdentifiers());
  }

  public boolean storesLowerCaseIdentifiers()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("storesLowerCaseIdentifiers", connection.getState() == 3 ? false : metaData.storesLowerCaseIdentifiers());
  }

  public boolean storesMixedCaseIdentifiers()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("storesMixedCaseIdentifiers", connection.getState() == 3 ? false : metaData.storesMixedCaseIdentifiers());
  }

  public boolean supportsMixedCaseQuotedIdentifiers()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsMixedCaseQuotedIdentifiers", connection.getState() == 3 ? false : metaData.supportsMixedCaseQuotedIdentifiers());
  }

  public boolean storesUpperCaseQuotedIdentifiers()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("storesUpperCaseQuotedIdentifiers", connection.getState() == 3 ? false : metaData.storesUpperCaseQuotedIdentifiers());
  }

  public boolean storesLowerCaseQuotedIdentifiers()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("storesLowerCaseQuotedIdentifiers", connection.getState() == 3 ? false : metaData.storesLowerCaseQuotedIdentifiers());
  }

  public boolean storesMixedCaseQuotedIdentifiers()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("storesMixedCaseQuotedIdentifiers", connection.getState() == 3 ? false : metaData.storesMixedCaseQuotedIdentifiers());
  }

  public String getIdentifierQuoteString()
    throws SQLException
  {
    ensureMetaData();
    return getString("IdentifierQuoteString", connection.getState() == 3 ? null : metaData.getIdentifierQuoteString());
  }

  public String getSQLKeywords()
    throws SQLException
  {
    ensureMetaData();
    return getString("SQLKeywords", connection.getState() == 3 ? null : metaData.getSQLKeywords());
  }

  public String getNumericFunctions()
    throws SQLException
  {
    ensureMetaData();
    return getString("NumericFunctions", connection.getState() == 3 ? null : metaData.getNumericFunctions());
  }

  public String getStringFunctions()
    throws SQLException
  {
    ensureMetaData();
    return getString("StringFunctions", connection.getState() == 3 ? null : metaData.getStringFunctions());
  }

  public String getSystemFunctions()
    throws SQLException
  {
    ensureMetaData();
    return getString("SystemFunctions", connection.getState() == 3 ? null : metaData.getSystemFunctions());
  }

  public String getTimeDateFunctions()
    throws SQLException
  {
    ensureMetaData();
    return getString("TimeDateFunctions", connection.getState() == 3 ? null : metaData.getTimeDateFunctions());
  }

  public String getSearchStringEscape()
    throws SQLException
  {
    ensureMetaData();
    return getString("SearchStringEscape", connection.getState() == 3 ? null : metaData.getSearchStringEscape());
  }

  public String getExtraNameCharacters()
    throws SQLException
  {
    ensureMetaData();
    return getString("ExtraNameCharacters", connection.getState() == 3 ? null : metaData.getExtraNameCharacters());
  }

  public boolean supportsAlterTableWithAddColumn()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsAlterTableWithAddColumn", connection.getState() == 3 ? false : metaData.supportsAlterTableWithAddColumn());
  }

  public boolean supportsAlterTableWithDropColumn()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsAlterTableWithDropColumn", connection.getState() == 3 ? false : metaData.supportsAlterTableWithDropColumn());
  }

  public boolean supportsColumnAliasing()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsColumnAliasing", connection.getState() == 3 ? false : metaData.supportsColumnAliasing());
  }

  public boolean nullPlusNonNullIsNull()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("nullPlusNonNullIsNull", connection.getState() == 3 ? false : metaData.nullPlusNonNullIsNull());
  }

  public boolean supportsConvert()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsConvert", connection.getState() == 3 ? false : metaData.supportsConvert());
  }

  public boolean supportsConvert(int fromType, int toType)
    throws SQLException
  {
    // The key uses type names rather than raw codes, so it reads like "supportsConvert.<from> -->
    // <to>". It is built before ensureMetaData, so it does not depend on the connection state.
    String key = (new StringBuilder()).append("supportsConvert.").append(Row.getNameForType(fromType)).append(" --> ").append(Row.getNameForType(toType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.supportsConvert(fromType, toType));
  }

  public boolean supportsTableCorrelationNames()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsTableCorrelationNames", connection.getState() == 3 ? false : metaData.supportsTableCorrelationNames());
  }

  public boolean supportsDifferentTableCorrelationNames()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsDifferentTableCorrelationNames", connection.getState() == 3 ? false : metaData.supportsDifferentTableCorrelationNames());
  }

  public boolean supportsExpressionsInOrderBy()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsExpressionsInOrderBy", connection.getState() == 3 ? false : metaData.supportsExpressionsInOrderBy());
  }

  public boolean supportsOrderByUnrelated()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsOrderByUnrelated", connection.getState() == 3 ? false : metaData.supportsOrderByUnrelated());
  }

  public boolean supportsGroupBy()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsGroupBy", connection.getState() == 3 ? false : metaData.supportsGroupBy());
  }

  public boolean supportsGroupByUnrelated()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsGroupByUnrelated", connection.getState() == 3 ? false : metaData.supportsGroupByUnrelated());
  }

  public boolean supportsGroupByBeyondSelect()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsGroupByBeyondSelect", connection.getState() == 3 ? false : metaData.supportsGroupByBeyondSelect());
  }

  public boolean supportsLikeEscapeClause()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsLikeEscapeClause", connection.getState() == 3 ? false : metaData.supportsLikeEscapeClause());
  }

  public boolean supportsMultipleResultSets()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsMultipleResultSets", connection.getState() == 3 ? false : metaData.supportsMultipleResultSets());
  }

  public boolean supportsMultipleTransactions()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsMultipleTransactions", connection.getState() == 3 ? false : metaData.supportsMultipleTransactions());
  }

  public boolean supportsNonNullableColumns()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsNonNullableColumns", connection.getState() == 3 ? false : metaData.supportsNonNullableColumns());
  }

  public boolean supportsMinimumSQLGrammar()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsMinimumSQLGrammar", connection.getState() == 3 ? false : metaData.supportsMinimumSQLGrammar());
  }

  public boolean supportsCoreSQLGrammar()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsCoreSQLGrammar", connection.getState() == 3 ? false : metaData.supportsCoreSQLGrammar());
  }

  public boolean supportsExtendedSQLGrammar()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsExtendedSQLGrammar", connection.getState() == 3 ? false : metaData.supportsExtendedSQLGrammar());
  }

  public boolean supportsANSI92EntryLevelSQL()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsANSI92EntryLevelSQL", connection.getState() == 3 ? false : metaData.supportsANSI92EntryLevelSQL());
  }

  public boolean supportsANSI92IntermediateSQL()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsANSI92IntermediateSQL", connection.getState() == 3 ? false : metaData.supportsANSI92IntermediateSQL());
  }

  public boolean supportsANSI92FullSQL()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsANSI92FullSQL", connection.getState() == 3 ? false : metaData.supportsANSI92FullSQL());
  }

  public boolean supportsIntegrityEnhancementFacility()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsIntegrityEnhancementFacility", connection.getState() == 3 ? false : metaData.supportsIntegrityEnhancementFacility());
  }

  public boolean supportsOuterJoins()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsOuterJoins", connection.getState() == 3 ? false : metaData.supportsOuterJoins());
  }

  public boolean supportsFullOuterJoins()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsFullOuterJoins", connection.getState() == 3 ? false : metaData.supportsFullOuterJoins());
  }

  public boolean supportsLimitedOuterJoins()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsLimitedOuterJoins", connection.getState() == 3 ? false : metaData.supportsLimitedOuterJoins());
  }

  public String getSchemaTerm()
    throws SQLException
  {
    ensureMetaData();
    return getString("SchemaTerm", connection.getState() == 3 ? null : metaData.getSchemaTerm());
  }

  public String getProcedureTerm()
    throws SQLException
  {
    ensureMetaData();
    return getString("ProcedureTerm", connection.getState() == 3 ? null : metaData.getProcedureTerm());
  }

  public String getCatalogTerm()
    throws SQLException
  {
    ensureMetaData();
    return getString("CatalogTerm", connection.getState() == 3 ? null : metaData.getCatalogTerm());
  }

  public boolean isCatalogAtStart()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("isCatalogAtStart", connection.getState() == 3 ? false : metaData.isCatalogAtStart());
  }

  public String getCatalogSeparator()
    throws SQLException
  {
    ensureMetaData();
    return getString("CatalogSeparator", connection.getState() == 3 ? null : metaData.getCatalogSeparator());
  }

  public boolean supportsSchemasInDataManipulation()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSchemasInDataManipulation", connection.getState() == 3 ? false : metaData.supportsSchemasInDataManipulation());
  }

  public boolean supportsSchemasInProcedureCalls()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSchemasInProcedureCalls", connection.getState() == 3 ? false : metaData.supportsSchemasInProcedureCalls());
  }

  public boolean supportsSchemasInTableDefinitions()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSchemasInTableDefinitions", connection.getState() == 3 ? false : metaData.supportsSchemasInTableDefinitions());
  }

  public boolean supportsSchemasInIndexDefinitions()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSchemasInIndexDefinitions", connection.getState() == 3 ? false : metaData.supportsSchemasInIndexDefinitions());
  }

  public boolean supportsSchemasInPrivilegeDefinitions()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSchemasInPrivilegeDefinitions", connection.getState() == 3 ? false : metaData.supportsSchemasInPrivilegeDefinitions());
  }

  public boolean supportsCatalogsInDataManipulation()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsCatalogsInDataManipulation", connection.getState() == 3 ? false : metaData.supportsCatalogsInDataManipulation());
  }

  public boolean supportsCatalogsInProcedureCalls()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsCatalogsInProcedureCalls", connection.getState() == 3 ? false : metaData.supportsCatalogsInProcedureCalls());
  }

  public boolean supportsCatalogsInTableDefinitions()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsCatalogsInTableDefinitions", connection.getState() == 3 ? false : metaData.supportsCatalogsInTableDefinitions());
  }

  public boolean supportsCatalogsInIndexDefinitions()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsCatalogsInIndexDefinitions", connection.getState() == 3 ? false : metaData.supportsCatalogsInIndexDefinitions());
  }

  public boolean supportsCatalogsInPrivilegeDefinitions()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsCatalogsInPrivilegeDefinitions", connection.getState() == 3 ? false : metaData.supportsCatalogsInPrivilegeDefinitions());
  }

  public boolean supportsPositionedDelete()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsPositionedDelete", connection.getState() == 3 ? false : metaData.supportsPositionedDelete());
  }

  public boolean supportsPositionedUpdate()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsPositionedUpdate", connection.getState() == 3 ? false : metaData.supportsPositionedUpdate());
  }

  public boolean supportsSelectForUpdate()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSelectForUpdate", connection.getState() == 3 ? false : metaData.supportsSelectForUpdate());
  }

  public boolean supportsStoredProcedures()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsStoredProcedures", connection.getState() == 3 ? false : metaData.supportsStoredProcedures());
  }

  public boolean supportsSubqueriesInComparisons()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSubqueriesInComparisons", connection.getState() == 3 ? false : metaData.supportsSubqueriesInComparisons());
  }

  public boolean supportsSubqueriesInExists()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSubqueriesInExists", connection.getState() == 3 ? false : metaData.supportsSubqueriesInExists());
  }

  public boolean supportsSubqueriesInIns()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSubqueriesInIns", connection.getState() == 3 ? false : metaData.supportsSubqueriesInIns());
  }

  public boolean supportsSubqueriesInQuantifieds()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSubqueriesInQuantifieds", connection.getState() == 3 ? false : metaData.supportsSubqueriesInQuantifieds());
  }

  public boolean supportsCorrelatedSubqueries()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsCorrelatedSubqueries", connection.getState() == 3 ? false : metaData.supportsCorrelatedSubqueries());
  }

  public boolean supportsUnion()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsUnion", connection.getState() == 3 ? false : metaData.supportsUnion());
  }

  public boolean supportsUnionAll()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsUnionAll", connection.getState() == 3 ? false : metaData.supportsUnionAll());
  }

  public boolean supportsOpenCursorsAcrossCommit()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsOpenCursorsAcrossCommit", connection.getState() == 3 ? false : metaData.supportsOpenCursorsAcrossCommit());
  }

  public boolean supportsOpenCursorsAcrossRollback()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsOpenCursorsAcrossRollback", connection.getState() == 3 ? false : metaData.supportsOpenCursorsAcrossRollback());
  }

  public boolean supportsOpenStatementsAcrossCommit()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsOpenStatementsAcrossCommit", connection.getState() == 3 ? false : metaData.supportsOpenStatementsAcrossCommit());
  }

  public boolean supportsOpenStatementsAcrossRollback()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsOpenStatementsAcrossRollback", connection.getState() == 3 ? false : metaData.supportsOpenStatementsAcrossRollback());
  }

  public int getMaxBinaryLiteralLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxBinaryLiteralLength", connection.getState() == 3 ? 0 : metaData.getMaxBinaryLiteralLength());
  }

  public int getMaxCharLiteralLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxCharLiteralLength", connection.getState() == 3 ? 0 : metaData.getMaxCharLiteralLength());
  }

  public int getMaxColumnNameLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxColumnNameLength", connection.getState() == 3 ? 0 : metaData.getMaxColumnNameLength());
  }

  public int getMaxColumnsInGroupBy()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxColumnsInGroupBy", connection.getState() == 3 ? 0 : metaData.getMaxColumnsInGroupBy());
  }

  public int getMaxColumnsInIndex()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxColumnsInIndex", connection.getState() == 3 ? 0 : metaData.getMaxColumnsInIndex());
  }

  public int getMaxColumnsInOrderBy()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxColumnsInOrderBy", connection.getState() == 3 ? 0 : metaData.getMaxColumnsInOrderBy());
  }

  public int getMaxColumnsInSelect()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxColumnsInSelect", connection.getState() == 3 ? 0 : metaData.getMaxColumnsInSelect());
  }

  public int getMaxColumnsInTable()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxColumnsInTable", connection.getState() == 3 ? 0 : metaData.getMaxColumnsInTable());
  }

  public int getMaxConnections()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxConnections", connection.getState() == 3 ? 0 : metaData.getMaxConnections());
  }

  public int getMaxCursorNameLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxCursorNameLength", connection.getState() == 3 ? 0 : metaData.getMaxCursorNameLength());
  }

  public int getMaxIndexLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxIndexLength", connection.getState() == 3 ? 0 : metaData.getMaxIndexLength());
  }

  public int getMaxSchemaNameLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxSchemaNameLength", connection.getState() == 3 ? 0 : metaData.getMaxSchemaNameLength());
  }

  public int getMaxProcedureNameLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxProcedureNameLength", connection.getState() == 3 ? 0 : metaData.getMaxProcedureNameLength());
  }

  public int getMaxCatalogNameLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxCatalogNameLength", connection.getState() == 3 ? 0 : metaData.getMaxCatalogNameLength());
  }

  public int getMaxRowSize()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxRowSize", connection.getState() == 3 ? 0 : metaData.getMaxRowSize());
  }

  public boolean doesMaxRowSizeIncludeBlobs()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("doesMaxRowSizeIncludeBlobs", connection.getState() == 3 ? false : metaData.doesMaxRowSizeIncludeBlobs());
  }

  public int getMaxStatementLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxStatementLength", connection.getState() == 3 ? 0 : metaData.getMaxStatementLength());
  }

  public int getMaxStatements()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxStatements", connection.getState() == 3 ? 0 : metaData.getMaxStatements());
  }

  public int getMaxTableNameLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxTableNameLength", connection.getState() == 3 ? 0 : metaData.getMaxTableNameLength());
  }

  public int getMaxTablesInSelect()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxTablesInSelect", connection.getState() == 3 ? 0 : metaData.getMaxTablesInSelect());
  }

  public int getMaxUserNameLength()
    throws SQLException
  {
    ensureMetaData();
    return getInt("MaxUserNameLength", connection.getState() == 3 ? 0 : metaData.getMaxUserNameLength());
  }

  public int getDefaultTransactionIsolation()
    throws SQLException
  {
    ensureMetaData();
    return getInt("DefaultTransactionIsolation", connection.getState() == 3 ? 0 : metaData.getDefaultTransactionIsolation());
  }

  public boolean supportsTransactions()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsTransactions", connection.getState() == 3 ? false : metaData.supportsTransactions());
  }

  public boolean supportsTransactionIsolationLevel(int level)
    throws SQLException
  {
    // The isolation level is turned to text by Connection.transactionIsolationToString, so each
    // level is stored under its own key.
    String key = (new StringBuilder()).append("supportsTransactionIsolationLevel.").append(Connection.transactionIsolationToString(level)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.supportsTransactionIsolationLevel(level));
  }

  public boolean supportsDataDefinitionAndDataManipulationTransactions()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsDataDefinitionAndDataManipulationTransactions", connection.getState() == 3 ? false : metaData.supportsDataDefinitionAndDataManipulationTransactions());
  }

  public boolean supportsDataManipulationTransactionsOnly()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsDataManipulationTransactionsOnly", connection.getState() == 3 ? false : metaData.supportsDataManipulationTransactionsOnly());
  }

  public boolean dataDefinitionCausesTransactionCommit()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("dataDefinitionCausesTransactionCommit", connection.getState() == 3 ? false : metaData.dataDefinitionCausesTransactionCommit());
  }

  public boolean dataDefinitionIgnoredInTransactions()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("dataDefinitionIgnoredInTransactions", connection.getState() == 3 ? false : metaData.dataDefinitionIgnoredInTransactions());
  }

  /**
   * Result-set meta data does not go through dbInfo. It is passed to Statement.handleQuery as a
   * pseudo query string with name/value pairs. The first pair is "META-DATA-TYPE" with the call
   * kind, and the rest are the arguments, which may be null. In state 3 no real result set is
   * passed and handleQuery supplies the rows. The same layout is used by every result-set method
   * down to getColumns.
   */
  public java.sql.ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getProcedures(catalog, schemaPattern, procedurePattern), new String[] {
      "META-DATA-TYPE", "PROCEDURES", "catalog", catalog, "schemaPattern", schemaPattern, "procedurePattern", procedurePattern
    }, driver);
  }

  public java.sql.ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getProcedureColumns(catalog, schemaPattern, procedurePattern, columnPattern), new String[] {
      "META-DATA-TYPE", "PROCEDURE COLUMNS", "catalog", catalog, "schemaPattern", schemaPattern, "procedurePattern", procedurePattern, "columnPattern", columnPattern
    }, driver);
  }

  public java.sql.ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String types[])
    throws SQLException
  {
    // types is put into text for the pair list, while the original array goes to the real call.
    // For example, {"TABLE","VIEW"} becomes "[TABLE, VIEW]", and a null array stays null.
    String types2 = types == null ? null : toString(types);
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getTables(catalog, schemaPattern, tablePattern, types), new String[] {
      "META-DATA-TYPE", "TABLES", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern, "types", 
      types2
    }, driver);
  }

  /**
   * Makes a bracketed, comma-separated list. For example, {"a", null} gives "[a, null]", an empty
   * array gives "[]", and a null array gives the text "null". Elements go through String.valueOf,
   * so a null element does not throw.
   */
  public static String toString(Object array[])
  {
    if(array == null)
    {
      return "null";
    } else
    {
      if(array.length == 0)
      {
        return "[]";
      }
      StringBuffer buf = new StringBuffer();
      for(int i = 0; i < array.length; i++)
      {
        if(i == 0)
        {
          buf.append('[');
        } else
        {
          buf.append(", ");
        }
        buf.append(String.valueOf(array[i]));
      }

      buf.append("]");
      return buf.toString();
    }
  }

  public java.sql.ResultSet getSchemas()
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getSchemas(), new String[] {
      "META-DATA-TYPE", "SCHEMAS"
    }, driver);
  }

  public java.sql.ResultSet getCatalogs()
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getCatalogs(), new String[] {
      "META-DATA-TYPE", "CATALOGS"
    }, driver);
  }

  public java.sql.ResultSet getTableTypes()
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getTableTypes(), new String[] {
      "META-DATA-TYPE", "TABLE TYPES"
    }, driver);
  }

  public java.sql.ResultSet getColumnPrivileges(String catalog, String schemaPattern, String tablePattern, String columnPattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getColumnPrivileges(catalog, schemaPattern, tablePattern, columnPattern), new String[] {
      "META-DATA-TYPE", "COLUMN PRIVILEGES", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern, "columnPattern", columnPattern
    }, driver);
  }

  public java.sql.ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getTablePrivileges(catalog, schemaPattern, tablePattern), new String[] {
      "META-DATA-TYPE", "TABLE PRIVILEGES", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern
    }, driver);
  }

  public java.sql.ResultSet getBestRowIdentifier(String catalog, String schemaPattern, String tablePattern, int scope, boolean nullable)
    throws SQLException
  {
    ensureMetaData();
    // The int and boolean arguments are turned to text, because the pair array holds only Strings.
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getBestRowIdentifier(catalog, schemaPattern, tablePattern, scope, nullable), new String[] {
      "META-DATA-TYPE", "BEST ROW IDENTIFIER", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern, "scope", String.valueOf(scope), "nullable", 
      String.valueOf(nullable)
    }, driver);
  }

  public java.sql.ResultSet getVersionColumns(String catalog, String schemaPattern, String tablePattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getVersionColumns(catalog, schemaPattern, tablePattern), new String[] {
      "META-DATA-TYPE", "VERSION COLUMNS", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern
    }, driver);
  }

  public java.sql.ResultSet getPrimaryKeys(String catalog, String schemaPattern, String tablePattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getPrimaryKeys(catalog, schemaPattern, tablePattern), new String[] {
      "META-DATA-TYPE", "PRIMARY KEYS", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern
    }, driver);
  }

  public java.sql.ResultSet getImportedKeys(String catalog, String schemaPattern, String tablePattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getImportedKeys(catalog, schemaPattern, tablePattern), new String[] {
      "META-DATA-TYPE", "IMPORTED KEYS", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern
    }, driver);
  }

  public java.sql.ResultSet getExportedKeys(String catalog, String schemaPattern, String tablePattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getExportedKeys(catalog, schemaPattern, tablePattern), new String[] {
      "META-DATA-TYPE", "EXPORTED KEYS", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern
    }, driver);
  }

  public java.sql.ResultSet getCrossReference(String primaryCatalog, String primarySchemaPattern, String primaryTablePattern, String foreignCatalog, String foreignSchemaPattern, String foreignTablePattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getCrossReference(primaryCatalog, primarySchemaPattern, primaryTablePattern, foreignCatalog, foreignSchemaPattern, foreignTablePattern), new String[] {
      "META-DATA-TYPE", "CROSS REFERENCE", "primaryCatalog", primaryCatalog, "primarySchemaPattern", primarySchemaPattern, "primaryTablePattern", primaryTablePattern, "foreignCatalog", foreignCatalog, "foreignSchemaPattern", 
      foreignSchemaPattern, "foreignTablePattern", foreignTablePattern
    }, driver);
  }

  public java.sql.ResultSet getTypeInfo()
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getTypeInfo(), new String[] {
      "META-DATA-TYPE", "DATA TYPES"
    }, driver);
  }

  public java.sql.ResultSet getIndexInfo(String catalog, String schemaPattern, String tablePattern, boolean unique, boolean approximate)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getIndexInfo(catalog, schemaPattern, tablePattern, unique, approximate), new String[] {
      "META-DATA-TYPE", "INDEX INFO", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern, "unique", String.valueOf(unique), "approximate", 
      String.valueOf(approximate)
    }, driver);
  }

  public boolean supportsResultSetType(int resultSetType)
    throws SQLException
  {
    // The key carries the readable result-set type, so each type is stored and replayed on its
    // own. The visibility and detection methods below follow the same scheme.
    String key = (new StringBuilder()).append("supportsResultSetType.").append(ResultSet.typeToString(resultSetType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.supportsResultSetType(resultSetType));
  }

  public boolean supportsResultSetConcurrency(int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    // The key carries both the type and the concurrency, joined by ".".
    String key = (new StringBuilder()).append("supportsResultSetConcurrency.").append(ResultSet.typeToString(resultSetType)).append(".").append(ResultSet.concurrencyToString(resultSetConcurrency)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.supportsResultSetConcurrency(resultSetType, resultSetConcurrency));
  }

  public boolean ownUpdatesAreVisible(int resultSetType)
    throws SQLException
  {
    String key = (new StringBuilder()).append("ownUpdatesAreVisible.").append(ResultSet.typeToString(resultSetType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.ownUpdatesAreVisible(resultSetType));
  }

  public boolean ownDeletesAreVisible(int resultSetType)
    throws SQLException
  {
    String key = (new StringBuilder()).append("ownDeletesAreVisible.").append(ResultSet.typeToString(resultSetType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.ownDeletesAreVisible(resultSetType));
  }

  public boolean ownInsertsAreVisible(int resultSetType)
    throws SQLException
  {
    String key = (new StringBuilder()).append("ownInsertsAreVisible.").append(ResultSet.typeToString(resultSetType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.ownInsertsAreVisible(resultSetType));
  }

  public boolean othersUpdatesAreVisible(int resultSetType)
    throws SQLException
  {
    String key = (new StringBuilder()).append("othersUpdatesAreVisible.").append(ResultSet.typeToString(resultSetType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.othersUpdatesAreVisible(resultSetType));
  }

  public boolean othersDeletesAreVisible(int resultSetType)
    throws SQLException
  {
    String key = (new StringBuilder()).append("othersDeletesAreVisible.").append(ResultSet.typeToString(resultSetType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.othersDeletesAreVisible(resultSetType));
  }

  public boolean othersInsertsAreVisible(int resultSetType)
    throws SQLException
  {
    String key = (new StringBuilder()).append("othersInsertsAreVisible.").append(ResultSet.typeToString(resultSetType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.othersInsertsAreVisible(resultSetType));
  }

  public boolean updatesAreDetected(int resultSetType)
    throws SQLException
  {
    String key = (new StringBuilder()).append("updatesAreDetected.").append(ResultSet.typeToString(resultSetType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.updatesAreDetected(resultSetType));
  }

  public boolean deletesAreDetected(int resultSetType)
    throws SQLException
  {
    String key = (new StringBuilder()).append("deletesAreDetected.").append(ResultSet.typeToString(resultSetType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.deletesAreDetected(resultSetType));
  }

  public boolean insertsAreDetected(int resultSetType)
    throws SQLException
  {
    String key = (new StringBuilder()).append("insertsAreDetected.").append(ResultSet.typeToString(resultSetType)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.insertsAreDetected(resultSetType));
  }

  public boolean supportsBatchUpdates()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsBatchUpdates", connection.getState() == 3 ? false : metaData.supportsBatchUpdates());
  }

  public java.sql.ResultSet getUDTs(String catalog, String schemaPattern, String typePattern, int dataTypes[])
    throws SQLException
  {
    // Type codes are shown by name in the pair list, so {a, b} becomes "[nameOf(a), nameOf(b)]". A
    // null array leaves types null, and an empty array gives "[]".
    String types = null;
    if(dataTypes != null)
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append('[');
      for(int loop = 0; loop < dataTypes.length; loop++)
      {
        if(loop > 0)
        {
          buffer.append(", ");
        }
        buffer.append(Row.getNameForType(dataTypes[loop]));
      }

      buffer.append(']');
      types = buffer.toString();
    }
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getUDTs(catalog, schemaPattern, typePattern, dataTypes), new String[] {
      "META-DATA-TYPE", "USER DEFINED TYPES", "catalog", catalog, "schemaPattern", schemaPattern, "typePattern", typePattern, "types", 
      types
    }, driver);
  }

  public boolean supportsSavepoints()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsSavepoints", connection.getState() == 3 ? false : metaData.supportsSavepoints());
  }

  public boolean supportsNamedParameters()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsNamedParameters", connection.getState() == 3 ? false : metaData.supportsNamedParameters());
  }

  public boolean supportsMultipleOpenResults()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsMultipleOpenResults", connection.getState() == 3 ? false : metaData.supportsMultipleOpenResults());
  }

  public boolean supportsGetGeneratedKeys()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsGetGeneratedKeys", connection.getState() == 3 ? false : metaData.supportsGetGeneratedKeys());
  }

  public java.sql.ResultSet getSuperTypes(String catalog, String schemaPattern, String typePattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getSuperTypes(catalog, schemaPattern, typePattern), new String[] {
      "META-DATA-TYPE", "SUPER TYPES", "catalog", catalog, "schemaPattern", schemaPattern, "typePattern", typePattern
    }, driver);
  }

  public java.sql.ResultSet getSuperTables(String catalog, String schemaPattern, String tablePattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getSuperTables(catalog, schemaPattern, tablePattern), new String[] {
      "META-DATA-TYPE", "SUPER TABLES", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern
    }, driver);
  }

  public boolean supportsResultSetHoldability(int holdability)
    throws SQLException
  {
    // The key carries the holdability as text from ResultSet.holdabilityToString.
    String key = (new StringBuilder()).append("supportsResultSetHoldability.").append(ResultSet.holdabilityToString(holdability)).toString();
    ensureMetaData();
    return getBoolean(key, connection.getState() == 3 ? false : metaData.supportsResultSetHoldability(holdability));
  }

  public int getResultSetHoldability()
    throws SQLException
  {
    ensureMetaData();
    return getInt("ResultSetHoldability", connection.getState() == 3 ? 0 : metaData.getResultSetHoldability());
  }

  public int getDatabaseMajorVersion()
    throws SQLException
  {
    ensureMetaData();
    return getInt("DatabaseMajorVersion", connection.getState() == 3 ? 0 : metaData.getDatabaseMajorVersion());
  }

  public int getDatabaseMinorVersion()
    throws SQLException
  {
    ensureMetaData();
    return getInt("DatabaseMinorVersion", connection.getState() == 3 ? 0 : metaData.getDatabaseMinorVersion());
  }

  public int getJDBCMajorVersion()
    throws SQLException
  {
    ensureMetaData();
    return getInt("JDBCMajorVersion", connection.getState() == 3 ? 0 : metaData.getJDBCMajorVersion());
  }

  public int getJDBCMinorVersion()
    throws SQLException
  {
    ensureMetaData();
    return getInt("JDBCMinorVersion", connection.getState() == 3 ? 0 : metaData.getJDBCMinorVersion());
  }

  public int getSQLStateType()
    throws SQLException
  {
    ensureMetaData();
    return getInt("SQLStateType", connection.getState() == 3 ? 0 : metaData.getSQLStateType());
  }

  public boolean locatorsUpdateCopy()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("locatorsUpdateCopy", connection.getState() == 3 ? false : metaData.locatorsUpdateCopy());
  }

  public boolean supportsStatementPooling()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsStatementPooling", connection.getState() == 3 ? false : metaData.supportsStatementPooling());
  }

  /**
   * Taken from the connection, not from meta data, so it does not depend on the state and is never
   * recorded.
   */
  public String getURL()
    throws SQLException
  {
    return connection.getURL();
  }

  public boolean isReadOnly()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("isReadOnly", connection.getState() == 3 ? false : metaData.isReadOnly());
  }

  public java.sql.ResultSet getAttributes(String catalog, String schemaPattern, String typePattern, String attributePattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getAttributes(catalog, schemaPattern, typePattern, attributePattern), new String[] {
      "META-DATA-TYPE", "ATTRIBUTES", "catalog", catalog, "schemaPattern", schemaPattern, "typePattern", typePattern, "attributePattern", attributePattern
    }, driver);
  }

  public java.sql.Connection getConnection()
    throws SQLException
  {
    return connection;
  }

  /**
   * Taken from the connection in every state and never recorded.
   */
  public String getUserName()
    throws SQLException
  {
    return connection.getUser();
  }

  public java.sql.ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
    throws SQLException
  {
    ensureMetaData();
    return Statement.handleQuery(connection, null, "DESCRIBE FROM META-DATA", 0, true, connection.getState() == 3 ? null : metaData.getColumns(catalog, schemaPattern, tablePattern, columnPattern), new String[] {
      "META-DATA-TYPE", "COLUMNS", "catalog", catalog, "schemaPattern", schemaPattern, "tablePattern", tablePattern, "columnPattern", columnPattern
    }, driver);
  }

  /**
   * In state 3 the real connection is never touched, so metaData may stay null. Every caller below
   * must test the state again before calling metaData. Otherwise the delegate is fetched once from
   * the real connection and reused.
   */
  private void ensureMetaData()
    throws SQLException
  {
    if(connection.getState() == 3)
    {
      return;
    }
    if(metaData == null)
    {
      metaData = connection.getRealConnection().getMetaData();
    }
  }

  /**
   * When the connection state is 3, realValue is ignored and the stored value for key is returned.
   * A Boolean is used as is. A Number is true when it is not zero, so 2 and -1 give true and 0
   * gives false. Any other value is parsed from its text, so "true" in any letter case gives true
   * and anything else gives false. Any failure during this is rethrown as SQLException naming the
   * key. When the state is 2, realValue is stored and recorded before it is returned. In any other
   * state it is returned unchanged.
   */
  private boolean getBoolean(String key, boolean realValue)
    throws SQLException
  {
    int on = connection.getState();
    if(on == 3)
    {
      try
      {
        Object value = get(key);
        if(!(value instanceof Boolean))
        {
          if(value instanceof Number)
          {
            // Compares as a double so that fractions such as 0.5 count as true instead of being
            // cut down to 0 first.
            value = Double.valueOf(((Number)value).doubleValue()) != 0.0D ? Boolean.TRUE : Boolean.FALSE;
          } else
          {
            // This line calls toString only to make a null value throw early. The catch then
            // reports it as a conversion failure.
            value.toString();
            value = new Boolean(value.toString());
          }
        }
        return ((Boolean)value).booleanValue();
      }
      catch(Throwable t)
      {
        throw new SQLException((new StringBuilder()).append("Cannot convert value for ").append(key).append(" to a boolean.").toString());
      }
    }
    if(on == 2)
    {
      recordValue(key, realValue ? Boolean.TRUE : Boolean.FALSE);
    }
    return realValue;
  }

  /**
   * Same scheme as getBoolean, but for int. A stored Boolean becomes 1 or 0. Text is parsed as a
   * decimal Integer, so "12" gives 12, and "1.5" or "abc" raise SQLException naming the key. A
   * non-integer Number is cut down by intValue, so 3.9 gives 3.
   */
  private int getInt(String key, int realValue)
    throws SQLException
  {
    int on = connection.getState();
    if(on == 3)
    {
      try
      {
        Object value = get(key);
        if(value instanceof Boolean)
        {
          value = new Integer(((Boolean)value).booleanValue() ? 1 : 0);
        }
        if(!(value instanceof Number))
        {
          value = new Integer(value.toString());
        }
        return ((Number)value).intValue();
      }
      catch(Throwable t)
      {
        throw new SQLException((new StringBuilder()).append("Cannot convert value for ").append(key).append(" to an int.").toString());
      }
    }
    if(on == 2)
    {
      recordValue(key, new Integer(realValue));
    }
    return realValue;
  }

  /**
   * Same scheme for strings. In state 3 the stored object's text is returned, so a value stored as
   * Integer 5 comes back as "5". A value that was null when recorded cannot come back, because get
   * treats a missing or null entry as unavailable.
   */
  private String getString(String key, String realValue)
    throws SQLException
  {
    int on = connection.getState();
    if(on == 3)
    {
      return get(key).toString();
    }
    if(on == 2)
    {
      recordValue(key, realValue);
    }
    return realValue;
  }

  /**
   * Same scheme for result sets. In state 3 the stored object must already be this package's
   * ResultSet, or the cast fails with ClassCastException rather than SQLException.
   */
  private java.sql.ResultSet getResultSet(String key, java.sql.ResultSet realValue)
    throws SQLException
  {
    int on = connection.getState();
    if(on == 3)
    {
      return (ResultSet)get(key);
    }
    if(on == 2)
    {
      recordValue(key, realValue);
    }
    return realValue;
  }

  /**
   * Looks a key up in dbInfo and reloads the stored values from the endpoint once if it is
   * missing. This never returns null: a key still missing after the reload raises SQLException
   * naming the key. The reload merges into dbInfo rather than replacing it, so values already held
   * stay unless the endpoint sends the same key.
   */
  private Object get(String key)
    throws SQLException
  {
    Object value = dbInfo.get(key);
    if(value == null)
    {
      retrieveMDProperties();
      value = dbInfo.get(key);
      if(value == null)
      {
        throw new SQLException((new StringBuilder()).append("Data for \"").append(key).append("\" is not available.").toString());
      }
    }
    return value;
  }

  /**
   * Fetches the stored meta data from the driver's endpoint and merges it into dbInfo. An
   * IOException is turned into SQLException.
   */
  private void retrieveMDProperties()
    throws SQLException
  {
    try
    {
      Call.GetMetaData getter = new Call.GetMetaData(connection, driver.getEndpoint());
      dbInfo.putAll(getter.getMetaData());
    }
    catch(IOException ioe)
    {
      throw Connection.wrap(ioe, "look up recorded database meta data.");
    }
  }

  /**
   * Stores the value, then hands the whole dbInfo map to driver.record. Every recorded access
   * therefore carries every value gathered so far, not just the new one. Because dbInfo is a
   * LinkedHashMap, keys keep first-insertion order, and recording a key again updates its value in
   * place. I/O failures are turned into SQLException by Connection.wrap.
   */
  private void recordValue(String key, Object value)
    throws SQLException
  {
    dbInfo.put(key, value);
    try
    {
      driver.record(new Datum.DBMetaData(connection, dbInfo));
    }
    catch(IOException ioe)
    {
      throw Connection.wrap(ioe, "record a meta data value access.");
    }
  }

  /**
   * True only for types this class itself can be assigned to. A wrapped DatabaseMetaData is never
   * exposed.
   */
  public boolean isWrapperFor(Class iface)
    throws SQLException
  {
    return iface != null && iface.isAssignableFrom(getClass());
  }

  public Object unwrap(Class iface)
    throws SQLException
  {
    if(isWrapperFor(iface))
    {
      return this;
    } else
    {
      // Reached only when isWrapperFor is false. A null iface would throw NullPointerException
      // here, from getCanonicalName.
      throw new SQLException((new StringBuilder()).append(getClass().getCanonicalName()).append(" does not wrap ").append(iface.getCanonicalName()).toString());
    }
  }

  public boolean autoCommitFailureClosesAllResultSets()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("autoCommitFailureClosesAllResultSets", connection.getState() == 3 ? false : metaData.autoCommitFailureClosesAllResultSets());
  }

  public java.sql.ResultSet getClientInfoProperties()
    throws SQLException
  {
    ensureMetaData();
    // Unlike the meta-data queries above, this goes through getResultSet and dbInfo. The new
    // ResultSet built in state 3 is discarded, because getResultSet returns the stored object.
    return getResultSet("getClientInfoProperties", connection.getState() == 3 ? new ResultSet() : metaData.getClientInfoProperties());
  }

  public java.sql.ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern)
    throws SQLException
  {
    ensureMetaData();
    // The key joins the arguments with ".". A null argument shows as "null", so the call ("c",
    // null, "f", "x") is keyed "getFunctionColumns.c.null.f.x".
    return getResultSet((new StringBuilder()).append("getFunctionColumns.").append(catalog).append(".").append(schemaPattern).append(".").append(functionNamePattern).append(".").append(columnNamePattern).toString(), connection.getState() == 3 ? new ResultSet() : metaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern));
  }

  public java.sql.ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
    throws SQLException
  {
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  public boolean generatedKeyAlwaysReturned()
    throws SQLException
  {
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  public java.sql.ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
    throws SQLException
  {
    ensureMetaData();
    // Keyed like getFunctionColumns, from the catalog, schema and name pattern.
    return getResultSet((new StringBuilder()).append("getFunctions.").append(catalog).append(".").append(schemaPattern).append(".").append(functionNamePattern).toString(), connection.getState() == 3 ? new ResultSet() : metaData.getFunctions(catalog, schemaPattern, functionNamePattern));
  }

  public RowIdLifetime getRowIdLifetime()
    throws SQLException
  {
    ensureMetaData();
    // The lifetime is carried as its enum constant name, and valueOf turns it back. Stored text
    // that is not a constant name makes valueOf throw IllegalArgumentException. The
    // ROWID_UNSUPPORTED passed in state 3 is never used, because getString returns the stored
    // text.
    String result = getString("getRowIdLifetime", connection.getState() == 3 ? RowIdLifetime.ROWID_UNSUPPORTED.toString() : metaData.getRowIdLifetime().toString());
    return RowIdLifetime.valueOf(result);
  }

  public java.sql.ResultSet getSchemas(String catalog, String schemaPattern)
    throws SQLException
  {
    ensureMetaData();
    // Keyed from catalog and schema pattern joined by ".", for example "getSchemas.c.null".
    return getResultSet((new StringBuilder()).append("getSchemas.").append(catalog).append(".").append(schemaPattern).toString(), connection.getState() == 3 ? new ResultSet() : metaData.getSchemas(catalog, schemaPattern));
  }

  public boolean supportsStoredFunctionsUsingCallSyntax()
    throws SQLException
  {
    ensureMetaData();
    return getBoolean("supportsStoredFunctionsUsingCallSyntax", connection.getState() == 3 ? false : metaData.supportsStoredFunctionsUsingCallSyntax());
  }
}
