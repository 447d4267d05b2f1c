package com.obvelor.lisa.agent.payload;

/**
 * One typed value of a recorded JDBC result (a cell, an update count or an output parameter):
 * the type name, such as "int" or "string", and the value as text.
 */
public class CellValue {
  private String type;
  private String value;

  public CellValue(String type, String value) {
    this.type = type;
    this.value = value;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
