package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import java.util.List;

/**
 * Merupakan Interface untuk membuat delimiter pada TCP
 */
public interface TCPDelimiter {

	/**
	 * Method untuk memulai dan memeriksa request
	 * @param bytes
	 * @return true jika request ditemukan
	 */
	public boolean locateRequest(List<Byte> bytes);

	/**
	 * Method untuk memeriksa akhir-akhir request
	 * 
	 * @return int
	 */
	public int getEndOfRequest();

	/**
	 * Method untuk mendapatkan request selanjutnya
	 * 
	 * @return int
	 */
	public int getStartOfNextRequest();

	/**
	 * Method untuk melakukan validasi
	 */
	public String validate();

	/**
	 * Method untuk menerapkan data config 
	 * @param config
	 */
	public void configure(String config);
}
