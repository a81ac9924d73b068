/*
 * Drives the J3964R procedure over the pty lines from SerialLines, either against the simulated
 * PLC, which answers each RK512 telegram with a reaction telegram, or with the test itself writing
 * and reading QUIET_PARTNER as the far end. Heard records each listener callback as a string in
 * one queue, so a test checks both what happened and in what order. Tests that change the static
 * QVZ or STXafterNAK set them back in finally, because every J3964R shares them.
 */
package de.prilalio.serial.j3964r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.prilalio.serial.SerialLines;

import gnu.io.SerialPort;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The 3964R procedure against the PLC stand-in, and against a test that plays the partner.
 */
public class J3964RTest {
	private static final String PLC = SerialLines.PLC;
	private static final String QUIET = SerialLines.QUIET;

	/** what the listeners heard, in order */
	static class Heard implements J3964RListener, J3964RNextInDataListener {
		final LinkedBlockingQueue heard = new LinkedBlockingQueue();
		public void dataReceived(J3964REvent e) { heard.add("received " + hex(e.getBytes())); }
		public void dataSend(J3964REvent e) { heard.add("send " + e.getErrorNo()); }
		public void sendAcknowledge(J3964REvent e) { heard.add("acknowledge " + e.getErrorNo() + " " + hex(e.getBytes())); }
		/**
		 * Returns null after ten seconds of silence, so a missing event fails the following
		 * assertEquals instead of blocking the test.
		 */
		Object next() throws InterruptedException { return heard.poll(10, TimeUnit.SECONDS); }
	}

	/**
	 * Accepts null: an event without bytes yields an empty string, which is why a failed
	 * acknowledgement reads "acknowledge -2 " with a trailing space.
	 */
	static String hex(Byte[] bytes) {
		String text = "";
		for (int i = 0; bytes != null && i < bytes.length; i++) text += J3964R.byte2Hex(bytes[i].byteValue());
		return text;
	}

	static Byte[] telegram(int... values) {
		Byte[] bytes = new Byte[values.length];
		for (int i = 0; i < values.length; i++) bytes[i] = new Byte((byte) values[i]);
		return bytes;
	}

	// RK512 telegrams: send two words (10 02 03 10) to DB 16, DW 0, then fetch them
	static final Byte[] SEND = telegram(0, 0, 'A', 'D', 16, 0, 0, 2, 0xFF, 0xFF, 0x10, 0x02, 0x03, 0x10);
	/**
	 * The simulated PLC reads byte 4 as the data block, byte 5 times two as the start byte and
	 * bytes 6 and 7 times two as the length, so SEND and FETCH both cover bytes 0 to 3 of DB 16.
	 */
	static final Byte[] FETCH = telegram(0, 0, 'E', 'D', 16, 0, 0, 2, 0xFF, 0xFF);

	/**
	 * The simulated PLC accepts the frame only if each DLE is doubled on the line; a DLE followed
	 * by anything but DLE or ETX gets NAK. A first byte of 0x10 is not 0xFF, so it counts as a
	 * first telegram, and the reaction is four zero bytes.
	 */
	@Test
	public void sendsTelegramWithDlesAndHearsTheReaction() throws Exception {
		Heard heard = new Heard();
		J3964R j3964r = new J3964R(PLC, 9600, heard);
		try {
			// DLE in the first byte and in the data
			j3964r.sendData(telegram(0x10, 0, 'A', 'D', 16, 0, 0, 1, 0xFF, 0xFF, 0x10, 0x10));
			assertEquals("send 0", heard.next());
			assertEquals("received 00000000", heard.next());
		}
		finally {
			j3964r.close();
		}
	}

	@Test
	public void receivedTelegramReachesListenersAndNextInDataListener() throws Exception {
		Heard heard = new Heard();
		J3964R j3964r = new J3964R(PLC, 9600, heard);
		try {
			j3964r.sendData(SEND);
			// This telegram's reaction goes to sendAcknowledge before dataReceived. SEND has no
			// next-in-data listener, so its reaction reaches only dataReceived. SEND must come
			// first, since a fetch of a block never stored gets error 10.
			j3964r.sendData(FETCH, heard);
			assertEquals("send 0", heard.next());
			assertEquals("received 00000000", heard.next());
			assertEquals("send 0", heard.next());
			assertEquals("acknowledge 0 0000000010020310", heard.next());
			assertEquals("received 0000000010020310", heard.next());
		}
		finally {
			j3964r.close();
		}
	}

