<?xml version="1.0" ?>
<TestCase name="excel-filter" version="5">
    <id>excel-filter</id>
    <Node name="query" log="" type="com.obvelor.lisa.jdbc.JDBCNode" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <Filter type="com.obvelor.excel.filter.FilterSaveResultSettoExcelFile">
            <file>{{xls}}</file>
            <sheet_name>rows</sheet_name>
        </Filter>
        <driver>org.apache.derby.jdbc.EmbeddedDriver</driver>
        <connect>jdbc:derby:memory:excelfilter</connect>
        <sql>SELECT ID, NAME FROM PEOPLE ORDER BY ID</sql>
        <onSQLError>fail</onSQLError>
    </Node>
</TestCase>
