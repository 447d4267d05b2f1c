package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.NamedInfo;
import com.obvelor.lisa.remote.utils.StringUtils;

/**
 * LISA External TranscationInfo class for a JMS destination known only by the object itself.
 */
public class UnknownDestinationInfo implements NamedInfo {

  private String m_className;

  private String m_name;

  private int m_identityHashCode;

  /**
   * @param destination the underlying JMS destination
   */
  public UnknownDestinationInfo(Object destination) {
    m_className = destination.getClass().getName();
    m_name = String.valueOf(destination);
    m_identityHashCode = System.identityHashCode(destination);
  }

  public String getName() {
    return m_name;
  }

  protected String getXmlTagName() {
    return "UnknownDestination";
  }

  public void appendXml(StringBuffer buffer) {
    buffer.append("<").append(getXmlTagName()).append(" name=\"");
    buffer.append(StringUtils.toEscapedXMLString(getName())).append("\" identityHashCode=\"").append(m_identityHashCode).append("\">");
    buffer.append("<ClassName>");
    buffer.append(m_className).append("</ClassName>");
    buffer.append("</").append(getXmlTagName()).append(">");
  }
}
