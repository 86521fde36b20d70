/*
 * Applies the choice held in reuse_node. "New" sets node_id to 0 and new_node to "true". Any other
 * value copies the name, type, display type and id of each available_nodes entry with that exact
 * name, then sets new_node to "false". The method always returns OK.
 */
package com.quabelor.installer;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;
import com.quabelor.installer.util.NodeLight;

import java.util.List;

public class NodeConfigValidator implements DataValidator {
    private String errorMessageId;
    private String warningMessageId;

    @Override
    public Status validateData(AutomatedInstallData installData) {

        final List<NodeLight> nodes = (List<NodeLight>) installData.getAttribute("available_nodes");
        String newNode = "true";

        if (installData.getVariable("reuse_node").equals("New")) {
            installData.setVariable("node_id", "0");
            newNode = "true";
        } else {
            // If no node matches, no node variables are written but new_node still becomes
            // "false". If several nodes match, the last one's values remain.
            for (NodeLight node : nodes) {
                if (node.getName().equals(installData.getVariable("reuse_node"))) {
                    installData.setVariable("node_name", node.getName());
                    installData.setVariable("node_type", node.getType());
                    // Any type other than APPLICATION_SERVER is shown as "Notification Server".
                    installData.setVariable("node_type_name", node.getType().equals("APPLICATION_SERVER") ? "Application Server" : "Notification Server");
                    installData.setVariable("node_id", node.getId().toString());
                }
            }

            newNode = "false";
        }
        installData.setVariable("new_node", newNode);

        return Status.OK;
    }

    public String getErrorMessageId() {
        return errorMessageId;
    }

    public String getWarningMessageId() {
        return warningMessageId;
    }

    public boolean getDefaultAnswer() {
        return false;
    }
}