	@Test
	public void portIsListedOnlyWhileFreeAndKeepsItsSpeed() throws Exception {
		assertTrue(Collections.list(J3964R.getPortNames()).contains(QUIET));
		J3964R j3964r = new J3964R(QUIET, 9600);
		try {
			assertFalse(Collections.list(J3964R.getPortNames()).contains(QUIET));
			assertEquals(9600, j3964r.getSpeed());
			j3964r.setSpeed(19200);
			assertEquals(19200, j3964r.getSpeed());
			// only the rate changes: the parity stays none
			java.lang.reflect.Field port = J3964R.class.getDeclaredField("myComPort");
			port.setAccessible(true);
			assertEquals(SerialPort.PARITY_NONE, ((SerialPort) port.get(j3964r)).getParity());
		}
		finally {
			j3964r.close();
		}
		assertTrue(Collections.list(J3964R.getPortNames()).contains(QUIET));
		assertEquals("C9", J3964R.byte2Hex((byte) 0xC9));
		assertEquals("0A", J3964R.byte2Hex((byte) 0x0A));
	}

	@Test
	public void withoutPartnerTheTelegramFailsAfterQvz() throws Exception {
		long qvz = J3964R.QVZ;
		// Lowered to 100 ms so that the missing DLE after STX is reported quickly.
		J3964R.QVZ = 100;
		Heard heard = new Heard();
		J3964R j3964r = new J3964R(QUIET, 9600, heard);
		try {
			j3964r.sendData(FETCH, heard);
			// Nobody answers STX with DLE, so the error is -2 and the event has no bytes; the
			// next-in-data listener hears it before dataSend does.
			assertEquals("acknowledge -2 ", heard.next());
			assertEquals("send -2", heard.next());
		}
		finally {
			j3964r.close();
			J3964R.QVZ = qvz;
		}
	}

	@Test(timeout = 20000)
	public void telegramWithWrongBccGetsNakAndReachesNoListener() throws Exception {
		Heard heard = new Heard();
		J3964R j3964r = new J3964R(QUIET, 9600, heard);
		FileInputStream in = new FileInputStream(SerialLines.QUIET_PARTNER);
		FileOutputStream out = new FileOutputStream(SerialLines.QUIET_PARTNER);
		try {
			// what earlier tests left on the line
			in.read(new byte[in.available()]);
			out.write(J3964R.STX);
			while (in.read() != J3964R.DLE);
			// BCC of 00 00 00 00 DLE ETX is 13
			out.write(new byte[] {0, 0, 0, 0, J3964R.DLE, J3964R.ETX, 0x14});
			// 0x14 is not the expected 0x13, so the library answers NAK instead of DLE, and no
			// listener gets the data within half a second.
			assertEquals(J3964R.NAK, in.read());
			assertNull(heard.heard.poll(500, TimeUnit.MILLISECONDS));
		}
		finally {
			in.close();
			out.close();
			j3964r.close();
		}
	}

	@Test(timeout = 40000)
	public void withoutStxAfterNakRepetitionsAreReceivedOnceAndReportedSent() throws Exception {
		// With this off, a repetition after NAK begins straight with the data, without a new STX
		// and DLE exchange, on both sides.
		J3964R.STXafterNAK = false;
		Heard heard = new Heard();
		J3964R j3964r = new J3964R(QUIET, 9600, heard);
		DataInputStream in = new DataInputStream(new FileInputStream(SerialLines.QUIET_PARTNER));
		FileOutputStream out = new FileOutputStream(SerialLines.QUIET_PARTNER);
		try {
			in.read(new byte[in.available()]);
			out.write(J3964R.STX);
			while (in.read() != J3964R.DLE);
			out.write(new byte[] {1, 2, J3964R.DLE, J3964R.ETX, 0x11});
			assertEquals(J3964R.NAK, in.read());
			// the repetition follows without STX; BCC of 01 02 DLE ETX is 10
			out.write(new byte[] {1, 2, J3964R.DLE, J3964R.ETX, 0x10});
			assertEquals(J3964R.DLE, in.read());
			assertEquals("received 0102", heard.next());

			// the partner takes 01 02 03 DLE ETX BCC at the second sending, then at the third
			for (int naks = 1; naks <= 2; naks++) {
				// On the line this is 01 02 03 DLE ETX BCC, six bytes, hence each readFully of
				// six; with naks 1 the second sending is taken, with naks 2 the third.
				j3964r.sendData(telegram(1, 2, 3));
				while (in.read() != J3964R.STX);
				out.write(J3964R.DLE);
				for (int i = 0; i < naks; i++) {
					in.readFully(new byte[6]);
					out.write(J3964R.NAK);
				}
				in.readFully(new byte[6]);
				out.write(J3964R.DLE);
				// However many NAKs came first, the sending is reported once, with error 0.
				assertEquals("send 0", heard.next());
			}
		}
		finally {
			in.close();
			out.close();
			j3964r.close();
			J3964R.STXafterNAK = true;
		}
	}
}
