/*
 * Holds the tracking record for one session: its name, image name, creation and last-modified
 * times, client id, transaction count, last request and worst validation result. The constructor
 * and most setters turn empty strings into null, so a missing value reads as null rather than "".
 * The result field is kept non-null by defaulting to NONE.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.Date;

public final class TrackedSession extends IdObject implements Serializable {

  @NonNls
  public static final String STATELESS_SESSION_NAME = "Stateless";

  static final long serialVersionUID = 4354409674125060141L;

  private String sessionName;
  private String imageName;
  private Date created;
  private Date lastModified;
  private String clientId;
  private long transactionCount;
  private String lastRequest;
  private ValidationResult mostSevereResult;

  public TrackedSession(String sessionName, String imageName) {
    // An empty session name is stored as null; a non-empty one is kept exactly as given, without
    // the trimming applied to the image name below.
    this.sessionName = StrUtil.isEmpty(sessionName) ? null : sessionName;
    this.imageName = StrUtil.isEmpty(imageName) ? null : imageName.trim();
    // Both fields start as the same Date instance, and setLastModified later replaces only the
    // lastModified reference.
    lastModified = created = new Date();
    // Starting at NONE, together with the null mapping in setMostSevereResult, means
    // getMostSevereResult never returns null.
    mostSevereResult = ValidationResult.NONE;
  }

  public String getSessionName() {
    return sessionName;
  }

  public String getImageName() {
    return imageName;
  }

  public Date getCreated() {
    return created;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    // Empty input becomes null; any other value is trimmed before it is stored.
    this.clientId = StrUtil.isEmpty(clientId) ? null : clientId.trim();
  }

  public long getTransactionCount() {
    return transactionCount;
  }

  public void setTransactionCount(long transactionCount) {
    this.transactionCount = transactionCount;
  }

  public String getLastRequest() {
    return lastRequest;
  }

  public void setLastRequest(String lastRequest) {
    // Unlike clientId, a non-empty request is stored untrimmed.
    this.lastRequest = StrUtil.isEmpty(lastRequest) ? null : lastRequest;
  }

  public ValidationResult getMostSevereResult() {
    return mostSevereResult;
  }

  public void setMostSevereResult(ValidationResult mostSevereResult) {
    this.mostSevereResult = mostSevereResult == null ? ValidationResult.NONE : mostSevereResult;
  }

  @Override
  public String toString() {
    return "TrackedSession [sessionName=" + sessionName + ", imageName=" + imageName + ", created=" + created
        + ", lastModified=" + lastModified + ", clientId=" + clientId + ", transactionCount=" + transactionCount
        + ", lastRequest=" + lastRequest + ", mostSevereResult=" + mostSevereResult + "]";
  }
}
