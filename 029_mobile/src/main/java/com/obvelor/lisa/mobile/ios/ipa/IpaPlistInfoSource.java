/*
 * Reads the bundle's Info.plist out of an IPA zip, parses it as a property list and copies the
 * values for KEYS into a new map. The first entry whose path has three segments ending in
 * Info.plist is used. Every failure, including a missing entry or a malformed plist, is wrapped in
 * a FileException that names the file.
 */
package com.obvelor.lisa.mobile.ios.ipa;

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

public class IpaPlistInfoSource extends PlistInfoSource {

	public static final IpaPlistInfoSource INSTANCE = new IpaPlistInfoSource();

	protected IpaPlistInfoSource() {
	}

	@Override
	public Map<String, Object> extract(File file) 
			throws FileException {
		Map<String, Object> result = new HashMap<String, Object>();
		try (ZipFile zip = new ZipFile(file)) {
			byte[] buf = null;
			long size = 0;
			for (Enumeration<? extends ZipEntry> en = zip.entries(); 
					en.hasMoreElements(); ) {
				ZipEntry entry = en.nextElement();
				// The platform separator is turned into '/' before splitting, so the depth check
				// also holds for entries written with backslashes.
				String name = entry.getName().replace(File.separatorChar, '/');
				String[] path = name.split(ZipUtils.FILE_SEPARATOR_STRING);
				// only the bundle's top-level Info.plist (three path segments deep)
				if (path.length != 3)
					continue;
				if (!"Info.plist".equals(path[2]))
					continue;
				try (InputStream is = zip.getInputStream(entry)) {
					// size stays 0 when no entry matches, and the check after the loop reports
					// that as a missing Info.plist.
					size = entry.getSize();
					ByteArrayOutputStream out = new ByteArrayOutputStream(10240);
					byte[] chunk = new byte[8192];
					int read;
					while ((read = is.read(chunk)) != -1) {
						out.write(chunk, 0, read);
					}
					// A matching entry that yields no bytes counts as a parse error, not as a
					// missing file.
					if (out.size() <= 0)
						throw new ZipException(MessageFormat.format(
								ERR_PARSE, "Info.plist"));
					buf = out.toByteArray();
				}
				// Only the first match is read; later entries are never looked at.
				break;
			}
			if (size <= 0)
				throw new RuntimeException(MessageFormat.format(
						ERR_REQUIRED_FILE_MISSING, "Info.plist"));
			// The cast assumes the root is a dictionary; any other root raises ClassCastException,
			// which the handler below wraps.
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(buf);
			PlistUtils.getValues(rootDict, KEYS, result);
		} catch (RuntimeException ex) {
			throw new FileException(file, MessageFormat.format(
					ERR_PARSE, "Info.plist"), ex);
		} catch (Exception ex) {
			throw new FileException(file, MessageFormat.format(
					ERR_PARSE, "Info.plist"), ex);
		}
		return result;
	}

}
