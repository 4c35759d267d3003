/*
 * Builds populated domain objects for KafkaAssemblerTest, SimulatorDataTest and SimulatorExample.
 * Each call returns a new instance, so a test can change fields with setters without affecting
 * other tests. The lists inside are immutable List.of lists, so tests replace them rather than
 * edit them. Every object shares MP_UUID, which SimulatorDataTest expects back in each config
 * message.
 */
package com.vmware.nsx.pace.simulator;

import java.util.List;
import java.util.UUID;

/**
 * One object of each kind with its own values, for the example and the tests.
 */
final class Samples {

    /**
     * Fixed, so assertions can compare against its string form. For VMs and physical servers it is
     * also expected as the policy path.
     */
    static final UUID MP_UUID = UUID.fromString("6f1c2f4e-0d3a-4c55-9a43-1b2c3d4e5f60");

    private Samples() {
    }

    static VirtualMachine vm() {
        VirtualMachine vm = new VirtualMachine();
        vm.setVmName("web1");
        vm.setIpAddress("10.0.0.11");
        vm.setIpDiscoveryIps(List.of("10.0.0.11", "10.0.1.11"));
        vm.setMpUUID(MP_UUID);
        return vm;
    }

    static PhysicalServer server() {
        PhysicalServer server = new PhysicalServer();
        server.setId("bm1");
        server.setIpAddress("10.0.0.21");
        server.setIpDiscoveryIps(List.of("10.0.0.21"));
        server.setOsType("Ubuntu 22.04");
        server.setMpUUID(MP_UUID);
        return server;
    }

    /**
     * Pass null to get the generated simulator/path/g1 path.
     */
    static NsGroup group(String path) {
        NsGroup group = new NsGroup();
        group.setId("g1");
        group.setPath(path);
        group.setMpUUID(MP_UUID);
        // Deliberately unsorted, so tests can see that members keep the given order.
        group.setComputeIds(List.of("vm-2", "vm-1"));
        return group;
    }

    static Service service() {
        Service service = new Service();
        service.setId("http");
        service.setMpUUID(MP_UUID);
        service.setPolicyPath("/infra/services/http");
        service.setServicePath("/infra/services/http");
        return service;
    }

    static ServiceEntry serviceEntry() {
        ServiceEntry entry = new ServiceEntry();
        entry.setId("http-entry");
        entry.setMpUUID(MP_UUID);
        entry.setPolicyPath("/infra/services/http/service-entries/http-entry");
        entry.setPorts(List.of("80", "8080"));
        entry.setProtocol("TCP");
        return entry;
    }

    static Rule rule(Action action) {
        Rule rule = new Rule();
        rule.setId(1001);
        rule.setAction(action);
        rule.setService(service());
        rule.setMpUUID(MP_UUID);
        // The source is named by policy path and the destination only by MP UUID, so one rule
        // covers both ways of naming groups. Rule path, parent path and applied-to group stay
        // null.
        rule.setSrcGrpPaths(List.of("/infra/domains/default/groups/web"));
        rule.setDstGrpMpUUID(List.of("db-group-uuid"));
        return rule;
    }

    static SecurityPolicy policy() {
        SecurityPolicy policy = new SecurityPolicy();
        policy.setId("app-policy");
        policy.setPath("/infra/domains/default/security-policies/app-policy");
        policy.setMpUUID(MP_UUID);
        policy.setAppliedToGroup("/infra/domains/default/groups/web");
        return policy;
    }

    /**
     * A TCP flow from srcVm to dstVm, active and unmasked on both sides.
     */
    static Flow flow(String srcVm, String dstVm) {
        // The alg fields and appId stay null, so the assembler's defaults for them can be checked.
        Flow flow = new Flow();
        flow.setSrcRecType(Flow.RecordType.RECORD_TYPE_ACTIVE);
        flow.setDstRecType(Flow.RecordType.RECORD_TYPE_ACTIVE);
        flow.setSrcComputeUUID(srcVm);
        flow.setDstComputeUUID(dstVm);
        flow.setSrcVifId(srcVm + "-vif");
        flow.setDstVifId(dstVm + "-vif");
        flow.setSrcIp("10.0.0.11");
        flow.setOriginalSrcIp("10.0.0.11");
        flow.setDstIp("10.0.0.12");
        flow.setSrcPort(40000);
        flow.setDstPort(80);
        flow.setProtocol(Flow.ProtocolType.PROTOCOL_TCP);
        flow.setSrcRuleType(Flow.DefaultRuleType.DEFAULT_RULE_NONE);
        flow.setDstRuleType(Flow.DefaultRuleType.DEFAULT_RULE_NONE);
        flow.setDestIpType(Flow.IpType.IP_TYPE_UNICAST);
        flow.setSrcIpMask(Flow.IpMaskType.IP_MASK_NONE);
        flow.setDstIpMask(Flow.IpMaskType.IP_MASK_NONE);
        // The same 1500 on both sides lets one number check source out-bytes and destination
        // in-bytes.
        flow.setSrcTxBytes(1500);
        flow.setDstRxBytes(1500);
        return flow;
    }
}
