<?xml version="1.0" ?>
<TestCase name="excel-assert" version="5">
    <id>excel-assert</id>
    <Node name="query" log="" type="com.obvelor.lisa.jdbc.JDBCNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <CheckResult assertTrue="false" name="rows as in sheet" log="" type="com.obvelor.lisa.customAssert.AssertJDBCWithExcel">
            <then>fail</then>
            <file>{{xls}}</file>
            <sheet_name>expected</sheet_name>
        </CheckResult>
        <driver>org.apache.derby.jdbc.EmbeddedDriver</driver>
        <connect>jdbc:derby:memory:excelassert</connect>
        <sql>SELECT ID, NAME FROM PEOPLE ORDER BY ID</sql>
        <onSQLError>fail</onSQLError>
    </Node>
</TestCase>
