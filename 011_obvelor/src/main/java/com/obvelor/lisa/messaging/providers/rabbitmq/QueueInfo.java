package com.obvelor.lisa.messaging.providers.rabbitmq;

/**
 * Queue information: the queue, and the exchange and routing key a message for it is published with
 */
public class QueueInfo {
    private final String queueName;
    private final ExchangeInfo exchange;
    private final String routingKey;

    /**
     * @param queueName  Name of the queue
     * @param exchange   Exchange the queue is bound to, or null for the default exchange
     * @param routingKey Routing key, or null to route by the queue name
     */
    public QueueInfo(String queueName, ExchangeInfo exchange, String routingKey) {
        this.queueName = queueName;
        this.exchange = exchange;
        this.routingKey = routingKey;
    }

    public String getQueueName() {
        return queueName;
    }

    public ExchangeInfo getExchange() {
        return exchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QueueInfo that = (QueueInfo) o;

        if (queueName != null ? !queueName.equals(that.queueName) : that.queueName != null) return false;
        if (exchange != null ? !exchange.equals(that.exchange) : that.exchange != null) return false;
        if (routingKey != null ? !routingKey.equals(that.routingKey) : that.routingKey != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = queueName != null ? queueName.hashCode() : 0;
        result = 31 * result + (exchange != null ? exchange.hashCode() : 0);
        result = 31 * result + (routingKey != null ? routingKey.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return queueName;
    }
}
