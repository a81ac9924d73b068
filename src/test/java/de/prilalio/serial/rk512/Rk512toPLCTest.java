/*
 * Runs Rk512toPLC send and fetch against the simulated PLC on PLC and against silence on QUIET,
 * plus the static port calls. Connections stay open by port name across Rk512toPLC instances, with
 * their speed and MPI setting, which is why tests close ports themselves and closeAll runs after
 * the class.
 */
package de.prilalio.serial.rk512;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.prilalio.serial.SerialLines;
import de.prilalio.serial.j3964r.J3964R;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * RK512 fetch and send against the PLC stand-in, port handling and MPI CPU selection.
 */
public class Rk512toPLCTest {
	private static final String PLC = SerialLines.PLC;
	private static final String QUIET = SerialLines.QUIET;

	@AfterClass
	public static void closeAll() {
		Rk512toPLC.closeAll();
	}

	/**
	 * The simulated PLC answers each fetch with at most 128 bytes, so 300 bytes come back as 128,
	 * 128 and 44 through follow-up telegrams; the i*7 pattern makes a misplaced chunk show.
	 */
	@Test
	public void sendsAndFetchesBackInTelegramsOf128Bytes() {
		byte[] bytes = new byte[300];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
		DefaultS7Model sent = new DefaultS7Model(0, 16, 0, 300);
		sent.setBytes(bytes);
		assertEquals(0, new Rk512toPLC(sent, PLC).send(5000));

		DefaultS7Model fetched = new DefaultS7Model(0, 16, 0, 300);
		assertEquals(0, new Rk512toPLC(fetched, PLC).fetch(5000));
		assertArrayEquals(bytes, fetched.getBytes());
	}

	@Test
	public void s5WordsTravelBigEndian() {
		DefaultS5Model words = new DefaultS5Model(0, 17, 1, 2);
		words.setWords(new short[] {0x12F4, (short) 0x8010});
		assertEquals(0, new Rk512toPLC(words, PLC, (byte) 0, (byte) 0).send(5000));

		// DW 1 is byte 2, so two words from DW 1 are bytes 2 to 5, each word high byte first:
		// 0x12F4 gives 12 F4.
		DefaultS7Model bytes = new DefaultS7Model(0, 17, 2, 4);
		assertEquals(0, new Rk512toPLC(bytes, PLC).fetch(5000));
		assertArrayEquals(new byte[] {0x12, (byte) 0xF4, (byte) 0x80, 0x10}, bytes.getBytes());

		DefaultS5Model fetched = new DefaultS5Model(0, 17, 1, 2);
		assertEquals(0, new Rk512toPLC(fetched, PLC).fetch(5000));
		assertArrayEquals(new short[] {0x12F4, (short) 0x8010}, fetched.getWords());
	}

	@Test
	public void badAreasGiveBytesError() {
		// The simulated PLC reads start and length as word numbers; an empty area, an odd length
		// or an odd start each give BYTES_ERROR.
		assertEquals(Rk512toPLC.BYTES_ERROR, new Rk512toPLC(new DefaultS7Model(0, 16, 0, 0), PLC).fetch(5000));
		assertEquals(Rk512toPLC.BYTES_ERROR, new Rk512toPLC(new DefaultS7Model(0, 16, 0, 3), PLC).fetch(5000));
		assertEquals(Rk512toPLC.BYTES_ERROR, new Rk512toPLC(new DefaultS7Model(0, 16, 1, 2), PLC).fetch(5000));
		DefaultS7Model shortData = new DefaultS7Model(0, 16, 0, 4);
		shortData.setBytes(new byte[2]);
		assertEquals(Rk512toPLC.BYTES_ERROR, new Rk512toPLC(shortData, PLC).send(5000));
	}

	@Test
	public void plcErrorOfAnUnwrittenDataBlock() {
		// Nothing was ever sent to DB 30, and the simulated PLC answers such a fetch with error
		// 10, which fetch returns unchanged.
		assertEquals(10, new Rk512toPLC(new DefaultS7Model(0, 30, 0, 2), PLC).fetch(5000));
	}

