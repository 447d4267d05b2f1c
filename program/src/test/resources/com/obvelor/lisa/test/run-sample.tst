<?xml version="1.0" ?>
<TestCase name="run-sample" version="5">
    <id>run-sample</id>
    <Node name="read" log="" type="com.obvelor.lisa.test.PropReaderNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="log">
        <file>{{LISA_TC_PATH}}/run-sample.properties</file>
        <type>Name-Value-Pairs</type>
        <onError>fail</onError>
    </Node>
    <Node name="log" log="" type="com.obvelor.lisa.test.TestNodeLogger" version="1" uid="2" think="0" useFilters="true" quiet="false" next="end">
        <Filter type="com.obvelor.lisa.test.FilterProperty2Property">
            <valueToFilterKey></valueToFilterKey>
            <fromProp>greeting</fromProp>
            <toProp>copy</toProp>
        </Filter>
        <CheckResult assertTrue="false" name="copy is expected" log="" type="com.obvelor.lisa.test.AssertPropsEqual">
            <then>fail</then>
            <prop1>copy</prop1>
            <prop2>expected</prop2>
        </CheckResult>
        <log>Hello {{greeting}}</log>
    </Node>
</TestCase>
