/*
 * Publishes already-built messages to Kafka through two Spring-injected templates, one per message
 * type. Configuration messages go to the topic named by KafkaConfig's NSX config setting, and flow
 * records go to its raw flow topic. Topic names are read from KafkaConfig on every send.
 */
package com.vmware.nsx.pace.simulator.impl;

import com.vmware.nsx.pace.simulator.GsonUtil;
import com.vmware.nsx.pace.simulator.KafkaConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

import vmware.nsx.napp.intelligence.IntelligenceData.DataMsg;
import vmware.nsx.pace.PaceFlows.FlowRecordPaceMsg;

@Component
public class PaceKafkaClient {

   private static final Logger log = LoggerFactory.getLogger(PaceKafkaClient.class);

   @Autowired
   private KafkaConfig kafkaConfig;

   @Autowired
   private KafkaTemplate<String, DataMsg> policyConfigTemplate;

   @Autowired
   private KafkaTemplate<String, FlowRecordPaceMsg> flowRecordKafkaTemplate;

   public void sendPolicyConfigMessage(DataMsg msg) {
      log.debug("Send policy config message : {}", GsonUtil.toJson(msg));
      // KafkaTemplate.send is asynchronous and its returned future is dropped, so this returns
      // before the broker acknowledges the record.
      policyConfigTemplate.send(kafkaConfig.getKafkaNsxConfigTopicName(), msg);
   }

   public void sendFlowRecordPaceMsg(FlowRecordPaceMsg msg) {
      // Unlike configuration messages, flow records are sent without a debug log.
      flowRecordKafkaTemplate.send(kafkaConfig.getRawFlowTopicName(), msg);
   }

}
