<?xml version="1.0" ?>
<TestCase name="write-two-files" version="5">
    <id>write-two-files</id>
    <Node name="first" log="" type="com.obvelor.lisa.utils.WritePropsNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="second">
        <file>{{dir}}/a b.csv</file>
        <lineEnd>LF</lineEnd>
        <props>
            <Parameter><key>row</key><value>1</value></Parameter>
        </props>
    </Node>
    <Node name="second" log="" type="com.obvelor.lisa.utils.WritePropsNode" version="1" uid="2" think="0" useFilters="true" quiet="false" next="third">
        <file>{{dir}}/a_b.csv</file>
        <lineEnd>LF</lineEnd>
        <props>
            <Parameter><key>row</key><value>2</value></Parameter>
        </props>
    </Node>
    <Node name="third" log="" type="com.obvelor.lisa.utils.WritePropsNode" version="1" uid="3" think="0" useFilters="true" quiet="false" next="end">
        <file>{{dir}}/a b.csv</file>
        <lineEnd>LF</lineEnd>
        <props>
            <Parameter><key>row</key><value>3</value></Parameter>
        </props>
    </Node>
</TestCase>
