package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import com.obvelor.lisa.annotations.vse.TCPDelim;

import java.util.List;

/**
 * Kelas ini untuk delimiter yang tidak pernah menemukan batas request
 *
 */
@TCPDelim(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", descriptionKey = "NullDelimiter.description",
		id = "NoDelim", forRequests = false, forResponses = true)
public class NullDelimiter implements TCPDelimiter {

	/**
	 * Selalu mengembalikan false
	 */
	@Override
	public boolean locateRequest(List<Byte> bytes) {
		return false;
	}
	
	/**
	 * Tidak ada akhir request, selalu -1
	 */
	@Override
	public int getEndOfRequest() {
		// Returns -1 and 0 whatever buffer is passed, because locateRequest always reports that no
		// request was found.
		return -1;
	}

	
	
	/**
	 * Method untuk nilai delimiter
	 */
	@Override
	public int getStartOfNextRequest() {
		// Zero means no separator bytes are skipped.
		return 0;
	}

	
	/**
	 * Selalu valid, tidak ada pesan
	 */
	@Override
	public String validate() {
		return null;
	}

	/**
	 * Tidak ada konfigurasi
	 */
	@Override
	public void configure(String config) {
		// nop
	}

}
