package com.vmware.nsx.pace.simulator;

/**
 * The action of a simulated firewall rule.
 */
public enum Action {
    allow,
    block
}
