package com.obvelor.lisa.test;

import com.obvelor.util.StrUtil;

import java.util.Collection;

/**
 * A link from a source step to a target step, as gathered by step, filter and assertion
 * controllers so that the editor can draw them and follow renames.
 */
public class StepConnection implements StepNameChangeListener {

	public static final String DEFAULT_ON_ERROR_NAME = "If environment error";

	private final StepConnectionType type;
	private String sourceStep;
	private final String sourceObject;
	private String targetStep;
	private final String name;
	private final String description;
	private final Object owner;

	/**
	 * Makes the connection and, when it has a target, adds it to the collection.
	 *
	 * @param sourceObject the element of the source step the link belongs to (an assertion or a
	 *            filter), or null for the step itself
	 * @param owner the controller that reported the link; told of renames when it is a
	 *            {@link StepNameChangeListener}
	 */
	public StepConnection(String sourceStep, StepConnectionType type, String sourceObject, String targetStep,
			String name, String description, Object owner, Collection<StepConnection> collection) {
		this.sourceStep = sourceStep;
		this.type = type;
		this.sourceObject = sourceObject;
		this.targetStep = targetStep;
		this.name = name;
		this.description = description;
		this.owner = owner;
		if (collection != null && !StrUtil.isEmpty(targetStep))
			collection.add(this);
	}

	public StepConnectionType getType() {
		return type;
	}

	public String getSourceStep() {
		return sourceStep;
	}

	/**
	 * @return the element of the source step the link belongs to (for an assertion its name)
	 */
	public String getSourceObject() {
		return sourceObject;
	}

	public String getTargetStep() {
		return targetStep;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Object getOwner() {
		return owner;
	}

	/**
	 * Follows the rename of a step at either end of the link and tells the owner.
	 */
	public void stepNameChanged(String oldName, String newName) {
		if (oldName == null)
			return;
		if (oldName.equals(targetStep))
			targetStep = newName;
		if (oldName.equals(sourceStep))
			sourceStep = newName;
		if (owner instanceof StepNameChangeListener && owner != this)
			((StepNameChangeListener) owner).stepNameChanged(oldName, newName);
	}

	/**
	 * The text shown on the link: the name, else the description.
	 */
	@Override
	public String toString() {
		return name != null ? name : StrUtil.safeString(description);
	}

	public static void next(String source, String target, Object owner, Collection<StepConnection> c) {
		new StepConnection(source, StepConnectionType.NEXT, null, target, null, null, owner, c);
	}

	public static void alternate(String source, String target, String description, Object owner,
			Collection<StepConnection> c) {
		new StepConnection(source, StepConnectionType.ALTERNATE, null, target, description, description, owner, c);
	}

	public static void onError(String source, String target, Object owner, Collection<StepConnection> c) {
		onError(source, target, DEFAULT_ON_ERROR_NAME, owner, c);
	}

	public static void onError(String source, String target, String description, Object owner,
			Collection<StepConnection> c) {
		new StepConnection(source, StepConnectionType.ON_ERROR, null, target, description, description, owner, c);
	}

	public static void assertion(String source, String name, String target, String description, Object owner,
			Collection<StepConnection> c) {
		new StepConnection(source, StepConnectionType.ASSERTION, name, target, name, description, owner, c);
	}

	public static void invisible(String source, String target, Object owner, Collection<StepConnection> c) {
		new StepConnection(source, StepConnectionType.INVISIBLE, null, target, null, null, owner, c);
	}
}
