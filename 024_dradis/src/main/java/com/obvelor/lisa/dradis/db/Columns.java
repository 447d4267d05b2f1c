/*
 * Holds the column names used when SQL text is built, each as a public static String keyed by a
 * readable name, with the short stored form as its value, such as "comp_typ" for COMPONENT_TYPE.
 */
package com.obvelor.lisa.dradis.db;

public class Columns {

    /**
     * The fields are not final, so code anywhere can reassign one at runtime, and every query
     * built afterwards would use the new name.
     */
    public static String METRIC_UUID = "metric_uuid";

    /**
     * Time columns end in "_tm": END_TIME, START_TIME, LAST_START_TIME, LAST_END_TIME,
     * LAST_UPDATE_TIME, METRIC_TIME and EVENT_TIME.
     */
    public static String END_TIME = "end_tm";

    /**
     * Type columns end in "_typ", as COMPONENT_TYPE, EVENT_TYPE and METRIC_TYPE do.
     */
    public static String COMPONENT_TYPE = "comp_typ";

    public static String COMPONENT_UUID = "comp_uuid";

    public static String ACCESS_EVENT_UUID = "access_event_uuid";

    public static String COMPONENT_NAME = "comp_name";

    public static String EVENT_TYPE = "event_typ";

    public static String METRIC_CLASS = "metric_class";

    public static String EVENT_UUID = "event_uuid";

    public static String ATTRIBUTE_KEY = "attr_key";

    public static String LICENSE_ROLE_ID = "lic_role_id";

    public static String IS_HIDDEN = "is_hidden";

    public static String LAST_START_TIME = "last_start_tm";

    public static String STRING_VALUE = "str_value";

    public static String LAB_UUID = "lab_uuid";

    public static String USER_ID = "user_id";

    public static String REGISTRY_UUID = "reg_uuid";

    public static String LAST_END_TIME = "last_end_tm";

    public static String USER_UUID = "user_uuid";

    public static String IS_SECURITY_ENABLED = "is_sec_enabled";

    public static String METRIC_VALUE = "metric_value";

    public static String ACCESS_EVENT_ROLE_UUID = "access_event_role_uuid";

    public static String JAVA_VERSION = "java_ver";

    public static String HOST_NAME = "host_name";

    public static String START_TIME = "start_tm";

    public static String COMPONENT_URL = "comp_url";

    public static String DISPLAY_NAME = "display_name";

    public static String IS_DELETED = "is_deleted";

    public static String METRIC_TYPE = "metric_typ";

    public static String OS_NAME = "os_name";

    public static String CONSOLE_URL = "console_url";

    public static String LAST_UPDATE_TIME = "last_update_tm";

    public static String LISA_VERSION = "lisa_ver";

    public static String METRIC_TIME = "metric_tm";

    public static String EVENT_TIME = "event_tm";

}
