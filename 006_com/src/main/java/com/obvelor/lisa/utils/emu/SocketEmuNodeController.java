/*
 * Supplies the editor behaviour for a SocketEmuNode step: icons and help text are looked up from
 * ModuleLegacy resources by key, createImpl builds a new node with default settings, and the
 * favorite filter and assertion lists are merged from the shared "other" and XML favorites.
 */
package com.obvelor.lisa.utils.emu;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketEmuNodeController extends StepDelegateController<SocketEmuNode> {

	@NonNls public static final String CLASS = "com.obvelor.lisa.utils.emu.SocketEmuNodeController"; //$NON-NLS-1$
	protected static Log log = LogFactory.getLog(CLASS);

	@NonNls public static final String NAME = "SocketEmuNodeEditor"; //$NON-NLS-1$

	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.socketemu", new Object[0]); //$NON-NLS-1$
	}

	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.socketemu.lg", new Object[0]); //$NON-NLS-1$
	}

	@Override
	protected SocketEmuNode createImpl() {
		SocketEmuNode sn = new SocketEmuNode();
		// The owning test node takes its think setting from the freshly built node, so both start
		// with the same value.
		getTestNode().setThink(sn.getThink());
		// New nodes default to the "abort" else-node and listen on port "8080", kept as a string.
		sn.setElseNode("abort");
		sn.setListenPort("8080");
		return sn; 
	}

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.nodes.socketemunode", new String[0]); //$NON-NLS-1$
	}

	public Collection<FullTypeExplain> getFavoriteFilters() {
		// A new list is built on each call, with the "other" favorites ahead of the XML ones.
		Collection c = new ArrayList();
		c.addAll(FilterController.otherFavorites);
		c.addAll(FilterController.xmlFavorites);
		return c;
	}

	public Collection<FullTypeExplain> getFavoriteCheckResults() {
		Collection c = new ArrayList();
		c.addAll(AssertControllerBase.otherFavorites);
		c.addAll(AssertControllerBase.xmlFavorites);
		return c;
	}

	public String getEditorName() {
		return NAME; 
	}
}
