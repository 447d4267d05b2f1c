/*
 * Parses the multi-line match message that a service image produces into the image file, the
 * session, conversation and transaction ids, and the kind of match. The constructor runs five
 * parse steps in a fixed order. Each step reads its part from the front of the text and passes the
 * rest to the next step. A step that finds a malformed part sets error and returns null, which
 * stops the chain. Ids left at -1 mean the message did not contain them, and the package-private
 * getters expose the results.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.vse.ModuleVSE;

/**
 * Encapsulates the Match Analysis.
 */
public final class MatchAnalysis {

  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

  private static final String NO_MATCH_ERROR_PROPERTY = "vse.trafficeditor.no.match.analysis";

  /**
   * Resolved once in the static block, and the only value ever stored in error.
   */
  private static final String NO_MATCH_ERROR;

  private static final String IMAGE_TAG = "Service Image: ";

  private static final String SESSION_TAG = "\nSession: ";

  private static final String NEW_SESSION = " (new)";

  private static final String NEW_SESSION_CONV = " (new: ";

  private static final String SEARCH_START_TAG = "Search started with: [";

  private static final String MATCH_TYPE_TAG = "Match Type: ";

  private static final String MATCH_TYPE_2_TAG = "\nMatch Type: ";

  private static final String STATELESS = "Stateless";

  private static final String META = "Meta";

  private static final String SPECIFIC = "Specific";

  private static final String RESPONDED_FROM = "VSE responded from:\n[";

  private static final String SWITCHING_TAG = "\nby switching to [";

  private static final String NO_MATCH_FOUND = "NO MATCH FOUND";

  /**
   * The match kinds are bit flags, so they can combine; for example "Stateless Meta" yields 1 + 2
   * = 3.
   */
  private static final int UNKNOWN = 0;

  private static final int STATELESS_MATCH = 1;
  private static final int META_MATCH = 2;
  private static final int SPECIFIC_MATCH = 4;
  private static final int NOT_MATCHED = 8;

  private ServiceImageEditor editor;

  private String siFileName;

  private String session;

  private boolean newSession;

  /**
   * Set together with newConversationId from the same parsed id, so the two differ only once a
   * later switch line overwrites newConversationId.
   */
  private long oldConversationId;

  private long startingTransactionId;

  private int matchType;

  private long respondingTransactionId;

  private long newConversationId;

  /**
   * Stays null while parsing succeeds, and each parse step tests it to decide whether to hand text
   * on or return null.
   */
  private String error;

  static {
    // Falls back to the VSE module's resources when the legacy lookup finds no entry for the key.
    String text = ModuleLegacy.resources.get(NO_MATCH_ERROR_PROPERTY);
    // the key comes back unchanged when the legacy resources have no such entry
    if (NO_MATCH_ERROR_PROPERTY.equals(text)) {
      text = ModuleVSE.resources.get("autogen.vse.stateful.sieditor.MatchAnalysis.str.1");
    }
    NO_MATCH_ERROR = text;
  }

  public MatchAnalysis(ServiceImageEditor editor, String siMatchMessage) {
    this.editor = editor;

    // -1 marks an id that the message did not supply, since any value that is parsed replaces it.
    oldConversationId       = -1;
    startingTransactionId   = -1;
    matchType               = UNKNOWN;
    respondingTransactionId = -1;
    newConversationId       = -1;

    // The order matters because each step expects its tag at the very start of the text that the
    // previous step left behind.
    String text = parseSINameAndSession(siMatchMessage);
    if (text != null)
      text = parseStartFrom(text);
    if (text != null)
      text = parseMatchType(text);
    if (text != null)
      text = parseRespondedFrom(text);
    if (text != null)
      text = parseAnySwitch(text);

    // Only a remainder that is exactly the no-match text counts, and it replaces any flags that
    // were set earlier.
    if (text != null) {
      if (NO_MATCH_FOUND.equals(text))
        matchType = NOT_MATCHED;
    }
  }

  private String adjustPathToStartWithVServices(String siName) {
    // If the model directory name occurs after the first character, the leading part is dropped so
    // the path begins there; a match at index 0, or none at all, leaves the name unchanged.
    int d = siName.indexOf(ProjectManager.getInstance().getVSModelDir());
    if (d > 0) {
      siName = siName.substring(d);
    }
    return siName;
  }

