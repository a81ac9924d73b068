package de.prilalio.serial.util;

/**
 * Byte based model; getBytes hands out a copy, and the area is kept by start and count.
 */
public interface S7Model {
  /** neuen listener anmelden*/
  public void addS7DataListener(S7DataListener listener);

  /** listener abmelden*/
  public void removeS7DataListener(S7DataListener listener);

  /** liefert cpuNo*/
  public int getCpuNo();

  /** liefert dbNo */
  public int getDbNo();

  /** liefert die erste DBY */
  public int getFirstByteNo();

  /** liefert die Anzahl der Daten */
  public int getAmmountBytes();

  /** liefert das clone-array. */
  public byte[] getBytes();

  /** neue daten uebernehmen. alle listener werden aktualisiert*/
  public void setNewStructure(int CpuNo, int DbNo, int FirstByteNo,
                              int AmmountBytes, byte[] data);

  /** setzt die Daten und benachrichtigt alle angemeldeten Listener. */
  public void setBytes(byte[] data);

}
