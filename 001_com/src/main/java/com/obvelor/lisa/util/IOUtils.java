package com.obvelor.lisa.util;

import com.obvelor.util.StrUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains some common IO utility functions.
 */
public final class IOUtils {

    /**
     * Reads the contents of a file into a String.
     * @param file the file to read
     * @return the String content of the file
     * @throws IOException if reading the file fails
     */
    public static String readFully(File file) throws IOException {
        // Copies the file byte by byte, with the buffered stream avoiding a system call per byte,
        // and decodes the whole content at the end.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        try {
            int b;
            while (-1 != (b = bis.read())) {
                baos.write(b);
            }
            // decoded with the platform's file.encoding, UTF-8 if unset
            return baos.toString(System.getProperty("file.encoding", "UTF-8"));
        } finally {
            // Both streams are closed on every path, including a failed read.
            baos.close();
            bis.close();
        }
    }

    /**
     * Reads a String line-by-line into an Array of Strings.
     * @param str the String to read from
     * @return an array of Strings corresponding to each line in <code>str</code>
     * @throws IOException if reading the String fails
     */
    public static String[] readLines(String str) throws IOException {
        List<String> linesList = new ArrayList<String>();
        String line;
        // safeString is applied to the input first, so a null argument does not reach the
        // StringReader.
        BufferedReader reader = new BufferedReader(new StringReader(StrUtil.safeString(str)));
        while (null != (line = reader.readLine())) {
            linesList.add(line);
        }
        // Line terminators are stripped, and a trailing line break adds no empty final element.
        return linesList.toArray(new String[linesList.size()]);
    }

    /**
     * Normalizes line breaks to the standard Java line-break: \n.
     * @param str the string that needs to be normalized
     * @return the String with normalized line-breaks
     */
    public static String normalizeLineBreaks(String str) {
        // Output is never longer than the input, because a CRLF pair becomes one character.
        StringBuilder theStringWithNormalizedLineBreaks = new StringBuilder(str.length());
        CharacterIterator it = new StringCharacterIterator(str);
        char currentChar = it.first();
        while (currentChar != CharacterIterator.DONE) {
            // Handles CRLF and a lone CR alike, each becoming a single \n.
            if (currentChar == '\r') {
                theStringWithNormalizedLineBreaks.append('\n');
                currentChar = it.next();
                if (currentChar != '\n') {
                    // a lone \r: step back so the following next()
                    // re-reads the character after the \r
                    int idx = it.getIndex();
                    it.setIndex(idx - 1);
                }
            } else {
                theStringWithNormalizedLineBreaks.append(currentChar);
            }
            currentChar = it.next();
        }
        return theStringWithNormalizedLineBreaks.toString();
    }

    private IOUtils() {
    }
}
