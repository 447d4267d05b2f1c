package com.obvelor.lisa.kiosk.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;

/**
 * A <code>JPanel</code> can be used to capture and retrieve a set of information fields. The fields
 * are specified in the constructor in the form of a String. Each newline separated line of the
 * String is a line in the panel. Each line can describe one or more fields across the width of the
 * panel.
 * <p/>
 * In addition, each line can be an exact double quoted String which is a solid horizontal label.
 * <p/>
 * Each non-label line is made of field data separated by a vertical bar "|" character. Each field
 * data is comprised of 4 parts separated by colons. The parts are name, size, weight, and title.
 * The name is a non-user-visible name to reference the field by later. The size is the number of
 * characters allowed to be typed into the field. The weight indicates the relative percentage of
 * the line's width that the field should consume. If empty, the weight is spread evenly between
 * the fields. A little bit of rounding is employed. The title is what is displayed to distingish
 * the field from other fields. If the title starts with an exclamation point (!), the Form will
 * treat the field as a display only field and use a JLabel showing the name rather than a
 * FormField. If the title is preceded by a ">" character, it will be right justified when displayed.
 * <p/>
 * The value of an entry field is available via getValue(String).
 */
public final class Form extends JPanel
	{
	/**
	 * Holds the basic layout info for each component to be added to the panel.
	 */
	private static final class ComponentInfo
		{
		/**
		 * The component to be added to the panel.
		 */
		private JComponent component;

		/**
		 * The horizontal percentage to allocate to this component.
		 */
		private int weight;

		/**
		 * Creates a new <code>ComponentInfo</code> instance.
		 * <p/>
		 * @param component The component to be displayed.
		 */
		ComponentInfo(JComponent component)
			{
			this.component = component;
			}
		}

	/**
	 * Maps String names to FormField instances in the form.
	 */
	private Map<String, FormField> entryFields = new HashMap<String, FormField>();

	/**
	 * Layout information for the fields. The nesting is per line per component on the line.
	 */
	private List<List<ComponentInfo>> layoutInfo = new ArrayList<List<ComponentInfo>>();

	/**
	 * Creates a new <code>Form</code> composed of fields as described by the spec.
	 */
	public Form(String spec)
		{
		// No layout manager; component use exact pixel sizes
		super(null);
		setBackground(Color.black);
		setForeground(Color.white);
		parse(spec);
		}

	private void parse(String spec)
		{
		String[] lines = spec.split("\n");
		for (String line : lines)
			{
			List<ComponentInfo> lineData = new ArrayList<ComponentInfo>();
			// A line quoted at both ends becomes a full-width header; any other line is split into
			// fields.
			if (line.startsWith("\"") && line.endsWith("\""))
				{
				// This is a section header line
				parseSectionHeader(line, lineData);
				}
			else
				{
				parseFieldLines(line, lineData);
				}

			this.layoutInfo.add(lineData);
			}
		}

	private void parseSectionHeader(String line, List<ComponentInfo> lineData)
		{
		// Remove quotation marks and trim whitespace
		line = line.substring(1, line.length() - 1).trim();
		JLabel label = new JLabel(line);
		ComponentInfo info = new ComponentInfo(label);
		// Set colors and font
		label.setOpaque(true);
		label.setBackground(Color.lightGray);
		label.setForeground(Color.black);
		label.setFont(label.getFont().deriveFont(Font.BOLD, 14.0F));
		label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		// Force it to take up the whole row
		info.weight = 100;
		add(label);
		lineData.add(info);
		}

	private void parseFieldLines(String line, List<ComponentInfo> lineData)
		{
		// Each field needs all four colon parts, even empty ones, or pieces[3] throws; for
		// example, "a::" has only one part because split drops trailing empty strings.
		String[] fields = line.split("\\|");
		// The percentage left to be allocated
		int available = 100;
		int unspecified = 0;
		for (int index = 0; index < fields.length; index ++)
			{
			String[] pieces = fields[index].split(":");
			String name = pieces[0];
			String label = pieces[3];
			// The title must not be empty, since charAt(0) fails on an empty title. '!' is checked
			// before '>', so the combined form is "!>title".
			boolean fixed = label.charAt(0) == '!';
			if (fixed)
				{
				label = label.substring(1);
				}
			boolean right = label.charAt(0) == '>';
			if (right)
				{
				label = label.substring(1);
				}

			FormField entryField = null;
			JLabel readOnly = null;
			if (fixed)
				{
				// A display-only field shows its name as the text and is not registered, so
				// getValue on that name throws a NullPointerException.
				readOnly = new JLabel(name);
				readOnly.setFont(UIManager.getFont("TextField.font"));
				readOnly.setOpaque(true);
				readOnly.setBackground(Color.white);
				readOnly.setForeground(Color.black);
				readOnly.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				}
			else
				{
				entryField = new FormField(label);
				}

			ComponentInfo info = new ComponentInfo(entryField == null ? (JComponent) readOnly : (JComponent) entryField);
			if (right)
				{
				if (fixed)
					{
					readOnly.setHorizontalAlignment(SwingConstants.RIGHT);
					}
				else
					{
					entryField.setHorizontalAlignment(SwingConstants.RIGHT);
					}
				}

			// Trim spaces
			pieces[1] = pieces[1].trim();
			pieces[2] = pieces[2].trim();

			// Set input size limit if specified
			if (entryField != null && pieces[1].length() > 0)
				{
				((AbstractDocument) entryField.getDocument()).setDocumentFilter(new BoundedDocumentFilter(Integer.parseInt(pieces[1])));
				}

			add(info.component);
			if (entryField != null)
				{
				// A repeated name replaces the earlier entry in the map, but both fields stay on
				// screen.
				this.entryFields.put(name, entryField);
				}
			lineData.add(info);
			if (pieces[2].length() == 0)
				{
				unspecified ++;
				}
			else
				{
				info.weight = Integer.parseInt(pieces[2]);
				available -= info.weight;
				}
			}

		finalizeAllocation(unspecified, available, lineData);
		}

	/**
	 * Unweighted fields split what remains, and the remainder goes one point each to the first
	 * fields. For example, 100 split 3 ways gives 34, 33, 33.
	 */
	private void finalizeAllocation(int unspecified, int available, List<ComponentInfo> lineData)
		{
		// See if we have any fields to split up the remainder among
		if (unspecified > 0)
			{
			// Allocate the weights and send it over
			int slice = available / unspecified;
			// Allocate the extra pennies
			int extra = available - (unspecified * slice);
			for (ComponentInfo info : lineData)
				{
				// A weight of 0 is treated as unspecified, even when it was written explicitly as
				// "0".
				if (info.weight == 0)
					{
					info.weight = slice;
					if (extra > 0)
						{
						info.weight ++;
						extra --;
						}
					}
				}
			}
		}

	/**
	 * Retrieves the current value for the named field. The value is trimmed of preceding and
	 * trailing whitespace. Returns null if the trimmed value is empty.
	 */
	public String getValue(String name)
		{
		// An unknown name throws a NullPointerException here rather than returning null.
		String text = this.entryFields.get(name).getText().trim();
		return text.length() == 0 ? null : text;
		}

	/**
	 * Clears out all of the data from the fields.
	 */
	public void clear()
		{
		for (FormField entryField : this.entryFields.values())
			{
			entryField.setText(null);
			}
		}

	// Overrides
	public Dimension getPreferredSize()
		{
		int width = 0;
		int height = 0;
		// Process each line
		for (List<ComponentInfo> line : this.layoutInfo)
			{
			int lineWidth = 0;
			int lineHeight = 0;
			for (ComponentInfo info : line)
				{
				// Tally up the preferred height and width of the fields
				Dimension pref = info.component.getPreferredSize();
				// The +1 per component is the one-pixel gap that doLayout leaves after each
				// component.
				lineWidth += pref.width + 1;
				lineHeight = StrictMath.max(lineHeight, pref.height);
				}
			width = StrictMath.max(width, lineWidth);
			// Margin plus the line height
			height += (lineHeight + 1);
			}

		// Add in the component's margin
		return new Dimension(width + 1, height + 1);
		}

	// Overrides
	public void doLayout()
		{
		// Calculate the total width without our margin
		int width = this.getWidth() - 2;
		int y = 1;
		// Process line by line
		for (List<ComponentInfo> line : this.layoutInfo)
			{
			// Start at our margin
			int x = 1;
			// Take out the inter-field margins for weight allocation
			// Adding in the margin on both sides and in between gets us a total extra of "size + 1"
			int w = width - line.size() + 1;
			int h = 0;
			ComponentInfo last = null;
			// Find the tallest component
			for (ComponentInfo info : line)
				{
				Dimension pref = info.component.getPreferredSize();
				h = StrictMath.max(h, pref.height);
				last = info;
				}

			for (ComponentInfo info : line)
				{
				info.component.getPreferredSize();
				// If this is the last item on the line, we make it go to the end.
				// Otherwise, use the weight
				int cw = info.equals(last) ? this.getWidth() - x - 1 : w * info.weight / 100;
				info.component.setBounds(x, y, cw, h);
				// Add in the margin
				x += (info.component.getWidth() + 1);
				}

			// Add in the margin
			y += h + 1;
			}
		}
	}
