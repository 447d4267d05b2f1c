<?xml version="1.0" ?>
<TestCase name="rest-code" version="5">
    <id>rest-code</id>
    <Node name="ok" log="" type="com.obvelor.lisa.ws.rest.RESTNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="missing">
        <CheckResult assertTrue="false" name="answered 200" log="" type="com.obvelor.lisa.test.CheckResultHTTPResponseCode">
            <then>fail</then>
            <responseCode>200</responseCode>
        </CheckResult>
        <url>http://127.0.0.1:{{rest.port}}/ok</url>
        <httpMethod>GET</httpMethod>
    </Node>
    <Node name="missing" log="" type="com.obvelor.lisa.ws.rest.RESTNode" version="1" uid="2" think="0" useFilters="true" quiet="false" next="end">
        <CheckResult assertTrue="false" name="answered 200" log="" type="com.obvelor.lisa.test.CheckResultHTTPResponseCode">
            <then>fail</then>
            <responseCode>200</responseCode>
        </CheckResult>
        <url>http://127.0.0.1:{{rest.port}}/missing</url>
        <httpMethod>GET</httpMethod>
    </Node>
</TestCase>
