/*
 * Holds a block of bytes addressed from firstByteNo onward, with CPU and block numbers and a
 * stored byte count, and notifies registered listeners on change. All accessors except listener
 * registration lock on the instance, and listeners run inside that lock. Byte arrays are copied on
 * the way in and out. The four-argument setNewStructure fires only s7StructureChanged, the
 * five-argument one fires s7ValuesChanged then s7StructureChanged, and setBytes and an in-range
 * setBit fire s7ValuesChanged. Range checks in the bit accessors use the stored count, not the
 * array length.
 */
package de.prilalio.serial.util;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

public class DefaultS7Model implements S7Model {
  /**
   * ammountBytes is kept apart from myData.length, and it is what getAmmountBytes and the bit
   * range checks use.
   */
  private int cpuNo, dbNo, firstByteNo, ammountBytes;
  private byte[] myData;
  private Vector myS7DataListeners;

  public DefaultS7Model(int cpuNo, int dbNo, int firstByteNo, int ammountBytes) {
    this.cpuNo = cpuNo;
    this.dbNo = dbNo;
    this.firstByteNo = firstByteNo;
    this.ammountBytes = ammountBytes;
    // the bytes start as zero
    myData = new byte[ammountBytes];
    myS7DataListeners = new Vector();
  }

  /** neuen listener anmelden*/
  public void addS7DataListener(S7DataListener listener) {
    myS7DataListeners.add(listener);
  }

  /** listener abmelden*/
  public void removeS7DataListener(S7DataListener listener) {
    myS7DataListeners.remove(listener);
  }

  /** liefert cpuNo*/
  public int getCpuNo() {
    synchronized (this) {
      return cpuNo;
    }
  }

  /** neue daten uebernehmen. alle listener werden aktualisiert*/
  public void setNewStructure(int CpuNo, int DbNo, int FirstByteNo,
                              int AmmountBytes) {
    synchronized (this) {
      // bei Vergroesserung werden die bisherigen Daten uebernommen
      byte[] tempData = getBytes();
      // Only growth allocates a new zero-filled array with the old bytes copied to the front; e.g.
      // going from 4 to 6 bytes keeps bytes 0..3 and zeros bytes 4..5. An equal or smaller count
      // keeps a copy of the whole current array.
      if (ammountBytes < AmmountBytes) {
        tempData = new byte[AmmountBytes];
        for (int i = 0; i < myData.length && i < AmmountBytes; i++) {
          tempData[i] = myData[i];
        }
      }
      myData = tempData;
      cpuNo = CpuNo;
      dbNo = DbNo;
      firstByteNo = FirstByteNo;
      ammountBytes = AmmountBytes;
      Enumeration listenerEnum = myS7DataListeners.elements();
      while (listenerEnum.hasMoreElements()) {
        S7DataListener curListener = (S7DataListener) listenerEnum.nextElement();
        /**@todo: Daten mit uebertragen! */
        curListener.s7StructureChanged(new EventObject(this));
      }
    }
  }

  /** neuen Bereich setzen. alle listener werden aktualisiert*/
  public void setNewStructure(int CpuNo, int DbNo, int FirstByteNo,
                              int AmmountBytes, byte[] data) {
    synchronized (this) {
      cpuNo = CpuNo;
      dbNo = DbNo;
      firstByteNo = FirstByteNo;
      ammountBytes = AmmountBytes;
      // A null data array throws NullPointerException here, after the numbers above are already
      // updated and before any listener is told.
      myData = data.clone();
      Enumeration listenerEnum = myS7DataListeners.elements();
      while (listenerEnum.hasMoreElements()) {
        S7DataListener curListener = (S7DataListener) listenerEnum.nextElement();
        /**@todo: Daten mit uebertragen! */
        curListener.s7ValuesChanged(new EventObject(this));
        curListener.s7StructureChanged(new EventObject(this));
      }
    }
  }

  /** liefert dbNo */
  public int getDbNo() {
    synchronized (this) {
      return dbNo;
    }
  }

  /** liefert die erste DBY */
  public int getFirstByteNo() {
    synchronized (this) {
      return firstByteNo;
    }
  }

  /** liefert die Anzahl der Daten */
  public int getAmmountBytes() {
    synchronized (this) {
      return ammountBytes;
    }
  }

  /** liefert das clone-array. */
  public byte[] getBytes() {
    synchronized (this) {
      return myData.clone();
    }
  }

  /** setzt die Daten synchronisiert und benachrichtigt
   * alle angemeldeten Listener.
   * */
  public void setBytes(byte[] data) {
    synchronized (this) {
      // A null array throws NullPointerException, which leaves the old data in place and notifies
      // no listener.
      myData = data.clone();
      Enumeration listenerEnum = myS7DataListeners.elements();
      while (listenerEnum.hasMoreElements()) {
        ( (S7DataListener) listenerEnum.nextElement()).s7ValuesChanged(new
            EventObject(this));
      }
    }
  }

  /** hier wird ermittelt, ob ein Bit gesetzt ist **/
  public boolean getBit(int byteNo, int bitNo) {
    synchronized (this) {
      boolean result = false;
      // e.g. firstByteNo 20 with 3 bytes accepts 20..22 and byte 21 maps to index 1; other bytes,
      // or bits outside 0..7, return false.
      if ( (firstByteNo <= byteNo) &&
          (byteNo <= firstByteNo + ammountBytes - 1) &&
          (0 <= bitNo) && (bitNo <= 7)) {
        byte data = myData[byteNo - firstByteNo];
        byte mask = (byte) (1 << bitNo);
        if ( (data & mask) == mask) {
          result = true;
        }
      }
      return result;
    }
  }

  /*** hier wird ein Bit gesetzt oder geloescht **/
  public void setBit(int byteNo, int bitNo, boolean value) {
    synchronized (this) {
      if ( (firstByteNo <= byteNo) &&
          (byteNo <= firstByteNo + ammountBytes - 1) &&
          (0 <= bitNo) && (bitNo <= 7)) {
        byte mask;
        if (value) {
          mask = (byte) (1 << bitNo);
          myData[byteNo - firstByteNo] |= mask;
        }
        else {
          // 0xff with the target bit removed; e.g. bit 2 gives 0xFB, so the AND clears just that
          // bit.
          mask = (byte) (0xff ^ (byte) (1 << bitNo));
          myData[byteNo - firstByteNo] &= mask;
        }
        Enumeration listenerEnum = myS7DataListeners.elements();
        while (listenerEnum.hasMoreElements()) {
          ( (S7DataListener) listenerEnum.nextElement()).s7ValuesChanged(new
              EventObject(this));
        }
      }
    }
  }

}
