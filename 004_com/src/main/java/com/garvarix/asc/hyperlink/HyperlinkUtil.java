package com.garvarix.asc.hyperlink;

import java.awt.Desktop;
import java.net.URI;

/** Opens links in the system's web browser. */
public class HyperlinkUtil
{
    /** Opens the address in the default browser; does nothing where no browser can be started. */
    public static void openInternetBrowser(String url)
    {
        if (url == null || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            return;
        }
        try
        {
            Desktop.getDesktop().browse(new URI(url));
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
        }
    }
}
