package com.obvelor.lisa.xml.xmldiff.viewer;

import javax.swing.text.JTextComponent;

import org.netbeans.spi.editor.highlighting.HighlightsLayer;
import org.netbeans.spi.editor.highlighting.HighlightsLayerFactory;
import org.netbeans.spi.editor.highlighting.ZOrder;

/**
 * Creates the highlighting layer used to highlight the differences between two XML documents.
 *
 * <p>This class is used internally to display add, changed and deleted information about XML
 * documents.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class XMLDiffHighlightsLayerFactory implements HighlightsLayerFactory {

  /**
   * Creates the single highlighting layer used to highlight the differences
   * shown by a content panel.
   *
   * @param context The context to which highlighting will be applied.
   * @return The highlighting layer, or <code>null</code> if the component has no content panel.
   */
  public HighlightsLayer[] createLayers(Context context) {
    // Fetch the content panel's object that will have the actual highlighter
    JTextComponent c                 = context.getComponent();
    // The content panel stores itself as a client property under this id; components without it
    // get no layer.
    XMLDiffContentPanel contentPanel = (XMLDiffContentPanel)c.getClientProperty(HIGHLIGHTING_LAYER_ID);
    if (contentPanel == null) {
      // Returning null instead of an empty array means this factory adds no layer to plain
      // editors.
      return null;
    }

    // Create the layer
    HighlightsLayer[] layers = new HighlightsLayer[1];
    // One layer, placed in the default z-order rack; the content panel owns the container that
    // holds the actual highlights.
    layers[0] = HighlightsLayer.create(HIGHLIGHTING_LAYER_ID,
                                       ZOrder.DEFAULT_RACK,
                                       true,
                                       contentPanel.getHighlightsContainer());
    return layers;
  }      
  
  // Class attributes ----------------------------------------------------------------------------

  /** The Id for the highlighter: the id of the content panel using it. */
  final static String HIGHLIGHTING_LAYER_ID = XMLDiffContentPanel.class.getName();

}
