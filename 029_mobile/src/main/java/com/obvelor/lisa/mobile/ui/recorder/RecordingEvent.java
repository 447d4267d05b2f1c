package com.obvelor.lisa.mobile.ui.recorder;

import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.Verb;

/**
 * A user action recorded on a screen: the verb applied to the target, with its subject (for
 * example the text typed).
 */
public interface RecordingEvent extends RecordingElement
{

  String getSubject();

  UITarget getTarget();

  Verb getVerb();

  void setSubject(String subject);

  void setTarget(UITarget target);

  void setVerb(Verb verb);

}
