package com.vmware.nsx.pace.simulator;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;

import com.google.protobuf.MessageLite;

import vmware.nsx.napp.intelligence.IntelligenceData.DataMsg;
import vmware.nsx.pace.PaceFlows.FlowRecordPaceMsg;

/**
 * Kafka settings and the producers that PaceKafkaClient sends with. Each setting has a default
 * and can be overridden by a system property of the same name.
 */
@Configuration
public class KafkaConfig {

    @Value("${simulator.kafka.bootstrap-servers:localhost:9092}")
    private String bootstrapServers;

    @Value("${simulator.kafka.config-topic:nsx-config}")
    private String kafkaNsxConfigTopicName;

    @Value("${simulator.kafka.raw-flow-topic:raw-flow}")
    private String rawFlowTopicName;

    public String getKafkaNsxConfigTopicName() {
        return kafkaNsxConfigTopicName;
    }

    public String getRawFlowTopicName() {
        return rawFlowTopicName;
    }

    @Bean
    public DefaultKafkaProducerFactory<String, DataMsg> policyConfigProducerFactory() {
        return protobufProducerFactory();
    }

    @Bean
    public DefaultKafkaProducerFactory<String, FlowRecordPaceMsg> flowRecordProducerFactory() {
        return protobufProducerFactory();
    }

    @Bean
    public KafkaTemplate<String, DataMsg> policyConfigTemplate() {
        return new KafkaTemplate<>(policyConfigProducerFactory());
    }

    @Bean
    public KafkaTemplate<String, FlowRecordPaceMsg> flowRecordKafkaTemplate() {
        return new KafkaTemplate<>(flowRecordProducerFactory());
    }

    /**
     * Keys are strings; each value is sent as its protobuf bytes. As beans, the factories close
     * their producers, sending what is still buffered, when the context closes.
     */
    private <T extends MessageLite> DefaultKafkaProducerFactory<String, T> protobufProducerFactory() {
        Map<String, Object> props = Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        return new DefaultKafkaProducerFactory<>(props, new StringSerializer(), (topic, msg) -> msg.toByteArray());
    }
}
