/*
 * Implements SimulatorData by turning each simulator object into a Kafka message with
 * KafkaAssembler and passing it to PaceKafkaClient. Every configuration method builds a DataMsg
 * that goes to the configuration topic. postFlowData builds a single flow record message from the
 * whole collection and sends it to the flow topic. The class holds only its two injected
 * collaborators and has no mutable state of its own, and nothing here enforces an order between
 * calls.
 */
package com.vmware.nsx.pace.simulator.impl;

import com.vmware.nsx.pace.simulator.Flow;
import com.vmware.nsx.pace.simulator.GsonUtil;
import com.vmware.nsx.pace.simulator.KafkaAssembler;
import com.vmware.nsx.pace.simulator.NsGroup;
import com.vmware.nsx.pace.simulator.PhysicalServer;
import com.vmware.nsx.pace.simulator.Rule;
import com.vmware.nsx.pace.simulator.SecurityPolicy;
import com.vmware.nsx.pace.simulator.Service;
import com.vmware.nsx.pace.simulator.ServiceEntry;
import com.vmware.nsx.pace.simulator.SimulatorData;
import com.vmware.nsx.pace.simulator.VirtualMachine;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SimulatorDataImpl implements SimulatorData {

   private static final Logger log = LoggerFactory.getLogger(SimulatorDataImpl.class);

   @Autowired
   private PaceKafkaClient paceKafkaClient;

   @Autowired
   private KafkaAssembler kafkaAssembler;

   @Override
   public void postVMConfig(VirtualMachine vm) {
      // Logs the input object as JSON rather than the assembled message, so the log shows what the
      // caller passed in.
      log.debug("Posting Virtual Machine to messaging queue : {}", GsonUtil.toJson(vm));
      paceKafkaClient.sendPolicyConfigMessage(kafkaAssembler.toPolicyConfigMsgForVmUpdate(vm));
   }

   @Override
   public void postPhysicalServerConfig(PhysicalServer physicalServer) {
      log.debug("Posting Physical server to messaging queue: {}", GsonUtil.toJson(physicalServer));
      paceKafkaClient.sendPolicyConfigMessage(
               kafkaAssembler.toPolicyConfigMsgForPhysicalServerUpdate(physicalServer));
   }

   @Override
   public void postGroupConfig(NsGroup nsGroup) {
      log.debug("Posting Group to messaging queue : {}", GsonUtil.toJson(nsGroup));
      paceKafkaClient.sendPolicyConfigMessage(kafkaAssembler.toPolicyConfigMsgForGroupUpdate(nsGroup));
   }

   @Override
   public void postGroupMembershipConfig(NsGroup nsGroup) {
      // Unlike postGroupConfig, this does not write the group itself to the log.
      log.debug("Posting Group Membership to messaging queue");
      paceKafkaClient.sendPolicyConfigMessage(
               kafkaAssembler.toPolicyConfigMsgForGroupMembershipUpdate(nsGroup));
   }

   @Override
   public void postManagerDFWRuleConfig(Rule rule) {
      log.debug("Posting managerDfwRuleConfig to messaging queue : {} ", GsonUtil.toJson(rule));
      // Manager and policy rules share the Rule type; which assembler method is called decides the
      // message form.
      paceKafkaClient.sendPolicyConfigMessage(kafkaAssembler.toPolicyConfigForManagerDFWRuleUpdateMsg(rule));
   }

   @Override
   public void postPolicyDFWRuleConfig(Rule rule) {
      log.debug("Posting policyDfwRuleConfig to messaging queue");
      paceKafkaClient.sendPolicyConfigMessage(kafkaAssembler.toPolicyConfigForPolicyDFWRuleUpdateMsg(rule));
   }

   @Override
   public void postFlowData(Collection<Flow> flows) {
      // A null collection throws here before anything is sent.
      flows.stream().forEach(f -> log.debug("Sending flow {}", f.getShortDetails()));
      // All flows become one FlowRecordPaceMsg, so each call sends a single Kafka record. An empty
      // collection logs nothing but still reaches the assembler and the send.
      paceKafkaClient.sendFlowRecordPaceMsg(kafkaAssembler.toFlowRecordPaceMsg(flows));
   }

   @Override
   public void postManagerSecurityPolicyConfig(SecurityPolicy securityPolicy) {
      // Security policies, services and service entries are not logged and go straight to the
      // configuration topic.
      paceKafkaClient.sendPolicyConfigMessage(
               kafkaAssembler.toPolicyConfigForSecurityPolicyUpdateMsg(securityPolicy));
   }

   @Override
   public void postPolicyService(Service service) {
      paceKafkaClient
               .sendPolicyConfigMessage(kafkaAssembler.toPolicyConfigForServiceUpdateMsg(service));
   }

   @Override
   public void postPolicyServiceEntry(ServiceEntry serviceEntry) {
      paceKafkaClient.sendPolicyConfigMessage(
               kafkaAssembler.toPolicyConfigForServiceEntryUpdateMsg(serviceEntry));
   }

}
