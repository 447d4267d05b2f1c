/*
 * Pairs one DDM header with its ordered parameters and serializes them as the header bytes
 * followed by each parameter's bytes in list order.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda.dataobject;

import com.obvelor.lisa.test.TestExec;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * This is used to store all details about a single DRDA command.
 *
 */
public class DrdaCommand
{
  private DDM ddm;

  private List<DrdaParameter> paramaters;

  public DDM getDdm()
  {
    return ddm;
  }

  public void setDdm(DDM ddm)
  {
    this.ddm = ddm;
  }

  public List<DrdaParameter> getParamaters()
  {
    return paramaters;
  }

  public void setParamaters(List<DrdaParameter> paramaters)
  {
    this.paramaters = paramaters;
  }

  /**
   * Both ddm and the parameter list must be set before this is called, because the loop iterates
   * the list directly; an empty list yields only the header bytes. TestExec is passed down so
   * parameters can resolve text containing {{ }}.
   */
  public byte[] toBytes(TestExec testExec)
  {
    byte[] bytes = new byte[0];

    byte[] ddm = getDdm().toBytes(testExec);
    bytes = ArrayUtils.addAll(bytes, ddm);

    // tack on parameters...
    for (DrdaParameter param : getParamaters())
    {
      byte[] paramBytes = param.toBytes(testExec);
      bytes = ArrayUtils.addAll(bytes, paramBytes);
    }

    return bytes;
  }

  /**
   * Uses the hex-only path of each parameter, so the parameters' text fields are ignored.
   */
  public byte[] toBytes()
  {
    byte[] bytes = new byte[0];

    byte[] ddm = getDdm().toBytes();
    bytes = ArrayUtils.addAll(bytes, ddm);

    // tack on parameters...
    for (DrdaParameter param : getParamaters())
    {
      byte[] paramBytes = param.toBytes();
      bytes = ArrayUtils.addAll(bytes, paramBytes);
    }

    return bytes;
  }

  @Override
  public String toString()
  {
    return ReflectionToStringBuilder.toString(this);
  }

}
