/*
 * Turns the simulator's inventory, policy and flow objects into protobuf messages. Each public
 * toPolicyConfig… method wraps the result of a private builder in a DataMsg with exactly one
 * payload field set. Every inventory or policy builder gets its object metadata from
 * getGeneralInfoMsg, which stamps all of its timestamps with one instant 30 days in the past. For
 * flows, toFlowRecordPaceMsg makes a source-side and a destination-side FlowRecordMsg from each
 * Flow and joins them into one FlowRecordPaceMsg. The destination builder fills in missing ALG
 * values on the Flow it is given, so callers see those values afterwards.
 */
package com.vmware.nsx.pace.simulator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import vmware.nsx.CoreTypes.IpAddressMsg;
import vmware.nsx.napp.common.CommonData.Method;
import vmware.nsx.napp.common.CommonData.ObjectGeneralInfoMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.DataMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.ManagerDfwRuleUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.ManagerGroupUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.PhysicalServerUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.PolicyDfwPolicyUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.PolicyDfwRuleUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.PolicyGroupUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.PolicyServiceEntryUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.PolicyServiceUpdateMsg;
import vmware.nsx.napp.intelligence.IntelligenceData.ScopeType;
import vmware.nsx.napp.intelligence.IntelligenceData.VmUpdateMsg;
import vmware.nsx.pace.PaceFlows.AnomalyStatMsg;
import vmware.nsx.pace.PaceFlows.AnomalyType;
import vmware.nsx.pace.PaceFlows.AttributeMsg;
import vmware.nsx.pace.PaceFlows.AttributeType;
import vmware.nsx.pace.PaceFlows.DnsMsg;
import vmware.nsx.pace.PaceFlows.FlowRecordMsg;
import vmware.nsx.pace.PaceFlows.FlowRecordPaceMsg;
import vmware.nsx.ufostore.policyframework.model.CategoryProto.Category;
import vmware.nsx.ufostore.policyframework.model.CommunicationEntryActionProto.CommunicationEntryAction;
import vmware.nsx.ufostore.policyframework.model.ServiceEntryTypeProto.ServiceEntryType;

/**
 * Has no instance fields, so a single bean instance can serve every caller; the only state it
 * changes is the ALG fields of Flow objects passed to toFlowRecordMsgDst.
 */
@Component
public class KafkaAssembler {

    private static final Logger log = LoggerFactory.getLogger(KafkaAssembler.class);
    /**
     * Description template for object metadata; the object id is substituted, so id "g1" gives
     * "Simulated g1".
     */
    private static final String DETAILS_FORMAT = "Simulated %s";
    /**
     * Fallback policy path for objects that carry no path of their own, e.g. id "g1" becomes
     * "simulator/path/g1".
     */
    private static final String POLICY_PATH_FORMAT = "simulator/path/%s";
    private static final String DISPLAY_NAME_FORMAT = "Simulated_%s";
    private static final String USER = "simulator";
    private static final Category CATEGORY = Category.CATEGORY_ACCOUNT_APPLICATION;
    /**
     * Single membership type added to every group membership message.
     */
    private static final String VM_MEMBERSHIP_TYPE = "VirtualMachine";
    /**
     * Every DFW rule message, manager or policy, gets exactly one context-profile entry with this
     * value.
     */
    private static final String EMPTY_CONTEXT_PROFILE = "";

    /**
     * Used by builders whose object has no explicit path; the path is built from the object id
     * with POLICY_PATH_FORMAT.
     */
    private ObjectGeneralInfoMsg getGeneralInfoMsg(final String mpUUID, final String objectId) {
        return getGeneralInfoMsg(mpUUID, objectId, String.format(POLICY_PATH_FORMAT, objectId));
    }

    /**
     * All three timestamps share one value: the current local wall-clock time minus 30 days, read
     * as if it were UTC, so on a host outside UTC the epoch millis shift by the zone offset. The
     * display name is the raw objectId, and the description is formatted from it.
     */
    private ObjectGeneralInfoMsg getGeneralInfoMsg(final String mpUUID, final String objectId, final String policyPath) {
        long time = LocalDateTime.now().minusDays(30).toInstant(ZoneOffset.UTC).toEpochMilli();
        return ObjectGeneralInfoMsg.newBuilder()
                .setMpUuid(mpUUID)
                .setDescription(String.format(DETAILS_FORMAT, objectId))
                .setLastModifiedUser(USER)
                .setPolicyPath(policyPath)
                .setNsxAgentSeenTime(time)
                .setLastModifiedTime(time)
                .setDisplayName(objectId)
                .setCreateTime(time)
                .build();
    }

