/*
 * One captured screen state of screenshot bytes, page source JSON and optional XML, compared by
 * content so that identical captures count as duplicates in a recording.
 */
package com.obvelor.lisa.mobile.ui.recorder.impl;

import com.obvelor.lisa.mobile.ui.recorder.RecordingFrame;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;

import java.util.Arrays;

public class RecordingFrameImpl extends RecordingElementImpl implements RecordingFrame
{

  /**
   * The array is stored and returned as given without copying, so changing it afterwards changes
   * the results of equals and hashCode.
   */
  private byte[] image;
  private String json;
  private String xml;

  @Override
  public byte[] getImage()
  {
    return image;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof RecordingFrame))
      return false;

    RecordingFrame that = (RecordingFrame)other;
    if (this == that)
      return true;

    // Arrays.equals compares image contents rather than references, and two null images count as
    // equal.
    if (!Arrays.equals(getImage(), that.getImage()))
      return false;

    if (!StringUtils.equal(getJson(), that.getJson()))
      return false;

    if (!StringUtils.equal(getXml(), that.getXml()))
      return false;

    return true;
  }

  @Override
  public String getJson()
  {
    return json;
  }

  @Override
  public String getXml()
  {
    return xml;
  }

  @Override
  public int hashCode()
  {
    int hash = 1;
    PrimeNumberGenerator g = new PrimeNumberGenerator(4);
    // Arrays.hashCode hashes the contents, which matches the content comparison done in equals.
    hash = (hash * g.next().value()) + (image == null ? 0 : Arrays.hashCode(image));
    hash = (hash * g.next().value()) + (json == null ? 0 : json.hashCode());
    hash = (hash * g.next().value()) + (xml == null ? 0 : xml.hashCode());
    return hash;
  }

  @Override
  public void setImage(byte[] image)
  {
    this.image = image;
  }

  @Override
  public void setJson(String json)
  {
    this.json = json;
  }

  @Override
  public void setXml(String xml)
  {
    this.xml = xml;
  }

}
