/*
 * Unchecked exception for an occupied port; toString appends the stored port name and current
 * owner to the default exception text.
 */
package de.prilalio.serial.rk512;

public class PortInUseException extends RuntimeException {
	private String myPortName;
	private String myCurrentOwner;

	public PortInUseException(String portName, String currentOwner) {
		super();
		myPortName = portName;
		myCurrentOwner = currentOwner;
	}

	public String toString() {
		return super.toString() + " Port:" + myPortName + " is currently used by " + myCurrentOwner;
	}

	public String getPortName()
	{
		return myPortName;
	}

	public String getCurrentOwner()
	{
		return myCurrentOwner;
	}

}
