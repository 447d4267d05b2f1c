package com.obvelor.util.swing.controls;

import com.obvelor.util.StreamHelp;

import java.io.InputStream;
import java.nio.charset.Charset;

import javax.swing.JComboBox;

/**
 * Choice of the charsets this Java knows, starting on the default charset; it can guess the
 * charset of a file.
 */
public class CharsetComboBox extends JComboBox<Charset> {

	private static final long serialVersionUID = 1L;

	public CharsetComboBox() {
		super(Charset.availableCharsets().values().toArray(new Charset[0]));
		setSelectedItem(Charset.defaultCharset());
	}

	/** Select a charset by name (unknown names are ignored). */
	public void setSelectedCharset(String name) {
		if (name != null && Charset.isSupported(name))
			setSelectedItem(Charset.forName(name));
	}

	/**
	 * Select the charset guessed from a file's content (file path or class path resource).
	 * @return true if a known charset was guessed
	 */
	public boolean tryDetect(String fileName) {
		if (fileName == null || fileName.length() == 0)
			return false;
		try (InputStream in = StreamHelp.fileOpener(fileName)) {
			String enc = StreamHelp.guessEncoding(in);
			if (enc != null && Charset.isSupported(enc)) {
				setSelectedItem(Charset.forName(enc));
				return true;
			}
		} catch (Exception e) {
			// the file cannot be read: keep the current choice
		}
		return false;
	}
}
