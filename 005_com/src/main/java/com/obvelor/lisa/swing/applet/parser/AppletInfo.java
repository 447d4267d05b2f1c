package com.obvelor.lisa.swing.applet.parser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes and parameters of one APPLET tag.
 */
public class AppletInfo {

	private String code;
	private String codebase;
	private String align;
	private int height;
	private int width;
	private int vspace;
	private int hspace;
	private Map params = new LinkedHashMap();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCodebase() {
		return codebase;
	}

	public void setCodebase(String codebase) {
		this.codebase = codebase;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getVspace() {
		return vspace;
	}

	public void setVspace(int vspace) {
		this.vspace = vspace;
	}

	public int getHspace() {
		return hspace;
	}

	public void setHspace(int hspace) {
		this.hspace = hspace;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public Map getParams() {
		return params;
	}
}
