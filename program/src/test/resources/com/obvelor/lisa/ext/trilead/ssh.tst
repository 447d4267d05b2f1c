<?xml version="1.0" ?>
<TestCase name="ssh" version="5">
    <id>ssh</id>
    <Node name="ssh" log="" type="com.obvelor.lisa.ext.trilead.SSHStep" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <hostname>127.0.0.1</hostname>
        <username>tester</username>
        <password>secret</password>
        <command>echo hello from ssh</command>
        <onError>fail</onError>
    </Node>
</TestCase>
