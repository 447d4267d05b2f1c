package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import com.obvelor.lisa.annotations.vse.TCPDelim;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;

import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Merupakan Kelas yang melakukan delimiter dengan ekspresi Regex
 * 
 */
@TCPDelim(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", descriptionKey = "RegexBasedDelimiter.description",
		id = "RegexDelim", forRequests = true, forResponses = true, payloadsAreText = true,
		configLabelKey = "RegexBasedDelimiter.extrafield.0")
public class RegexBasedDelimiter implements TCPTextDelimiter, SupportsCustomField {

	private Pattern pattern;
	private transient int startOfNextRequest = -1;
	private transient int endOfRequest = -1;
	private transient String message;
	private Charset charset = Charset.forName("UTF-8");

	
	
	/**
	 * Konstruktor dengan pola regex yang diberikan
	 * @param pattern
	 */
	public RegexBasedDelimiter(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	
	/**
	 *  Konstruktor tanpa pola; pola diatur melalui configure.
	 */
	public RegexBasedDelimiter() {
	}

	/**
	 * Merupakan Method untum mengecek request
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
		// Decodes with the configured charset so the byte offsets below can be computed by
		// encoding again.
		String request = new String(ba, charset);
		// pattern is null until a valid pattern has been set through the constructor or configure.
		Matcher m = pattern.matcher(request);
		if (m.find()) {
			// We change start and end to byte index
			int mStartInBA = request.substring(0, m.start()).getBytes(charset).length;
			int mEndInBA = request.substring(0, m.end()).getBytes(charset).length;

			endOfRequest = mStartInBA;
			// The result is the separator length in bytes, the number to skip after endOfRequest,
			// not an absolute offset.
			startOfNextRequest = mEndInBA - endOfRequest;
			return true;
		}

		endOfRequest = -1;
		startOfNextRequest = -1;
		return false;
	}

	/**
	 * Mendapatkan request ke string
	 */
	@Override
	public String getCustomFieldAsString() {
		if (pattern != null) {
			return pattern.pattern();
		}
		return null;
	}

	
	
	/**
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
		if (StrUtil.isEmpty(config)) {
			message = ModuleLegacy.resources.get("vse.recorder.tcp.delimiter.regex.empty", new String[0]);
			return;
		}
		// A later valid pattern clears a message set by an earlier bad value.
		try {
			pattern = Pattern.compile(config);
			message = null;
		} catch (PatternSyntaxException pe) {
			message = ModuleLegacy.resources.get("vse.recorder.tcp.delimiter.regex.invalid", new String[0]);
		}
	}

	@Override
	public void setCharset(Charset charset) {
		// This affects only calls to locateRequest made after it; any default charset is replaced,
		// null included.
		this.charset = charset;
	}

}
