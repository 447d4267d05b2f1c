/*
 * Scheduled task that deletes audit log rows older than a configured age. The constructor turns
 * the age and run-frequency strings into seconds with StrDateUtils, and the scheduler reads
 * frequency, initial delay and unit through the getters. Each run deletes by timestamp inside its
 * own isolated transaction.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.coordinator.IScheduleTask;
import com.obvelor.util.StrDateUtils;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogCleaner implements IScheduleTask {

  private static final long serialVersionUID = 6655236420189940092L;
  private static Logger log = LoggerFactory.getLogger(AuditLogCleaner.class);

  private long frequency;
  private long initDelay;
  private long recordAge; // seconds

  public AuditLogCleaner() {
    this(System.getProperty("lisa.acl.audit.logs.delete.age", "30d"));
  }

  public AuditLogCleaner(String recordAge) {
    frequency = StrDateUtils
        .stringToSeconds(System.getProperty("lisa.acl.audit.logs.delete.frequency", "1d"));
    // Because getTimeUnit returns seconds, the first run comes one minute after scheduling.
    initDelay = 60;
    this.recordAge = StrDateUtils.stringToSeconds(recordAge);
  }

  public long getFrequency() {
    return frequency;
  }

  public long getInitialDelay() {
    return initDelay;
  }

  public TimeUnit getTimeUnit() {
    return TimeUnit.SECONDS;
  }

  public void run() {
    // If the property lisa.acl.audit.logs.delete.age is negative this feature is turned off
    if (recordAge < 0) {
      return;
    }
    EntityManager em = null;
    try {
      long now = System.currentTimeMillis();
      // Seconds are scaled to milliseconds; with a recordAge of 86400 the cutoff is one day before
      // now, and a recordAge of 0 deletes every row older than the current instant.
      long time = now - (recordAge * 1000);
      em = AclJpaUtil.getJpaUtil().getIsolatedEm();
      em.getTransaction().begin();
      Query query = em.createNativeQuery("DELETE FROM ACL_AUDIT_LOG WHERE TIMESTAMP < ?");
      query.setParameter(1, new Timestamp(time));
      query.executeUpdate();
      em.getTransaction().commit();
    } catch (Throwable e) {
      log.error("There was an error in deleting the audit logs ", e);
    } finally {
      AclDbUtility.closeIsolatedEntityManager(em);
    }
  }
}
