/*
 * Returns a fresh SampleDTO whose count is one more than the input DTO's count, or zero when the
 * input is null.
 */
package com.obvelor.lisa.dynexec.callparamtree;

/**
 * A sample DTO-Based class
 */
public class SampleService {

    public SampleDTO executeService(int times, SampleDTO dto) {
        SampleDTO r = new SampleDTO();

        if (dto != null) {
            r.setCountOfSomething(dto.getCountOfSomething() + 1);
        }

        return r;
    }
}
