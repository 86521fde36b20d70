/*
 * Builds a colon-separated string that starts with "New" and continues with the name of each node
 * stored in the available_nodes attribute.
 */
package com.quabelor.installer;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.panels.ProcessingClient;
import com.izforge.izpack.panels.Processor;
import com.quabelor.installer.util.NodeLight;

import java.util.List;

/**
 * Checks the list of available nodes
 */
public class CheckAvailableNodesProcessor implements Processor {
    /**
     * Implements how the processing logic works. {@inheritdoc}.
     *
     * @param handler
     *            {@inheritdoc}
     */
    @Override
    public String process(ProcessingClient handler) {
        StringBuilder buf = new StringBuilder("New");
        List<NodeLight> availableNodes = (List<NodeLight>) AutomatedInstallData.getInstance().getAttribute("available_nodes");
        // The builder starts as "New", so its length is never zero and every name is preceded by a
        // colon. For example, nodes A and B give "New:A:B", and an empty list gives just "New".
        for (NodeLight node : availableNodes) {
            if (buf.length() > 0) {
                buf.append(":");
            }
            buf.append(node.getName());
        }


        return buf.toString();
    }
}
