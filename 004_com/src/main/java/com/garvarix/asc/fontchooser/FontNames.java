package com.garvarix.asc.fontchooser;

import java.awt.GraphicsEnvironment;

/** The choices the font chooser lists: installed font families, the four styles and common sizes. */
public class FontNames
{
    private static String[] families;

    /** the installed font families, read once */
    public static synchronized String[] fontFamilies()
    {
        if (families == null)
        {
            families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        return families.clone();
    }

    /** the styles in the order of their Font style values: plain, bold, italic, bold italic */
    public static String[] fontStyles()
    {
        return new String[] {"Plain", "Bold", "Italic", "Bold Italic"};
    }

    public static String[] fontSizes()
    {
        return new String[] {"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};
    }
}
