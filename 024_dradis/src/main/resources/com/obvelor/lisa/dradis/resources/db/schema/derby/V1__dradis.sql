CREATE TABLE component (comp_uuid VARCHAR(64) NOT NULL PRIMARY KEY, reg_uuid VARCHAR(64), lab_uuid VARCHAR(64),
  comp_typ INTEGER, comp_url VARCHAR(512), comp_name VARCHAR(255), display_name VARCHAR(255), is_hidden SMALLINT,
  lisa_ver VARCHAR(64), host_name VARCHAR(255), os_name VARCHAR(128), java_ver VARCHAR(64), is_sec_enabled SMALLINT,
  console_url VARCHAR(512), last_start_tm TIMESTAMP, last_end_tm TIMESTAMP, last_update_tm TIMESTAMP, is_deleted SMALLINT);

CREATE TABLE comp_attr (comp_uuid VARCHAR(64) NOT NULL, attr_key VARCHAR(128) NOT NULL, str_value VARCHAR(4000),
  start_tm TIMESTAMP, end_tm TIMESTAMP);

CREATE TABLE event_log (event_uuid VARCHAR(64) NOT NULL PRIMARY KEY, reg_uuid VARCHAR(64), lab_uuid VARCHAR(64),
  comp_uuid VARCHAR(64), user_uuid VARCHAR(255), event_typ INTEGER, event_tm TIMESTAMP);

CREATE TABLE metric (metric_uuid VARCHAR(64) NOT NULL PRIMARY KEY, reg_uuid VARCHAR(64), lab_uuid VARCHAR(64),
  comp_uuid VARCHAR(64), metric_typ INTEGER, metric_class VARCHAR(255), metric_value VARCHAR(255), metric_tm TIMESTAMP);

CREATE TABLE access_event_log (access_event_uuid VARCHAR(64) NOT NULL PRIMARY KEY, reg_uuid VARCHAR(64),
  comp_uuid VARCHAR(64), user_id VARCHAR(255), host_name VARCHAR(255), start_tm TIMESTAMP, end_tm TIMESTAMP);

CREATE TABLE access_event_role (access_event_role_uuid VARCHAR(64) NOT NULL PRIMARY KEY,
  access_event_uuid VARCHAR(64) NOT NULL, lic_role_id VARCHAR(64));

CREATE VIEW access_event_log_ex AS SELECT a.access_event_uuid, a.reg_uuid, c.comp_name, a.user_id, a.host_name,
  a.start_tm, a.end_tm, r.lic_role_id FROM access_event_log a JOIN access_event_role r
  ON r.access_event_uuid = a.access_event_uuid LEFT JOIN component c ON c.comp_uuid = a.comp_uuid;
