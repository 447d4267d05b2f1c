package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The settings every data set has: the name, the step at the end of the data, local and random
 * reading; and a button that reads one record and keeps its values in the test's state.
 */
public class DataSetBaseInfoEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final DataSetController ctr;
	private final JTextField nameTF;
	private final NodeListDropdown atEnd;
	private final JCheckBox local;
	private final JCheckBox random;
	private final JPanel editor;

	public DataSetBaseInfoEditor(DataSetController ctr) {
		super(new BorderLayout());
		this.ctr = ctr;
		nameTF = new ITKOTextField(30);
		atEnd = new NodeListDropdown(true, true);
		local = new JCheckBox(ModuleLegacy.resources.get("editor.dataset.localL"));
		random = new JCheckBox(ModuleLegacy.resources.get("editor.dataset.randomL"));
		JButton test = new JButton(ModuleLegacy.resources.get("editor.dataset.testB"));
		test.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				executeDataSet(true);
			}
		});
		GridPanel gp = new GridPanel();
		gp.add(ModuleLegacy.resources.get("editor.dataset.nameL"), nameTF);
		gp.add(ModuleLegacy.resources.get("editor.dataset.atendL"), atEnd);
		gp.add(local);
		gp.add(random);
		gp.add(test);
		editor = gp.getPanel();
		add(editor, BorderLayout.CENTER);
	}

	public void display() {
		nameTF.setText(StrUtil.safeString(ctr.getName()));
		TestCaseInfo tci = ctr.getTestCase();
		if (tci != null)
			atEnd.setList(tci.getNodes());
		atEnd.setCurrentNodeName(ctr.getAtend());
		local.setSelected(ctr.isLocal());
		random.setSelected(ctr.isRandom());
	}

	public String isEditorValid() {
		if (StrUtil.isEmpty(nameTF.getText()))
			return ModuleLegacy.resources.get("editor.dataset.needNameMsg");
		return null;
	}

	public void save() {
		ctr.setName(nameTF.getText().trim());
		ctr.setAtend(atEnd.getCurrentNodeName());
		ctr.setLocal(local.isSelected());
		ctr.setRandom(random.isSelected());
	}

	/**
	 * Shows or hides the settings.
	 */
	public void setEditorVisible(boolean visible) {
		editor.setVisible(visible);
	}

	/**
	 * Reads one record of the data set as it is saved in the controller and shows it.
	 *
	 * @param keepValues put the values read into the state of the test being edited
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void executeDataSet(boolean keepValues) {
		String title = ModuleLegacy.resources.get("editor.dataset.testTitle");
		TestCaseInfo tci = ctr.getTestCase();
		if (tci == null)
			return;
		TestExec te = tci.getTestExec();
		try {
			StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(128);
			XMLUtils.streamXMLHeader(bw.getPW());
			ctr.writeXML(bw.getPW());
			Document doc = XMLUtils.newXMLDocument(new InputSource(new StringReader(bw.close())));
			DataSet ds = DataSetImpl.makeLocalDataSet(doc.getDocumentElement(), te);
			Map<String, ?> rec = ds.getRecord((Map<Serializable, Serializable>) (Map) te.getAllState());
			if (keepValues && rec != null) {
				for (Map.Entry<String, ?> e : rec.entrySet())
					te.setStateObject(e.getKey(), e.getValue());
			}
			LisaGuiPanel.infoMsg(this, title, String.valueOf(rec));
		} catch (Exception ex) {
			LisaGuiPanel.errorMsg(this, title, ex.getMessage(), ex);
		}
	}
}