    /**
     * The policy path passed to the metadata is the server's MP UUID string, not a path, and only
     * one IP address plus the discovery list is sent.
     */
    private PhysicalServerUpdateMsg toPolicyPhysicalServerUpdateMsg(PhysicalServer server) {

        return PhysicalServerUpdateMsg.newBuilder()
                .setMethod(Method.METHOD_PUT)
                .addIpAddress(server.getIpAddress())
                .addAllIpDiscoveryIps(server.getIpDiscoveryIps())
                .setOsInfo(server.getOsType())
                .setObjectGeneralInfo(getGeneralInfoMsg(server.getMpUUID().toString(), server.getId(),
                        server.getMpUUID().toString()))
                .build();
    }

    public DataMsg toPolicyConfigMsgForPhysicalServerUpdate(PhysicalServer server) {
        return DataMsg.newBuilder()
                .setPhysicalServerMsg(toPolicyPhysicalServerUpdateMsg(server))
                .build();
    }

    /**
     * The VM name is reused as computer name, distribution and OS info, and with a "host-" prefix
     * as both host name and host id, so "web1" gives "host-web1". The MP UUID string serves as
     * both BIOS id and policy path.
     */
    private VmUpdateMsg toManagerVmUpdateMsg(VirtualMachine vm) {

        return VmUpdateMsg.newBuilder()
                .setComputerName(vm.getVmName())
                .setMethod(Method.METHOD_PUT)
                .addIpAddress(vm.getIpAddress())
                .addAllIpDiscoveryIps(vm.getIpDiscoveryIps())
                .setBiosId(vm.getMpUUID().toString())
                .setDistribution(vm.getVmName())
                .setOsInfo(vm.getVmName())
                .addHostName("host-"+vm.getVmName())
                .addHostId("host-"+vm.getVmName())
                .setObjectGeneralInfo(getGeneralInfoMsg(vm.getMpUUID().toString(), vm.getVmName(),
                        vm.getMpUUID().toString()))
                .build();
    }

    public DataMsg toPolicyConfigMsgForVmUpdate(VirtualMachine vm) {
        return DataMsg.newBuilder()
                .setVmMsg(toManagerVmUpdateMsg(vm))
                .build();
    }

    /**
     * A group with a null path falls back to the derived "simulator/path/<id>" path; otherwise its
     * own path is used.
     */
    private PolicyGroupUpdateMsg toPolicyGroupUpdateMsg(NsGroup group) {

        return PolicyGroupUpdateMsg.newBuilder()
                .setMethod(Method.METHOD_PUT)
                .setObjectGeneralInfo((group.getPath() == null) ?
                        getGeneralInfoMsg(group.getMpUUID().toString(), group.getId()) :
                        getGeneralInfoMsg(group.getMpUUID().toString(), group.getId(),
                                group.getPath()))
                .build();
    }

    public DataMsg toPolicyConfigMsgForGroupUpdate(NsGroup group) {
        return DataMsg.newBuilder()
                .setPolicyGroupMsg(toPolicyGroupUpdateMsg(group))
                .build();
    }

    /**
     * Builds group membership with the group's compute ids as effective members, one
     * VirtualMachine membership type and LOCAL scope. Its path fallback follows the same rule as
     * toPolicyGroupUpdateMsg.
     */
    public ManagerGroupUpdateMsg toGroupMemberUpdateMsg(NsGroup group) {
        return ManagerGroupUpdateMsg.newBuilder()
                .setMethod(Method.METHOD_PUT)
                .addMembershipType(VM_MEMBERSHIP_TYPE)
                .addAllEffectiveAndRelatedComputeMember(group.getComputeIds())
                .setScope(ScopeType.LOCAL)
                .setObjectGeneralInfo(group.getPath() == null ?
                        getGeneralInfoMsg(group.getMpUUID().toString(), group.getId()) :
                        getGeneralInfoMsg(group.getMpUUID().toString(), group.getId(), group.getPath()))
                .build();
    }

