package com.obvelor.lisa.pathfinder.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One recorded JDBC statement that changes data (INSERT, UPDATE, DELETE) and the query that
 * validates it. While the validation SQL is built, every literal value in it is replaced by a
 * unique id; the value map holds id to value, and parameterizeSQL puts the (possibly
 * parameterized) values back in place of the ids.
 */
public class JdbcFrameInfo {
  /** ids are 10 digit numbers, so that one id never appears inside another or in a short literal */
  private static final long FIRST_VALUE_ID = 1000000000L;

  private String driverClass;
  private String connectUrl;
  private String user;
  private String password;
  private String sourceSql;
  private String sqlType;
  private String tableName = "";
  private String validtionSql = "";
  private boolean supportSql = true;
  private boolean checkConflict;
  private long nextValueId = FIRST_VALUE_ID;
  private Map<String, String> valueMap = new HashMap<String, String>();
  private Map<String, String> parameters = new HashMap<String, String>();
  private Map<String, String> dbParameters = new HashMap<String, String>();
  private List<String> insertColumnParameters = new ArrayList<String>();
  private List<String> updateColumn = new ArrayList<String>();
  private List<String> updateSetValue = new ArrayList<String>();

  /**
   * @return a new id for a literal value of the validation SQL
   */
  public long getValueId() {
    return nextValueId++;
  }

  /**
   * Puts the values of the value map in place of their ids in the validation SQL.
   */
  public void parameterizeSQL() {
    for (Map.Entry<String, String> entry : valueMap.entrySet()) {
      if (entry.getValue() != null) {
        validtionSql = validtionSql.replace(entry.getKey(), entry.getValue());
      }
    }
  }

  public String getDriverClass() {
    return driverClass;
  }

  public void setDriverClass(String driverClass) {
    this.driverClass = driverClass;
  }

  public String getConnectUrl() {
    return connectUrl;
  }

  public void setConnectUrl(String connectUrl) {
    this.connectUrl = connectUrl;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getSourceSql() {
    return sourceSql;
  }

  public void setSourceSql(String sourceSql) {
    this.sourceSql = sourceSql;
  }

  public String getSqlType() {
    return sqlType;
  }

  public void setSqlType(String sqlType) {
    this.sqlType = sqlType;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getValidtionSql() {
    return validtionSql;
  }

  public void setValidtionSql(String validtionSql) {
    this.validtionSql = validtionSql;
  }

  public boolean isSupportSql() {
    return supportSql;
  }

  public void setSupportSql(boolean supportSql) {
    this.supportSql = supportSql;
  }

  public boolean isCheckConflict() {
    return checkConflict;
  }

  public void setCheckConflict(boolean checkConflict) {
    this.checkConflict = checkConflict;
  }

  public Map<String, String> getValueMap() {
    return valueMap;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public Map<String, String> getDBParameters() {
    return dbParameters;
  }

  public List<String> getInsertColumnParameters() {
    return insertColumnParameters;
  }

  public List<String> getUpdateColumn() {
    return updateColumn;
  }

  public List<String> getUpdateSetValue() {
    return updateSetValue;
  }
}
