package com.obvelor.lisa.resources;

import com.bulenkov.iconloader.util.ImageLoader;
import com.bulenkov.iconloader.util.JBImageIcon;
import com.bulenkov.iconloader.util.UIUtil;
import com.ca.l2w.LAFUtil;
import com.ca.l2w.gui.AppUtils;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.l10n.L10NUtils;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * A class to access resources stored in the L2E product.  The resources are
 * icons, images and the resource properties files.
 *
 */
public class ResourceLoader {

    /**
     * Logger for this class.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.resources.ResourceLoader");

    /**
     * Load an image using the passed in name.
     * @param imgName
     * @return
     */
    @Deprecated
	public static Image loadImage(String imgName) {
		if (LicenseHelper.isGUI()) {
			ImageIcon imageIcon = ResourceLoader.loadIcon(imgName);
			if (imageIcon != null) {
				return imageIcon.getImage();
			}
		}
		return null;
	}

    /**
     * Load an icon, or null when it cannot be found (no default icon).
     */
    @Deprecated
    public static ImageIcon loadIconNoDefault(String imgName)
    {
        return loadIconNoDefault(imgName, false);
    }

    @Deprecated
    public static ImageIcon loadIconNoDefault(String imgName, boolean fromResources)
    {
        ImageIcon icon = null;

        if (LicenseHelper.isGUI())
        {
            icon = tryLoadingIcon2(imgName, fromResources);
        }

        return icon;
    }

    /**
     * Load an icon to be used in GUI.
     * @param imgName -- a valid resource which can be loaded.
     * @return -- a newly created ImageIcon.
     */
    @Deprecated
    public static ImageIcon loadIcon(String imgName)
    {
        ImageIcon icon = null;

        if (LicenseHelper.isGUI())
        {
            icon = tryLoadingIcon(imgName, false);

            // well I tried but I could not find it.
            if (icon == null) {
                cat.warn("---> using default icon.");
                icon = Resources.getMissingIcon();
            }
        }

        return icon;
    }

    /**
     * Try to load an icon.
     * @param resourceName
     * @param fromResources
     *          true if the resource is coming from the resources/ package.
     * @return
     *    null or a valid ImageIcon
     */
    private static ImageIcon tryLoadingIcon(String resourceName, boolean fromResources) {
        final String newResourceName = undoPseudoL10N(resourceName);
        try {
            if (LAFUtil.isDarkTheme()) {
                // If is in the dark theme, try to get different icon _dark
                URL resource = getResource(newResourceName.substring(0, newResourceName.lastIndexOf(".")) + "_dark"
                        + newResourceName.substring(newResourceName.lastIndexOf(".")));
                if (resource != null) {
                    return new ImageIcon(resource);
                }
            }
            return new ImageIcon(getResource(newResourceName));
        } catch (NullPointerException npe) {
            cat.error("The image/icon named " + resourceName + " was not found.");
        } catch (Throwable t) {
            cat.error("An error occurred trying to load the image/icon named " + resourceName, t);
        }
        return null;
    }

    static final boolean isRetina = AppUtils.isIsRealGui() && UIUtil.isRetina();

    private static Image tryLoadingImage(URL myUrl) {
        return ImageLoader.loadFromUrl(myUrl, true, null);
    }

    /**
     * Try to load an icon, using the retina image loader when running retina in L2w.
     * @param resourceName
     * @param fromResources
     *          true if the resource is coming from the resources/ package.
     * @return
     *    null or a valid ImageIcon
     */
    private static ImageIcon tryLoadingIcon2(String resourceName, boolean fromResources) {
        // only for L2w on retina displays
        if (isRetina && Environment.isL2w()) {
            final String newResourceName = undoPseudoL10N(resourceName);
            try {
                final URL resource = getResource(newResourceName);
                if (resource != null) {
                    Image image = tryLoadingImage(resource);
                    if (image != null) {
                        return new JBImageIcon(image);
                    }
                }
            } catch (NullPointerException npe) {
                cat.error("The image/icon named " + resourceName + " was not found.");
            } catch (Throwable t) {
                cat.error("An error occurred trying to load the image/icon named " + resourceName, t);
            }
            // fall thru
            return tryLoadingIcon(resourceName, fromResources);
        } else {
            return tryLoadingIcon(resourceName, fromResources);
        }
    }

    public static String undoPseudoL10N(final String resourceName) {
        return L10NUtils.undoPseudoL10N(resourceName);
    }

    private static URL getResource(final String resourceName) {
        // Finds resource... it is either in L2E jarfile or coming in from external location
        URL result = ResourceLoader.class.getResource(resourceName);
        if (result == null) {
            // first try to get it from container
            result = Environment.getClassLoader().getResource(resourceName);
            if (result == null) {
                result = Environment.getClassLoader().getResource("com/obvelor/lisa/resources/" + resourceName);
            }
        }
        return result;
    }
}
