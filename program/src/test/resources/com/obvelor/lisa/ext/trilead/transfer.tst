<?xml version="1.0" ?>
<TestCase name="transfer" version="5">
    <id>transfer</id>
    <Node name="put" log="" type="com.obvelor.lisa.ext.trilead.SFTPStep" version="1" uid="1" think="0" useFilters="true" quiet="false" next="get">
        <hostname>127.0.0.1</hostname>
        <username>tester</username>
        <password>secret</password>
        <command>create</command>
        <path>/</path>
        <filename>in.txt</filename>
        <content>moved file</content>
    </Node>
    <Node name="get" log="" type="com.obvelor.lisa.ext.trilead.SFTPStep" version="1" uid="2" think="0" useFilters="true" quiet="false" next="end">
        <hostname>127.0.0.1</hostname>
        <username>tester</username>
        <password>secret</password>
        <command>read</command>
        <path>/</path>
        <filename>in.txt</filename>
    </Node>
</TestCase>
