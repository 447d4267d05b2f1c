<?xml version="1.0" ?>
<TestCase name="send-receive" version="5">
    <id>send-receive</id>
    <Node name="queue" log="" type="com.obvelor.lisa.messaging.jms.JmsSendReceiveStep" version="1" uid="1" think="0" useFilters="true" quiet="false" next="topic">
        <Filter type="com.obvelor.lisa.test.FilterSaveResponse"><valueToFilterKey></valueToFilterKey><prop>queueReply</prop></Filter>
        <onExNode>fail</onExNode>
        <JmsSendReceiveOperation>
            <SendOperation><Destination><JndiQueue><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>dynamicQueues/orders</Name></JndiQueue></Destination>
                <Producer><MessageProducer><Destination><JndiQueue><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>dynamicQueues/orders</Name></JndiQueue></Destination><Session><SessionFromConnection><Connection><ConnectionFromFactory><ConnectionFactory><JndiConnectionFactory><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>ConnectionFactory</Name></JndiConnectionFactory></ConnectionFactory></ConnectionFromFactory></Connection></SessionFromConnection></Session></MessageProducer></Producer>
                <Message><JMSTextMessage><Payload><String><Content>order for {{who}}</Content></String></Payload></JMSTextMessage></Message>
            </SendOperation>
            <ReceiveOperation><Destination><JndiQueue><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>dynamicQueues/orders</Name></JndiQueue></Destination>
                <Consumer><MessageConsumer><Destination><JndiQueue><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>dynamicQueues/orders</Name></JndiQueue></Destination><Session><SessionFromConnection><Connection><ConnectionFromFactory><ConnectionFactory><JndiConnectionFactory><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>ConnectionFactory</Name></JndiConnectionFactory></ConnectionFactory></ConnectionFromFactory></Connection></SessionFromConnection></Session></MessageConsumer></Consumer>
                <Timeout>5000</Timeout>
            </ReceiveOperation>
        </JmsSendReceiveOperation>
    </Node>
    <Node name="topic" log="" type="com.obvelor.lisa.messaging.jms.JmsSendReceiveStep" version="1" uid="2" think="0" useFilters="true" quiet="false" next="end">
        <Filter type="com.obvelor.lisa.test.FilterSaveResponse"><valueToFilterKey></valueToFilterKey><prop>topicReply</prop></Filter>
        <onExNode>fail</onExNode>
        <JmsSendReceiveOperation>
            <SendOperation><Destination><JndiTopic><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>dynamicTopics/news</Name></JndiTopic></Destination>
                <Producer><MessageProducer><Destination><JndiTopic><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>dynamicTopics/news</Name></JndiTopic></Destination><Session><SessionFromConnection><Connection><ConnectionFromFactory><ConnectionFactory><JndiConnectionFactory><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>ConnectionFactory</Name></JndiConnectionFactory></ConnectionFactory></ConnectionFromFactory></Connection></SessionFromConnection></Session></MessageProducer></Producer>
                <Message><JMSTextMessage><Payload><String><Content>news for {{who}}</Content></String></Payload></JMSTextMessage></Message>
            </SendOperation>
            <ReceiveOperation><Destination><JndiTopic><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>dynamicTopics/news</Name></JndiTopic></Destination>
                <Consumer><MessageConsumer><Destination><JndiTopic><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>dynamicTopics/news</Name></JndiTopic></Destination><Session><SessionFromConnection><Connection><ConnectionFromFactory><ConnectionFactory><JndiConnectionFactory><Context><InitialContext><Factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Factory><Url>{{brokerUrl}}</Url></InitialContext></Context><Name>ConnectionFactory</Name></JndiConnectionFactory></ConnectionFactory></ConnectionFromFactory></Connection></SessionFromConnection></Session></MessageConsumer></Consumer>
                <Timeout>5000</Timeout>
            </ReceiveOperation>
        </JmsSendReceiveOperation>
    </Node>
</TestCase>
