/*
 * Splits a command-line style string into arguments, honoring double-quoted groups and treating a
 * backslash before a quote as a literal quote. getParameters splits on spaces and
 * getParameters(char) on a delimiter the caller chooses. Both scan the text once and share the
 * same quote and escape rules. Neither changes the stored text, so either may be called
 * repeatedly.
 */
package com.obvelor.lisa.swing.server.utils;

import java.util.ArrayList;
import java.util.List;

public class ParameterTokenizer {
    
    private static final char QUOTE_CHAR = '"';
    private static final char DELIMITER_CHAR = ' ';
    private static final char ESCAPE_CHAR = '\\';
    
    private String text;
    
    /**
     * A null string is rejected at once with a NullPointerException rather than failing later
     * during a scan.
     */
    public ParameterTokenizer(String paramString) {
        if (paramString == null) {
            throw new NullPointerException("text is null");
        }
        text = paramString;
    }
    
    public String[] getParameters() {
        List tokensList = new ArrayList();
        
        String currentToken = "";
        boolean foundQuoteChar = false;
        
        char[] charArray = text.toCharArray();
        
        for (int i = 0; i < charArray.length; ++i) {
            switch (charArray[i]) {
                // Runs of spaces outside quotes yield no empty tokens, because a token is only
                // emitted when it has characters.
                case DELIMITER_CHAR   : if (!foundQuoteChar && currentToken.length() > 0) {
                                           tokensList.add(currentToken);
                                           currentToken = "";
                                       } else if (foundQuoteChar) {
                                           currentToken += DELIMITER_CHAR;
                                       }
                                       break;
                              
                // A closing quote emits the token even if it is empty, so "" produces an empty
                // argument. An opening quote does not flush text before it, so a"b c" gives the
                // single token ab c.
                case QUOTE_CHAR       : if (foundQuoteChar) {
                                           tokensList.add(currentToken);
                                           currentToken = "";
                                           foundQuoteChar = false;
                                       } else {
                                           foundQuoteChar = true;
                                       }
                                       break;
                              
                // Only a backslash followed by a quote is an escape; any other backslash is kept,
                // so paths such as C:\dir pass through unchanged. Example: a "b c" d\"e yields a,
                // b c and d"e.
                case ESCAPE_CHAR      : if ((i+1 < charArray.length) && (charArray[i+1] == QUOTE_CHAR)) {
                                           currentToken += QUOTE_CHAR;
                                           ++i;
                                       } else {
                                           currentToken += ESCAPE_CHAR;
                                       }
                                       break; 
                                       
                default               : currentToken += charArray[i];
            }
        }
        
        // Flushes the last token; an unclosed quote simply keeps its text up to the end of the
        // string.
        if (currentToken.length() > 0) {
            tokensList.add(currentToken);
        }
        
        String[] tokens = new String[tokensList.size()];
        return (String[])tokensList.toArray(tokens);
    }
    
    public String[] getParameters(char delim) {
        List tokensList = new ArrayList();
        
        String currentToken = "";
        boolean foundQuoteChar = false;
        
        char[] charArray = text.toCharArray();
        
        for (int i = 0; i < charArray.length; ++i) {
            // The quote test comes first and the delimiter test comes before the escape test, so a
            // delimiter of '"' acts as a quote and a delimiter of '\' never escapes.
            if (charArray[i] == QUOTE_CHAR) {
                if (foundQuoteChar) {
                    tokensList.add(currentToken);
                    currentToken = "";
                    foundQuoteChar = false;
                } else {
                    foundQuoteChar = true;
                }
            } else if (charArray[i] == delim) {
                if (!foundQuoteChar && currentToken.length() > 0) {
                    tokensList.add(currentToken);
                    currentToken = "";
                } else if (foundQuoteChar) {
                    currentToken += delim;
                }
            } else if (charArray[i] == ESCAPE_CHAR) {
                if ((i+1 < charArray.length) && (charArray[i+1] == QUOTE_CHAR)) {
                    currentToken += QUOTE_CHAR;
                    ++i;
                } else {
                    currentToken += ESCAPE_CHAR;
                }
            } else {
                currentToken += charArray[i];
            }
        }
        
        if (currentToken.length() > 0) {
            tokensList.add(currentToken);
        }
        
        String[] tokens = new String[tokensList.size()];
        return (String[])tokensList.toArray(tokens);
    }
    
}
