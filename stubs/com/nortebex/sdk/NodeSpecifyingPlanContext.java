// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

import java.util.ArrayList;
import java.util.List;

/** The cluster's nodes, and the nodes that the plan chose to run on. */
public class NodeSpecifyingPlanContext extends PlanContext {
    private final ArrayList<String> clusterNodes;
    private List<String> targetNodes;

    public NodeSpecifyingPlanContext(List<String> clusterNodes) {
        this.clusterNodes = new ArrayList<String>(clusterNodes);
        this.targetNodes = this.clusterNodes;
    }

    public ArrayList<String> getClusterNodes() {
        return clusterNodes;
    }

    public List<String> getTargetNodes() {
        return targetNodes;
    }

    public void setTargetNodes(List<String> targetNodes) {
        this.targetNodes = targetNodes;
    }
}
