/*
 * A recorded action described by subject, UI target and verb, with value equality over those three
 * fields so that a recording can reject a duplicate event.
 */
package com.obvelor.lisa.mobile.ui.recorder.impl;

import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.ui.recorder.RecordingEvent;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;

public class RecordingEventImpl extends RecordingElementImpl implements RecordingEvent
{

  private String subject;
  private UITarget target;
  private Verb verb;

  @Override
  public boolean equals(Object other)
  {
    // Accepts any RecordingEvent implementation and ignores the owning recording, so events with
    // equal subject, target and verb match even across recordings.
    if (!(other instanceof RecordingEvent))
      return false;

    RecordingEvent that = (RecordingEvent)other;
    if (this == that)
      return true;

    if (!StringUtils.equal(getSubject(), that.getSubject()))
      return false;

    if (!ObjectUtils.equal(getTarget(), that.getTarget()))
      return false;

    if (!ObjectUtils.equal(getVerb(), that.getVerb()))
      return false;

    return true;
  }

  @Override
  public String getSubject()
  {
    return subject;
  }

  @Override
  public UITarget getTarget()
  {
    return target;
  }

  @Override
  public Verb getVerb()
  {
    return verb;
  }

  @Override
  public int hashCode()
  {
    // Combines the three field hashes in the order equals compares them, treating null as 0.
    // Before each field is added, the running hash is multiplied by the next value from a
    // generator created fresh on every call.
    int hash = 1;
    PrimeNumberGenerator g = new PrimeNumberGenerator(4);
    hash = (hash * g.next().value()) + (subject == null ? 0 : subject.hashCode());
    hash = (hash * g.next().value()) + (target == null ? 0 : target.hashCode());
    hash = (hash * g.next().value()) + (verb == null ? 0 : verb.hashCode());
    return hash;
  }

  @Override
  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  @Override
  public void setTarget(UITarget target)
  {
    this.target = target;
  }

  @Override
  public void setVerb(Verb verb)
  {
    this.verb = verb;
  }

}