  private String parseSINameAndSession(String siMatchMessage) {
    int p = siMatchMessage.indexOf(SESSION_TAG);
    int s = IMAGE_TAG.length();
    // Rejects the message when the session tag is missing (p is -1) or sits inside the image tag
    // itself.
    if (!siMatchMessage.startsWith(IMAGE_TAG) || p < s) {
      error = NO_MATCH_ERROR;
    } else {
      siFileName = siMatchMessage.substring(s, p);
      siFileName = adjustPathToStartWithVServices(siFileName);
      s = p + SESSION_TAG.length();
      p = siMatchMessage.indexOf('\n', s);

      if (p < 0) {
        error = NO_MATCH_ERROR;
      } else {
        session = siMatchMessage.substring(s, p);
        newSession = session.endsWith(NEW_SESSION);
        if (newSession) {
          session = siMatchMessage.substring(s, p - NEW_SESSION.length());
        } else {
          // A session such as "abc (new: [42])" sets both conversation ids to 42, sets session to
          // "abc" and marks it as new.
          int q = session.indexOf(NEW_SESSION_CONV);
          if (q >= 0) {
            int q1 = session.indexOf('[', q);
            int q2 = session.indexOf(']', q);
            if (q1 > q && q2 > q1) {
              oldConversationId = newConversationId = Long.parseLong(session.substring(q1 + 1, q2));
            } else {
              error = NO_MATCH_ERROR;
            }
            session = session.substring(0, q);
            newSession = true;
          }
        }
      }
    }

    // Cuts the text at the newline that ends the session line, and trim drops that newline.
    return ((error == null) ? siMatchMessage.substring(p).trim() : null);
  }

  private String parseStartFrom(String siMatchMessage) {
    int q1;
    int q2;

    // Text without the search tag is passed on unchanged apart from trimming, so this part is
    // optional.
    if (siMatchMessage.startsWith(SEARCH_START_TAG)) {
      q1 = SEARCH_START_TAG.length();
      q2 = siMatchMessage.indexOf(']', q1);
      if (q2 <= q1) {
        error = NO_MATCH_ERROR;
      } else {
        // For "Search started with: [7]\n[12]...", the conversation id is 7 here and the starting
        // transaction below is 12.
        oldConversationId = newConversationId = Long.parseLong(siMatchMessage.substring(q1, q2));

        q1 = siMatchMessage.indexOf('\n', q2);
        if (q1 < q2) {
          error = NO_MATCH_ERROR;
        } else {
          q2 = (siMatchMessage = siMatchMessage.substring(q1 + 1)).indexOf(']');
          // A q2 of 1 or less means the bracket is empty, as in "[]", or that no ']' was found.
          if (!siMatchMessage.startsWith("[") || q2 <= 1) {
            error = NO_MATCH_ERROR;
          } else {
            startingTransactionId = Long.parseLong(siMatchMessage.substring(1, q2));

            q1 = siMatchMessage.indexOf(MATCH_TYPE_2_TAG);
            q2 = siMatchMessage.indexOf(NO_MATCH_FOUND);

            if (q1 < 0 && q2 < 0) {
              error = NO_MATCH_ERROR;
            } else {
              // When only the no-match text is present, q1 is set one before it, so the substring
              // below starts exactly at "NO MATCH FOUND".
              if (q2 >= 0 && q1 < 0) {
                q1 = q2 - 1;
              }
              // The +1 skips the newline at the front of the match type tag, leaving "Match Type:
              // ..." at the start.
              siMatchMessage = siMatchMessage.substring(q1 + 1);
            }
          }
        }
      }
    }
    return ((error == null) ? siMatchMessage.trim() : null);
  }

