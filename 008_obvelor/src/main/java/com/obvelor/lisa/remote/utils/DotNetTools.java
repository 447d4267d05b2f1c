package com.obvelor.lisa.remote.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Tools for .Net agent extensions: the C# compiler of the installed .Net framework, and the C#
 * source that an extension dll carries as its embedded resource.
 */
public class DotNetTools {

    private DotNetTools() {
    }

    /**
     * The csc.exe of the newest installed .Net framework (64 bit first), or null.
     */
    public static String getCompilerPath() {
        String windir = System.getenv("WINDIR");
        if (windir == null) {
            return null;
        }
        for (String fw : new String[] { "Framework64", "Framework" }) {
            String[] versions = new File(windir, "Microsoft.NET" + File.separator + fw).list();
            if (versions == null) {
                continue;
            }
            Arrays.sort(versions);
            for (int i = versions.length - 1; i >= 0; i--) {
                File csc = new File(windir, "Microsoft.NET" + File.separator + fw + File.separator + versions[i] + File.separator + "csc.exe");
                if (versions[i].startsWith("v") && csc.exists()) {
                    return csc.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * The C# source embedded in an extension dll. A managed resource is stored as its length (4
     * bytes, little endian) followed by its bytes; the longest one that is UTF-8 text holding a
     * class is taken.
     * 
     * @return the source, or null when the dll holds none
     */
    public static String extract(String dllPath) throws IOException {
        byte[] dll;
        FileInputStream fis = new FileInputStream(dllPath);
        try {
            dll = new byte[(int) new File(dllPath).length()];
            int off = 0;
            for (int n = 0; off < dll.length && (n = fis.read(dll, off, dll.length - off)) > 0; off += n) {
            }
        } finally {
            fis.close();
        }
        ByteBuffer bb = ByteBuffer.wrap(dll).order(ByteOrder.LITTLE_ENDIAN);
        String best = null;
        for (int i = 0; i + 4 < dll.length; i++) {
            int len = bb.getInt(i);
            if (len < 8 || len > dll.length - i - 4 || (best != null && len <= best.length())) {
                continue;
            }
            String text = asText(dll, i + 4, len);
            if (text != null && text.contains("class ")) {
                best = text;
            }
        }
        return best;
    }

    private static String asText(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (b[i] >= 0 && b[i] < 0x20 && b[i] != '\t' && b[i] != '\r' && b[i] != '\n') {
                return null;
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(b, off, len)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
