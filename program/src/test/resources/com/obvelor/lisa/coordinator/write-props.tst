<?xml version="1.0" ?>
<TestCase name="write-props" version="5">
    <id>write-props</id>
    <Node name="write" log="" type="com.obvelor.lisa.utils.WritePropsNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <file>{{written.file}}</file>
        <lineEnd>LF</lineEnd>
        <props>
            <Parameter><key>name</key><value>demo</value></Parameter>
            <Parameter><key>count</key><value>2</value></Parameter>
        </props>
    </Node>
</TestCase>
