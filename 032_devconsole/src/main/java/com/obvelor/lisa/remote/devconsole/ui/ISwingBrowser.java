package com.obvelor.lisa.remote.devconsole.ui;

/**
 * A browser component driven by URL or by raw content.
 */
public interface ISwingBrowser {
	  /**
	   * Loads the specified URL.
	   *
	   * @param url the resource to load
	   */
	  void navigate(final String url);

	  /**
	   * Loads the specified content.
	   *
	   * @param content the content to load
	   */
	  void load(final String content);

	/**
	 * Enables or disables interaction.
	 *
	 * @param interactive {@code true} if it enabled,
	 *         {@code false} otherwise
	 */
	 void setInteractive(boolean interactive);

}
