package com.obvelor.lisa.jndi.asset.pathfinder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jndi.asset.JndiContextAsset;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;
import javax.naming.Context;

import org.w3c.dom.Element;

@AssetClass(
		tag = JndiAlternateContextAsset.TAG,
		type = JndiAlternateContextAsset.TYPE,
		usages = {AssetClassUsage.HIDDEN},
		categoryI18N = "com.obvelor.lisa.jndi.ModuleJndi#asset.category.jndi",
		typeI18N = "com.obvelor.lisa.jndi.ModuleJndi#asset.type.jndi.context",
		classI18N = "com.obvelor.lisa.jndi.ModuleJndi#asset.class.context.alternate",
		descriptionI18N = "com.obvelor.lisa.jndi.ModuleJndi#asset.desc.context.alternate"
)
public class JndiAlternateContextAsset extends AbstractAsset<Context> implements PortableAsset<Context> {
	@NonNls public static final String TAG = "Alternate";
	@NonNls public static final String TYPE = "javax.naming.Context";
	@NonNls private static final String TAG_CONTEXT = "Context";

	private final List<JndiContextAsset> contextList = new LinkedList<>();

	// Each listed context is cloned as well, so later changes to the copy's entries do not reach
	// this asset.
	public Asset<Context> deepClone() {
		JndiAlternateContextAsset copy = new JndiAlternateContextAsset();
		for (JndiContextAsset jndiContextAsset : contextList) {
			copy.contextList.add((JndiContextAsset) AssetUtils.cloneAsset(jndiContextAsset));
		}
		return super.copyTo(copy);
	}

	/**
	 * Evaluates every context in the list.
	 *
	 * @param progress An optional UserInterface or null for non-interactive.
	 */
	@Override
	public void evaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress)
			throws LisaException {
		// Entries are evaluated in list order, and the first failure stops the loop with the later
		// entries left unevaluated.
		for (JndiContextAsset jndiContextAsset : contextList) {
			jndiContextAsset.evaluate(context, testExec, progress);
		}
	}

	@Override
	public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		// The visitor's result replaces each entry in place, and the cast means a visitor must
		// return a JndiContextAsset.
		ListIterator<JndiContextAsset> iterator = contextList.listIterator();
		while (iterator.hasNext()) {
			iterator.set(visitor.visit(context, iterator.next()));
		}
	}

	public List<JndiContextAsset> getContextList() {
		// Returns the live list, so callers that change it change this asset.
		return contextList;
	}

	public String getType() {
		return TYPE;
	}

	@NonNls
	public String getPrefix(AssetContext context) {
		return "alt";
	}

	/**
	 * Allow creating TestNode clients of a preferred JNDI context that is closest to the remote
	 * clients in deployment. Preference is given to any context in the list that is {@link
	 * JndiContextAsset#isRemotelyAccessible()} and can also be a {@link PortableAsset}.
	 *
	 * @return The preferred PortableAsset in the list, or null if there is none.
	 */
	private PortableAsset<Context> getPreferredContext() {
		// An empty list returns null, so createTestNode returns null and the write methods do
		// nothing.
		if (contextList.isEmpty()) {
			return null;
		}
		// First pass: the first entry that is both remotely accessible and portable wins.
		for (JndiContextAsset asset : contextList) {
			if (asset.isRemotelyAccessible() && asset instanceof PortableAsset) {
				return (PortableAsset) asset;
			}
		}
		// Second pass: when no entry is remotely accessible, the first portable entry is used.
		for (JndiContextAsset asset : contextList) {
			if (asset instanceof PortableAsset) {
				return (PortableAsset) asset;
			}
		}
		return null;
	}

	public void readFromXml(AssetContext context, Element element) throws LisaException {
		List<Element> list = XMLUtils.getChildNodeList(element, TAG_CONTEXT);
		for (Element child : list) {
			// Any child asset that is not a JndiContextAsset is dropped without notice, so a save
			// after loading writes fewer entries.
			Asset<? extends Context> asset = context.getAssetClassRegistry().readAssetFromXml(context, child, TYPE);
			if (asset instanceof JndiContextAsset) {
				contextList.add((JndiContextAsset) asset);
			}
		}
	}

	public void writeToXml(AssetContext context, PrintWriter ps) {
		for (JndiContextAsset asset : contextList) {
			// Each entry sits under its asset tag in its own Context element, which readFromXml
			// reads back in the same order.
			XMLUtils.streamOpenTag(ps, TAG_CONTEXT);
			context.getAssetClassRegistry().writeAssetToXml(context, ps, asset);
			XMLUtils.streamCloseTag(ps, TAG_CONTEXT);
		}
	}

	public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
		// Always false: this asset is never rebuilt from a test node or a VSE carrier.
		return false;
	}

	/**
	 * This asset prefers the context that is closest to the remote clients.
	 */
	public TestNode createTestNode(AssetContext context) {
		PortableAsset<Context> asset = getPreferredContext();
		if (asset != null) {
			return asset.createTestNode(context);
		}
		return null;
	}

	/**
	 * This asset prefers the context that is closest to the remote clients.
	 */
	public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset)
			throws LisaException {
		PortableAsset<Context> asset = getPreferredContext();
		if (asset != null) {
			asset.writeToTestNode(context, testNode, config, dataset);
		}
	}

	/**
	 * This asset prefers the context that is closest to the remote clients.
	 */
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
		PortableAsset<Context> asset = getPreferredContext();
		if (asset != null) {
			asset.writeToVseCarrier(context, carrier, config);
		}
	}

	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
		return false;
	}

	public String generateName(AssetContext context) {
		StringBuilder buffer = new StringBuilder();
		for (JndiContextAsset jndiContextAsset : contextList) {
			// A comma goes between names only, so one entry gives its name alone and an empty list
			// gives "".
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append(jndiContextAsset.generateName(context));
		}
		return buffer.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		JndiAlternateContextAsset that = (JndiAlternateContextAsset) o;

		// Equality and hash compare only the preferred contexts. Two lists with different
		// non-preferred entries, or with no portable entry at all, count as equal.
		Asset<Context> thisContext = getPreferredContext();
		Asset<Context> thatContext = that.getPreferredContext();
		if (thisContext != null ? !thisContext.equals(thatContext) : thatContext != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		Asset<Context> thisContext = getPreferredContext();
		return thisContext != null ? thisContext.hashCode() : 0;
	}
}
