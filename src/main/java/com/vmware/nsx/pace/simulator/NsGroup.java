package com.vmware.nsx.pace.simulator;

import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * A simulated group; its compute ids are the members that postGroupMembershipConfig reports.
 */
@Data
public class NsGroup {

    private String id;
    private String path;
    private UUID mpUUID;
    private List<String> computeIds;
}
