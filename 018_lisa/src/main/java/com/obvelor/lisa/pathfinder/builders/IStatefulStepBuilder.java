package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.pathfinder.exception.PathfinderException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.Map;

/**
 * Contract for builders that turn recorded transaction frames into steps of a stateful test case.
 */
public interface IStatefulStepBuilder {
    @NonNls
    public final static String copyrightNotice = "Copyright 2013 Example Vendor Ltd. All rights reserved";

    /**
     * These field names are the keys of the maps returned by getStatefulInputFields and
     * getStatefulOutputFields.
     */
    public final static String REQUEST_FIELD = "TransactionFrame.request";
    public final static String RESPONSE_FIELD = "TransactionFrame.response";
    public final static String URI_FIELD = "TransactionFrame.URI";

    /**
     * Tells whether this builder produces the first step, which may change how its step is built.
     */
    public boolean getIsFirstStep();

    public void setIsFirstStep(boolean aIsFirstStep);

    /**
     * Answers the product categories (from TransactionFrame.Categories) which
     * this step can add to a constructing test case...for VSAsset builders, it
     * will always answer:<br>
     * <ul>
     * <li>TransactionFrame.Categories.USER_TRANSACTION_CATEGORY;</li>
     * </ul>
     * 
     * @return the int array of Category member that this Recording Session can
     *         build a test case for
     */
    public int[] getSupportedCategories();

    /**
     * Does this TransactionFrame lie on the same flow as any set for which this
     * receiver can build steps?
     * 
     * @param tf
     *            TransactionFrame to consider
     * 
     * @return boolean true if the TransactionFrame is relevant, false otherwise
     * 
     * @see #getSupportedCategories()
     */
    public boolean canBuildStep(TransactionFrame tf);

    /**
     * The source frame is the recorded frame that the built step comes from.
     */
    public void setSourceFrame(TransactionFrame tf);

    public TransactionFrame getSourceFrame();

    /**
     * Answers the field name to stateful step name mapping which can be used to
     * generate input parameters for the step within the test case. For
     * basic/out-of-box HTTP VSE builders these follow:
     * <ul>
     * <li>"TransactionFrame.request", "Request"</li>
     * <li>"TransactionFrame.response", "Response Body"</li>
     * <li>"TransactionFrame.URI", "URI"</li>
     * </ul>
     * 
     * @return Map<String, String>, maybe empty but never null
     */
    public Map<String, String> getStatefulInputFields();

    /**
     * Answers the field name to stateful step name mapping which can be used to
     * generate output parameters for the step within the test case. For
     * basic/out-of-box HTTP VSE builders these follow:
     * <ul>
     * <li>"TransactionFrame.response", "Response Body"</li>
     * </ul>
     * 
     * @return Map<String, String>, maybe empty but never null
     */
    public Map<String, String> getStatefulOutputFields();

    /**
     * The build session holds the frames and options shared by the builders of one build.
     */
    public BuildSession getSession();

    public void setSession(BuildSession aSession);

    /**
     * For the TransactionFrame tf, which may have zero or more child
     * TransactionFrames, answers a TransactionElement for a test, relative from
     * within a stateful test case builder, it will build a StatefulTestCase
     * step which applies to the flow context (Forward, Jump or Toggle) and
     * order (first, last, middle) represented by the step. For output, it can
     * output a range of [1..0], which represents 1 or more TransactionFrames
     * (the input plus it's children). Then if there are no child
     * TransactionFrames, the output as a result of the build represents one
     * step in the expanded, (de)duped and somewhat unrolled model TestCase.
     * <br>
     * If the formalTFMap is non-null and not empty, then input parameters
     * within the step function body should be parameterized using the key set
     * of formalTFMap as parameter names. The corresponding map value should
     * represent the actual value from which the parameter acquires its value.
     * For example:
     * <ul>
     * <li>key = x, value = TransactionFrame.Url will lead to a parameter named
     * x that is set to the value of a previously executed step's output Url
     * named (for example):
     * <ul>
     * <li>s0.gatherChart0.url</li>
     * </ul>
     * </li>
     * <li>key = x, value = http://+${HOST} + S0.gatherChart0.url will lead to a
     * parameter named x that is constructed by appending the value of a
     * previously executed step's output Url content prepended with the
     * http://HOST, and so on.</li>
     * </ul>
     * 
     * @param smp
     *            the StatefulTestCaseBuilder under which the build process is
     *            taking place (which contains the actual Path data)
     * @param tf
     *            TransactionFrame from which to construct the StatefulTestCase
     *            step
     * @param formalTFMap
     *            Map of String, String built by the containing test case
     *            generation process, that should be used as an expression
     *            basis, or the stateful inputs from the test case inputs.
     */
    public void buildStep(StatefulTestCaseBuilder smp, TransactionFrame tf, Map<String, String> formalTFMap) throws PathfinderException;
}
