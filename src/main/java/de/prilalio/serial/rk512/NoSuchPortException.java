/*
 * Unchecked exception naming a missing port; toString appends that port name to the default
 * exception text.
 */
package de.prilalio.serial.rk512;

public class NoSuchPortException extends RuntimeException {
	private String myPortName;

	public NoSuchPortException(String portName) {
		super();
		myPortName = portName;
	}

	public String toString() {
		return super.toString() + " Port:" + myPortName;
	}

	public String getPortName()
	{
		return myPortName;
	}

}