  private String parseMatchType(String siMatchMessage) {
    int p;

    if (siMatchMessage.startsWith(MATCH_TYPE_TAG)) {
      siMatchMessage = siMatchMessage.substring(MATCH_TYPE_TAG.length());

      matchType = UNKNOWN;

      if (siMatchMessage.startsWith(STATELESS)) {
        // STATELESS_MATCH is 1, so this increment sets that flag.
        matchType++;
        siMatchMessage = siMatchMessage.substring(STATELESS.length()).trim();
      }

      if (siMatchMessage.startsWith(META) || siMatchMessage.startsWith(SPECIFIC)) {
        if (siMatchMessage.startsWith(META)) {
          matchType += META_MATCH;
          siMatchMessage = siMatchMessage.substring(META.length()).trim();
        } else {
          matchType += SPECIFIC_MATCH;
          siMatchMessage = siMatchMessage.substring(SPECIFIC.length()).trim();
        }

        // Drops whatever follows Meta or Specific up to and including the end of that line.
        p = siMatchMessage.indexOf('\n');
        if (p < 0) {
          p = siMatchMessage.length();
        } else {
          p++;
        }
        siMatchMessage = siMatchMessage.substring(p);
      }
    }

    return ((error == null) ? siMatchMessage.trim() : null);
  }

  private String parseRespondedFrom(String siMatchMessage) {
    int p1;
    int p2;

    if (siMatchMessage.startsWith(RESPONDED_FROM)) {
      p1 = RESPONDED_FROM.length();
      p2 = siMatchMessage.indexOf(']', p1);
      if (p2 < 0) {
        error = NO_MATCH_ERROR;
      } else {
        // The text is not cut after this, so parseAnySwitch searches the whole remainder,
        // including this line.
        respondingTransactionId = Long.parseLong(siMatchMessage.substring(p1, p2));
      }
    }

    return ((error == null) ? siMatchMessage.trim() : null);
  }

  private String parseAnySwitch(String siMatchMessage) {
    int p1;
    int p2;

    p1 = siMatchMessage.indexOf(SWITCHING_TAG);

    if (p1 >= 0) {
      p1 += SWITCHING_TAG.length();
      p2 = siMatchMessage.indexOf(']', p1);
      if (p2 < 0) {
        error = NO_MATCH_ERROR;
      } else {
        // Overwrites the id that was parsed earlier, which is what makes isConversationSwitch
        // return true.
        newConversationId = Long.parseLong(siMatchMessage.substring(p1, p2));
      }
    }

    // Unlike the other steps, this one returns the text untrimmed.
    return ((error == null) ? siMatchMessage : null);
  }

  /*
  * @return Returns the siFileName.
  */
  String getSIFileName() {
    return siFileName;
  }

  /*
  * @return Returns the newConversationId.
  */
  long getNewConversationId() {
    return newConversationId;
  }

  /**
   * @return the isConversationSwitch
   */
  boolean isConversationSwitch() {
    return oldConversationId != newConversationId;
  }

  /*
  * @return Returns the startingTransactionId.
  */
  long getStartingTransactionId() {
    return startingTransactionId;
  }

  /*
  * @return Returns the respondingTransactionId.
  */
  long getRespondingTransactionId() {
    return respondingTransactionId;
  }

  /*
  * @return Returns the isNoMatch.
  */
  boolean isNoMatch() {
    return ((matchType & NOT_MATCHED) == NOT_MATCHED);
  }

  /*
  * @return Get error message.
  */
  String getErrorMessage() {
    return error;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();

    buffer.append("MatchAnalysis[").append("siFileName=\"").append(siFileName).append("\", ").append("session=\"").append(session).append("\", ").append("newSession=").
    append(newSession).append(", ").append("oldConversationId=").append(oldConversationId).append(", ").append("startingTransactionId=").append(startingTransactionId).
    append(", ").append("matchType=").append(matchType);

    buffer.append(":(");
    // The flags are listed in bit order, so a value of 5 prints " STATELESS  SPECIFIC ".
    if (matchType == UNKNOWN) {
      buffer.append(" UNKNOWN ");
    } else {
      buffer.length();
      if ((matchType & STATELESS_MATCH) == STATELESS_MATCH) {
        buffer.append(" STATELESS ");
      }
      if ((matchType & META_MATCH) == META_MATCH) {
        buffer.append(" META ");
      }
      if ((matchType & SPECIFIC_MATCH) == SPECIFIC_MATCH) {
        buffer.append(" SPECIFIC ");
      }
      if ((matchType & NOT_MATCHED) == NOT_MATCHED) {
        buffer.append(" NOT_MATCHED ");
      }
    }
    buffer.append(')').append(", ").append("respondingTransactionId=").append(respondingTransactionId).append(", ").append("newConversationId=").append(newConversationId).
    append(", ").append("error=\"").append(error).append("\"]");

    return buffer.toString();
  }

}
