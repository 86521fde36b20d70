package com.quabelor.installer;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

/*
 * Performs validation for Web Server package.
 */
public class WebSetupValidator implements DataValidator
{
	private String errorMessageId;
	private String warningMessageId;
	
	/**
	 * Only the web server port is checked; there is no name check as there is for a node.
	 */
	@Override
	public Status validateData(AutomatedInstallData data) 
	{
		return validateWebServerPort(data);
	}

	/**
	 * A null port gives OK, and a busy port gives a WARNING with its message id.
	 */
	private Status validateWebServerPort(AutomatedInstallData data)
	{
		PortValidator validator = new PortValidator();
		Status stat = validator.validateData(data.getVariable(VariableNames.WEBSERVER_PORT));
			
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
	
	@Override
	public String getErrorMessageId() {
		return errorMessageId;
	}

	@Override
	public String getWarningMessageId() {
		return warningMessageId;
	}

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}
}
