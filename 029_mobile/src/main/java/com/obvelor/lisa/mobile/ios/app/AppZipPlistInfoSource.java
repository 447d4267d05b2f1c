/*
 * Pulls Info.plist out of a zipped app and copies the KEYS entries into a map. It scans the
 * entries for the first one named Info.plist exactly one level below the root. It reads that
 * entry's bytes into memory and parses them with PropertyListParser. Every failure is reported as
 * a FileException for the zip.
 */
package com.obvelor.lisa.mobile.ios.app;

import com.obvelor.lisa.mobile.ios.PlistInfoSource;
import com.obvelor.lisa.mobile.ios.plist.NSDictionary;
import com.obvelor.lisa.mobile.ios.plist.PropertyListParser;
import com.obvelor.lisa.mobile.ios.utils.PlistUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class AppZipPlistInfoSource extends PlistInfoSource {
    public static final AppZipPlistInfoSource INSTANCE = new AppZipPlistInfoSource();

    protected AppZipPlistInfoSource() {
    }

    @Override
    public Map<String, Object> extract(File file) throws FileException {
        Map<String, Object> result = new HashMap<>();

        try (ZipFile zip = new ZipFile(file)) {
            long size = 0;
            byte[] buf = null;
            for(Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Backslashes become forward slashes, so entries stored with Windows separators
                // split into the same segments.
                String name = entry.getName().replace('\\', '/');

                String[] path = name.split(ZipUtils.FILE_SEPARATOR_STRING);

                // Exactly two segments means the file sits directly in a top-level folder, as in
                // "MyApp.app/Info.plist". The folder name is not checked here, and the break below
                // stops at the first match.
                if(path.length == 2 && FILE_INFO_PLIST.equals(path[1])) {
                    try (InputStream is = zip.getInputStream(entry)) {
                        size = entry.getSize();
                        // An entry of 3000 bytes gives limit 3000 and a 3000-byte buffer. An entry
                        // with size -1 or 0 gives limit 10240. A 50000-byte entry gives limit
                        // 50000, read in 10240-byte chunks into a buffer that grows.
                        int limit = (int)size > 0 ? (int)size : MAX_FILE_SIZE;
                        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, MAX_FILE_SIZE));
                        byte[] chunk = new byte[MAX_FILE_SIZE];
                        // a single read may return only part of a compressed entry
                        int read = 0;
                        int count;
                        while(read < limit && (count = is.read(chunk, 0, Math.min(chunk.length, limit - read))) > 0) {
                            out.write(chunk, 0, count);
                            read += count;
                        }
                        // An entry that yields no bytes counts as a parse error, not as a missing
                        // file.
                        if(read <= 0) {
                            throw new ZipException(MessageFormat.format(ERR_PARSE, FILE_INFO_PLIST));
                        }
                        buf = out.toByteArray();
                    }

                    break;
                }
            }

            // Also fails when no matching entry was found. It fails as well for a matching entry
            // whose recorded size is zero or unknown, even if bytes were read.
            if(size <= 0) {
                throw new RuntimeException(MessageFormat.format(ERR_REQUIRED_FILE_MISSING, FILE_INFO_PLIST));
            }

            NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(buf);
            PlistUtils.getValues(rootDict, KEYS, result);

            return result;

        } catch(RuntimeException ex) {
            throw new FileException(file, MessageFormat.format(ERR_PARSE, FILE_INFO_PLIST), ex);
        } catch(Exception ex) {
            throw new FileException(file, MessageFormat.format(ERR_PARSE, FILE_INFO_PLIST), ex);
        }
    }
}
