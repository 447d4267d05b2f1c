package com.obvelor.lisa.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common part of the controllers: keeps the editor that shows the element, and the naming rules
 * (a generated name, made unique among its siblings by a trailing " (n)").
 */
public abstract class ControllerBase implements Controller, Cloneable {

	private static final Pattern UNIQUE_SUFFIX = Pattern.compile("^(.*) \\((\\d+)\\)$");

	/** editor showing this element, made on demand */
	protected transient CustomEditor editor;

	private transient boolean changed;

	/**
	 * The generated name a unique name was made from: "Name (2)" gives "Name".
	 */
	public static String getBaseCalculatedNameFromUniqueName(String name) {
		if (name == null)
			return "";
		Matcher m = UNIQUE_SUFFIX.matcher(name);
		return m.matches() ? m.group(1) : name;
	}

	/**
	 * The calculated name, with " (n)" added when a sibling already has that name.
	 * @param siblings controllers whose names must not be repeated (this one is skipped)
	 * @param calculatedName wanted name
	 */
	public String createUniqueName(Collection<? extends Controller> siblings, String calculatedName) {
		if (calculatedName == null || calculatedName.length() == 0 || siblings == null)
			return calculatedName;
		Set<String> taken = new HashSet<String>();
		for (Controller c : siblings) {
			if (c != this && c != null && c.getElementName() != null)
				taken.add(c.getElementName());
		}
		if (!taken.contains(calculatedName))
			return calculatedName;
		String base = getBaseCalculatedNameFromUniqueName(calculatedName);
		int n = 2;
		while (taken.contains(base + " (" + n + ")"))
			n++;
		return base + " (" + n + ")";
	}

	/** The calculated name, made unique among the steps of the element's test case. */
	public String createUniqueName(String calculatedName) {
		TestNodeInfo ni = getTestNode();
		TestCaseInfo tci = ni == null ? null : ni.getTestCaseInfo();
		return createUniqueName(tci == null ? null : tci.getNodes(), calculatedName);
	}

	/** The list, or an empty one for null. */
	protected static <T> List<T> safe(List<T> l) {
		return l == null ? new ArrayList<T>() : l;
	}

	/** Whether the element's editor is small enough to show inline. */
	public boolean isEditorCompact() {
		return false;
	}

	/** The name made from the element's type and settings. */
	public String generateName() {
		return getEditorName();
	}

	/** Whether a name is (a unique form of) the generated name. */
	public boolean isGeneratedName(String name) {
		String gen = generateName();
		return gen != null && gen.equals(getBaseCalculatedNameFromUniqueName(name));
	}

	/** The editor now showing this element, or null. */
	public CustomEditor getEditor() {
		return editor;
	}

	/** Forget the editor (it is made anew on the next showEditor). */
	public void clearEditor() {
		editor = null;
	}

	public CustomEditor showEditor() {
		if (editor == null) {
			editor = makeEditor();
			if (editor == null)
				return null;
			editor.setController(this);
		}
		editor.display();
		return editor;
	}

	public boolean hasChanged() {
		return changed;
	}

	/** Mark this element as changed (or saved). */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public String isEditorValid() {
		if (editor == null)
			return null;
		return editor.isEditorValid();
	}

	public boolean isInInvalidState() {
		return isEditorValid() != null;
	}

	public void save() {
		if (editor != null) {
			editor.save();
			changed = true;
		}
	}

	public boolean confirmDelete() {
		return true;
	}

	public void objectDeleted() {
		if (editor != null)
			editor.destroy();
		clearEditor();
	}

	public String getDisplayName() {
		return getElementName();
	}

	public String getHelpString() {
		return getEditorName();
	}

	public String getToolTipText() {
		return null;
	}

	public Object clone() throws CloneNotSupportedException {
		ControllerBase c = (ControllerBase)super.clone();
		c.editor = null;
		return c;
	}
}
