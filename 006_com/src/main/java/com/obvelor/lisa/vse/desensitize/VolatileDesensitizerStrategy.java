package com.obvelor.lisa.vse.desensitize;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import org.w3c.dom.Element;

/**
 * A prospective de-sensitization class much implement this interface, and should extend BaseVolatileDesensitizer.
 * <br/>
 * Perhaps implement this directly if largely out of the scope of BaseVolatileDesensitizer.
 * <br/>
 * This would normally find something and replace the value it found in the midst of some text, perhaps using a regex,
 *  or just a straight find.
 * <br/>
 * Anyways, the initialize(Element) will be passed the XML element so you can find any other attributes or parameters you would need.
 */
public interface VolatileDesensitizerStrategy {
	/**
	 * Set up this de-sensitizer's rules for completing its transformations
	 *
	 * @param elem the element used to configure this
	 */
	void initialize(Element elem);

	/**
	 * Name this de-sensitizer, so others might recognize this transformation
	 *
	 * @return the name of this transformation
	 */
	String getName();

	/**
	 *
	 * @return this de-sensitizers replacement text to use for substitutions
	 */
	String getReplacementText();

	/**
	 * Perform any volatile de-sensitization as an entire transaction
	 *
	 * @param transaction the service request and responses to adjust
	 * @return true if any changes to this transaction were made
	 */
	boolean volatileSubstitution(Transaction transaction);

	/**
	 * Perform any volatile de-sensitization on a request
	 *
	 * @param request the request to adjust
	 * @return true if any changes to request were made
	 */
	boolean volatileSubstitution(Request request);

	/**
	 * Perform any volatile de-sensitization on a response
	 *
	 * @param resp the response to adjust
	 * @return true if any changes to resp were made
	 */
	boolean volatileSubstitution(Response resp);

	/**
	 * Perform any volatile de-sensitization on the parameters
	 *
	 * @param params the parameters to adjust
	 * @return true if any changes to params were made
	 */
	boolean volatileSubstitution(ParameterList params);

	/**
	 * Perform any volatile de-sensitization on the single parameter
	 *
	 * @param param the parameter to adjust
	 * @return true if any changes to param were made
	 */
	boolean volatileSubstitution(Parameter param);

	/**
	 * Perform any volatile de-sensitization on the text
	 *
	 * @param text the line to modify
	 * @return the text after any substitutions
	 */
	String volatileSubstitution(String text);
}
