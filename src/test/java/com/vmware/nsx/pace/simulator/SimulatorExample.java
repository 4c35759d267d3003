/*
 * Runs the whole simulator by hand. It starts a one-node broker, points KafkaConfig at it through
 * a system property, creates the two topics from the configured names, and posts each sample kind
 * once through SimulatorData. It then reads both topics back and prints every record as JSON
 * through GsonUtil. The context is closed by try-with-resources, and the finally block destroys
 * the broker whether posting succeeds or fails.
 */
package com.vmware.nsx.pace.simulator;

import java.time.Duration;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import vmware.nsx.napp.intelligence.IntelligenceData.DataMsg;
import vmware.nsx.pace.PaceFlows.FlowRecordPaceMsg;

/**
 * Starts a Kafka broker on localhost, posts one object of each kind through SimulatorData as a
 * Spring caller would, then reads both topics back and prints every message.
 */
public class SimulatorExample {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
        broker.afterPropertiesSet();
        // Must be set before the context is created, so the bootstrap-servers placeholder picks up
        // this broker.
        System.setProperty("simulator.kafka.bootstrap-servers", broker.getBrokersAsString());
        try (AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext("com.vmware.nsx.pace.simulator")) {
            KafkaConfig config = context.getBean(KafkaConfig.class);
            String configTopic = config.getKafkaNsxConfigTopicName();
            broker.addTopics(configTopic, config.getRawFlowTopicName());

            SimulatorData simulator = context.getBean(SimulatorData.class);
            simulator.postVMConfig(Samples.vm());
            simulator.postPhysicalServerConfig(Samples.server());
            simulator.postGroupConfig(Samples.group(null));
            // Passing null for the path makes the membership message use the generated
            // simulator/path/g1.
            simulator.postGroupMembershipConfig(Samples.group(null));
            simulator.postManagerDFWRuleConfig(Samples.rule(Action.allow));
            simulator.postPolicyDFWRuleConfig(Samples.rule(Action.block));
            simulator.postManagerSecurityPolicyConfig(Samples.policy());
            simulator.postPolicyService(Samples.service());
            simulator.postPolicyServiceEntry(Samples.serviceEntry());
            // Both flows go in one call, so they travel as a single raw-flow message.
            simulator.postFlowData(List.of(Samples.flow("vm-1", "vm-2"), Samples.flow("vm-2", "vm-3")));

            // A new consumer group that reads from the earliest offset, so records posted before
            // it subscribed are still returned.
            try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(
                    KafkaTestUtils.consumerProps(broker, "example", false),
                    new StringDeserializer(), new ByteArrayDeserializer())) {
                consumer.subscribe(List.of(configTopic, config.getRawFlowTopicName()));
                // Waits up to 60 seconds for at least 10 records: nine config messages plus one
                // flow batch holding both flows.
                for (ConsumerRecord<String, byte[]> record : KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(60), 10)) {
                    // The topic decides the parser: config records are DataMsg and raw-flow
                    // records are FlowRecordPaceMsg.
                    System.out.println(record.topic() + ": " + GsonUtil.toJson(record.topic().equals(configTopic) ?
                            DataMsg.parseFrom(record.value()) : FlowRecordPaceMsg.parseFrom(record.value())));
                }
            }
        } finally {
            broker.destroy();
        }
    }
}
