package com.obvelor.lisa.editor;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FileNode;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collection;


/**
 * Controller of a step that reads a file: the location, charset, property to store into,
 * binary and cache flags are kept as attributes (the keys FileNode reads from its XML), the
 * step to go to on failure on the step itself.
 *
 * @param <T> the file step class
 */
public abstract class AbstractFileNodeController<T extends FileNode> extends StepDelegateController<T> {

	public static final String NAME = ModuleLegacy.resources.get("editor.filenoded.title");

	public void initNewOne() {
		super.initNewOne();
		if (getAttribute(FileNode.LOCATION) == null)
			putAttribute(FileNode.LOCATION, "");
		if (getAttribute(FileNode.PROPKEY) == null)
			putAttribute(FileNode.PROPKEY, "");
		if (getAttribute(FileNode.KEY_BINARY) == null)
			putAttribute(FileNode.KEY_BINARY, Boolean.FALSE);
		if (getAttribute(FileNode.KEY_CACHE) == null)
			putAttribute(FileNode.KEY_CACHE, Boolean.FALSE);
		if (StrUtil.isEmpty(getStep().getOnError()))
			getStep().setOnError("abort");
	}

	/** Take a file step: the step itself and its settings as attributes. */
	@SuppressWarnings("unchecked")
	public void migrate(Object tn) {
		super.migrate(tn);
		T n = (T)tn;
		putAttribute(FileNode.LOCATION, StrUtil.safeString(n.getLocation()));
		putAttribute(FileNode.PROPKEY, StrUtil.safeString(n.getPropKey()));
		putAttribute(FileNode.KEY_BINARY, Boolean.valueOf(n.isBinary()));
		putAttribute(FileNode.KEY_CACHE, Boolean.valueOf(n.isCache()));
		Charset cs = n.getCharset();
		if (cs != null)
			putAttribute(FileNode.CHARSET_TAG, cs.name());
	}

	/** Write the settings as FileNode reads them. */
	public void writeSubXML(PrintWriter ps) {
		XMLUtils.streamTagAndChild(ps, FileNode.LOCATION, StrUtil.safeString(getAttribute(FileNode.LOCATION)));
		XMLUtils.streamTagAndChild(ps, FileNode.CHARSET_TAG, StrUtil.safeString(getAttribute(FileNode.CHARSET_TAG)));
		XMLUtils.streamTagAndChild(ps, FileNode.PROPKEY, StrUtil.safeString(getAttribute(FileNode.PROPKEY)));
		XMLUtils.streamTagAndChild(ps, FileNode.KEY_BINARY, String.valueOf(Boolean.TRUE.equals(getAttribute(FileNode.KEY_BINARY))));
		XMLUtils.streamTagAndChild(ps, FileNode.KEY_CACHE, String.valueOf(Boolean.TRUE.equals(getAttribute(FileNode.KEY_CACHE))));
		XMLUtils.streamTagAndChild(ps, FileNode.ON_FAIL_PARAM, StrUtil.safeString(getStep().getOnError()));
	}

	public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
		StepConnection.onError(getName(), getStep().getOnError(), this, stepConnections);
	}

	public void stepNameChanged(String oldName, String newName) {
		super.stepNameChanged(oldName, newName);
		if (oldName != null && oldName.equals(getStep().getOnError()))
			getStep().setOnError(newName);
	}

	public String getEditorName() {
		return NAME;
	}

	public CustomEditor makeEditor() {
		return new FileNodeEditor();
	}
}
