package com.quabelor.installer;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * Performs validation for Node package.
 */
public class NodeSetupValidator implements DataValidator
{
    public static final String NODE_FINDER_QUERY = "select count(*) from nodes where name = ? and DELETED_ID = -1 ";
    
    private String errorMessageId;
    private String warningMessageId;
    
    @Override
    public Status validateData(AutomatedInstallData data) 
    {
        Status stat = Status.OK;        
        // The assignment and the test happen together; a port WARNING is passed through unchanged
        // and not turned into an error.
        if ((stat = validateNodeName(data)).equals(DataValidator.Status.OK))
        {
            stat = validateNodePort(data);
        }
        return stat;
    }

    /**
     * Validate if node name parameter is valid.
     * @param data - installer data holding the node name
     * @return - OK - if node name is unique
     *           ERROR - in another case
     */
    private Status validateNodeName(AutomatedInstallData data)
    {
        String nodeName = data.getVariable(VariableNames.NODE_NAME);
        // Name checks apply only to a new node; with any other value the name is accepted as is.
        if (data.getVariable(VariableNames.NEW_NODE).equals("true"))
        {
            if (nodeName == null || nodeName.isEmpty())
            {
                errorMessageId = "validation.node.nameEmpty";
                return DataValidator.Status.ERROR;
            }
            
            // The connection is opened only after the empty-name check, so a blank name never
            // reaches the database.
            Connection conn = null;
            try 
            {
                conn = getConnection(data);
                if (existsNode(conn, nodeName))
                {
                    errorMessageId = "validation.node.exists";
                    return DataValidator.Status.ERROR;
                }
            }
            catch (SQLException e) {
                // A database failure does not block the node name.
            }
            finally
            {
                // Close failures are ignored so that they cannot replace the result already
                // chosen.
                try {
                    if (conn != null) { conn.close(); }
                } 
                catch (SQLException e) { }
            }            
        }
        return DataValidator.Status.OK;
    }
    
    /**
     * Copies the PortValidator message id that matches the status, so the getters report the id
     * for the last failing check.
     */
    private Status validateNodePort(AutomatedInstallData data)
    {
        PortValidator validator = new PortValidator();
        Status stat = validator.validateData(data.getVariable(VariableNames.NODE_PORT));
            
        if (stat.equals(DataValidator.Status.ERROR))
        {
            errorMessageId = validator.getErrorMessageId();
        }
        if (stat.equals(DataValidator.Status.WARNING))
        {
            warningMessageId = validator.getWarningMessageId();
        }
        return stat;
    }

    /**
     * Obtains connection with database.
     * @return Instance of Connection
     * @throws SQLException 
     */
    protected Connection getConnection(AutomatedInstallData data) throws SQLException {
        return DriverManager.getConnection(data.getVariable(VariableNames.DB_URL)
                                          ,data.getVariable(VariableNames.DB_QUABELOR_USER)
                                          ,data.getVariable(VariableNames.DB_QUABELOR_PASSWORD));
    }
    
    /**
     * Check if a node with parameter nodeName already exists in database.
     * @param conn connection with database
     * @param nodeName – node name to validate.
     * @return true – if a node with nodeName exists
     *         otherwise false
     * @throws SQLException 
     */
    private boolean existsNode(Connection conn, String nodeName) throws SQLException
    {
        int count;
        PreparedStatement st = conn.prepareStatement(NODE_FINDER_QUERY);
        try
        {
            st.setString(1, nodeName);
            ResultSet rs = st.executeQuery();
            // count(*) always returns one row, so the result of next() is not checked.
            rs.next();
            count = rs.getInt(1);
        }
        finally
        {
            st.close();
        }        
        return count > 0;
    }

    @Override
    public String getErrorMessageId() {
        return this.errorMessageId;
    }

    @Override
    public String getWarningMessageId() {
        return this.warningMessageId;
    }

    @Override
    public boolean getDefaultAnswer() {
        return false;
    }
}
