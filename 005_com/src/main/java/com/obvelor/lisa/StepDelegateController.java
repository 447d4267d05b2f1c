package com.obvelor.lisa;

import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestNode;

import java.io.PrintWriter;

/**
 * Step controller that keeps the runtime step object itself and lets it hold the step's
 * settings: the editor changes the step through getStep(), and the step writes its own XML.
 *
 * @param <T> the runtime step class
 */
public abstract class StepDelegateController<T extends TestNode> extends TestNodeInfo {

	private T step;

	/** Make a new, default step of this controller's type. */
	protected abstract T createImpl();

	/** The step being edited (made with createImpl when there is none yet). */
	public T getStep() {
		if (step == null) {
			step = createImpl();
			if (type == null && step != null)
				type = step.getClass().getName();
		}
		return step;
	}

	/** Replace the step being edited. */
	public void setStep(T step) {
		this.step = step;
		if (step != null)
			type = step.getClass().getName();
	}

	public void initNewOne() {
		getStep();
	}

	/** Take the runtime step itself. */
	@SuppressWarnings("unchecked")
	public void migrate(Object tn) {
		setStep((T)tn);
	}

	public String getType() {
		if (type == null)
			getStep();
		return type;
	}

	public void writeSubXML(PrintWriter ps) {
		getStep().writeSubXML(ps);
	}

	public String generateName() {
		return getStep().generateName();
	}

	public boolean isGeneratedName(String name) {
		return getStep().isGeneratedName(name) || super.isGeneratedName(name);
	}
}
