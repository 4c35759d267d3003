package com.vmware.nsx.pace.simulator;

import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * A simulated service entry: the destination ports and protocol of a service.
 */
@Data
public class ServiceEntry {

    private String id;
    private UUID mpUUID;
    private String policyPath;
    private List<String> ports;
    private String protocol;
}
