/*
 * Wraps a Source so its query can run as a callable task: doCall just returns whatever
 * source.query() yields and lets any exception pass through.
 */
package com.obvelor.lisa.mobile.utils.model.concurrent;

import com.obvelor.lisa.mobile.utils.LisaTestCallable;
import com.obvelor.lisa.mobile.utils.model.Element;
import com.obvelor.lisa.mobile.utils.model.Source;

import java.util.List;

public class CallableQuery<T extends Element> extends LisaTestCallable< List<T> > {

    private Source<T> source;

    public CallableQuery(Source<T> source) {
        this.source = source;
    }

    @Override
    public List<T> doCall() throws Exception {
        return source.query();
    }
    
}
