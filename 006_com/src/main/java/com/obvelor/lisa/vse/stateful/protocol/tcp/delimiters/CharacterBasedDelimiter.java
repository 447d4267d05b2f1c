package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import com.obvelor.lisa.annotations.vse.TCPDelim;
import com.obvelor.lisa.core.ModuleLegacy;

import java.util.ArrayList;
import java.util.List;

/**
 * Merupakan kelas untuk mengatur requester berdasarkan karakter
 *
 */
@TCPDelim(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", descriptionKey = "CharacterBasedDelimiter.description", 
			id = "CharacterBasedDelim", forRequests = true, forResponses = true, payloadsAreText = true,
			configLabelKey = "CharacterBasedDelimiter.extrafield.0")
public class CharacterBasedDelimiter implements TCPDelimiter, SupportsCustomField {

	private String chars;
	private transient int endOfRequest;
	private transient int startOfNextRequest;
	private transient String message;

	
	/**
	 *  Merupakan method untuk memeriksa ke cocokan requester berdasarkan karakter.
	 */
	@Override
	public boolean locateRequest(List<Byte> bytes) {
		// Check for the presence of this "chars" in the bytes
		if (bytes == null || chars == null || bytes.size() < chars.length()) {
			endOfRequest = -1;
			startOfNextRequest = -1;
			return false;
		}
		// NOTE: This could be done more efficiently (e.g. Boyer-Moore algo), but
		// this
		// is good enough for government work
		List<Byte> delimiters = new ArrayList<Byte>();
		// The delimiter is matched against the bytes of chars in the platform default charset, so
		// a non-ASCII delimiter can encode differently on another machine.
		byte[] charsAsBytes = chars.getBytes();
		for(byte b : charsAsBytes){
			delimiters.add(Byte.valueOf(b));
		}
		int delimiterLength = delimiters.size();
		int bytesLength = bytes.size();
		// Tries every start offset where the whole delimiter still fits; for 10 bytes and a 2-byte
		// delimiter that is offsets 0 through 8.
		for (int i = 0; i < ((bytesLength - delimiterLength) + 1); i++) {
			List<Byte> sublist = bytes.subList(i, i + delimiterLength);
			if (sublist.equals(delimiters)) {
				// The request ends just before the delimiter, so the delimiter bytes are not part
				// of the request.
				endOfRequest = i;
				// startOfNextRequest holds the delimiter length, the number of bytes to skip after
				// endOfRequest, rather than an absolute offset.
				startOfNextRequest = delimiterLength;
				return true;
			}
		}
		endOfRequest = -1;
		startOfNextRequest = -1;
		return false;
	}


	@Override
	public String getCustomFieldAsString() {
		return chars;
	}


	@Override
	public int getEndOfRequest() {
		return endOfRequest;
	}


	@Override
	public int getStartOfNextRequest() {
		return startOfNextRequest;
	}


	@Override
	public String validate() {
		return message;
	}


	/**
	 * Merupakan method untuk menyimpan config sebagai karakter pemisah;
	 * config kosong menghasilkan pesan validasi.
	 */
	@Override
	public void configure(String config) {
		// chars is stored even when empty; an empty value leaves the size check passing and
		// matches at offset 0.
		chars = config;
		if (config == null || config.length() <= 0) {
			// message is set for an empty value and cleared again by a later valid config.
			message = ModuleLegacy.resources.get("vse.recorder.tcp.delimiter.customtext.empty", new String[0]);
		} else {
			message = null;
		}
	}
}
