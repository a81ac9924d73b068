package de.prilalio.serial.j3964r;

import java.util.EventListener;

/**
 * Receives whole packets from the 3964 receiver and packets the transmitter sends.
 */
public interface J3964RListener extends EventListener {
	/**
	 * Tritt auf, wenn der 3964-Receiver ein komplettes Paket empfangen hat.
	 * 
	 * @param e -
	 *            Empfangenes Paket (uebertragen in e.getBytes())
	 */
	public void dataReceived(J3964REvent e);

	/**
	 * Tritt auf, wenn der 3964-Transmitter ein Paket sendet
	 * 
	 * @param e -
	 *            Gesendetes Paket (Uebertragen in e.getBytes())
	 */
	public void dataSend(J3964REvent e);
}
