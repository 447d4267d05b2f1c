package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.TCPDelim;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Class untuk melakukan Delimiter menggunakan new line
 *
 */
@TCPDelim(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", descriptionKey = "NewlineBasedDelimiter.description",
		id = "NewlineDelim", forRequests = true, forResponses = true, payloadsAreText = true)
public class NewlineBasedDelimiter implements TCPTextDelimiter {
    @NonNls
	private static final transient String NEWLINE_REGEX = "(?m)[\n\r\u0085\u2029]+";
	private RegexBasedDelimiter delegate;

	
	public NewlineBasedDelimiter() {
		delegate = new RegexBasedDelimiter();
		// Configured once here; configure on this class ignores its argument, so the pattern
		// cannot change.
		delegate.configure(NEWLINE_REGEX);
	}

	// TCPDelimiter

	@Override
	public boolean locateRequest(List<Byte> bytes) {
		return delegate.locateRequest(bytes);
	}

	/**
	 * sebuah tag dari akhir request digunakan dengan new line
	 */
	@Override
	public int getEndOfRequest() {
		return delegate.getEndOfRequest();
	}

	
	
	
	/**
	 * memulai request selanjutnya
	 */
	@Override
	public int getStartOfNextRequest() {
		return delegate.getStartOfNextRequest();
	}

	
	
	/**
	 * Memeriksa message, request benar atau tidak
	 */
	@Override
	public String validate() {
		return delegate.validate();
	}

	
	/**
	 * Tidak ada konfigurasi; delimiter ini selalu memakai pola new line.
	 */
	@Override
	public void configure(String config) {
		// nop
	}

	// TCPTextDelimiter

	
	/**
	 * Meneruskan nilai Charset ke delegate.
	 */
	@Override
	public void setCharset(Charset charset) {
		delegate.setCharset(charset);
	}
}
