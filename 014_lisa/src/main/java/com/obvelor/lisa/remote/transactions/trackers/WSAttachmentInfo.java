package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.XStreamFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The SOAP body of a web service request with attachments and its attachments (type, and each
 * attachment's ID, content type and content), kept as the frame's request in XML.
 */
public class WSAttachmentInfo implements Serializable
{

  private static final long serialVersionUID = 1L;

  private String m_soapBody;
  private String m_attachmentsType;
  private List m_attachmentID = new ArrayList();
  private List m_attachmentContentType = new ArrayList();
  private List m_attachmentContent = new ArrayList();

  public String getSoapBody()
  {
    return m_soapBody;
  }

  public String getAttachmentsType()
  {
    return m_attachmentsType;
  }

  public List getAttachmentID()
  {
    return m_attachmentID;
  }

  public List getAttachmentContentType()
  {
    return m_attachmentContentType;
  }

  public List getAttachmentContent()
  {
    return m_attachmentContent;
  }

  /** Reads the fields of this info from its XML. */
  public void fromXML(String xml)
  {
    XStreamFactory.newTransactionStream().fromXML(xml, this);
  }
}
