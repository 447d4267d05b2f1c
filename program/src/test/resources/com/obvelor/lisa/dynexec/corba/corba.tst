<?xml version="1.0" ?>
<TestCase name="corba" version="5">
    <id>corba</id>
    <Node name="corba" log="" type="com.obvelor.lisa.dynexec.corba.CorbaNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <idlStubInfo><jarName>greeter.jar</jarName><package>corbagen</package><idlFile>Greeter.idl</idlFile></idlStubInfo>
        <classname>corbagen.Greeter</classname>
        <ior>{{ior}}</ior>
        <onExNode>fail</onExNode>
        <keep>false</keep>
        <objStream><DynObject><ClassName>corbagen.Greeter</ClassName>
            <Call><Class>corbagen.Greeter</Class><Method>greet</Method><ParamType>java.lang.String</ParamType>
                <Param><DynObject><ClassName>java.lang.String</ClassName><PropForValue>who</PropForValue></DynObject></Param>
                <ReturnPropKey>answer</ReturnPropKey>
            </Call>
        </DynObject></objStream>
    </Node>
</TestCase>
