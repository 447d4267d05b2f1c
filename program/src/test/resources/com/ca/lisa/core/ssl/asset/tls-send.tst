<?xml version="1.0" ?>
<TestCase name="tls-send" version="5">
    <id>tls-send</id>
    <Node name="send" log="" type="com.obvelor.lisa.messaging.providers.rabbitmq.step.RabbitMqSendReceiveStep" version="1" uid="1" think="0" useFilters="true" quiet="false" next="end">
        <onExNode>fail</onExNode>
        <RabbitMqSendReceiveOperation>
            <SendOperation>
                <Queue><RabbitMqQueue><Name>orders</Name><Channel><RabbitMqChannel><Connection><RabbitMqConnection>
                    <AddressList><Item template="Address"><Address><AddressPayload><Host>localhost</Host><Port>{{port}}</Port></AddressPayload></Address></Item></AddressList>
                    <SslContext><SslContext><TrustManager><KeyManager><KeyStore><KeyStore>
                        <Type>pkcs12</Type><FileName>{{keystore}}</FileName><Password>{{keystorePassword}}</Password>
                    </KeyStore></KeyStore></KeyManager></TrustManager></SslContext></SslContext>
                </RabbitMqConnection></Connection></RabbitMqChannel></Channel></RabbitMqQueue></Queue>
                <Channel><RabbitMqChannel><Connection><RabbitMqConnection>
                    <AddressList><Item template="Address"><Address><AddressPayload><Host>localhost</Host><Port>{{port}}</Port></AddressPayload></Address></Item></AddressList>
                    <SslContext><SslContext><TrustManager><KeyManager><KeyStore><KeyStore>
                        <Type>pkcs12</Type><FileName>{{keystore}}</FileName><Password>{{keystorePassword}}</Password>
                    </KeyStore></KeyStore></KeyManager></TrustManager></SslContext></SslContext>
                </RabbitMqConnection></Connection></RabbitMqChannel></Channel>
                <Message><RabbitMqMessage></RabbitMqMessage></Message>
            </SendOperation>
            <ReceiveOperation><Disabled>true</Disabled></ReceiveOperation>
        </RabbitMqSendReceiveOperation>
    </Node>
</TestCase>
