package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import com.obvelor.lisa.annotations.vse.TCPDelim;

import java.util.List;

/**
 * Kelas ini melakukan delimiter pada buffer.
 *
 */
@TCPDelim(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", descriptionKey = "WholeBufferDelimiter.description",
		id = "WholePackageDelim", forRequests = true, forResponses = true)
public class WholeBufferDelimiter implements TCPDelimiter {

	private int endOfRequest = -1;
	private int startOfNextRequest = -1;

	
	/**
	 * Method boolean untuk memeriksa Request
	 * berdasarkan size buffer. Jika 0 gagal, dan lebih dari 0 success
	 */
	@Override
	public boolean locateRequest(List<Byte> bytes) {
		// An empty buffer gives 0 and 0 rather than -1, unlike the other delimiters.
		if (bytes == null || bytes.size() == 0) {
			endOfRequest = 0;
			startOfNextRequest = 0;
			return false;
		}

		// The whole current buffer becomes one request, with no separator bytes to skip.
		endOfRequest = bytes.size();
		startOfNextRequest = 0;
		return true;
	}

	
	
	/**
	 * Mendapatkan hasil request buffer
	 */
	@Override
	public int getEndOfRequest() {
		return endOfRequest;
	}

	
	
	/**
	 * Method untuk melakukan request selanjtynya
	 */
	@Override
	public int getStartOfNextRequest() {
		return startOfNextRequest;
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
