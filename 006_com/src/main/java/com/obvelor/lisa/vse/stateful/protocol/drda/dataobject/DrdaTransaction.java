/*
 * Groups an ordered list of commands and offers three views of it: the joined bytes of every
 * command, a pipe-separated label of their code-point abbreviations, and the sum of their DDM int
 * lengths. The byte output repeats the per-command header-then-parameters layout, so it equals
 * joining each command's own toBytes result. The length comes from DDM.getLengthInt, not from the
 * bytes produced, so the two can differ when a DDM's hex and int fields disagree.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda.dataobject;

import com.obvelor.lisa.test.TestExec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is used to store a group of {@link DrdaCommand}s.
 *
 */
public class DrdaTransaction
{
  private static Log log = LogFactory.getLog(DrdaTransaction.class);

  // An ordered list of one or more commands
  private List<DrdaCommand> commands = null;

  public DrdaTransaction()
  {
    commands = new ArrayList<DrdaCommand>();
  }

  /**
   * Stores the caller's list reference, so add() later changes that same list.
   */
  public DrdaTransaction(List<DrdaCommand> commands)
  {
    this.commands = commands;
  }

  public byte[] toBytes(TestExec testExec)
  {
    byte[] bytes = new byte[0];

    // Commands are written in list order; an empty list yields an empty array.
    for (DrdaCommand command : commands)
    {
      byte[] ddm = command.getDdm().toBytes(testExec);
      bytes = ArrayUtils.addAll(bytes, ddm);

      // tack on parameters...
      for (DrdaParameter param : command.getParamaters())
      {
        byte[] paramBytes = param.toBytes(testExec);
        bytes = ArrayUtils.addAll(bytes, paramBytes);
      }
    }

    return bytes;
  }

  public byte[] toBytes()
  {
    byte[] bytes = new byte[0];

    for (DrdaCommand command : commands)
    {
      byte[] ddm = command.getDdm().toBytes();
      bytes = ArrayUtils.addAll(bytes, ddm);

      // tack on parameters...
      for (DrdaParameter param : command.getParamaters())
      {
        byte[] paramBytes = param.toBytes();
        bytes = ArrayUtils.addAll(bytes, paramBytes);
      }
    }

    return bytes;
  }

  @Override
  public String toString()
  {
    return ReflectionToStringBuilder.toString(this);
  }

  public List<DrdaCommand> getCommands()
  {
    return commands;
  }

  public void setCommands(List<DrdaCommand> commands)
  {
    this.commands = commands;
  }

  public void add(DrdaCommand command)
  {
    commands.add(command);
  }

  /**
   * Joins non-blank abbreviations with "|". For example, the abbreviations "A", blank and "B" give
   * "A|B", and a list with no usable abbreviation gives an empty string.
   */
  public String getOperation()
  {
    StringBuilder operation = new StringBuilder();
    for (DrdaCommand command : this.getCommands())
    {
      String codePointAbbr = command.getDdm().getCodePointAbbr();

      if (StringUtils.isNotBlank(codePointAbbr))
      {
        operation.append(codePointAbbr);
        operation.append("|");
      }
    }
    // drop the trailing separator
    if (operation.length() > 0)
    {
      operation.deleteCharAt(operation.length() - 1);
    }

    return operation.toString();
  }

  /**
   * Helper to run through command list and return the overall length of the DDM commands.
   */
  public int getLength()
  {
    // Adds only the DDM int lengths. For example, two commands whose DDMs have lengthInt 10 and 20
    // give 30, whatever their parameters hold.
    int transactionLength = 0;
    for (DrdaCommand command : this.getCommands())
    {
      transactionLength += command.getDdm().getLengthInt();
    }
    return transactionLength;
  }

}
