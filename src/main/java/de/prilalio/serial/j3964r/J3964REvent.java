/*
 * Carries either a sent or received packet, with NO_ERROR as its code, or, through the int
 * constructor, an error code with the bytes left null.
 */
package de.prilalio.serial.j3964r;

import java.util.EventObject;

public class J3964REvent extends EventObject {
	private Byte[] myBytes;
	private int myErrorNo;

	/**
	 * Zero means success; every failure code below is negative.
	 */
	public static final int NO_ERROR = 0;
	public static final int AFTER_STX_NO_DLE = -1;
	public static final int AFTER_STX_NO_DLE_WITHIN_QVZ = -2;
	public static final int CANCEL_AFTER_SIX_TRIES = -3;
	public static final int CANCEL_AFTER_TREE_TRIES = -4;

	public J3964REvent(Object source, Byte[] byteObjects) {
		super(source);
		myErrorNo = NO_ERROR;
		this.myBytes = byteObjects;
	}

	public J3964REvent(Object source, int errorNo) {
		super(source);
		myErrorNo = errorNo;
		myBytes = null;
	}

	public Byte[] getBytes() {
		return myBytes;
	}

	public int getErrorNo() {
		return myErrorNo;
	}

}
