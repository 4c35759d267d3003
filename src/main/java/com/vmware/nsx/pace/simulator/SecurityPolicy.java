package com.vmware.nsx.pace.simulator;

import java.util.UUID;

import lombok.Data;

/**
 * A simulated security policy, the parent of policy rules.
 */
@Data
public class SecurityPolicy {

    private String id;
    private String path;
    private UUID mpUUID;
    private String appliedToGroup;
}
