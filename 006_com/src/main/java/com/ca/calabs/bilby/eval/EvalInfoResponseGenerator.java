/*
 * Response generator variant that builds reply messages from an incoming message and its
 * evaluation result.
 */
package com.ca.calabs.bilby.eval;

import com.ca.calabs.bilby.Message;
import com.ca.calabs.bilby.ResponseGenerator;

import java.util.List;

public interface EvalInfoResponseGenerator extends ResponseGenerator {
    public List<Message> generateResponse(Message in, EvaluationResult er);
}
