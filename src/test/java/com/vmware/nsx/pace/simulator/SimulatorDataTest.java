/*
 * Runs SimulatorData end to end against a real broker. A one-node KRaft broker starts once, and
 * its address is published as a system property before the Spring context scans the package. Each
 * test then posts one sample and reads the single resulting record back through one shared
 * consumer. In start(), the property must be set before the context creates KafkaConfig, and the
 * topics must exist before the consumer subscribes. Because each test expects exactly one new
 * record, a test that leaves extra records unread breaks the next one.
 */
package com.vmware.nsx.pace.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import vmware.nsx.napp.common.CommonData.ObjectGeneralInfoMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.DataMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.ManagerDfwRuleUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.ManagerGroupUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.PolicyDfwRuleUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.PolicyServiceEntryUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.ScopeType;
import vmware.nsx.napp.intelligence.IntelligenceData.VmUpdateMsg;
import vmware.nsx.pace.PaceFlows.FlowRecordMsg;
import vmware.nsx.pace.PaceFlows.FlowRecordPaceMsg;
import vmware.nsx.ufostore.policyframework.model.CategoryProto.Category;
import vmware.nsx.ufostore.policyframework.model.CommunicationEntryActionProto.CommunicationEntryAction;
import vmware.nsx.ufostore.policyframework.model.ServiceEntryTypeProto.ServiceEntryType;

/**
 * Each SimulatorData job, through the context a caller scans, to a Kafka broker on localhost and
 * read back from its topic.
 */
class SimulatorDataTest {

    /**
     * Kept as a string because the messages carry the MP UUID as text.
     */
    private static final String UUID = Samples.MP_UUID.toString();

    private static EmbeddedKafkaBroker broker;
    private static AnnotationConfigApplicationContext context;
    private static KafkaConfig config;
    private static SimulatorData simulator;
    private static KafkaConsumer<String, byte[]> consumer;

