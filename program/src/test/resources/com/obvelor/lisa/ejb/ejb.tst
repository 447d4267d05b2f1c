<?xml version="1.0" ?>
<TestCase name="ejb" version="5">
    <id>ejb</id>
    <Node name="ejb" log="" type="com.obvelor.lisa.ejb.EJBNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <jndiFactory>com.sun.jndi.rmi.registry.RegistryContextFactory</jndiFactory>
        <jndiServerURL>rmi://localhost:{{port}}</jndiServerURL>
        <jndiDataSourceName>Greeter</jndiDataSourceName>
        <isHomelessEjb>true</isHomelessEjb>
        <ejbCallStream><DynObject><ClassName>com.obvelor.lisa.dynexec.rmi.RMITestNodeTest$Greeter</ClassName>
            <Call><Class>com.obvelor.lisa.dynexec.rmi.RMITestNodeTest$Greeter</Class><Method>greet</Method><ParamType>java.lang.String</ParamType>
                <Param><DynObject><ClassName>java.lang.String</ClassName><PropForValue>who</PropForValue></DynObject></Param>
                <ReturnPropKey>answer</ReturnPropKey>
            </Call>
        </DynObject></ejbCallStream>
        <onExNode>fail</onExNode>
    </Node>
</TestCase>
