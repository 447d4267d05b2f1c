/*
 * A modal dialog that collects a service image name, optional notes, a transport and a data
 * protocol, and a target file path. It builds a ServiceImage from these and writes it as XML to
 * that file. Typing in the name field rewrites the base name of the file path and keeps its
 * directory and extension. showDialog returns siFile, which stays null unless createSI wrote the
 * file. This happens on Cancel or when any validation or write fails.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo.Type;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal dialog for creating a new Service Image.
 */
public final class CreateSIDialog extends JDialog implements DocumentListener, ActionListener {
   
   /**
    * Used as the dialog title and as the title of its error boxes.
    */
   private static String TITLE = ModuleLegacy.resources.get("vse.create.si.title");
   
	private static final String NEW_IMAGE_NAME = ModuleVSE.resources.get("autogen.vse.stateful.sieditor.CreateSIDialog.str.0");
   /**
    * Protocol types offered in the transport combo; the data combo lists DATA protocols only.
    */
   private static final ProtocolInfo.Type[] TRANSPORTS = {
   	ProtocolInfo.Type.TRANSPORT, ProtocolInfo.Type.HYBRID, ProtocolInfo.Type.STANDALONE
   };
   
   private JTextField name;
   private JTextArea notes;
   private JComboBox tp;
   private JComboBox dp;
   private PrefillCombo file;
   /**
    * Target path of the written image, set only by a successful createSI.
    */
   private String siFile;
   
   /**
    * path is the directory for the default file name.
    */
   public static String showDialog(String path) {
   	final CreateSIDialog d = new CreateSIDialog(path);
		SwingMisc.showDialogBox(d);
		return d.siFile;
   }

