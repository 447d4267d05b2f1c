<?xml version="1.0" ?>
<TestCase name="send-mail" version="5">
    <id>send-mail</id>
    <Node name="mail" log="" type="com.obvelor.lisa.glass.SendEmailStep" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <EmailConnection>
            <EmailConnectionAsset>
                <host>127.0.0.1</host>
                <security>0</security>
                <port>{{smtpPort}}</port>
                <authentication>0</authentication>
            </EmailConnectionAsset>
        </EmailConnection>
        <From>lisa@example.com</From>
        <To>{{to}}</To>
        <Subject>Run {{run}}</Subject>
        <Message>Result: {{run}}</Message>
        <onError>fail</onError>
    </Node>
</TestCase>
