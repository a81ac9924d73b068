/*
 * Checks DefaultS5Model, whose area is counted in words, and DefaultS7Model, counted in bytes:
 * which changes reach their listeners, that bit access outside the area has no effect, and what a
 * new structure keeps of the old bytes.
 */
package de.prilalio.serial.rk512;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.EventObject;

import org.junit.Test;

/**
 * The S5 word and S7 byte models that Rk512toPLC fills and reads, with their listeners.
 */
public class DataModelTest {

  /** counts the events it hears */
  static class Counter implements S5DataListener, S7DataListener {
    /**
     * Both models' events go into the same two counts, so one Counter serves either model.
     */
    int values, structures;
    public void s5ValuesChanged(EventObject e) { values++; }
    public void s5StructureChanged(EventObject e) { structures++; }
    public void s7ValuesChanged(EventObject e) { values++; }
    public void s7StructureChanged(EventObject e) { structures++; }
  }

  @Test
  public void s5ListenerHearsChangesUntilRemoved() {
    DefaultS5Model model = new DefaultS5Model(0, 10, 4, 2);
    Counter counter = new Counter();
    model.addS5DataListener(counter);
    model.setWords(new short[] {1, 2});
    model.setBit(4, 3, true);
    model.setNewStructure(0, 11, 0, 3);
    // The S5 setNewStructure is expected to notify a value change as well as a structure change,
    // which makes three value events.
    assertEquals(3, counter.values);
    assertEquals(1, counter.structures);

    model.removeS5DataListener(counter);
    model.setWords(new short[] {1, 2, 3});
    model.setBit(0, 3, true);
    model.setNewStructure(0, 12, 0, new short[] {4});
    assertEquals(3, counter.values);
    assertEquals(1, counter.structures);
  }

  @Test
  public void s7ListenerHearsChangesUntilRemoved() {
    DefaultS7Model model = new DefaultS7Model(0, 10, 0, 2);
    Counter counter = new Counter();
    model.addS7DataListener(counter);
    model.setBytes(new byte[] {1, 2});
    model.setBit(1, 3, true);
    model.setNewStructure(0, 11, 0, 4);
    // Unlike S5, the S7 setNewStructure is expected to count only as a structure change, so two
    // value events.
    assertEquals(2, counter.values);
    assertEquals(1, counter.structures);

    model.removeS7DataListener(counter);
    model.setBytes(new byte[] {1, 2, 3, 4});
    model.setBit(0, 3, true);
    model.setNewStructure(0, 12, 0, 1, new byte[] {5});
    assertEquals(2, counter.values);
    assertEquals(1, counter.structures);
  }

  @Test
  public void s5BitsOfWordsInsideTheAreaOnly() {
    DefaultS5Model model = new DefaultS5Model(0, 10, 4, 2);
    // The area starts at DW 4 and holds words 4 and 5; bit 0 of the first gives 1, bit 15 of the
    // second gives 0x8000.
    model.setBit(4, 0, true);
    model.setBit(5, 15, true);
    assertArrayEquals(new short[] {1, (short) 0x8000}, model.getWords());
    assertTrue(model.getBit(4, 0));
    assertTrue(model.getBit(5, 15));
    assertFalse(model.getBit(5, 14));
    model.setBit(5, 15, false);
    assertArrayEquals(new short[] {1, 0}, model.getWords());

    // Words 3 and 6 lie just outside the area: setting them changes nothing and reading them gives
    // false.
    model.setBit(3, 0, true);
    model.setBit(6, 0, true);
    assertArrayEquals(new short[] {1, 0}, model.getWords());
    assertFalse(model.getBit(3, 0));
    assertFalse(model.getBit(6, 0));
  }

  @Test
  public void s7BitsOfBytesInsideTheAreaOnly() {
    DefaultS7Model model = new DefaultS7Model(0, 10, 8, 2);
    model.setBit(8, 0, true);
    model.setBit(9, 7, true);
    assertArrayEquals(new byte[] {1, (byte) 0x80}, model.getBytes());
    assertTrue(model.getBit(8, 0));
    assertTrue(model.getBit(9, 7));
    assertFalse(model.getBit(9, 6));
    model.setBit(9, 7, false);
    assertArrayEquals(new byte[] {1, 0}, model.getBytes());

    // Bytes 7 and 10 border the area of bytes 8 and 9 and are ignored in the same way.
    model.setBit(7, 0, true);
    model.setBit(10, 0, true);
    assertArrayEquals(new byte[] {1, 0}, model.getBytes());
    assertFalse(model.getBit(7, 0));
    assertFalse(model.getBit(10, 0));
  }

  @Test
  public void s7LargerStructureKeepsBytesAndPadsWithZeros() {
    DefaultS7Model model = new DefaultS7Model(0, 10, 0, 2);
    model.setBytes(new byte[] {5, 6});
    model.setNewStructure(1, 11, 0, 4);
    assertArrayEquals(new byte[] {5, 6, 0, 0}, model.getBytes());
    // After a shrink to one byte and a growth to three, the 6 set earlier is expected back, so a
    // smaller structure does not drop the bytes past its end.
    model.setNewStructure(1, 11, 0, 1);
    model.setNewStructure(1, 11, 0, 3);
    assertArrayEquals(new byte[] {5, 6, 0}, model.getBytes());
  }
}
