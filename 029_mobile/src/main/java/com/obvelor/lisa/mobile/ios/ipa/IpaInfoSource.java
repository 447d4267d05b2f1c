/*
 * Builds one metadata map for an IPA file by merging what the structure source and the plist
 * source each extract from it, after checking that the argument is an existing file.
 */
package com.obvelor.lisa.mobile.ios.ipa;

import com.obvelor.lisa.mobile.ios.IosConstants;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileInfoSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IpaInfoSource extends FileInfoSource implements IosConstants {

	public static final IpaInfoSource INSTANCE = new IpaInfoSource();

	protected IpaInfoSource() {
	}

	@Override
	public Map<String, Object> extract(File file) throws FileException {
		AssertUtils.assertFile(file, file != null, 
				"The file must not be null.");
		AssertUtils.assertFile(file, file.isFile(), 
				"The argument must be a file.");
		Map<String, Object> result = new HashMap<String, Object>();
		result.putAll(IpaStructureInfoSource.INSTANCE.extract(file));
		// The plist values are put after the structure values, so for a key both sources produce,
		// the plist value wins.
		result.putAll(IpaPlistInfoSource.INSTANCE.extract(file));
		return result;
	}

}
