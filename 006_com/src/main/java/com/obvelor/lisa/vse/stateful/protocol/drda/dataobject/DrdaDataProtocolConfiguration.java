/*
 * Resolves the DRDA transport's unparsed settings once, at construction, by passing each one
 * through testExec.parseInState, and keeps the results as plain fields. Ports become ints through
 * StrUtil.safeIntValue with -1 as the supplied default. The address setting is split on commas
 * into a list. Later changes go only through setters; nothing reads the transport again.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda.dataobject;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.drda.DrdaTransportProtocol;
import com.obvelor.util.StrUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class DrdaDataProtocolConfiguration
{
    private int listenPort;
    private String targetHost;
    private int targetPort;
    private List<String> db2IpAddresses;
    private String lisaIpAddress;
    private String storedProcArgDelimiter;

    /**
     * Reads every setting eagerly, so the values reflect the test state at construction time. For
     * example, a listen-port text of "abc" is handed to safeIntValue together with the -1 default.
     */
    public DrdaDataProtocolConfiguration(DrdaTransportProtocol drdaDataProtocol, TestExec testExec)
    {
      listenPort = StrUtil.safeIntValue(testExec.parseInState(drdaDataProtocol.getListenPortUnparsed()), -1);
      targetHost = testExec.parseInState(drdaDataProtocol.getTargetHostUnparsed());
      targetPort = StrUtil.safeIntValue(testExec.parseInState(drdaDataProtocol.getTargetPortUnparsed()), -1);

      String db2IpAddressesStr = testExec.parseInState(drdaDataProtocol.getDb2IpAddressesUnparsed());
      // StringUtils.split drops empty tokens and does not trim, so "a,,b" gives [a, b] and "a, b"
      // gives [a, " b"]. Arrays.asList returns a fixed-size list, so add or remove on it throws
      // UnsupportedOperationException.
      db2IpAddresses = Arrays.asList(StringUtils.split(db2IpAddressesStr, ","));
      lisaIpAddress = testExec.parseInState(drdaDataProtocol.getLisaIpAddressUnparsed());
      storedProcArgDelimiter = testExec.parseInState(drdaDataProtocol.getStoredProcParamDelimiterUnparsed());
    }

    @Override
    public String toString()
    {
      return ReflectionToStringBuilder.toString(this);
    }

    public int getListenPort()
    {
      return listenPort;
    }

    public void setListenPort(int listenPort)
    {
      this.listenPort = listenPort;
    }

    public String getTargetHost()
    {
      return targetHost;
    }

    public void setTargetHost(String targetHost)
    {
      this.targetHost = targetHost;
    }

    public int getTargetPort()
    {
      return targetPort;
    }

    public void setTargetPort(int targetPort)
    {
      this.targetPort = targetPort;
    }

    public List<String> getDb2IpAddresses()
    {
      return db2IpAddresses;
    }

    public void setDb2IpAddresses(List<String> db2IpAddresses)
    {
      this.db2IpAddresses = db2IpAddresses;
    }

    public String getLisaIpAddress()
    {
      return lisaIpAddress;
    }

    public void setLisaIpAddress(String lisaIpAddress)
    {
      this.lisaIpAddress = lisaIpAddress;
    }

  public String getStoredProcArgDelimiter()
  {
    return storedProcArgDelimiter;
  }

  public void setStoredProcArgDelimiter(String storedProcArgDelimiter)
  {
    this.storedProcArgDelimiter = storedProcArgDelimiter;
  }
}
