/*
 * Holds the state of one build request: its name (the PFI path), the selected frame with its path
 * and category, collected frames in a DiskBasedList, the builder, the PfiFile, messages,
 * properties and option switches. It also keeps an expiry time for BuildSessionManager. The
 * constructors and each manager lookup call extendLife, and the manager's reaper removes sessions
 * whose isTimeToDie is true.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.util.DiskBasedList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BuildSession {

  public static final String ARTIFACT_USER   = "user";
  public static final String ARTIFACT_SOURCE = "source";

  public static enum ENUM_REQUEST_SOURCE {
    HTTP_REST,
    PF_CMD_LINE
  };

  private String                      name;
  private TransactionFrame            selectedFrame;
  private String                      selectedName;
  private int                         selectedCategory;
  private List<TransactionFrame>      frames;
  private Builder<?>                  builder;
  private Properties                  properties = new Properties();
  private PfiFile                     pfiFile;
  private List<String>                messages;
  /**
   * Expiry time in epoch milliseconds; it is pushed forward by extendLife.
   */
  private long                        deathTimestamp;
  private boolean                     consolidateByName = false;
  private boolean                     jdbcValidate = false;
  /**
   * Stays null until setJdbcValidateInfo is called; likewise dataSetParam below.
   */
  private Map<String, List<JdbcFrameInfo>> jdbcValidateInfo = null;
  private Map<String, String>         dataSetParam = null;
  
  private boolean                     singleFrame = false;

  private BuildSession.ENUM_REQUEST_SOURCE requestSource;
  
  /**
   * The frame must be non-null, because its path and category are read at once and cached in
   * selectedName and selectedCategory.
   */
  public BuildSession(String pfiFilePath, TransactionFrame selectedFrame) {
    name = pfiFilePath;
    this.selectedFrame = selectedFrame;
    selectedName = TransactionFrameUtils.getPath(selectedFrame);
    selectedCategory = selectedFrame.getCategory();
    frames = new DiskBasedList();
    builder = null;
    pfiFile = null;
    messages = new ArrayList<String>();

    extendLife();
  }

  /**
   * Without a frame, selectedFrame and selectedName stay null and selectedCategory stays 0.
   */
  public BuildSession(String pfiFilePath) {
    name = pfiFilePath;
    frames = new DiskBasedList();
    builder = null;
    pfiFile = null;
    messages = new ArrayList<String>();

    extendLife();
  }

  public String getName() {
    return name;
  }

  public void setProperty(String key, String value) {
    properties.setProperty(key, value);
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public String getSelectedName() {
    return selectedName;
  }

  public TransactionFrame getSelectedFrame() {
    return selectedFrame;
  }

  public int getSelectedCategory() {
    return selectedCategory;
  }

  public List<TransactionFrame> getFrames() {
    return frames;
  }

  public Builder<?> getBuilder() {
    return builder;
  }

  public void setBuilder(Builder<?> builder) {
    this.builder = builder;
  }

  public PfiFile getPfiFile() {
    return pfiFile;
  }

  public void setPfiFile(PfiFile pfiFile) {
    this.pfiFile = pfiFile;
  }

  public void addMessage(String msg) {
    messages.add(msg);
  }

  public List<String> getMessages() {
    return messages;
  }

  /**
   * Example: a call at time T sets the expiry to T + 1,200,000 ms, i.e. 20 minutes later.
   */
  void extendLife() {
    deathTimestamp = System.currentTimeMillis() + BuildSessionManager.SESSION_LIFE_SPAN;
  }

  /**
   * The comparison is strict, so a session whose expiry equals the current millisecond is not yet
   * due.
   */
  boolean isTimeToDie() {
    return deathTimestamp < System.currentTimeMillis();
  }

  public boolean isConsolidateByName() {
    return consolidateByName;
  }

  public void setConsolidateByName(boolean consolidateByName) {
    this.consolidateByName = consolidateByName;
  }
  
  public void setSingleFrame(boolean singleFrame) {
    this.singleFrame = singleFrame;
  }
  
  public boolean isSingleFrame() {
    return this.singleFrame;
  }

  public boolean isJdbcValidate() {
    return jdbcValidate;
  }

  public void setJdbcValidate(boolean jdbcValidate) {
    this.jdbcValidate = jdbcValidate;
  }

  public void setJdbcValidateInfo(Map<String, List<JdbcFrameInfo>> jdbsValidateInfo) {
    this.jdbcValidateInfo = jdbsValidateInfo;
  }

  public Map<String, List<JdbcFrameInfo>> getJdbcValidateInfo() {
    return jdbcValidateInfo;
  }

  public ENUM_REQUEST_SOURCE getRequestSource() {
    return requestSource;
  }

  public void setRequestSource(ENUM_REQUEST_SOURCE requestSource) {
    this.requestSource = requestSource;
  }

  public boolean isRequestSource(ENUM_REQUEST_SOURCE rsrc) {
    // False when either side is null; otherwise the enum constants are compared by identity.
    return requestSource != null && rsrc != null ? requestSource == rsrc : false;
  }
  public void setDataSetParam(Map<String, String> dataSetParam) {
    this.dataSetParam = dataSetParam;
  }

  public Map<String, String> getDataSetParam() {
    return dataSetParam;
  }
}