    public DataMsg toPolicyConfigMsgForGroupMembershipUpdate(NsGroup group) {
        return DataMsg.newBuilder()
                .setManagerGroupMsg(toGroupMemberUpdateMsg(group))
                .build();
    }

    /**
     * allow maps to ALLOW and block to REJECT; every other action value maps to DROP. A null
     * action throws NullPointerException from the enum switch.
     */
    private CommunicationEntryAction toRuleAction(Action action) {
        switch (action) {
            case allow:
                return CommunicationEntryAction.COMMUNICATION_ENTRY_ACTION_ALLOW;
            case block:
                return CommunicationEntryAction.COMMUNICATION_ENTRY_ACTION_REJECT;
            default:
                return CommunicationEntryAction.COMMUNICATION_ENTRY_ACTION_DROP;
        }
    }
    
    /**
     * The rule id, as a decimal string, is the metadata object id; the service contributes its
     * policy path as the only service entry.
     */
    private ManagerDfwRuleUpdateMsg toManagerDFWRuleUpdateMsg(Rule rule) {

        ManagerDfwRuleUpdateMsg.Builder builder = ManagerDfwRuleUpdateMsg.newBuilder()
                .setAction(toRuleAction(rule.getAction()))
                .setMethod(Method.METHOD_PUT)
                .addContextProfile(EMPTY_CONTEXT_PROFILE)
                .setRuleId(rule.getId())
                .addService(rule.getService().getServicePath())
                .setObjectGeneralInfo((rule.getPath() == null) ?
                        getGeneralInfoMsg(rule.getMpUUID().toString(), String.valueOf(rule.getId())) :
                        getGeneralInfoMsg(rule.getMpUUID().toString(), String.valueOf(rule.getId()),
                                rule.getPath()));

        // Group paths take precedence over MP UUIDs; when both lists are null or empty, no
        // destination group is added at all.
        if (CollectionUtils.isNotEmpty(rule.getDstGrpPaths())) {
            builder.addAllDstGroup(rule.getDstGrpPaths());
        } else if (CollectionUtils.isNotEmpty(rule.getDstGrpMpUUID())) {
            builder.addAllDstGroup(rule.getDstGrpMpUUID());
        }

        // Same precedence for sources: paths first, then MP UUIDs, else nothing.
        if (CollectionUtils.isNotEmpty(rule.getSrcGrpPaths())) {
            builder.addAllSrcGroup(rule.getSrcGrpPaths());
        } else if (CollectionUtils.isNotEmpty(rule.getSrcGrpMpUUID())) {
            builder.addAllSrcGroup(rule.getSrcGrpMpUUID());
        }

        return builder.build();
    }

    public DataMsg toPolicyConfigForManagerDFWRuleUpdateMsg(Rule rule) {
        return DataMsg.newBuilder()
                .setManagerDfwRuleMsg(toManagerDFWRuleUpdateMsg(rule))
                .build();
    }

