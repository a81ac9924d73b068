package de.prilalio.serial.j3964r;

import java.util.EventListener;

/**
 * Called when the 3964 receiver asks for an acknowledge of a received telegram.
 */
public interface J3964RNextInDataListener extends EventListener {
	/**
	 * Tritt auf, wenn der 3964-Receiver eine Bestaetigung fuer ein
	 * empfangenes Telegramm verlangt.
	 * 
	 * @param e -
	 *            Empfangenes Paket (uebertragen in e.getBytes())
	 */
	public void sendAcknowledge(J3964REvent e);
}
