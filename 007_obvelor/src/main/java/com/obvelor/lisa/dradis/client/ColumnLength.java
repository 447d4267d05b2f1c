package com.obvelor.lisa.dradis.client;

/* dradis schema based length values */
public class ColumnLength {

	/* component table column length */
	public static final int COMPONENT_COMPONENT_URL_LENGTH = 200;
	public static final int COMPONENT_COMPONENT_NAME_LENGTH = 100;
	public static final int COMPONENT_LISA_VERSION_LENGTH = 20;
	public static final int COMPONENT_OS_NAME_LENGTH = 50;
	public static final int COMPONENT_JAVA_VERSION_LENGTH = 20;
	public static final int COMPONENT_CONSOLE_URL_LENGTH = 200;

	/* metric table column length */
	public static final int METRIC_METRIC_CLASS_LENGTH = 100;

}
