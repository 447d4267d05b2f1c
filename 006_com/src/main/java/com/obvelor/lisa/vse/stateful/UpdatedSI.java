package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * This class is a wrapper that has just enough information to understand that
 * it has been updated from the existing version.
 *
 * It also provides a common place for the compression logic.
 */
public final class UpdatedSI implements Serializable {
  static final long serialVersionUID = -2809214261451889676L;

  private String name;
  private byte[] si;

  public UpdatedSI(String name, ServiceImage image) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
    // The image is written as XML through a deflate stream to keep the serialized form small. The
    // 16 KB starting buffer only sets the initial capacity.
    DeflaterOutputStream dos = new DeflaterOutputStream(baos);
    PrintWriter out = new PrintWriter(dos);
    this.name = name;
    ServiceImageContext.writeXML(out, image);
    // Closing the writer finishes the deflater. Without the close, the buffer would hold a
    // truncated stream.
    out.close();
    si = baos.toByteArray();
  }

  public String getName() {
    return name;
  }

  /**
   * Each call inflates and parses the stored bytes again, producing a new ServiceImage.
   */
  public ServiceImage getServiceImage() {
    ByteArrayInputStream bais = new ByteArrayInputStream(si);
    InflaterInputStream iis = new InflaterInputStream(bais);
    return ServiceImageContext.readServiceImage(iis);
  }
}
