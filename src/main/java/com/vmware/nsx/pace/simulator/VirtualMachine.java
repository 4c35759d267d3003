package com.vmware.nsx.pace.simulator;

import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * A simulated virtual machine, posted with SimulatorData.postVMConfig.
 */
@Data
public class VirtualMachine {

    private String vmName;
    private String ipAddress;
    private List<String> ipDiscoveryIps;
    private UUID mpUUID;
}
