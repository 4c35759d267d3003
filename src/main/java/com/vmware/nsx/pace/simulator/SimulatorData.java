/*
 * Declares how simulated VM, server, group, rule, security policy, service and flow data is
 * published; every method takes a single object except the flow method, which takes a batch.
 */
package com.vmware.nsx.pace.simulator;

import java.util.Collection;

public interface SimulatorData {

   public void postVMConfig(VirtualMachine vm);

   public void postPhysicalServerConfig(PhysicalServer server);

   public void postGroupConfig(NsGroup nsGroup);

   /**
    * Takes the same NsGroup type as postGroupConfig, so an implementation must pick the membership
    * form of the message.
    */
   public void postGroupMembershipConfig(NsGroup nsGroup);

   public void postManagerDFWRuleConfig(Rule rule);

   public void postPolicyDFWRuleConfig(Rule rule);

   public void postFlowData(Collection<Flow> flows);

   public void postManagerSecurityPolicyConfig(SecurityPolicy securityPolicy);

   public void postPolicyService(Service service);

   public void postPolicyServiceEntry(ServiceEntry serviceEntry);

}
