<?xml version="1.0" ?>
<TestCase name="raw" version="5">
    <id>raw</id>
    <Node name="raw" log="" type="com.obvelor.lisa.ws.RawSOAPNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <Filter type="com.obvelor.lisa.xml.FilterXMLXPath">
            <valueToFilterKey></valueToFilterKey>
            <prop>msg</prop>
            <xpathq>//*[local-name()='message']/text()</xpathq>
        </Filter>
        <CheckResult assertTrue="false" name="same reply" log="" type="com.obvelor.lisa.xml.AssertXMLDiff">
            <then>fail</then>
            <control>PHNvYXBlbnY6RW52ZWxvcGUgeG1sbnM6c29hcGVudj0iaHR0cDovL3NjaGVtYXMueG1sc29hcC5vcmcvc29hcC9lbnZlbG9wZS8iPjxzb2FwZW52OkJvZHk+PGdyZWV0UmVzcG9uc2UgeG1sbnM9InVybjpoZWxsbyI+PG1lc3NhZ2U+SGVsbG8gd29ybGQ8L21lc3NhZ2U+PC9ncmVldFJlc3BvbnNlPjwvc29hcGVudjpCb2R5Pjwvc29hcGVudjpFbnZlbG9wZT4=</control>
            <assertType>Similar</assertType>
        </CheckResult>
        <url>http://localhost:{{port}}/hello</url>
        <action>urn:hello#greet</action>
        <soapRequest><![CDATA[<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"><soapenv:Body><greet xmlns="urn:hello"><name>{{who}}</name></greet></soapenv:Body></soapenv:Envelope>]]></soapRequest>
        <onError>fail</onError>
    </Node>
</TestCase>
