package com.obvelor.lisa.test;

import org.apache.commons.httpclient.ConnectionPoolTimeoutException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connection manager that attaches the owning TestExec to the parameters of every connection it hands out.
 */
public class TestExecHttpConnectionManager extends MultiThreadedHttpConnectionManager {

  private static Log LOG = LogFactory.getLog("com.obvelor.lisa.test.TestExecHttpConnectionManager");

  public static final String TEST_EXEC_PARAM = "lisa.testExec";

  private TestExec ts = null;

  public TestExecHttpConnectionManager(TestExec ts) {
    super();
    this.ts = ts;
  }

  /**
   * Get connection
   *
   * @param hostConfiguration
   * @return HttpConnection
   */
  public HttpConnection getConnection(HostConfiguration hostConfiguration) {
    final HttpConnection c = super.getConnection(hostConfiguration);
    HttpConnectionParams p = c.getParams();
    LOG.debug("getConnection 1");
    // Each connection is tagged with the TestExec under TEST_EXEC_PARAM, so code that later sees
    // only the connection can find the test run it serves; all three getters must do this or some
    // connections go untagged.
    p.setParameter(TEST_EXEC_PARAM, ts);
    // The params object is written back so the tag holds even if getParams handed out a copy.
    c.setParams(p);
    return c;
  }

  /**
   * Get connection with timeout
   *
   * @param hostConfiguration
   * @param timeout
   * @return HttpConnection
   * @throws ConnectionPoolTimeoutException
   */
  public HttpConnection getConnectionWithTimeout(HostConfiguration hostConfiguration, long timeout) throws ConnectionPoolTimeoutException {
    final HttpConnection c = super.getConnectionWithTimeout(hostConfiguration, timeout);
    HttpConnectionParams p = c.getParams();
    LOG.debug("getConnection 2");
    // Same tagging as the no-timeout getter; a pooled connection is re-tagged with this manager's
    // TestExec each time it is handed out.
    p.setParameter(TEST_EXEC_PARAM, ts);
    c.setParams(p);
    return c;
  }

  /**
   * Get connection with timeout
   *
   * @param hostConfiguration
   * @param i
   * @return HttpConnection
   * @throws HttpException
   */
  public HttpConnection getConnection(HostConfiguration hostConfiguration, long i) throws HttpException {
    final HttpConnection c = super.getConnection(hostConfiguration, i);
    HttpConnectionParams p = c.getParams();
    LOG.debug("getConnection 3");
    // Third entry point with identical tagging.
    p.setParameter(TEST_EXEC_PARAM, ts);
    c.setParams(p);
    return c;
  }

}
