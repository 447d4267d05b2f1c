/*
 * Lets the user view a response body as an image, replace it from a file, or write it out to a
 * file. setResponse stores the body bytes as both the original and the current image. Loading a
 * file replaces only the current array, so hasChanged compares references and save writes the
 * current array back to the response. tryToDisplayImage turns the bytes into a label icon and
 * enables Save only when they decode. After a successful load, the file extension sets
 * Content-Type when the metadata editor is a DefaultResponseMDEditor.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public final class ImageEditor extends Editor implements ActionListener {

  /**
   * The array last taken from or stored into the response; it is compared by reference with image.
   */
  private byte[] originalImage;
  private byte[] image;
  
  private JLabel label = new JLabel((Icon)null, SwingConstants.CENTER);
  private JButton load = new JButton(Strings.get("vse.sieditor.response.image.load"));
  private JButton save = new JButton(Strings.get("vse.sieditor.response.image.save"));
  
  public ImageEditor() {
    super(new ExpressionLayout());
    // The content area runs to the parent's right edge and ends 4 pixels above the buttons. The
    // two buttons are centred as a pair at the bottom, 4 pixels apart.
    add(new JScrollPane(label), "name = 'content'; place: rx = parent.rx; by = load.y - 4");
    add(load, "name = 'load'; size: y = content.by + 4; place: x = (parent.w - w - save.w - 4) / 2; y = parent.by - h");
    add(save, "name = 'save'; x = load.rx + 4; y = load.y");
    save.setEnabled(false);
    load.addActionListener(this);
    save.addActionListener(this);
  }
  
  public void setResponse(Response response) {
    super.setResponse(response);
    
    // Both fields point to the same array, so hasChanged stays false until a file is loaded.
    this.image = this.originalImage = response == null ? null : response.getBodyBytes();
    tryToDisplayImage();
  }
  
  private void tryToDisplayImage() {
    save.setEnabled(false);
    if (image != null && image.length > 0) {
      Icon icon = new ImageIcon(image);
      String text = null;
      // The code treats a negative icon width or height as bytes that are not an image. It then
      // shows a message instead, and Save stays disabled.
      if (icon.getIconWidth() < 0 || icon.getIconHeight() < 0) {
        text = Strings.get("vse.sieditor.response.not.an.image");
        icon = null;
      } else {
        save.setEnabled(true);
      }
      label.setIcon(icon);
      label.setText(text);
    } else {
      // no body to display
      label.setIcon(null);
      label.setText(Strings.get("vse.sieditor.response.no.image"));
    }
  }
  
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    if (source == load) loadImage();
    else if (source == save) saveImage();
  }
  
  private void loadImage() {
    String name = BrowseForStreamButton.browseFilesystem(true, Strings.get("vse.sieditor.response.image.load"), 
        SimpleFileFilter.allFilesFilter, LisaFrame.getInstance());
    if (!StrUtil.isEmpty(name)) {
      try {
        // image is assigned only after the read returns, so a failed read keeps the previous
        // bytes.
        image = StreamHelp.readFileAsBytes(name);
        tryToDisplayImage();
        // An enabled Save button is the signal that the loaded bytes decoded as an image.
        if (save.isEnabled()) guessAtMimeType(name);
      } catch (Throwable t) {
        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, 
            Strings.get("vse.sieditor.response.image.load.error") + name, t);
      }
    }
  }
  
  private void guessAtMimeType(String name) {
    Editor mdEditor = ResponseEditor.getEditor(this).getMetaDataEditor();
    if (mdEditor instanceof DefaultResponseMDEditor) {
      // For example, "photo.PNG" gives ext "png" and cType "image/png".
      int p = name.lastIndexOf('.') + 1;
      String ext = name.substring(p).toLowerCase();
      String cType = "image/" + ext;
      ((DefaultResponseMDEditor)mdEditor).ensureParameter("Content-Type", cType);
    }
  }
  
  private void saveImage() {
    String name = BrowseForStreamButton.browseFilesystem(false, Strings.get("vse.sieditor.response.image.save"), 
        SimpleFileFilter.allFilesFilter, LisaFrame.getInstance());
    if (!StrUtil.isEmpty(name)) {
      try {
        // Writes the current bytes, which may be a loaded image that has not yet been saved to the
        // response.
        StreamHelp.writeFileOfStreamContents(name, image);
      } catch (Throwable t) {
        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, 
            Strings.get("vse.sieditor.response.image.save.error") + name, t);
      }
    }
  }
  
  public boolean hasChanged() {
    // Reloading identical content still counts as a change, because the file read yields a new
    // array.
    return originalImage != image;
  }

  public void save() {
    // Without a response nothing is stored and originalImage is left alone, so hasChanged stays
    // true.
    if (response != null) {
      response.setBodyBytes(image);
      originalImage = image;
    }
  }
}
