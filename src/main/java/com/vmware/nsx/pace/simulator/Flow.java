/*
 * Holds one simulated flow between two vNICs as plain data, with source-side and destination-side
 * fields in pairs. KafkaAssembler.toFlowRecordPaceMsg turns each flow into a source record and a
 * destination record, and either of them can be left out of the batch. Lombok's @Data generates
 * getters, setters, equals, hashCode and toString for the flow and for DnsRecord. Fields stay null
 * or zero until set.
 */
package com.vmware.nsx.pace.simulator;

import java.util.List;

import lombok.Data;

/**
 * A simulated flow between two vNICs. Each side has its own record type, counters and rule; the
 * enums share their constant names with the FlowRecordMsg enums that KafkaAssembler copies them
 * to.
 */
@Data
public class Flow {

    /**
     * The assembler test expects a RECORD_TYPE_DROP source to remove the destination record from
     * the batch, while the source record is still sent.
     */
    public enum RecordType { RECORD_TYPE_ACTIVE, RECORD_TYPE_DROP }

    public enum ProtocolType { PROTOCOL_TCP, PROTOCOL_UDP }

    public enum DefaultRuleType { DEFAULT_RULE_NONE, DEFAULT_RULE_ALLOW, DEFAULT_RULE_DROP }

    public enum IpType { IP_TYPE_UNICAST, IP_TYPE_BROADCAST, IP_TYPE_MULTICAST }

    public enum AlgFlowType { ALG_FLOW_CONTROL }

    public enum AlgType { ALG_FTP }

    /**
     * Whether an address is masked; getIpMask() is the FlowRecordMsg.IpMaskType number.
     */
    public enum IpMaskType {
        IP_MASK_NONE(0),
        IP_MASK_MASKED(1);

        private final int ipMask;

        IpMaskType(int ipMask) {
            this.ipMask = ipMask;
        }

        public int getIpMask() {
            return ipMask;
        }
    }

    @Data
    public static class DnsRecord {
        private String fqdn;
        private int recType;
        private int errorCode;
        private int txId;
    }

    private RecordType srcRecType;
    private RecordType dstRecType;
    private String srcComputeUUID;
    private String dstComputeUUID;
    private int srcVnicIndex;
    private int dstVnicIndex;
    private String srcVifId;
    private String dstVifId;
    private String srcIp;
    private String originalSrcIp;
    private String dstIp;
    private int srcPort;
    private int dstPort;
    private List<Integer> originalSrcPorts;
    private long startTime;
    private long endTime;
    private ProtocolType protocol;
    private long srcRuleId;
    private long dstRuleId;
    private DefaultRuleType srcRuleType;
    private DefaultRuleType dstRuleType;
    private IpType destIpType;
    /**
     * Setting a side to IP_MASK_MASKED is expected to leave that side's record out of the batch.
     */
    private IpMaskType srcIpMask;
    private IpMaskType dstIpMask;
    private long srcRxPackets;
    private long srcTxPackets;
    private long dstRxPackets;
    private long dstTxPackets;
    private long srcRxBytes;
    private long srcTxBytes;
    private long dstRxBytes;
    private long dstTxBytes;
    private long srcAllowCount;
    private long srcDropCount;
    private long dstAllowCount;
    private long dstDropCount;
    private boolean srcL7RuleHit;
    private boolean dstL7RuleHit;
    private int srcIncomplete3WHandshake;
    private int dstIncomplete3WHandshake;
    private long srcAppPortMismatched;
    private long dstAppPortMismatched;
    private List<DnsRecord> dnsRecords;
    /**
     * Repeated ids are expected once in each record's first attribute, so List.of(7, 7, 7) arrives
     * as [7].
     */
    private List<Integer> appId;
    private List<String> fqdn;
    /**
     * When these are left null, toFlowRecordPaceMsg sets them to ALG_FLOW_CONTROL and ALG_FTP on
     * this Flow itself, so building records changes the input flow.
     */
    private AlgFlowType algFlowType;
    private AlgType algType;

    /**
     * One line for the log, such as "PROTOCOL_TCP 10.0.0.1:40000 -> 10.0.0.2:80".
     */
    public String getShortDetails() {
        // A null protocol or address prints as "null". Ports are ints, so an unset port prints as
        // 0.
        return String.format("%s %s:%d -> %s:%d", protocol, srcIp, srcPort, dstIp, dstPort);
    }
}
