package com.quabelor.installer;

import com.izforge.izpack.installer.DataValidator;
import com.izforge.izpack.installer.DataValidator.Status;

import java.io.IOException;
import java.net.ServerSocket;

/*
 * Class performs validation for port parameter.
 */
public class PortValidator
{
	private String errorId;
	private String warningId;
	
	/**
	 * A null port is accepted as OK and nothing is checked; the availability test runs only after
	 * the range check passes.
	 */
	public Status validateData(String portNumber)
	{
		Status stat = DataValidator.Status.OK;
		if (portNumber != null)
		{
			if ((stat = validatePortRange(portNumber)).equals(DataValidator.Status.OK))
			{
				stat = validatePortAvailable(Integer.valueOf(portNumber));
			}
		}
		return stat;
	}
	
	private Status validatePortRange(String fieldValue)
	{
		if (fieldValue == null || fieldValue.isEmpty())
		{
			this.errorId = "validation.invalidPort";
			return DataValidator.Status.ERROR;
		}
		try
		{
			int port = Integer.parseInt(fieldValue);
			// Accepts 1 through 65535; an empty string or a non-number falls through to
			// invalidPort.
			if (port > 0 && port < 65536) return DataValidator.Status.OK; 
		}
		catch (NumberFormatException e) {}

		this.errorId = "validation.invalidPort";
		return DataValidator.Status.ERROR;
	}

	/**
	 * Checks whether a server socket can be opened on the port
	 * @param port Port number
	 * @return OK - if port is available 
	 * WARNING - if port is busy or exception has been hit
	 */
	@SuppressWarnings("resource")
	private Status validatePortAvailable(int port)
	{
		ServerSocket srv;
		try {
			// Binding and closing at once tests whether the port is free at this moment; it does
			// not reserve it.
			srv = new ServerSocket(port);
			srv.close();
		} catch (IOException e) {
			this.warningId = "validation.portBusy";
			return DataValidator.Status.WARNING;
		}
		return DataValidator.Status.OK;
	}
	
	public String getErrorMessageId() {
		return errorId;
	}

	public String getWarningMessageId() {
		return warningId;
	}
}
