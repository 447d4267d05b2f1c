/*
 * Base class for stateful step builders. It holds the source frame, the build session, a
 * first-step flag, three assertion settings and two field maps that are filled lazily. The getters
 * for input and output fields call the abstract setters only while a map is empty, so a subclass
 * fills each map once. If a setter adds nothing, it is called again on every get.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract step builder that implements the basic functionality of the API,
 * making it very simple to write new step builders.
 */
public abstract class AbstractStatefulStepBuilder
  implements IStatefulStepBuilder {
  protected TransactionFrame m_sourceFrame;
  protected BuildSession session = null;

  /**
   * These maps are final and returned directly, so callers see, and can change, the same instances
   * the class fills.
   */
  protected final Map<String, String> m_inputFields = new HashMap<String, String>();
  protected final Map<String, String> m_outputFields = new HashMap<String, String>();

  /**
   * All three settings start at 1 and are stored as given, with no range check.
   */
  private int responseCodeAssertion = 1;
  private int responseContentAssertion = 1;
  private int responseCompareMode = 1;

  protected boolean m_isFirstStep;


  public boolean getIsFirstStep() {
    return m_isFirstStep;
  }

  public void setIsFirstStep(boolean isFirstStep) {
    m_isFirstStep = isFirstStep;
  }


  /**
   * Accepts every frame unless a subclass overrides it.
   */
  public boolean canBuildStep(TransactionFrame sourceFrame) {
    return true;
  }

  public void setSourceFrame(TransactionFrame sourceFrame) {
    m_sourceFrame = sourceFrame;
  }

  public TransactionFrame getSourceFrame() {
    return m_sourceFrame;
  }

  public BuildSession getSession() {
    return session;
  }

  public void setSession(BuildSession session) {
    this.session = session;
  }

  protected abstract void setInputFields(Map<String, String> inputFields);

  protected abstract void setOutputFields(Map<String, String> outputFields);

  /**
   * Final so subclasses cannot bypass the fill-once rule; they supply content only through
   * setInputFields.
   */
  final public Map<String, String> getStatefulInputFields() {
    if (m_inputFields.isEmpty()) {
      setInputFields(m_inputFields);
    }
    return m_inputFields;
  }

  /**
   * Same lazy rule for output fields: setOutputFields runs only while the map is empty.
   */
  final public Map<String, String> getStatefulOutputFields() {
    if (m_outputFields.isEmpty()) {
      setOutputFields(m_outputFields);
    }
    return m_outputFields;
  }

  public void setResponseCodeAssertion(int assertType) {
    responseCodeAssertion = assertType;
  }


  public void setResponseContentAssertion(int assertType) {
    responseContentAssertion = assertType;
  }

  public void setResponseCompareMode(int compareMode) {
    responseCompareMode = compareMode;
  }


  public int getResponseCodeAssertion() {
    return responseCodeAssertion;
  }


  public int getResponseContentAssertion() {
    return responseContentAssertion;
  }

  public int getResponseCompareMode() {
    return responseCompareMode;
  }

}
