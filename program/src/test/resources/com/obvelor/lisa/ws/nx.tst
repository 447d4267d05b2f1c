<?xml version="1.0" ?>
<TestCase name="nx" version="5">
    <id>nx</id>
    <Node name="nx" log="" type="com.obvelor.lisa.ws.nx.NxWSStep" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <wsdl>http://localhost:{{port}}/hello?wsdl</wsdl>
        <endpoint>http://localhost:{{port}}/hello</endpoint>
        <targetNamespace>urn:hello</targetNamespace>
        <service>HelloService</service>
        <port>HelloPort</port>
        <operation>greet</operation>
        <onError>fail</onError>
        <request><![CDATA[<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"><soapenv:Body><greet xmlns="urn:hello"><name>{{who}}</name></greet></soapenv:Body></soapenv:Envelope>]]></request>
        <soapAction>urn:hello#greet</soapAction>
    </Node>
</TestCase>
