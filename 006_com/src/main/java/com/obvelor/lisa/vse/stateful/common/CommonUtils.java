package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.vse.common.CommonUtilsConstants;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.xml.payload.XmlPayload;
import com.obvelor.util.StrUtil;

/**
 * Common utilities used by this VSE 'common' package
 */
public final
class CommonUtils implements CommonUtilsConstants
  {
    /**
     * See the Javadocs on CommonUtilsConstants
     * 
     *
     * @param text body text (or an excerpt of) to check
     * @return based on criteria of a "binary" value whether this is binary
     * or not
     */
    public static boolean looksBinary(String text)
      {
        // A null body counts as binary, so callers that test this first treat it as not text.
        if (text == null)
          {
            return true; // more of a question
          }
        // Only BMP characters below 32 other than tab, newline and carriage return mark text as
        // binary; an empty string is not binary.
        for (int loop = 0;loop < text.length();loop++)
          {
            if (Character.isBmpCodePoint(text.codePointAt(loop)))
              {
                char ch = text.charAt(loop);
                if (ch < 32 && ch != '\t' && ch != '\n' && ch != '\r')
                  {
                    return true;
                  }
              }
            else
              {
                // A supplementary code point takes two chars, so the low surrogate is skipped
                // rather than tested on its own.
                loop++;
              }
          }
        return false;
      }

    public static boolean looksLikeXML(String text)
      {
        return XmlPayload.looksLikeXML(text);
      }

    /**
     * Ensures the body content is correctly "typed" based on our fuzzy rules.
     * See the Javadocs on CommonUtilsConstants
     * 
     *
     * @param transaction to process
     * @return whether this has changed the data being passed in at all
     */
    public static boolean ensureBodyTypeConsistency(Transaction transaction)
      {
        // The request is checked first and every response is still checked after a change, because
        // |= does not short-circuit.
        boolean result = ensureBodyTypeConsistency(transaction.getRequest());
        for (Response response : transaction.getResponses())
          {
            result |= ensureBodyTypeConsistency(response);
          }
        return result;
      }

    /**
     * Ensures the body content is correctly "typed" based on our fuzzy rules.
     * See the Javadocs on CommonUtilsConstants
     * 
     *
     * @param bodyCarrier to process
     * @return whether this has changed the data being passed in at all
     */
    public static boolean ensureBodyTypeConsistency(BodyCarrier bodyCarrier)
      {
        // Bodies already marked binary or missing are left alone and reported as unchanged.
        if (bodyCarrier == null || bodyCarrier.isBinary())
          {
            return false;
          }
        
        String text = bodyCarrier.getBodyText();
        if (!StrUtil.isEmpty(text) && looksBinary(text))
          {
            // Converts with the platform default charset, so the resulting bytes depend on the
            // JVM's encoding.
            bodyCarrier.setBodyBytes(text.getBytes());
            return true;
          }
        return false;
      }
  }
