package com.vmware.nsx.pace.simulator;

import java.util.UUID;

import lombok.Data;

/**
 * A simulated service; rules name it by its service path.
 */
@Data
public class Service {

    private String id;
    private UUID mpUUID;
    private String policyPath;
    private String servicePath;
}