    /**
     * Same shape as the manager rule, but with a fixed APPLICATION category and a parent policy
     * path. A null parent path becomes "" because generated protobuf setters throw
     * NullPointerException on null.
     */
    private PolicyDfwRuleUpdateMsg toPolicyDFWRuleUpdateMsg(Rule rule) {

        PolicyDfwRuleUpdateMsg.Builder builder = PolicyDfwRuleUpdateMsg.newBuilder()
                .setMethod(Method.METHOD_PUT)
                .setAction(toRuleAction(rule.getAction()))
                .addContextProfile(EMPTY_CONTEXT_PROFILE)
                .setCategory(Category.CATEGORY_APPLICATION)
                .addService(rule.getService().getServicePath())
                .setParentPolicyPath((rule.getParentPath() == null) ? "" : rule.getParentPath())
                .setObjectGeneralInfo((rule.getPath() == null) ?
                        getGeneralInfoMsg(rule.getMpUUID().toString(), String.valueOf(rule.getId())) :
                        getGeneralInfoMsg(rule.getMpUUID().toString(), String.valueOf(rule.getId()),
                                rule.getPath()));

        // Guarded for the same reason: adding a null element to a protobuf repeated field throws.
        if (rule.getAppliedToGroup() != null) {
            builder.addAppliedToGroup(rule.getAppliedToGroup());
        }

        // Destination and source groups follow the same path-before-UUID precedence as the manager
        // rule builder.
        if (CollectionUtils.isNotEmpty(rule.getDstGrpPaths())) {
            builder.addAllDstGroup(rule.getDstGrpPaths());
        } else if (CollectionUtils.isNotEmpty(rule.getDstGrpMpUUID())) {
            builder.addAllDstGroup(rule.getDstGrpMpUUID());
        }

        if (CollectionUtils.isNotEmpty(rule.getSrcGrpPaths())) {
            builder.addAllSrcGroup(rule.getSrcGrpPaths());
        } else if (CollectionUtils.isNotEmpty(rule.getSrcGrpMpUUID())) {
            builder.addAllSrcGroup(rule.getSrcGrpMpUUID());
        }
        return builder.build();
    }

    /**
     * Security policies always use the APPLICATION category and LOCAL scope; the applied-to group
     * is added without a null check.
     */
    private PolicyDfwPolicyUpdateMsg toPolicySecurityPolicyUpdateMsg(SecurityPolicy policy) {

        return PolicyDfwPolicyUpdateMsg.newBuilder()
                .setMethod(Method.METHOD_PUT)
                .setCategory(Category.CATEGORY_APPLICATION)
                .setScope(ScopeType.LOCAL)
                .setObjectGeneralInfo((policy.getPath() == null) ?
                        getGeneralInfoMsg(policy.getMpUUID().toString(), String.valueOf(policy.getId())) :
                        getGeneralInfoMsg(policy.getMpUUID().toString(), String.valueOf(policy.getId()),
                                policy.getPath()))
                .addAppliedToGroup(policy.getAppliedToGroup())
                .build();
    }

    /**
     * Services have no path fallback: the service's own policy path is passed straight into the
     * metadata.
     */
    private PolicyServiceUpdateMsg toPolicyServiceUpdateMsg(Service service) {

        return PolicyServiceUpdateMsg.newBuilder()
                .setMethod(Method.METHOD_PUT)
                .setObjectGeneralInfo(getGeneralInfoMsg(service.getMpUUID().toString(), String.valueOf(service.getId()),
                        service.getPolicyPath()))
                .build();
    }

    /**
     * Every entry is sent as an L4 port-set entry, and all of its ports are listed as destination
     * ports.
     */
    private PolicyServiceEntryUpdateMsg toPolicyServiceEntryUpdateMsg(ServiceEntry serviceEntry) {

        return PolicyServiceEntryUpdateMsg.newBuilder()
                .setMethod(Method.METHOD_PUT)
                .addAllDstPort(serviceEntry.getPorts())
                .setServiceEntryType(ServiceEntryType.SERVICE_ENTRY_TYPE_L4_PORT_SET_SERVICE_ENTRY)
                .setServiceProtocol(serviceEntry.getProtocol())
                .setObjectGeneralInfo(getGeneralInfoMsg(serviceEntry.getMpUUID().toString(),
                        String.valueOf(serviceEntry.getId()), serviceEntry.getPolicyPath()))
                .build();
    }

    public DataMsg toPolicyConfigForPolicyDFWRuleUpdateMsg(Rule rule) {
        return DataMsg.newBuilder()
                .setPolicyDfwRuleMsg(toPolicyDFWRuleUpdateMsg(rule))
                .build();
    }

    public DataMsg toPolicyConfigForSecurityPolicyUpdateMsg(SecurityPolicy policy) {
        return DataMsg.newBuilder()
                .setPolicySecurityRulePolicyMsg(toPolicySecurityPolicyUpdateMsg(policy))
                .build();
    }

    public DataMsg toPolicyConfigForServiceUpdateMsg(Service service) {
        return DataMsg.newBuilder()
                .setPolicyServiceMsg(toPolicyServiceUpdateMsg(service))
                .build();
    }

