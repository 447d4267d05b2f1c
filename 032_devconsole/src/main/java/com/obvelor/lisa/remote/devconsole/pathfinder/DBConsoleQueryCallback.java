/*
 * Decides for each transaction frame whether it matches a text search, as a
 * TransactionsClient.QueryCallback. The constructor chooses a plain substring test when the
 * pattern holds only letters and digits, and a DOTALL regex find otherwise. execute checks the
 * frame's own fields first and loads payloads from the store only when payload search is on. It
 * returns 1 for a match, 0 for a miss, and -1 once the list passed in holds more than the limit.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Callback defining search function for transaction db
 */
public class DBConsoleQueryCallback implements TransactionsClient.QueryCallback {
  private int m_limit;
  private Pattern m_pattern;
  private boolean m_searchPayloads;
  private boolean m_isContains;

  public DBConsoleQueryCallback(String pattern, int limit, boolean searchPayloads) {
    m_limit = limit;
    // DOTALL lets '.' match across line breaks, so one pattern can span multi-line payload text.
    m_pattern = Pattern.compile(pattern, Pattern.DOTALL);
    m_searchPayloads = searchPayloads;
    m_isContains = true;
  
    // plain letters and digits allow a simple substring search
    char[] asChars = pattern.toCharArray();
    // Any other character switches to regex search: 'a.c' or 'foo bar' use the regex, while
    // 'abc123' stays a substring test.
    for (int i=0; i<asChars.length; i++) {
      if (!Character.isLetterOrDigit(asChars[i])) {
        m_isContains = false;
        break;
      }
    }
  }
  
  public int execute(List<TransactionFrame> frames, TransactionFrame frame, int index) {
    // This check comes before any matching, so with a limit of 100, a list of 101 frames returns
    // -1 without looking at this frame.
    if (frames.size() > m_limit)
      return -1;

    if (m_isContains) {
      // Pattern.toString gives back the source text, so the substring test is exact and
      // case-sensitive.
      String pattern = m_pattern.toString();
      
      // a lighter search
      // look in the regular places first
      if (frame.toString().contains(pattern))
        return 1;

      if (frame.getOperation().contains(pattern) || frame.getDisplay().contains(pattern))
        return 1;

      if (frame.getLocalAddress().contains(pattern) || frame.getRemoteAddress().contains(pattern))
        return 1;

      if (frame.getThreadName() != null && frame.getThreadName().contains(pattern))
        return 1;

      if (frame.getSessionId() != null && frame.getSessionId().contains(pattern))
        return 1;

      // Payloads are fetched only after all of the frame's own fields have missed, and only when
      // payload search was requested.
      if (m_searchPayloads) {
        frame = loadFrame(frame);
        if (frame != null) {
          if (frame.getState() != null && frame.getState().contains(pattern))
            return 1;

          if (frame.getRequest() != null && frame.getRequest().contains(pattern))
            return 1;

          if (frame.getResponse() != null && frame.getResponse().contains(pattern))
            return 1;
        }
      }
    } else {
      // look in the regular places first
      if (m_pattern.matcher(frame.toString()).find())
        return 1;

      if (m_pattern.matcher(frame.getOperation()).find() || m_pattern.matcher(frame.getDisplay()).find())
        return 1;

      if (m_pattern.matcher(frame.getLocalAddress()).find() || m_pattern.matcher(frame.getRemoteAddress()).find())
        return 1;

      if (frame.getThreadName() != null && m_pattern.matcher(frame.getThreadName()).find())
        return 1;

      if (frame.getSessionId() != null && m_pattern.matcher(frame.getSessionId()).find())
        return 1;

      if (m_searchPayloads) {
        frame = loadFrame(frame);
        if (frame != null) {
          if (frame.getState() != null && m_pattern.matcher(frame.getState()).find())
            return 1;

          if (frame.getRequest() != null && m_pattern.matcher(frame.getRequest()).find())
            return 1;

          if (frame.getResponse() != null && m_pattern.matcher(frame.getResponse()).find())
            return 1;
        }
      }
    }

    return 0;
  }

  /**
   * Fetches the stored transaction by frame id and uses the first frame returned. An empty result
   * or an SQLException gives null, which skips the payload checks, so execute returns 0.
   */
  private TransactionFrame loadFrame(TransactionFrame frame) {
    // load the full frame with payloads if possible
    List hframes = null;
    try {
      hframes = AgentClient.getInstance().getTransactionClient().getTransaction(frame.getFrameId());
      if (!hframes.isEmpty()) {
        frame = (TransactionFrame)hframes.get(0);
      } else {
        return null;
      }
    } catch (SQLException e1) {
      // failed load
      return null;
    }

    return frame;
  }
}
