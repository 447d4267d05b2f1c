/*
 * Replays the test case open in an editor from its start up to a chosen node, storing each
 * executed node's response in the editor's node info. The static entry points pick the target
 * node, either the last web node or one the user chooses, then build an engine and call replay.
 * replay runs executeUpTo inside a processing dialog. executeUpTo steps a fresh TestCase node by
 * node until the target has run. canIt is shared by the dialog callback and the step loop: it is
 * checked before each step and set when editors are invalid, the dialog is cancelled or
 * executeUpTo returns false.
 */
package com.obvelor.lisa.web.replay;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Abend;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NormalEnd;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class ReplayEngine extends com.obvelor.lisa.editor.replay.ReplayEngine
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";

	private static final String title = ModuleHTTPWeb.resources.get("autogen.web.replay.ReplayEngine.str.0");
	
	public static final boolean turnOn = true;

	/**
	 * Returns null without running anything if the test has no URLTrans or ExecTestCaseNode nodes
	 * or the user answers no; otherwise replays up to the last such node in node order.
	 */
	public static ReplayEngine doInstantWebReplay(Component owner, TestCaseEditor tce)
	{
		List webNodes = getExistingWebNodes(tce.getTestCaseInfo());
		if(webNodes.size() == 0)
			return null;
		if(!LisaGuiPanel.askYesNo(owner, title, 
				ModuleHTTPWeb.resources.get("autogen.web.replay.ReplayEngine.str.1")))
			return null;
		String nodeName = ((TestNodeInfo)webNodes.get(webNodes.size()-1)).getName();
		ReplayEngine rp = new ReplayEngine(owner, tce, nodeName);
		rp.replay();
		return rp;
	}

	private static List getExistingWebNodes(TestCaseInfo tci)
	{
		List webNodes = new LinkedList();
		for(Iterator it = tci.getNodes().iterator(); it.hasNext();)
		{
			TestNodeInfo ni = (TestNodeInfo)it.next();
			String type = ni.getType();
			if(type.equals(URLTrans.class.getName()) || type.equals("com.obvelor.lisa.utils.ExecTestCaseNode"))
				webNodes.add(ni);
		}
		return webNodes;
	}

	public static ReplayEngine doInstantReplay(Component owner, TestCaseEditor tce)
	{
		return doInstantReplay(owner, tce, null);
	}

	public static ReplayEngine doInstantReplay(Component owner, TestCaseEditor tce, String toNode)
	{
		// With no target given, the user picks from all non-pseudo nodes in a question-type input
		// dialog; cancelling leaves toNode null, and the method returns null.
		if(StrUtil.isEmpty(toNode))
		{
			List<TestNodeInfo> nodes = new ArrayList<TestNodeInfo>(tce.getTestCaseInfo().getNodes());
			Iterator<TestNodeInfo> iterator = nodes.iterator();
			while(iterator.hasNext())
				if(iterator.next().isPseudoNode())
					iterator.remove();
			TestNodeInfo allNodes[] = new TestNodeInfo[nodes.size()];
			allNodes = nodes.toArray(allNodes);
			TestNodeInfo selected = (TestNodeInfo)JOptionPane.showInputDialog(owner, ModuleHTTPWeb.resources.get("autogen.web.replay.ReplayEngine.str.2"), title, 3, null, allNodes, null);
			toNode = selected != null ? selected.getName() : null;
		}
		if(StrUtil.isEmpty(toNode))
		{
			return null;
		} else
		{
			ReplayEngine rp = new ReplayEngine(owner, tce, toNode);
			rp.replay();
			return rp;
		}
	}

	boolean canIt;
	private Component owner;
	private TestCaseEditor tce;
	private String upToNodeName;
	private TestExec ts;

	public ReplayEngine(Component owner, TestCaseEditor tce, String upToNodeName)
	{
		canIt = false;
		this.owner = owner;
		this.tce = tce;
		this.upToNodeName = upToNodeName;
	}

	public String getReplayToNodeName()
	{
		return upToNodeName;
	}

	public TestExec getTestExec()
	{
		return ts;
	}

	public boolean isCanceled()
	{
		return canIt;
	}

	public void replay()
	{
		if(tce.isAnyEditorInvalid())
		{
			LisaGuiPanel.errorMsg(owner, title, ModuleHTTPWeb.resources.get("autogen.web.replay.ReplayEngine.str.3"));
			canIt = true;
			return;
		}
		try
		{
			String message = Environment.getEdition() == 6 ? ModuleHTTPWeb.resources.get("autogen.web.replay.ReplayEngine.str.4") : ModuleHTTPWeb.resources.get("autogen.web.replay.ReplayEngine.str.5");
			LisaGuiPanel.doProcessingDialog(title, owner, message, new ProcessingCallback() {

				public void doCallback(Object arg)
					throws Throwable
				{
					// executeUpTo returns false only for empty test-case XML, which is treated as
					// cancelled.
					canIt = !executeUpTo();
				}

			}, true);
		}
		catch(ProcessingDialogCancelledException pce)
		{
			canIt = true;
		}
		catch(Throwable tw)
		{
			// Reports all other throwables here, including the TestRunException that executeUpTo
			// throws when the run stops before the target.
			LisaGuiPanel.errorMsg(owner, title, ModuleHTTPWeb.resources.get("autogen.web.replay.ReplayEngine.str.6",tw.getMessage()), tw);
		}
	}

	private boolean executeUpTo()
		throws Exception
	{
		TestCaseInfo tci = tce.getTestCaseInfo();
		String upTo = getReplayToNodeName();
		String xml = tci.getTestCaseXML();
		if(StrUtil.isEmpty(xml))
			return false;
		// The run is built from the XML held by the editor's TestCaseInfo, not from the editor's
		// node objects.
		TestCaseDocument doc = TestCase.openTestCaseDocFromStringBuffer(xml, tci.getTestCaseFileName());
		TestCase tc = TestCase.loadTestCase(doc, tci.getConfig().getName(), tci.getTestCaseType());
		tc.setThinking(0);
		tc.prepareToStage();
		tc.prepare();
		ts = new TestExec(tc, "run", null, 0, 0);
		try
		{
			// The exec is pushed as the thread's current context before startup; the nested
			// finally pops it even if destroy or prepareToUnStage throws.
			TestExecHelper.pushCurrentThreadContextTestExec(ts);
			ts.startupTest();
			Map<String, TestNodeInfo> nodes = new HashMap<String, TestNodeInfo>();
			TestNodeInfo nodeInfo;
			// Indexes the editor's node info by name; when two nodes share a name, the later one
			// is kept.
			for(Iterator it = tci.getNodes().iterator(); it.hasNext(); nodes.put(nodeInfo.getName(), nodeInfo))
				nodeInfo = (TestNodeInfo)it.next();

			while(!canIt) 
			{
				String nodeName = ts.getNextNode();
				// A null or continue next node, or an Abend or NormalEnd node, ends the replay
				// with a TestRunException before that node runs.
				if(nodeName == null || ts.getNextNode().equalsIgnoreCase("continue") || ts.getNextNode().equalsIgnoreCase("continue (quiet)"))
					throw new TestRunException(ModuleHTTPWeb.resources.get("autogen.web.replay.ReplayEngine.str.8"), null);
				TestNode node = tc.getNode(nodeName);
				if(node instanceof Abend)
					throw new TestRunException(ModuleHTTPWeb.resources.get("autogen.web.replay.ReplayEngine.str.9"), null);
				if(node instanceof NormalEnd)
					throw new TestRunException(ModuleHTTPWeb.resources.get("autogen.web.replay.ReplayEngine.str.10"), null);
				tc.executeNextNode(ts);
				// A node with no matching editor info still runs, but its response is not stored.
				TestNodeInfo tni = nodes.get(nodeName);
				if(tni != null)
				{
					tni.setResponseCharset(ts.getLastResponseCharset());
					tni.setRet(ts.getLastResponse());
				}
				// The target runs before the loop stops: with nodes A, B, C and target B, A and B
				// execute and C does not. This name match is case-sensitive.
				if(nodeName.equals(upTo))
					break;
			} 
			return true;
		}
		finally
		{
			try
			{
				tc.destroy(ts);
				tc.prepareToUnStage();
			}
			finally
			{
				TestExecHelper.popCurrentThreadContextTestExec();
			}
		}
	}

}