    public DataMsg toPolicyConfigForServiceEntryUpdateMsg(ServiceEntry serviceEntry) {
        return DataMsg.newBuilder()
                .setPolicyServiceEntryMsg(toPolicyServiceEntryUpdateMsg(serviceEntry))
                .build();
    }

    public int getHostAddress(String address) {
        try {
            InetAddress addr = InetAddress.getByName(address);
            return ByteBuffer.wrap(addr.getAddress()).getInt();
        } catch (UnknownHostException ex) {
            return 0;
        }
    }

    /**
     * Builds the record seen from the source vNIC, using the src* counters, rule and VIF with
     * direction VNIC_AS_SOURCE. Enum fields convert by name through valueOf, so a Flow enum name
     * missing from the proto enum throws IllegalArgumentException. The destination mask uses
     * forNumber, which returns null for an unknown number, and setting null throws. Allow and drop
     * counts are narrowed from long to int, so values above 2^31-1 wrap.
     */
    private FlowRecordMsg toFlowRecordMsgSrc(Flow rec) {
        FlowRecordMsg.Builder srcMsgBuilder = FlowRecordMsg.newBuilder()
                .setRecType(FlowRecordMsg.RecordType.valueOf(rec.getSrcRecType().name()))
                .setVmUuid(rec.getSrcComputeUUID())
                .setVnicIndex(rec.getSrcVnicIndex())
                .setSourceIpAddress(IpAddressMsg.newBuilder().setIpv4(getHostAddress(rec.getSrcIp())).build())
                .setOriginalSrcIpAddress(IpAddressMsg.newBuilder().setIpv4(getHostAddress(rec.getOriginalSrcIp())).build())
                .setDestIpAddress(IpAddressMsg.newBuilder().setIpv4(getHostAddress(rec.getDstIp())).build())
                .setSourcePort(rec.getSrcPort())
                .setDestPort(rec.getDstPort())
                .setVifUuid(rec.getSrcVifId())
                .setStartTime(rec.getStartTime())
                .setEndTime(rec.getEndTime())
                .setProtocol(FlowRecordMsg.ProtocolType.valueOf(rec.getProtocol().name()))
                .setAf(FlowRecordMsg.AddressFamily.AF_V4)
                .setRuleId(rec.getSrcRuleId())
                .setDefaultRuleHit(FlowRecordMsg.DefaultRuleType.valueOf(rec.getSrcRuleType().name()))
                .setInPackets(rec.getSrcRxPackets())
                .setOutPackets(rec.getSrcTxPackets())
                .setAllowCount((int)rec.getSrcAllowCount())
                .setDropCount((int)rec.getSrcDropCount())
                .setDestIpType(FlowRecordMsg.IpType.valueOf(rec.getDestIpType().name()))
                .setInBytes(rec.getSrcRxBytes())
                .setOutBytes(rec.getSrcTxBytes())
                .setDirection(FlowRecordMsg.SessionDirection.SESSION_DIRECTION_VNIC_AS_SOURCE)
                .setDestIpMask(FlowRecordMsg.IpMaskType.forNumber(rec.getDstIpMask().getIpMask()));

        // Adds one DnsMsg per DNS record, in list order; a null list is treated as empty.
        CollectionUtils.emptyIfNull(rec.getDnsRecords()).stream().forEach(r ->
                srcMsgBuilder.addDnsMsg(DnsMsg.newBuilder()
                .setFqdn(r.getFqdn())
                .setRrType(r.getRecType())
                .setRCode(r.getErrorCode())
                .setTxnId(r.getTxId()).build())
        );

        // Original source ports are added only when present, so the repeated field stays empty
        // otherwise.
        if(CollectionUtils.isNotEmpty(rec.getOriginalSrcPorts())) {
            srcMsgBuilder.addAllOriginalSourcePort(rec.getOriginalSrcPorts());
        }

        // The L7 flag is set to 1 only on a hit; otherwise the field keeps its protobuf default.
        if(rec.isSrcL7RuleHit()){
            srcMsgBuilder.setL7RuleHit(1);
        }
        if (rec.getSrcRecType().equals(Flow.RecordType.RECORD_TYPE_ACTIVE)) {
            srcMsgBuilder.setSourcePort(rec.getSrcPort());
        }
        // Both anomaly stats are always added, even when their counts are zero, so every source
        // record carries exactly two anomaly entries.
        srcMsgBuilder.addAnomalyStat(AnomalyStatMsg.newBuilder()
                .setType(AnomalyType.ANOMALY_TYPE_TCP_INCOMPLETE_3WH)
                .setCount(rec.getSrcIncomplete3WHandshake())
                .build());
        srcMsgBuilder.addAnomalyStat(AnomalyStatMsg.newBuilder().setType(AnomalyType.ANOMALY_TYPE_APP_PORT_MISMATCHED).setCount((int)rec.getSrcAppPortMismatched()).build());

        // App ids are deduplicated through a HashSet before being sent, so [5, 5, 7] is sent as 5
        // and 7, in hash-set iteration order rather than list order.
        if (CollectionUtils.isNotEmpty(rec.getAppId())) {
                Set<Integer> appIds = new HashSet<>(rec.getAppId());
                srcMsgBuilder.addAttribute(AttributeMsg.newBuilder()
                        .setType(AttributeType.ATTRIBUTE_TYPE_APP_ID)
                        .addAllEnumValue(appIds)
                        .build());
        
        }

        // Each FQDN is logged at debug level, then all of them are sent in one FQDN attribute,
        // duplicates included.
        List<String> fqdn = rec.getFqdn();
        if (CollectionUtils.isNotEmpty(fqdn)) {
            for (String s: fqdn) {
                log.debug("Fqdn value -----> {}", s);
            }
            srcMsgBuilder.addAttribute(AttributeMsg.newBuilder()
                    .setType(AttributeType.ATTRIBUTE_TYPE_FQDN)
                    .addAllStringValue(fqdn)
                    .build());
        }
        return srcMsgBuilder.build();
    }

