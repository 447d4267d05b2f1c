package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import com.obvelor.lisa.annotations.vse.TCPDelim;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;

import java.util.List;

/**
 * Kelas ini untuk membuat requester berdasarkan panjang dari request
 */
@TCPDelim(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", descriptionKey = "LengthBasedDelimiter.description",
		id = "FixedLengthDelim", configLabelKey = "LengthBasedDelimiter.extrafield.0", forRequests = true, forResponses = true)
public class LengthBasedDelimiter implements TCPDelimiter, SupportsCustomField {

	private int length;
	private transient int endOfRequest = -1;
	private transient int startOfNextRequest = -1;
	private transient String message;

	public LengthBasedDelimiter(int length) {
		this.length = length;
	}

	public LengthBasedDelimiter() {
	}

	/**
	 * Method boolean untuk memeriksa panjangnya buffer/string.
	 */
	@Override
	public boolean locateRequest(List<Byte> bytes) {
		// Also fails while the buffer is still shorter than length, so it waits for more data
		// rather than returning a partial request.
		if (bytes == null || length <= 0 || bytes.size() < length) {	// length 0 atau kurang dari 0 maka gagal dibaca
			endOfRequest = -1;
			startOfNextRequest = -1;
			return false;
		}
		// Takes exactly the first length bytes, for example 4 of a 10-byte buffer, and leaves the
		// other 6 for the next call.
		endOfRequest = length;
		startOfNextRequest = 0;
		return true;
	}

	/**
	 * Method untuk mengimbalikan field length 
	 */
	@Override
	public String getCustomFieldAsString() {
		return Integer.toString(length);
	}

	/**
	 * Method untuk menentukan akhir sebuah Request.
	 * 
	 */
	@Override
	public int getEndOfRequest() {
		return endOfRequest;
	}

	
	
	 /**
	  * Method untuk request selanjutnya
	  */
	@Override
	public int getStartOfNextRequest() {
		return startOfNextRequest;
	}

	/**
	 * metode untuk Validasi Request
	 */
	@Override
	public String validate() {
		return message;
	}

	/**
	 * Method untuk Validasi first inputan numeric
	 * first inputan numeric menentukan panjang requester.
	 * 
	 */
	@Override
	public void configure(String config) {
		if (StrUtil.isEmpty(config)) {
			message = ModuleLegacy.resources.get("vse.recorder.tcp.delimiter.fieldlength.empty", new String[0]);
			return;
		}
		try {
			length = Integer.parseInt(config);
			// Clears an earlier message only once parsing succeeds.
			message = null;
		} catch (NumberFormatException nfe) {
			message = ModuleLegacy.resources.get("vse.recorder.tcp.delimiter.fieldlength.invalid", new String[0]);
			return;
		}
		// A negative length keeps the parsed value but reports an error; zero passes validation
		// yet never locates a request.
		if (length < 0) {
			message = ModuleLegacy.resources.get("vse.recorder.tcp.delimiter.fieldlength.invalid", new String[0]);
		}
	}

}