   private CreateSIDialog(String path) {
      super(LisaFrame.getInstance(), TITLE, true);
      
      siFile = null;
      
      name = new JTextField(NEW_IMAGE_NAME, 16);
      notes = new JTextArea(5, 40);
      tp = new JComboBox(ProtocolInfo.getProtocolInfos(true, TRANSPORTS));
		dp = new JComboBox(ProtocolInfo.getProtocolInfos(true, ProtocolInfo.Type.DATA));
		file = new PrefillCombo("lisa.vse.si.editor.prefill", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
		
      tp.setToolTipText(ModuleLegacy.resources.get("vse.create.si.tp.inst"));
      dp.setToolTipText(ModuleLegacy.resources.get("vse.create.si.dp.inst"));
      // The default is path + separator + "newimage.vsi"; the updateFileName call below then puts
      // the initial image name in place of "newimage".
      file.setText("" + path + "" + File.separator + "newimage.vsi");

      JComponent content = (JComponent)getContentPane();
      BrowseForStreamButton browse = new BrowseForStreamButton(false, ServiceImageEditor.FILE_FILTER, file.getComponent());
      OkCancelPanel okc = new OkCancelPanel(this);
      browse.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
      // Browsing is limited to the file system, since class path and URL sources are turned off.
      browse.setDoClasspath(false);
      browse.setDoURL(false);
      
      content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
      content.setLayout(new ExpressionLayout("CreateSIDialog"));
      
		content.add("nameLabel", new JLabel(ModuleLegacy.resources.get("vse.create.si.name"), JLabel.RIGHT));
		content.add("name", name);
		content.add("notesLabel", new JLabel(ModuleLegacy.resources.get("vse.create.si.notes"), JLabel.RIGHT));
		content.add("notes", new JScrollPane(notes));
		content.add("protocolInst", new JLabel(ModuleLegacy.resources.get("vse.create.si.protocol.inst"), JLabel.RIGHT));
		content.add("tpLabel", new JLabel(ModuleLegacy.resources.get("vse.create.si.tp"), JLabel.RIGHT));
		content.add("tp", tp);
		content.add("dpLabel", new JLabel(ModuleLegacy.resources.get("vse.create.si.dp"), JLabel.RIGHT));
		content.add("dp", dp);
		content.add("fileLabel", new JLabel(ModuleLegacy.resources.get("vse.create.si.file"), JLabel.RIGHT));
		content.add("file", file.getComponent());
		content.add("browse", browse.getComponent());
		content.add("okc", okc);

		// Runs once before the listener is added so the starting path already carries the default
		// image name.
		updateFileName();
		
		ITKODialog.assignEnterEscButtons(content, okc.getOk(), okc.getCancel());
		name.getDocument().addDocumentListener(this);
   }
   
   private void updateFileName() {
   	final String imageName = name.getText().trim();
   	String fileName = file.getText();
   	int dotIndex = fileName.lastIndexOf('.');
   	int separatorIndex = fileName.lastIndexOf(File.separator);
   	
   	// The method leaves the path alone if the name is empty, the path has no dot or no separator,
   	// or the last dot lies in a directory part. An example of the last case is "/a.b/c".
   	if(StrUtil.isEmpty(imageName) || dotIndex < 0 || separatorIndex < 0 || dotIndex < separatorIndex) {
   		return;
   	}
   	
   	// Characters bad in file names are stripped and spaces become underscores. With a "/"
   	// separator, "/work/newimage.vsi" and the name "Order Svc" give "/work/Order_Svc.vsi", because
   	// only the part between the last separator and the last dot is replaced.
   	final String newName = StreamHelp.stripBadFileChars(imageName).replace(' ', '_');
   	file.setText(fileName.substring(0, separatorIndex + 1) + newName + fileName.substring(dotIndex));
   }

	/**
    * {@inheritDoc}
    * 
    * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
    */
	public void changedUpdate(DocumentEvent e) {
		updateFileName();
	}

	/**
    * {@inheritDoc}
    * 
    * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
    */
	public void insertUpdate(DocumentEvent e) {
		updateFileName();
	}

	/**
    * {@inheritDoc}
    * 
    * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
    */
	public void removeUpdate(DocumentEvent e) {
		updateFileName();
	}

	/**
    * {@inheritDoc}
    * 
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// The action command is matched against the localized OK and Cancel labels.
		if(command.equals(ModuleLegacy.resources.get("common.ok.b"))) {
			try {
				String failure = createSI();
				if(failure == null) {
					// The dialog closes only on success. A validation message or any thrown error
					// is shown while the dialog stays open for correction.
					dispose();
				}
				else {
					LisaGuiPanel.errorMsg(this, TITLE, failure);
				}
			}
			catch(Throwable th) {
				LisaGuiPanel.errorMsg(this, TITLE, ModuleLegacy.resources.get("vse.create.si.create.error"), th);
			}
			
		}
		else if(command.equals(ModuleLegacy.resources.get("common.cancel.b"))) {
			dispose();
		}
	}
	
	private String createSI() {
		String siName = name.getText().trim();
		String siNotes = notes.getText().trim();
		String fileName = file.getText().trim();
		
		if(StrUtil.isEmpty(siName)) {
			// The name and the file path are required; empty notes are stored as null.
			return ModuleLegacy.resources.get("vse.create.si.missing.name");
		}
		if(StrUtil.isEmpty(siNotes)) {
			siNotes = null;
		}
		if(StrUtil.isEmpty(fileName)) {
			return ModuleLegacy.resources.get("vse.create.si.missing.file");
		}
		
		final Response[] responses = createResponses(
				(ProtocolInfo)tp.getSelectedItem(), (ProtocolInfo)dp.getSelectedItem());
		
		// Index 0 holds the unknown conversational response and index 1 the unknown stateless
		// response, as createResponses fills them.
		final ServiceImage serviceImage = createTheImage(siName, siNotes, responses[0], responses[1]);
		
		ServiceImageContext.writeXML(fileName, serviceImage);
		
		// siFile is set only after writeXML returns, so a failed write leaves showDialog returning
		// null.
		siFile = fileName;
		
		return null;
	}
	
	private static Response[] createResponses(ProtocolInfo tpInfo, ProtocolInfo dpInfo) {
		// An empty combo selection gives a null protocol, which the branches below handle.
		TransportProtocol tp = (tpInfo == null) ? null : tpInfo.createTransportProtocol();
		DataProtocol dp = (dpInfo == null) ? null : dpInfo.createDataProtocol();
		
		// without a transport, plain responses are created and the data protocol fills them in;
		// otherwise the data protocol is added to the transport, which supplies the responses.
		Response[] responses = new Response[2];
		if(tp == null) {
			responses[0] = new Response();
			responses[1] = new Response();
			
			if(dp != null) {
				 dp.updateUnknownConversationalResponse(responses[0]);
				 dp.updateUnknownStatelessResponse(responses[1]);
			}
		}
		else {
			if(dp != null) {
				tp.addDataProtocol(dp, true);
			}
			// Here the transport supplies both responses, after the data protocol, if any, has
			// been attached to it.
			responses[0] = tp.getUnknownConversationalResponse();
			responses[1] = tp.getUnknownStatelessResponse();
		}
		
		return responses;
	}
	
	private static ServiceImage createTheImage(String name, String notes, Response ucr, Response usr) {
		// Only the name, notes and the two unknown-request responses are set on the new image.
		final ServiceImage serviceImage = new ServiceImage();
		
		serviceImage.setName(name);
		serviceImage.setNotes(notes);
		serviceImage.setUnknownConversationalRequestResponse(ucr);
		serviceImage.setUnknownStatelessRequestResponse(usr);
		
		return serviceImage;
	}
}
