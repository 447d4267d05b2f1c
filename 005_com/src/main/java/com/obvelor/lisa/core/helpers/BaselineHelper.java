/*
 * Declares one conversion, from a model archive to a baseline model archive, which can fail with
 * LisaException.
 */
package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.LisaException;

public interface BaselineHelper extends ModuleHelper {
    ModelArchive convertVsMarToBaselineMar(ModelArchive vsmmar) throws LisaException;
}
