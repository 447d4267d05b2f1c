package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.Callable;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.dtodatasets.DTOXMLWriter;
import com.obvelor.lisa.test.Environment;

import org.apache.commons.logging.Log;

/**
 * A simple test to call execution tree generation of DynObjects
 *
 */
public class Main {
    static Log log = DTObject.log;

    /**
     * Create DTO App
     */
    public static void main(String[] args) {
        try {
            // The environment is built before any DynObject work, since the later steps run inside
            // it.
            new Environment("DTO");

            // create a service method instance to call
            SampleService ss = new SampleService();

            // create DynObject and set its value to our service instance
            ComplexObj co = (ComplexObj) DynObject.makeDynObjectFrom(SampleService.class, ss);

            // search the DynObject for a service method call
            Callable cable = co.findCall("executeService", new Class[] {Integer.class,SampleDTO.class});

            // turn the planning Call into an executable call instance
            Call c = (Call)cable.makeExecutableCall();

            // initialize parameter
            for (int i = 0; i < c.getNumParameters(); i++) {
                // Parameters come from the executable Call, so values set here are the ones the
                // App sees.
                DynObject d = c.getParameter(i);

                // Each parameter gets a fully populated object of its own declared type, so the
                // tree has nested values to show.
                d.setValue(DTOXMLWriter.createDeepDTO(d.getValueClass()));
            }

            // The App takes the call with its parameters already filled in.
            new App(c);
        }
        catch (Throwable tw)
        {
            // Any failure, including errors, is only printed; main then returns without opening
            // the App.
            tw.printStackTrace();
        }
    }
}
