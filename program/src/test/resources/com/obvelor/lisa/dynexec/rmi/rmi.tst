<?xml version="1.0" ?>
<TestCase name="rmi" version="5">
    <id>rmi</id>
    <Node name="rmi" log="" type="com.obvelor.lisa.dynexec.rmi.RMITestNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <CheckResult assertTrue="false" name="greeted once" log="" type="com.obvelor.lisa.test.CheckResultPropRegEx">
            <then>fail</then>
            <prop>greetings</prop>
            <param>1</param>
        </CheckResult>
        <rmiName>rmi://localhost:1/greeter</rmiName>
        <objStream><DynObject><ClassName>com.obvelor.lisa.dynexec.rmi.RMITestNodeTest$Greeter</ClassName>
            <Call><Class>com.obvelor.lisa.dynexec.rmi.RMITestNodeTest$Greeter</Class><Method>greet</Method><ParamType>java.lang.String</ParamType>
                <Param><DynObject><ClassName>java.lang.String</ClassName><PropForValue>who</PropForValue></DynObject></Param>
                <ReturnPropKey>answer</ReturnPropKey>
            </Call>
            <Call><Class>com.obvelor.lisa.dynexec.rmi.RMITestNodeTest$Greeter</Class><Method>greetings</Method>
                <ReturnPropKey>greetings</ReturnPropKey>
            </Call>
        </DynObject></objStream>
        <onExNode>fail</onExNode>
    </Node>
</TestCase>