	@Test
	public void fetchWithoutAnswerTimesOut() {
		try {
			// Nothing answers on QUIET, so the result after 300 ms is TIMEOUT; closing it leaves
			// QUIET free for the tests that open it with J3964R.
			assertEquals(Rk512toPLC.TIMEOUT, new Rk512toPLC(new DefaultS7Model(0, 16, 0, 2), QUIET).fetch(300));
		}
		finally {
			Rk512toPLC.close(QUIET);
		}
	}

	@Test
	public void anotherCpuIsSelectedOnlyWithMpi() {
		DefaultS7Model cpu1 = new DefaultS7Model(1, 20, 0, 2);
		cpu1.setBytes(new byte[] {1, 2});
		assertEquals(0, new Rk512toPLC(cpu1, PLC).send(5000));
		// CPU 2 holds no DB 20, hence error 10, and this call leaves the simulated PLC at CPU 2.
		assertEquals(10, new Rk512toPLC(new DefaultS7Model(2, 20, 0, 2), PLC).fetch(5000));

		// a new connection without MPI sends no CPU-select: the PLC stays at CPU 2
		Rk512toPLC.close(PLC);
		Rk512toPLC.setMPI(PLC, false);
		assertEquals(10, new Rk512toPLC(cpu1, PLC).fetch(5000));
		// with MPI on again the CPU is selected
		Rk512toPLC.setMPI(PLC, true);
		assertEquals(0, new Rk512toPLC(cpu1, PLC).fetch(5000));
		Rk512toPLC.close(PLC);
		// A connection opened anew starts with MPI on, so it selects CPU 1 as well.
		assertEquals(0, new Rk512toPLC(cpu1, PLC).fetch(5000));
	}

	@Test
	public void portsOpenAndClose() {
		assertFalse(Rk512toPLC.isPort("/dev/no-such-port"));
		try {
			new Rk512toPLC(new DefaultS7Model(0, 16, 0, 2), "/dev/no-such-port");
			fail();
		}
		catch (NoSuchPortException e) {
			assertEquals("/dev/no-such-port", e.getPortName());
		}

		Rk512toPLC.open(PLC);
		assertTrue(Rk512toPLC.isPort(PLC));
		assertFalse(Collections.list(J3964R.getPortNames()).contains(PLC));
		assertTrue(Rk512toPLC.getMPI(PLC));
		Rk512toPLC.setMPI(PLC, false);
		assertFalse(Rk512toPLC.getMPI(PLC));
		assertEquals(9600, Rk512toPLC.getSpeed(PLC));
		Rk512toPLC.setSpeed(PLC, 19200);
		assertEquals(19200, Rk512toPLC.getSpeed(PLC));

		Rk512toPLC.closeAll();
		assertTrue(Collections.list(J3964R.getPortNames()).contains(PLC));
		// Closing drops the changed settings: the port is listed again, and MPI and speed read
		// true and 9600.
		assertTrue(Rk512toPLC.getMPI(PLC));
		assertEquals(9600, Rk512toPLC.getSpeed(PLC));
		Rk512toPLC.close(PLC);
	}

	@Test
	public void errorTexts() {
		assertEquals("NO_ERROR", Rk512toPLC.getErrorMessage(0));
		assertEquals("AFTER_STX_NO_DLE_WITHIN_QVZ", Rk512toPLC.getErrorMessage(-2));
		assertEquals("BYTES_ERROR", Rk512toPLC.getErrorMessage(Rk512toPLC.BYTES_ERROR));
		assertEquals("TIMEOUT", Rk512toPLC.getErrorMessage(Rk512toPLC.TIMEOUT));
		assertEquals("PLC-Error / SPS-Fehler: 10", Rk512toPLC.getErrorMessage(10));
		assertEquals("(Dez) 11 ?  undefined Error-No / Unbekannte FehlerNr!", Rk512toPLC.getErrorMessage(11));
	}
}
