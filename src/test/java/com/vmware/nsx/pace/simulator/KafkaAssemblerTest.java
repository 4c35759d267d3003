/*
 * Checks KafkaAssembler's message-building rules directly, with no broker. Each test builds
 * Samples objects, changes only the fields under test, calls one assembler method and reads fields
 * back from the protobuf message it returns. JUnit makes a new test instance for each test method,
 * so each test gets its own assembler.
 */
package com.vmware.nsx.pace.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import vmware.nsx.napp.intelligence.IntelligenceData.ManagerDfwRuleUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.PolicyDfwRuleUpdateMsg;
import vmware.nsx.pace.PaceFlows.FlowRecordMsg;
import vmware.nsx.ufostore.policyframework.model.CommunicationEntryActionProto.CommunicationEntryAction;

/**
 * The rules that KafkaAssembler applies while building the messages.
 */
class KafkaAssemblerTest {

    private final KafkaAssembler assembler = new KafkaAssembler();

    @Test
    void ruleActionMapping() {
        // The source action allow is expected as COMMUNICATION_ENTRY_ACTION_ALLOW in the manager
        // rule message.
        assertEquals(CommunicationEntryAction.COMMUNICATION_ENTRY_ACTION_ALLOW, assembler
                .toPolicyConfigForManagerDFWRuleUpdateMsg(Samples.rule(Action.allow)).getManagerDfwRuleMsg().getAction());
        // The source action block is expected as COMMUNICATION_ENTRY_ACTION_REJECT in the policy
        // rule message.
        assertEquals(CommunicationEntryAction.COMMUNICATION_ENTRY_ACTION_REJECT, assembler
                .toPolicyConfigForPolicyDFWRuleUpdateMsg(Samples.rule(Action.block)).getPolicyDfwRuleMsg().getAction());
        // A rule with a null action makes the builder throw NullPointerException instead of
        // choosing a default action.
        assertThrows(NullPointerException.class,
                () -> assembler.toPolicyConfigForManagerDFWRuleUpdateMsg(Samples.rule(null)));
    }

    @Test
    void ownPathIsKeptAndMissingPathIsGenerated() {
        // A group that has its own path keeps it unchanged.
        assertEquals("/groups/g1", assembler.toPolicyConfigMsgForGroupUpdate(Samples.group("/groups/g1"))
                .getPolicyGroupMsg().getObjectGeneralInfo().getPolicyPath());
        // A group with a null path gets "simulator/path/" plus its id, here g1. The membership
        // builder uses this rule too.
        assertEquals("simulator/path/g1", assembler.toGroupMemberUpdateMsg(Samples.group(null))
                .getObjectGeneralInfo().getPolicyPath());
        Rule rule = Samples.rule(Action.allow);
        // A rule's own path is expected unchanged in both the manager message and the policy
        // message. Without a path, SimulatorDataTest expects "simulator/path/1001", built from the
        // id.
        rule.setPath("/rules/1001");
        assertEquals("/rules/1001", assembler.toPolicyConfigForManagerDFWRuleUpdateMsg(rule)
                .getManagerDfwRuleMsg().getObjectGeneralInfo().getPolicyPath());
        assertEquals("/rules/1001", assembler.toPolicyConfigForPolicyDFWRuleUpdateMsg(rule)
                .getPolicyDfwRuleMsg().getObjectGeneralInfo().getPolicyPath());
        SecurityPolicy policy = Samples.policy();
        policy.setPath(null);
        // A security policy with a null path also falls back to "simulator/path/" plus its id,
        // giving simulator/path/app-policy.
        assertEquals("simulator/path/app-policy", assembler.toPolicyConfigForSecurityPolicyUpdateMsg(policy)
                .getPolicySecurityRulePolicyMsg().getObjectGeneralInfo().getPolicyPath());
    }

