/*
 * Serves class files to the Jode bytecode library by asking the agent for a class it can find and
 * turning that class into base bytecode. Every lookup goes through Agent.findClass, so only
 * classes the agent finds exist here. No path counts as a directory, and directory listings return
 * null.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import net.sf.jode.bytecode.ClassPath;

/**
 * Jode Location that finds classes through the agent.
 */
public class MegaLocation extends ClassPath.Location {

	@Override
	protected boolean exists(String file) {
		return Agent.getInstance().findClass(file) != null;
	}

	@Override
	protected boolean isDirectory(String file) {
		return false;
	}

	@Override
	protected InputStream getFile(String file) throws IOException {
		Class klass = Agent.getInstance().findClass(file);
		if (klass != null) {
			byte[] raw = ClassUtils.toBaseByteCode(klass);
			return new ByteArrayInputStream(raw);
		}
		return null;
	}

	@Override
	protected Enumeration listFiles(String directory) {
		return null;
	}

	/**
	 * A class the agent can't find returns false without reading anything.
	 */
	@Override
	protected boolean loadClass(net.sf.jode.bytecode.ClassInfo clazz, int howMuch) throws IOException {
		Class klass = Agent.getInstance().findClass(clazz.getName());
		if (klass != null) {
			byte[] raw = ClassUtils.toBaseByteCode(klass);
			DataInputStream input = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(raw)));

			clazz.read(input, howMuch);
			return true;
		} 
		return false;
	}

}
