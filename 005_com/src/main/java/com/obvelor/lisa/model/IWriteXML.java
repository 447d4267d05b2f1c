package com.obvelor.lisa.model;

import java.io.PrintWriter;

/**
 * A document that writes itself as XML, such as a test case, a run document or a model archive's
 * info, so that it can be saved to a file or stored in an archive.
 */
public interface IWriteXML {

	void writeXML(PrintWriter pw);
}
