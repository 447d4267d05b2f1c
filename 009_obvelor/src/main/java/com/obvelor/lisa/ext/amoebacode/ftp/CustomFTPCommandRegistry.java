package com.obvelor.lisa.ext.amoebacode.ftp;

/**
 * Registry of custom FTP commands.
 */
public abstract class CustomFTPCommandRegistry {
	
	/**
	 * WU-ftpd cmd: nlst -a 
	 */
	public static final String WU_FTP_NAME_LIST_COMMAND = "nlst -a";

}
