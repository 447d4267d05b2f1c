package com.ca.calabs.bilby;

import com.ca.calabs.bilby.eval.EvalInfoResponseGenerator;
import com.ca.calabs.bilby.eval.EvaluationResult;
import com.ca.calabs.bilby.weightings.Weightings;
import com.ca.calabs.bilby.weightings.WeightingsCalc;

import java.util.Collections;
import java.util.List;

public class StatelessResponseGenerator implements ResponseGenerator, EvalInfoResponseGenerator {

    protected final Selector selector;
    protected InteractionLibrary translib;
    protected Transformation transformer;
    protected List<Message> default_response;
    protected WeightingsCalc wc;

    public StatelessResponseGenerator(Selector sel, Transformation trans, WeightingsCalc wc) {
        // Starts as an empty list, so until setDefaultResponse is called, an unmatched request
        // gets no messages rather than null.
        this.default_response = Collections.emptyList();
        this.selector = sel;
        this.transformer = trans;
        this.wc = wc;
    }

    public void setInteractionLibrary(InteractionLibrary tl) {
        this.translib = tl;
    }

    public void setDefaultResponse(double threshold, List<Message> dflt_rsps) {
        this.default_response = dflt_rsps;
    }

    public List<Message> generateResponse(Message aRequest) {
    	return generateResponse(aRequest, null);
    }
    
    public List<Message> generateResponse(Message aRequest, EvaluationResult evalres) {
        List<Message> response = null;

        // Selection and transformation are timed separately with nanoTime; the second time is near
        // zero when nothing was selected.
        long current = System.nanoTime();
        Interaction trans = selector.select(aRequest, translib);
        long matching_time = System.nanoTime() - current;

        current = System.nanoTime();
        if (trans != null) {
            response = transformer.translate(trans, aRequest);
        }
        long substitution_time = System.nanoTime() - current;

        if (response == null) {
            response = default_response;
        }

        if (evalres != null) {
            // Matching fields stay unset when no interaction was selected.
            evalres.setIncomingRequest(aRequest.getDataAsString());
            if (trans != null) {
                evalres.setMatchingRequest(trans.getRequest().getDataAsString());
                evalres.setMatchingResponse(Interaction.concatRspsAsString(trans.getResponses()));
            }
            if (response != null) {
                evalres.setGeneratedResponse(Interaction.concatRspsAsString(response));
            }
            evalres.setMatchingTime(matching_time);
            evalres.setSubstitutionTime(substitution_time);
        }

        return response;
    }

	public void preprocess() {
		// Does nothing when no weightings calculator was given.
		if (wc != null) {
			int [] weightings = wc.calcWeightings(translib);
			selector.setWeightings(weightings);
		}
	}
	
    public Selector getSelector() {
		return selector;
	}

	public Transformation getTransformer() {
		return transformer;
	}

	public Weightings getWeightings() {
		Weightings result = null;
		// Returns null only when there is no selector; otherwise it wraps whatever array the
		// selector reports.
		if (selector != null) { result = new Weightings(selector.getWeightings()); }
		return result;
	}

	public void setWeightings(Weightings ws) {
		if (selector != null) { this.selector.setWeightings(ws.getWeightings()); }
	}
	
}
