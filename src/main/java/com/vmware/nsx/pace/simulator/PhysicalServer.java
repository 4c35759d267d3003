package com.vmware.nsx.pace.simulator;

import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * A simulated physical server, posted with SimulatorData.postPhysicalServerConfig.
 */
@Data
public class PhysicalServer {

    private String id;
    private String ipAddress;
    private List<String> ipDiscoveryIps;
    private String osType;
    private UUID mpUUID;
}
