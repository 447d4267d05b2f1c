/*
 * Reads an app's Info.plist and copies the entries named in KEYS into a new map. One variant takes
 * an unpacked .app directory and the other takes a stream that already holds the plist content.
 * Both parse with PropertyListParser and hand the root dictionary to PlistUtils.getValues.
 */
package com.obvelor.lisa.mobile.ios.app;

import com.obvelor.lisa.mobile.ios.PlistInfoSource;
import com.obvelor.lisa.mobile.ios.plist.NSDictionary;
import com.obvelor.lisa.mobile.ios.plist.PropertyListFormatException;
import com.obvelor.lisa.mobile.ios.plist.PropertyListParser;
import com.obvelor.lisa.mobile.ios.utils.PlistUtils;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AppDirPlistInfoSource extends PlistInfoSource {
    /**
     * Single shared instance, created when the class loads; the constructor is protected, so other
     * callers use this field.
     */
    public static AppDirPlistInfoSource INSTANCE = new AppDirPlistInfoSource();

    protected AppDirPlistInfoSource() {
    }

    @Override
    public Map<String, Object> extract(File file) throws FileException {
        AssertUtils.assertFile(file, file != null, ERR_APP_NULL);
        AssertUtils.assertFile(file, file.exists(), ERR_APP_DIR_MISSING);
        AssertUtils.assertFile(file, file.isDirectory(), ERR_APP_NOT_DIR);

        // Info.plist is looked for only at the top level of the directory, as in
        // MyApp.app/Info.plist.
        File fileInfoPlist = new File(file, FILE_INFO_PLIST);
        String errInfoPlist = MessageFormat.format(ERR_REQUIRED_FILE_MISSING, FILE_INFO_PLIST);
        AssertUtils.assertFile(file, fileInfoPlist.exists(), errInfoPlist);
        AssertUtils.assertFile(file, fileInfoPlist.isFile(), errInfoPlist);

        Map<String, Object> result = new HashMap<>();
        try {
            // A plist whose root is not a dictionary fails this cast with a ClassCastException.
            // The RuntimeException branch below then wraps it.
            NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(fileInfoPlist);
            PlistUtils.getValues(rootDict, KEYS, result);

            return result;

        } catch(RuntimeException ex) {
            throw new FileException(file, MessageFormat.format(ERR_PARSE, FILE_INFO_PLIST), ex);
        } catch(Exception ex) {
            throw new FileException(file, MessageFormat.format(ERR_PARSE, FILE_INFO_PLIST), ex);
        }
    }

	@Override
	public Map<String, Object> extract(InputStream is) {

		Map<String, Object> result = new HashMap<>();
		NSDictionary rootDict = null;

		try {
			rootDict = (NSDictionary) PropertyListParser.parse(is);

		} catch (IOException | PropertyListFormatException | ParseException | ParserConfigurationException
				| SAXException e) {
			throw new IllegalArgumentException(MessageFormat.format(ERR_PARSE, FILE_INFO_PLIST), e);
		}
		
		// Runs outside the try block, so an error here propagates unwrapped.
		PlistUtils.getValues(rootDict, KEYS, result);
				
		return result;
	}
}