    /**
     * Builds the record seen from the destination vNIC, using the dst* counters, rule and VIF with
     * direction VNIC_AS_DESTINATION. Addresses and ports stay the same as in the source record. A
     * missing ALG flow type or ALG type is written back onto the caller's Flow as CONTROL or FTP
     * before building, because valueOf on a null name would throw.
     */
    private FlowRecordMsg toFlowRecordMsgDst(Flow rec) {
        if(rec.getAlgFlowType()==null) {
            rec.setAlgFlowType(Flow.AlgFlowType.ALG_FLOW_CONTROL);
        }
        if(rec.getAlgType()==null) {
            rec.setAlgType(Flow.AlgType.ALG_FTP);
        }
        // Unlike the source record, this one sets the source IP mask, taken from getSrcIpMask, and
        // the two ALG fields.
        FlowRecordMsg.Builder dstMsgBuilder = FlowRecordMsg.newBuilder()
                .setRecType(FlowRecordMsg.RecordType.valueOf(rec.getDstRecType().name()))
                .setVmUuid(rec.getDstComputeUUID())
                .setVnicIndex(rec.getDstVnicIndex())
                .setSourceIpAddress(IpAddressMsg.newBuilder().setIpv4(getHostAddress(rec.getSrcIp())).build())
                .setOriginalSrcIpAddress(IpAddressMsg.newBuilder().setIpv4(getHostAddress(rec.getOriginalSrcIp())).build())
                .setDestIpAddress(IpAddressMsg.newBuilder().setIpv4(getHostAddress(rec.getDstIp())).build())
                .setSourcePort(rec.getSrcPort())
                .setDestPort(rec.getDstPort())
                .setVifUuid(rec.getDstVifId())
                .setStartTime(rec.getStartTime())
                .setEndTime(rec.getEndTime())
                .setProtocol(FlowRecordMsg.ProtocolType.valueOf(rec.getProtocol().name()))
                .setAf(FlowRecordMsg.AddressFamily.AF_V4)
                .setRuleId(rec.getDstRuleId())
                .setDefaultRuleHit(FlowRecordMsg.DefaultRuleType.valueOf(rec.getDstRuleType().name()))
                .setInPackets(rec.getDstRxPackets())
                .setOutPackets(rec.getDstTxPackets())
                .setAllowCount((int) rec.getDstAllowCount())
                .setDropCount((int) rec.getDstDropCount())
                .setDestIpType(FlowRecordMsg.IpType.valueOf(rec.getDestIpType().name()))
                .setInBytes(rec.getDstRxBytes())
                .setOutBytes(rec.getDstTxBytes())
                .setDirection(FlowRecordMsg.SessionDirection.SESSION_DIRECTION_VNIC_AS_DESTINATION)
                .setAlgFlowType(FlowRecordMsg.AlgFlowType.valueOf(rec.getAlgFlowType().name()))
                .setAlgType(FlowRecordMsg.AlgType.valueOf(rec.getAlgType().name()))
                .setSourceIpMask(FlowRecordMsg.IpMaskType.forNumber(rec.getSrcIpMask().getIpMask()));

        CollectionUtils.emptyIfNull(rec.getDnsRecords()).stream().forEach(r ->
                dstMsgBuilder.addDnsMsg(DnsMsg.newBuilder()
                        .setFqdn(r.getFqdn())
                        .setRrType(r.getRecType())
                        .setRCode(r.getErrorCode())
                        .setTxnId(r.getTxId()).build())
        );
        // Keyed on the destination record type, unlike the matching check in toFlowRecordMsgSrc.
        if (rec.getDstRecType().equals(Flow.RecordType.RECORD_TYPE_ACTIVE)) {
            dstMsgBuilder.setSourcePort(rec.getSrcPort());
        }
        // As on the source side, both anomaly stats are always present, using the destination
        // counters.
        dstMsgBuilder.addAnomalyStat(AnomalyStatMsg.newBuilder()
                .setType(AnomalyType.ANOMALY_TYPE_TCP_INCOMPLETE_3WH)
                .setCount(rec.getDstIncomplete3WHandshake())
                .build());
        dstMsgBuilder.addAnomalyStat(AnomalyStatMsg.newBuilder().setType(AnomalyType.ANOMALY_TYPE_APP_PORT_MISMATCHED).setCount((int)rec.getDstAppPortMismatched()).build());
        if(rec.isDstL7RuleHit()){
            dstMsgBuilder.setL7RuleHit(1);
        }

        // The null-and-size check works the same way as CollectionUtils.isNotEmpty, so app ids are
        // deduplicated under the same rule as on the source side.
        if (rec.getAppId()!=null&& rec.getAppId().size()>0) {
            Set<Integer> appIds = new HashSet<>(rec.getAppId());
            dstMsgBuilder.addAttribute(AttributeMsg.newBuilder()
                    .setType(AttributeType.ATTRIBUTE_TYPE_APP_ID)
                    .addAllEnumValue(appIds)
                    .build());
        }

        // FQDNs go into one attribute, as on the source side, but without the debug logging.
        List<String> fqdn = rec.getFqdn();
        if (CollectionUtils.isNotEmpty(fqdn)) {
            dstMsgBuilder.addAttribute(AttributeMsg.newBuilder()
                    .setType(AttributeType.ATTRIBUTE_TYPE_FQDN)
                    .addAllStringValue(fqdn)
                    .build());
        }
        return dstMsgBuilder.build();
    }

    /**
     * Source records are built for flows whose source mask number is not 1. Destination records
     * are built for flows whose source record type is not DROP and whose destination mask number
     * is not 1. ListUtils.union concatenates the two lists: all source records come first, then
     * all destination records. For example, three flows with one source DROP and no mask equal to
     * 1 yield 3 + 2 = 5 records. The source stream is collected before the destination stream
     * starts, so the ALG defaults are written only after every source record exists.
     */
    public FlowRecordPaceMsg toFlowRecordPaceMsg(final Collection<Flow> flows) {

        List<FlowRecordMsg> records = ListUtils.union(flows.stream().filter(f->f.getSrcIpMask().getIpMask()!=1).map(f -> toFlowRecordMsgSrc(f)).collect(Collectors.toList()),
                flows.stream().filter(f -> !f.getSrcRecType().equals(Flow.RecordType.RECORD_TYPE_DROP)).filter(f->f.getDstIpMask().getIpMask()!=1)
                .map(f -> toFlowRecordMsgDst(f)).collect(Collectors.toList()));

        return FlowRecordPaceMsg.newBuilder()
                .addAllRecord(records)
                .build();
    }
}