    @Test
    void groupPathsTakePrecedenceOverMpUuidsAndNeitherGivesNoGroups() {
        Rule rule = Samples.rule(Action.allow);
        // The source now has both a policy path (set by Samples) and an MP UUID, and the path is
        // expected to win.
        rule.setSrcGrpMpUUID(List.of("web-group-uuid"));
        // Destination paths are null and the UUID list is empty, so the destination group list is
        // expected to be empty.
        rule.setDstGrpMpUUID(List.of());
        ManagerDfwRuleUpdateMsg manager = assembler.toPolicyConfigForManagerDFWRuleUpdateMsg(rule).getManagerDfwRuleMsg();
        assertEquals(List.of("/infra/domains/default/groups/web"), manager.getSrcGroupList());
        assertEquals(List.of(), manager.getDstGroupList());
        rule.setDstGrpPaths(List.of("/infra/domains/default/groups/db"));
        rule.setDstGrpMpUUID(List.of("db-group-uuid"));
        // Both source lists are null. The message still builds, with an empty source group list.
        rule.setSrcGrpPaths(null);
        rule.setSrcGrpMpUUID(null);
        PolicyDfwRuleUpdateMsg policy = assembler.toPolicyConfigForPolicyDFWRuleUpdateMsg(rule).getPolicyDfwRuleMsg();
        assertEquals(List.of("/infra/domains/default/groups/db"), policy.getDstGroupList());
        assertEquals(List.of(), policy.getSrcGroupList());
    }

    @Test
    void policyRuleWithoutParentPathOrAppliedToGroup() {
        PolicyDfwRuleUpdateMsg msg = assembler.toPolicyConfigForPolicyDFWRuleUpdateMsg(Samples.rule(Action.allow))
                .getPolicyDfwRuleMsg();
        // An unset protobuf string also reads back as "", so this shows only that no other parent
        // path was set.
        assertEquals("", msg.getParentPolicyPath());
        assertEquals(0, msg.getAppliedToGroupCount());
    }

    @Test
    void flowBatchingSkipsMaskedAndDroppedSides() {
        Flow srcMasked = Samples.flow("a-src", "a-dst");
        srcMasked.setSrcIpMask(Flow.IpMaskType.IP_MASK_MASKED);
        Flow dropped = Samples.flow("b-src", "b-dst");
        dropped.setSrcRecType(Flow.RecordType.RECORD_TYPE_DROP);
        Flow dstMasked = Samples.flow("c-src", "c-dst");
        dstMasked.setDstIpMask(Flow.IpMaskType.IP_MASK_MASKED);
        Flow plain = Samples.flow("d-src", "d-dst");
        // Three of the flows change one thing each, and the fourth is left alone.
        List<String> vms = assembler.toFlowRecordPaceMsg(List.of(srcMasked, dropped, dstMasked, plain))
                .getRecordList().stream().map(FlowRecordMsg::getVmUuid).toList();
        // Expected order: a-src is left out because its source is masked, b-dst because its source
        // dropped, c-dst because its destination is masked. The batch lists every kept source
        // record first, in input order, then every kept destination record.
        assertEquals(List.of("b-src", "c-src", "d-src", "a-dst", "d-dst"), vms);
    }

    @Test
    void destinationRecordFillsMissingAlgTypes() {
        Flow flow = Samples.flow("vm-1", "vm-2");
        // Record 1 is the destination record, because a single flow yields its source record
        // first.
        FlowRecordMsg dst = assembler.toFlowRecordPaceMsg(List.of(flow)).getRecord(1);
        assertEquals(FlowRecordMsg.AlgFlowType.ALG_FLOW_CONTROL, dst.getAlgFlowType());
        assertEquals(FlowRecordMsg.AlgType.ALG_FTP, dst.getAlgType());
        // The flow came from Samples with both alg fields null, so these values were written onto
        // it during assembly.
        assertEquals(Flow.AlgFlowType.ALG_FLOW_CONTROL, flow.getAlgFlowType());
        assertEquals(Flow.AlgType.ALG_FTP, flow.getAlgType());
    }

    @Test
    void duplicateAppIdsAreSentOnce() {
        Flow flow = Samples.flow("vm-1", "vm-2");
        flow.setAppId(List.of(7, 7, 7));
        for (FlowRecordMsg record : assembler.toFlowRecordPaceMsg(List.of(flow)).getRecordList()) {
            // Both the source and the destination record carry the deduplicated list.
            assertEquals(List.of(7), record.getAttribute(0).getEnumValueList());
        }
    }

    @Test
    void hostAddress() {
        assertEquals(0x0A000001, assembler.getHostAddress("10.0.0.1"));
        // An address that cannot be resolved yields 0 instead of an exception. The .invalid domain
        // is reserved, so the name never resolves.
        assertEquals(0, assembler.getHostAddress("no-such-host.invalid"));
    }
}
