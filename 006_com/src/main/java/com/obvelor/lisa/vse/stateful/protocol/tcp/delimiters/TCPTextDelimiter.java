package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import java.nio.charset.Charset;

/**
 * Merupakan Interface untuk membuat delimiter pada TCP Text
 *
 */
public interface TCPTextDelimiter extends TCPDelimiter {

	/**
	 * Mengatur charset untuk membaca payload teks
	 * @param charset
	 */
	public void setCharset(Charset charset);
}
