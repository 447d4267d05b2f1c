package com.obvelor.util.swing.controls;

import com.garvarix.asc.sliderpanel.JSliderPanelContainer;
import com.garvarix.asc.sliderpanel.SliderPanelBorder;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import org.apache.log4j.Logger;

/**
 * Slider panel container whose four slider borders are replaced by ones that skip painting on low
 * colour depth displays.
 */
public class ITKOJSliderPanelContainer extends JSliderPanelContainer {

  private static final Logger logger = Logger.getLogger(ITKOJSliderPanelContainer.class);

  public ITKOJSliderPanelContainer() {
    super();
    // Must run after super() so the sliders exist before their borders are swapped.
    fixBorders();
  }

  private void fixBorders() {
    // slider orientations: 1 = left, 2 = right, 3 = top, 4 = bottom
    getLeftSlider().setBorder(new ITKOSliderPanelBorder(1, false, 0));
    getRightSlider().setBorder(new ITKOSliderPanelBorder(2, false, 0));
    getTopSlider().setBorder(new ITKOSliderPanelBorder(3, false, 0));
    getBottomSlider().setBorder(new ITKOSliderPanelBorder(4, false, 0));
  }

  private static class ITKOSliderPanelBorder extends SliderPanelBorder {

    public ITKOSliderPanelBorder(int sliderOrientation, boolean drawOtherBorders, int otherBorderWidth) {
      super(sliderOrientation, drawOtherBorders, otherBorderWidth);
    }

    /**
     * @see javax.swing.border.AbstractBorder#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int)
     */
    public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
      // Test if there are enough bits per pixel to paint the border.
      // Need at least 24 bits per pixel
      // to get it to look like it is transparent.
      Graphics2D graphics2D = (Graphics2D) graphics;
      int pixelSize = graphics2D.getDeviceConfiguration().getColorModel().getPixelSize();

      // Below 24 bits per pixel the border is left unpainted, since the transparent look cannot be
      // drawn.
      if (pixelSize >= 24) {
        super.paintBorder(component, graphics, x, y, width, height);
      } else {
        // could not get transparent effect - draw nothing.
        if (logger.isDebugEnabled()) {
          logger.debug("ITKOSliderPanelBorder: border will not be painted because bits per pixel is too low (try using 32-bit color depth): " + pixelSize);
        }
      }
    }
  }

}
