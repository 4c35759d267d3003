package com.vmware.nsx.pace.simulator;

import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * A simulated firewall rule, posted as a manager or a policy rule. Groups on each side are given
 * by policy path or by MP UUID.
 */
@Data
public class Rule {

    private long id;
    private Action action;
    private Service service;
    private String path;
    private String parentPath;
    private UUID mpUUID;
    private List<String> srcGrpPaths;
    private List<String> dstGrpPaths;
    private List<String> srcGrpMpUUID;
    private List<String> dstGrpMpUUID;
    private String appliedToGroup;
}