    @BeforeAll
    static void start() {
        // One broker and one partition per topic, so records are read back in the order they were
        // sent.
        broker = new EmbeddedKafkaKraftBroker(1, 1);
        // Starts the broker, which must happen before its address string is read.
        broker.afterPropertiesSet();
        // Set before the context exists, so the bootstrap-servers placeholder in KafkaConfig
        // resolves to this broker instead of localhost:9092.
        System.setProperty("simulator.kafka.bootstrap-servers", broker.getBrokersAsString());
        context = new AnnotationConfigApplicationContext("com.vmware.nsx.pace.simulator");
        config = context.getBean(KafkaConfig.class);
        // The topics are created from the configured names, so the test follows any override of
        // them.
        broker.addTopics(config.getKafkaNsxConfigTopicName(), config.getRawFlowTopicName());
        simulator = context.getBean(SimulatorData.class);
        // Auto-commit is off. consumerProps reads from the earliest offset, so records sent before
        // partitions are assigned are not missed.
        consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps(broker, "test", false),
                new StringDeserializer(), new ByteArrayDeserializer());
        consumer.subscribe(List.of(config.getKafkaNsxConfigTopicName(), config.getRawFlowTopicName()));
    }

    @AfterAll
    static void stop() {
        // Closed in reverse order of creation: the consumer, then the context and its producers,
        // then the broker. The property is cleared so later code in the same JVM does not point at
        // a stopped broker.
        consumer.close();
        context.close();
        broker.destroy();
        System.clearProperty("simulator.kafka.bootstrap-servers");
    }

    /**
     * The one record that the last post sent, checked to be on the given topic.
     */
    private static byte[] received(String topic) {
        // Waits up to 30 seconds for records from either topic.
        ConsumerRecords<String, byte[]> records = KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(30));
        // Exactly one record is expected, so a post that sends nothing or sends twice fails here.
        assertEquals(1, records.count());
        ConsumerRecord<String, byte[]> record = records.iterator().next();
        assertEquals(topic, record.topic());
        return record.value();
    }

    private static DataMsg receivedConfig() throws Exception {
        // Config messages arrive as DataMsg protobuf bytes, written by KafkaConfig's producer.
        return DataMsg.parseFrom(received(config.getKafkaNsxConfigTopicName()));
    }

    private static void assertGeneralInfo(ObjectGeneralInfoMsg info, String id, String policyPath) {
        // Every config message is expected to use the sample MP UUID, the id as display name, and
        // "Simulated " plus the id as description, such as "Simulated web1".
        assertEquals(UUID, info.getMpUuid());
        assertEquals(id, info.getDisplayName());
        assertEquals("Simulated " + id, info.getDescription());
        assertEquals(policyPath, info.getPolicyPath());
    }

    @Test
    void postVMConfig() throws Exception {
        simulator.postVMConfig(Samples.vm());
        VmUpdateMsg msg = receivedConfig().getVmMsg();
        assertEquals("web1", msg.getComputerName());
        // The single ipAddress becomes a one-element list, while the discovery IPs keep both
        // entries in order.
        assertEquals(List.of("10.0.0.11"), msg.getIpAddressList());
        assertEquals(List.of("10.0.0.11", "10.0.1.11"), msg.getIpDiscoveryIpsList());
        // The BIOS id is expected to be the MP UUID.
        assertEquals(UUID, msg.getBiosId());
        // Host name and host id are both expected as "host-" plus the VM name: web1 gives
        // host-web1.
        assertEquals(List.of("host-web1"), msg.getHostNameList());
        assertEquals(List.of("host-web1"), msg.getHostIdList());
        // The VM's policy path is expected to be its MP UUID, not a simulator/path value.
        assertGeneralInfo(msg.getObjectGeneralInfo(), "web1", UUID);
    }

    @Test
    void postPhysicalServerConfig() throws Exception {
        simulator.postPhysicalServerConfig(Samples.server());
        var msg = receivedConfig().getPhysicalServerMsg();
        // osType is expected to arrive unchanged as the message's OS info.
        assertEquals("Ubuntu 22.04", msg.getOsInfo());
        assertEquals(List.of("10.0.0.21"), msg.getIpAddressList());
        assertGeneralInfo(msg.getObjectGeneralInfo(), "bm1", UUID);
    }

    @Test
    void postGroupConfig() throws Exception {
        simulator.postGroupConfig(Samples.group(null));
        // A null group path yields the generated simulator/path/g1.
        assertGeneralInfo(receivedConfig().getPolicyGroupMsg().getObjectGeneralInfo(), "g1", "simulator/path/g1");
    }

    @Test
    void postGroupMembershipConfig() throws Exception {
        simulator.postGroupMembershipConfig(Samples.group("/infra/domains/default/groups/g1"));
        ManagerGroupUpdateMsg msg = receivedConfig().getManagerGroupMsg();
        // Every member is expected to be typed VirtualMachine, listed in the given unsorted order,
        // with LOCAL scope.
        assertEquals(List.of("VirtualMachine"), msg.getMembershipTypeList());
        assertEquals(List.of("vm-2", "vm-1"), msg.getEffectiveAndRelatedComputeMemberList());
        assertEquals(ScopeType.LOCAL, msg.getScope());
        assertGeneralInfo(msg.getObjectGeneralInfo(), "g1", "/infra/domains/default/groups/g1");
    }

    @Test
    void postManagerDFWRuleConfig() throws Exception {
        simulator.postManagerDFWRuleConfig(Samples.rule(Action.allow));
        ManagerDfwRuleUpdateMsg msg = receivedConfig().getManagerDfwRuleMsg();
        assertEquals(CommunicationEntryAction.COMMUNICATION_ENTRY_ACTION_ALLOW, msg.getAction());
        // The numeric id 1001 is expected both as the rule id and, as text, as the display name.
        assertEquals(1001, msg.getRuleId());
        // The service list comes from the rule's service path.
        assertEquals(List.of("/infra/services/http"), msg.getServiceList());
        assertEquals(List.of("/infra/domains/default/groups/web"), msg.getSrcGroupList());
        // The destination has no policy paths, so its MP UUIDs are expected as the group list.
        assertEquals(List.of("db-group-uuid"), msg.getDstGroupList());
        // The sample rule has no path, so the generated simulator/path/1001 is expected.
        assertGeneralInfo(msg.getObjectGeneralInfo(), "1001", "simulator/path/1001");
    }

    @Test
    void postPolicyDFWRuleConfig() throws Exception {
        Rule rule = Samples.rule(Action.block);
        // Parent path and applied-to group are set here because Samples leaves them null.
        rule.setParentPath("/infra/domains/default/security-policies/app-policy");
        rule.setAppliedToGroup("/infra/domains/default/groups/web");
        simulator.postPolicyDFWRuleConfig(rule);
        PolicyDfwRuleUpdateMsg msg = receivedConfig().getPolicyDfwRuleMsg();
        assertEquals(CommunicationEntryAction.COMMUNICATION_ENTRY_ACTION_REJECT, msg.getAction());
        // CATEGORY_APPLICATION is expected even though Rule has no category field.
        assertEquals(Category.CATEGORY_APPLICATION, msg.getCategory());
        assertEquals("/infra/domains/default/security-policies/app-policy", msg.getParentPolicyPath());
        assertEquals(List.of("/infra/domains/default/groups/web"), msg.getAppliedToGroupList());
        assertEquals(List.of("db-group-uuid"), msg.getDstGroupList());
        assertGeneralInfo(msg.getObjectGeneralInfo(), "1001", "simulator/path/1001");
    }

    @Test
    void postManagerSecurityPolicyConfig() throws Exception {
        simulator.postManagerSecurityPolicyConfig(Samples.policy());
        var msg = receivedConfig().getPolicySecurityRulePolicyMsg();
        // The policy's own path and applied-to group are expected unchanged, with LOCAL scope.
        assertEquals(List.of("/infra/domains/default/groups/web"), msg.getAppliedToGroupList());
        assertEquals(ScopeType.LOCAL, msg.getScope());
        assertGeneralInfo(msg.getObjectGeneralInfo(), "app-policy",
                "/infra/domains/default/security-policies/app-policy");
    }

    @Test
    void postPolicyService() throws Exception {
        simulator.postPolicyService(Samples.service());
        assertGeneralInfo(receivedConfig().getPolicyServiceMsg().getObjectGeneralInfo(), "http",
                "/infra/services/http");
    }

    @Test
    void postPolicyServiceEntry() throws Exception {
        simulator.postPolicyServiceEntry(Samples.serviceEntry());
        PolicyServiceEntryUpdateMsg msg = receivedConfig().getPolicyServiceEntryMsg();
        // Ports are expected as the given strings in order, with the protocol text unchanged and
        // the type set to the L4 port-set entry type.
        assertEquals(List.of("80", "8080"), msg.getDstPortList());
        assertEquals("TCP", msg.getServiceProtocol());
        assertEquals(ServiceEntryType.SERVICE_ENTRY_TYPE_L4_PORT_SET_SERVICE_ENTRY, msg.getServiceEntryType());
        assertGeneralInfo(msg.getObjectGeneralInfo(), "http-entry", "/infra/services/http/service-entries/http-entry");
    }

    @Test
    void postFlowData() throws Exception {
        // One flow is posted, and its source and destination records arrive in one
        // FlowRecordPaceMsg on the raw-flow topic.
        simulator.postFlowData(List.of(Samples.flow("vm-1", "vm-2")));
        List<FlowRecordMsg> records = FlowRecordPaceMsg.parseFrom(received(config.getRawFlowTopicName())).getRecordList();
        assertEquals(2, records.size());
        FlowRecordMsg src = records.get(0);
        FlowRecordMsg dst = records.get(1);
        assertEquals("vm-1", src.getVmUuid());
        // The first record is the source vNIC's view, with vm-1 and the source direction.
        assertEquals(FlowRecordMsg.SessionDirection.SESSION_DIRECTION_VNIC_AS_SOURCE, src.getDirection());
        assertEquals(0x0A00000B, src.getSourceIpAddress().getIpv4());
        assertEquals(0x0A00000C, src.getDestIpAddress().getIpv4());
        // srcTxBytes becomes the source record's out-bytes, and dstRxBytes becomes the destination
        // record's in-bytes.
        assertEquals(1500, src.getOutBytes());
        assertEquals(FlowRecordMsg.ProtocolType.PROTOCOL_TCP, src.getProtocol());
        assertEquals("vm-2", dst.getVmUuid());
        assertEquals(FlowRecordMsg.SessionDirection.SESSION_DIRECTION_VNIC_AS_DESTINATION, dst.getDirection());
        assertEquals(1500, dst.getInBytes());
    }
}
