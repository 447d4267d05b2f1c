package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import com.obvelor.lisa.annotations.vse.TCPDelim;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Kelas ini memisahkan request berdasarkan reguler ekspresi; teks yang cocok
 * ikut menjadi bagian dari request.
 *
 */
@TCPDelim(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", descriptionKey = "InclusiveRegexBasedDelimiter.description",
		id = "InclusiveRegexDelim", forRequests = true, forResponses = true, payloadsAreText = true,
		configLabelKey = "InclusiveRegexBasedDelimiter.extrafield.0")
public class InclusiveRegexBasedDelimiter implements TCPDelimiter, SupportsCustomField {

	private Pattern pattern;
	private transient int startOfNextRequest = -1;
	private transient int endOfRequest = -1;
	private transient String message;

	
	/**
	 * Merupakan Method untuk mengecek Request
	 */
	@Override
	public boolean locateRequest(List<Byte> bytes) {
		if (bytes == null || bytes.isEmpty()) {
			endOfRequest = -1;
			startOfNextRequest = -1;
			return false;
		}

		byte[] ba = new byte[bytes.size()];
		for (int i = 0; i < bytes.size(); i++) {
			ba[i] = bytes.get(i).byteValue();
		}
		// Decoded with the platform default charset; m.end() is a character index, so it is
		// encoded again below to give the byte count.
		String request = new String(ba);
		// pattern is still null when configure got an empty or invalid value, so this call then
		// fails.
		Matcher m = pattern.matcher(request);
		if (m.find()) {
			// The match is inclusive: the request runs through the end of the matched text, and
			// nothing is skipped before the next request.
			endOfRequest = request.substring(0, m.end()).getBytes().length;
			startOfNextRequest = 0;
			return true;
		}
		endOfRequest = -1;
		// startOfNextRequest stays 0 even when nothing matched, unlike the empty-buffer case
		// above.
		startOfNextRequest = 0;
		return false;
	}

	/**
	 * Mengambil field sebagai String
	 */
	@Override
	public String getCustomFieldAsString() {
		if (pattern != null) {
			return pattern.pattern();
		}
		return null;
	}

	/**
	 * 
	 * Mendapatkan akhir sebuah request
	 */
	@Override
	public int getEndOfRequest() {
		return endOfRequest;
	}

	/**
	 * Untuk memulai request selanjutnya
	 */
	@Override
	public int getStartOfNextRequest() {
		return startOfNextRequest;
	}

	/**
	 * Memeriksa message, request benar atau tidak
	 */
	@Override
	public String validate() {
		return message;
	}

	/**
	 * Method untuk mengubah string menjadi sebuah Regex pattern
	 */
	@Override
	public void configure(String config) {
		message = null;
		if (StrUtil.isEmpty(config)) {
			message = ModuleLegacy.resources.get("vse.recorder.tcp.delimiter.regex.empty", new String[0]);
			return;
		}
		try {
			pattern = Pattern.compile(config);
		} catch (PatternSyntaxException pe) {
			message = ModuleLegacy.resources.get("vse.recorder.tcp.delimiter.regex.invalid", new String[0]);
		}
	}

}
