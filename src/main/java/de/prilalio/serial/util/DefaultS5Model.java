/*
 * Holds a block of 16-bit words addressed from firstWordNo onward, together with CPU and block
 * numbers, and notifies registered listeners when they change. Word arrays are copied on the way
 * in and out, so callers never share the internal array. Both setNewStructure variants fire
 * s5StructureChanged then s5ValuesChanged for each listener, while setWords and an in-range setBit
 * fire only s5ValuesChanged. The bit accessors and setWords lock on the instance and run the
 * listeners while holding that lock.
 */
package de.prilalio.serial.util;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

public class DefaultS5Model implements S5Model {
  private int cpuNo, dbNo, firstWordNo;
  /**
   * Its length is the word count, and index 0 holds word firstWordNo.
   */
  private short[] myData;
  private Vector myS5DataListeners;

  public DefaultS5Model(int cpuNo, int dbNo, int firstWordNo, int ammountWords) {
    this.cpuNo = cpuNo;
    this.dbNo = dbNo;
    this.firstWordNo = firstWordNo;
    myData = new short[ammountWords];
    myS5DataListeners = new Vector();
  }

  /** neuen listener anmelden*/
  public void addS5DataListener(S5DataListener listener) {
    myS5DataListeners.add(listener);
  }

  /** listener abmelden*/
  public void removeS5DataListener(S5DataListener listener) {
    myS5DataListeners.remove(listener);
  }

  /** liefert cpuNo*/
  public int getCpuNo() {
    return cpuNo;
  }

  /** neue daten uebernehmen. alle listener werden aktualisiert*/
  public void setNewStructure(int CpuNo, int DbNo, int FirstWordNo,
                              int AmmountWords) {
    // Discards the old words: the block becomes AmmountWords zeros.
    myData = new short[AmmountWords];
    cpuNo = CpuNo;
    dbNo = DbNo;
    firstWordNo = FirstWordNo;
    Enumeration listenerEnum = myS5DataListeners.elements();
    while (listenerEnum.hasMoreElements()) {
      S5DataListener curListener = (S5DataListener) listenerEnum.nextElement();
      /**@todo: Daten mit uebertragen! */
      curListener.s5StructureChanged(new EventObject(this));
      curListener.s5ValuesChanged(new EventObject(this));
    }
  }

  /** neuen Bereich setzen. alle listener werden aktualisiert*/
  public void setNewStructure(int CpuNo, int DbNo, int FirstWordNo,
                              short[] data) {
    cpuNo = CpuNo;
    dbNo = DbNo;
    firstWordNo = FirstWordNo;
    // A null array yields an empty block, so getAmmountWords returns 0 and every bit access falls
    // outside the range.
    if (data != null) {
      myData = data.clone();
    }
    else {
      myData = new short[0];
    }
    Enumeration listenerEnum = myS5DataListeners.elements();
    while (listenerEnum.hasMoreElements()) {
      S5DataListener curListener = (S5DataListener) listenerEnum.nextElement();
      /**@todo: Daten mit uebertragen! */
      curListener.s5StructureChanged(new EventObject(this));
      curListener.s5ValuesChanged(new EventObject(this));
    }
  }

  /** liefert dbNo */
  public int getDbNo() {
    return dbNo;
  }

  /** liefert die erste wortNr */
  public int getFirstWordNo() {
    return firstWordNo;
  }

  /** liefert die Anzahl der Daten */
  public int getAmmountWords() {
    return myData.length;
  }

  /** liefert das clone-array. */
  public short[] getWords() {
    return myData.clone();
  }

  /** setzt die Daten synchronisiert und benachrichtigt
   * alle angemeldeten Listener.
   * */
  public synchronized void setWords(short[] data) {
    if (data != null) {
      myData = data.clone();
    }
    else {
      myData = new short[0];
    }
    Enumeration listenerEnum = myS5DataListeners.elements();
    while (listenerEnum.hasMoreElements()) {
      ( (S5DataListener) listenerEnum.nextElement()).s5ValuesChanged(new
          EventObject(this));
    }
  }

  /** hier wird ermittelt, ob ein Bit gesetzt ist **/
  public synchronized boolean getBit(int wordNo, int bitNo) {
    boolean result = false;
    // Valid words run from firstWordNo to firstWordNo+length-1; e.g. firstWordNo 10 with 4 words
    // accepts 10..13 and word 12 maps to index 2. Any other word, or a bit outside 0..15, returns
    // false.
    if ( (firstWordNo <= wordNo) &&
        (wordNo <= firstWordNo + myData.length - 1) &&
        (0 <= bitNo) && (bitNo <= 15)) {
      short data = myData[wordNo - firstWordNo];
      short mask = (short) (1 << bitNo);
      // For bit 15 the mask is the negative short 0x8000; both operands sign-extend alike, so a
      // set bit still yields exactly the mask.
      if ( (data & mask) == mask) {
        result = true;
      }
    }
    return result;
  }

  /*** hier wird ein Bit gesetzt oder geloescht **/
  public synchronized void setBit(int wordNo, int bitNo, boolean value) {
    // Out-of-range words or bits change nothing and notify no listener.
    if ( (firstWordNo <= wordNo) &&
        (wordNo <= firstWordNo + myData.length - 1) &&
        (0 <= bitNo) && (bitNo <= 15)) {
      short mask;
      if (value) {
        mask = (short) (1 << bitNo);
        myData[wordNo - firstWordNo] |= mask;
      }
      else {
        // Builds an all-ones mask except for the target bit; e.g. bit 3 gives 0xFFF7, so the AND
        // clears only that bit.
        mask = (short) (0xffff ^ (short) (1 << bitNo));
        myData[wordNo - firstWordNo] &= mask;
      }
      Enumeration listenerEnum = myS5DataListeners.elements();
      while (listenerEnum.hasMoreElements()) {
        ( (S5DataListener) listenerEnum.nextElement()).s5ValuesChanged(new
            EventObject(this));
      }
    }
  }

}
