package com.obvelor.lisa.vse.stateful.protocol.swift;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.TCPDelim;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides a version of {@link TCPDelimiter} which allows data which is composed of
 * unrelated SWIFT messages to be understood as a series of separate messages, rather than a single mixed message.
 * <br>
 * It is assumed that the data which will pass through here:
 * <ul><li>is made up of one or more SWIFT messages, which will be interpreted as separate messages for the
 * purpose of doing VSE tasks like simulation and recording
 * <li>is not encrypted or otherwise obscured
 * <li>contains readable pieces such that they can be parsed out to form the model data information elements, such
 * as the session id and the operation name. The session id and the operation name are used by VSE to determine
 * what responses to use in simulation, even when the same requests are submitted. If they do not meet the specifications
 * for uniqueness as described in the documentation for VSE, unpredictable results may be encountered. 
 * </ul>
 */
@TCPDelim(moduleKey="com.obvelor.lisa.vse.ModuleVSE",
    descriptionKey="SwiftDelimiter.description",
    id="SwiftDelim", forRequests=true, forResponses=true)
public class SwiftDelimiter implements TCPDelimiter {
  @NonNls
  public final static String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

  /**
   * Matches the block 4 end marker; the first one found ends the message.
   */
  private static Pattern nonTrailerPattern = Pattern.compile("-}");
  /**
   * Matches the end of block 5, whose contents hold no '}' of their own.
   */
  private static Pattern trailerPattern = Pattern.compile("}}");

  private int endOfRequest = -1;
  private int startOfNextRequest = -1;

  private String message = null;
  
  /** @param s the configuration string - currently unused */
  public void configure(String s) {
  }

  /**
   * @return the end of request marker 
   */
  public int getEndOfRequest() {
    return endOfRequest;
  }

  /**
   * @return the start of request marker
   */
  public int getStartOfNextRequest() {
    return startOfNextRequest;
  }

  /**
   * Within a contiguous block of bytes, locate the end of a SWIFT request, and if one is found, set the end of the 
   * request marker and start of the subsequent request marker as appropriate.
   * 
   * @param byteBuff the byte buffer to scan for a request
   * @return true if a complete request was found, false otherwise
   */
  public boolean locateRequest(List<Byte> byteBuff) {
    boolean found = false;

    // Typically, we find the end of a message when we find the end of the Block4 data, and
    // check past that point for the trailer block (Block5) in the form '{5:datadatadata}'.
    
    // block4 end marker pattern - "-}"
    // Block5 pattern - "{5:...}}" (no '}' inside Block 5)  
    
    byte[] bArray = new byte[byteBuff.size()];
    for (int i=0; i< bArray.length; i++) {
      bArray[i] = byteBuff.get(i);
    }
    
    // Decodes with the platform default charset, so the offsets below are char positions; they
    // equal byte positions only when each character is one byte.
    String req = new String(bArray);
    Matcher nonTrailerMatcher = nonTrailerPattern.matcher(req);
    if (nonTrailerMatcher.find()) {
      endOfRequest = nonTrailerMatcher.end();
      // Always zero once a message is found.
      startOfNextRequest = 0;
      found = true;
      
      // endOfRequest will be the position of the non-trailer delimiter. Now look for the 
      // trailer (Block 5):
      String afterNonTrailer = req.substring(endOfRequest);
      // trim() drops whitespace between block 4 and block 5, so a trailer on the next line is
      // still found.
      String remainingReq = afterNonTrailer.trim();
      if (remainingReq.startsWith("{5:")) {
        Matcher trailerMatcher = trailerPattern.matcher(remainingReq);
        if (trailerMatcher.find()) {
          // also skip the whitespace removed by trim()
          endOfRequest += afterNonTrailer.indexOf(remainingReq) + trailerMatcher.end(); // endOfRequest now is the position after the trailer delimiter
        }
      }

      // When no trailer follows, the message ends right after "-}".
      message = req.substring(0, endOfRequest);
    } else {
      // Both markers are reset so a failed scan leaves no offsets from an earlier call.
      endOfRequest = -1;
      startOfNextRequest = -1;
    }
    
    return found;
  }

  /**
   * @return the last located message 
   */
  @Override
  public String validate() {
    return message;
  }

}
