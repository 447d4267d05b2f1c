package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.InputStream;

import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * A <code>JTextField</code> which can be used to capture simulated hand-writing from a user.
 * Labels can be displayed within the field.
 */
public final class FormField extends JTextField
	implements Border
	{
	/**
	 * The font to use for labels.
	 */
	private static final Font TITLE_FONT = new JTextField().getFont().deriveFont(Font.BOLD, 9.0F);

	/**
	 * The font to use for data values.
	 */
	private static final Font SCRIPT_FONT;

	static
		{
		try
			{
			// A missing or unreadable font resource makes class initialization fail, and FormField
			// can then not be used at all.
			InputStream stream = FormField.class.getResourceAsStream("/resources/SydneysHand.ttf");
			try
				{
				SCRIPT_FONT = Font.createFont(Font.TRUETYPE_FONT, stream);
				}
			finally
				{
				if (stream != null)
					{
					stream.close();
					}
				}
			}
		catch (Exception e)
			{
			throw new RuntimeException(GUIStrings.getString("FormField.USER_FONT_ERROR"), e);
			}
		}

	/**
	 * A backup font just in case the script font doesn't support the characters which we need to display.
	 */
	private static final Font BACKUP_FONT = new Font("Dialog", Font.PLAIN, 12);

	/**
	 * The text to display as the label.
	 */
	private String label;

	/**
	 * Creates a new <code>FormField</code> instance.
	 * <p/>
	 * @param label The label to display for the field.
	 */
	public FormField(String label)
		{
		super(10);
		this.label = label;
		// Simulate a text area
		this.setForeground(Color.black);
		this.setBackground(Color.white);
		this.setFont(SCRIPT_FONT.deriveFont(24.0F));
		// The field acts as its own border, so the title is painted inside the top inset.
		this.setBorder(this);
		}

	// Overrides
	public Insets getBorderInsets(Component component)
		{
		// The top inset is one title-font line high, leaving room for the label above the text.
		return new Insets(component.getFontMetrics(TITLE_FONT).getHeight(), 4, 2, 2);
		}

	// Overrides
	public boolean isBorderOpaque()
		{
		return false;
		}

	// Overrides
	public void paintBorder(Component component, Graphics g, int x, int y, int width, int height)
		{
		// Paint the title as part of the border
		g.setFont(TITLE_FONT);
		g.drawString(this.label, x + 2, y + g.getFontMetrics().getMaxAscent());
		}

	// Overrides
	protected void paintComponent(Graphics g)
		{
		// The font is re-chosen on every paint, so text the script font cannot render falls back
		// to Dialog as it is typed.
		this.setFont(getWorkableFont(this.getText()).deriveFont(24.0F));
		super.paintComponent(g);
		}

	/**
	 * Returns a font which will be able to display all of the characters in the strings. The backup
	 * font will be returned if the script font cannot display them.
	 */
	private Font getWorkableFont(String... strings)
		{
		for (String string : strings)
			{
			if (string != null)
				{
				for (int loop = 0; loop < string.length(); loop ++)
					{
					if (! SCRIPT_FONT.canDisplay(string.charAt(loop)))
						{
						return BACKUP_FONT;
						}
					}
				}
			}

		// We got through all of the strings with no exceptions, we're good to go!
		return SCRIPT_FONT;
		}
	}
