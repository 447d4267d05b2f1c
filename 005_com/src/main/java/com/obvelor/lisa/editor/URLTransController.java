package com.obvelor.lisa.editor;

import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Controller of the HTTP/HTML request step ({@link URLTrans}): the step's settings are kept as
 * attributes (URLTRANS.URL, URLTRANS.POST, ...), which the web recorder and the dynamic parameter
 * tools read and change.
 */
public class URLTransController extends TestNodeInfo implements StepNameChangeListener {

	public static final String CLASS = "com.obvelor.lisa.editor.URLTransController";

	public static final String URLKEY = "URLTRANS.URL";
	public static final String POSTKEY = "URLTRANS.POST";
	public static final String PARTSKEY = "URLTRANS._PARTS";
	public static final String REQUEST_CHARSET_KEY = "URLTRANS.REQUEST.CHARSET";
	public static final String CONTENTTYPEKEY = "URLTRANS.CONTENTTYPE";
	public static final String HEADERFIELDSKEY = "URLTRANS.HEADERFIELDS";
	public static final String PERSISTENTHEADERSKEY = "URLTRANS.PERSISTENTHEADERS";
	public static final String SSLKEY = "URLTRANS.SSL";
	public static final String ONERRORKEY = "URLTRANS.ONERROR";

	public void migrate(Object testNode) {
		URLTrans t = (URLTrans)testNode;
		putAttribute(URLKEY, t.getURL());
		putAttribute(POSTKEY, t.getPostArgs());
		putAttribute(CONTENTTYPEKEY, t.getFullPostContentType());
		putAttribute(HEADERFIELDSKEY, t.getHeaderFields());
		putAttribute(PERSISTENTHEADERSKEY, t.getPersistentHeaderFields());
		putAttribute(SSLKEY, t.getSslInfo());
		putAttribute(ONERRORKEY, t.getOnError());
	}

	public void initNewOne() {
		if (getAttribute(URLKEY) == null)
			putAttribute(URLKEY, "http://localhost/");
		if (getAttribute(HEADERFIELDSKEY) == null)
			putAttribute(HEADERFIELDSKEY, new ParameterList(true));
		if (getAttribute(ONERRORKEY) == null)
			putAttribute(ONERRORKEY, "abort");
	}

	/** The runtime step these attributes describe. */
	public URLTrans toStep() {
		URLTrans t = new URLTrans();
		t.setURL((String)getAttribute(URLKEY));
		ParameterList post = (ParameterList)getAttribute(POSTKEY);
		t.setPostArgs(post == null || post.size() == 0 ? null : post);
		t.setFullPostContentType((String)getAttribute(CONTENTTYPEKEY));
		if (getAttribute(HEADERFIELDSKEY) != null)
			t.setHeaderFields((ParameterList)getAttribute(HEADERFIELDSKEY));
		t.setPersistentHeaderFields((ParameterList)getAttribute(PERSISTENTHEADERSKEY));
		t.setSslInfo((SSLInfo)getAttribute(SSLKEY));
		if (getAttribute(ONERRORKEY) != null)
			t.setOnError((String)getAttribute(ONERRORKEY));
		return t;
	}

	public void writeSubXML(PrintWriter ps) {
		toStep().writeSubXML(ps);
	}

	public void subFillPropsReferenced(Collection c) {
		PropertyUserUtils.fillGettersFromString(c, (String)getAttribute(URLKEY));
		PropertyUserUtils.addAllPropsWithBraceBrace(c, (ParameterList)getAttribute(POSTKEY));
		PropertyUserUtils.addAllPropsWithBraceBrace(c, (ParameterList)getAttribute(HEADERFIELDSKEY));
	}

	public String getEditorName() {
		return toStep().getTypeName();
	}

	public CustomEditor makeEditor() {
		return new URLTransEditor();
	}

	public Collection getFavoriteFilters() {
		return FilterController.htmlFavorites;
	}

	public Collection<FullTypeExplain> getFavoriteCheckResults() {
		List<FullTypeExplain> list = new ArrayList<>();
		list.addAll(AssertControllerBase.htmlFavorites);
		list.addAll(AssertControllerBase.otherFavorites);
		return list;
	}

	public void stepNameChanged(String oldName, String newName) {
		if (StrUtil.safeString(getAttribute(ONERRORKEY)).equals(oldName))
			putAttribute(ONERRORKEY, newName);
	}

	public void gatherOtherConnections(Collection<StepConnection> v) {
		StepConnection.onError(getName(), (String)getAttribute(ONERRORKEY), this, v);
	}

	public void secondaryStepReferenceChanged(StepConnection sc, String newTargetStep) {
		if (sc.getSourceStep().equals(getName()) && sc.getType() == StepConnectionType.ON_ERROR)
			putAttribute(ONERRORKEY, newTargetStep);
	}
}
