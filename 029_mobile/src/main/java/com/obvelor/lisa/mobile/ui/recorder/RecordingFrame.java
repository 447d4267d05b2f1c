package com.obvelor.lisa.mobile.ui.recorder;

/**
 * A screen of the recorded app: its screenshot, and its description as JSON and XML.
 */
public interface RecordingFrame extends RecordingElement
{

  byte[] getImage();

  String getJson();

  String getXml();

  void setImage(byte[] image);

  void setJson(String json);

  void setXml(String xml);

}
