<?xml version="1.0" ?>
<TestCase name="axis" version="5">
    <id>axis</id>
    <Node name="axis" log="" type="com.obvelor.lisa.dynexec.axis.WebServiceNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <WSDL>http://localhost:{{port}}/hello?wsdl</WSDL>
        <className>hello.HelloServiceLocator</className>
        <Package>hello</Package>
        <ClientJar>hello.jar</ClientJar>
        <SOAPBindAddr>http://localhost:{{port}}/hello</SOAPBindAddr>
        <onExNode>fail</onExNode>
        <forceNoWrap>false</forceNoWrap>
        <objStream><DynObject><ClassName>hello.HelloServiceLocator</ClassName>
            <Call><Class>hello.HelloServiceLocator</Class><Method>getHelloPort</Method><ParamType>java.net.URL</ParamType>
                <Param><DynObject><ClassName>java.net.URL</ClassName><PropForValue>itkolisa.WebServiceNode.hiddenBindAddrKey</PropForValue></DynObject></Param>
                <result><DynObject><ClassName>hello.Hello</ClassName>
                    <Call><Class>hello.Hello</Class><Method>greet</Method><ParamType>java.lang.String</ParamType>
                        <Param><DynObject><ClassName>java.lang.String</ClassName><PropForValue>who</PropForValue></DynObject></Param>
                    </Call>
                </DynObject></result>
            </Call>
        </DynObject></objStream>
    </Node>
</TestCase>
