package de.prilalio.serial.rk512;

/**
 * Binds the util S7 model to the rk512 interfaces; every method only delegates.
 */
public class DefaultS7Model extends de.prilalio.serial.util.DefaultS7Model
    implements S7Model {

  /**
   * ammountBytes sets the array length; the bytes start as zero.
   */
  public DefaultS7Model(int cpuNo, int dbNo, int firstByteNo,
                        int ammountBytes) {
    super(cpuNo, dbNo, firstByteNo, ammountBytes);
  }

  /** neuen listener anmelden*/
  public void addS7DataListener(S7DataListener listener) {
    super.addS7DataListener(listener);
  }

  /** listener abmelden*/
  public void removeS7DataListener(S7DataListener listener) {
    super.removeS7DataListener(listener);
  }

  /** liefert cpuNo*/
  public int getCpuNo() {
    return super.getCpuNo();
  }

  /** neue daten uebernehmen. alle listener werden aktualisiert*/
  public void setNewStructure(int CpuNo, int DbNo, int FirstByteNo,
                              int AmmountBytes) {
    super.setNewStructure(CpuNo, DbNo, FirstByteNo, AmmountBytes);

  }

  /** neuen Bereich setzen. alle listener werden aktualisiert*/
  public void setNewStructure(int CpuNo, int DbNo, int FirstByteNo,
                              int AmmountBytes, byte[] data) {
    super.setNewStructure(CpuNo, DbNo, FirstByteNo, AmmountBytes, data);

  }

  /** liefert dbNo */
  public int getDbNo() {
    return super.getDbNo();
  }

  /** liefert die erste ByteNr */
  public int getFirstByteNo() {
    return super.getFirstByteNo();
  }

  /** liefert die Anzahl der Daten */
  public int getAmmountBytes() {
    return super.getAmmountBytes();
  }

  /** liefert das clone-array. */
  public byte[] getBytes() {
    return super.getBytes();
  }

  /** setzt die Daten synchronisiert und benachrichtigt
   * alle angemeldeten Listener.
   * */
  public synchronized void setBytes(byte[] data) {
    super.setBytes(data);

  }

  /** hier wird ermittelt, ob ein Bit gesetzt ist **/
  public boolean getBit(int byteNo, int bitNo) {
    return super.getBit(byteNo, bitNo);
  }

  /*** hier wird ein Bit gesetzt oder geloescht **/
  public void setBit(int byteNr, int bitNr, boolean wert) {
    super.setBit(byteNr, bitNr, wert);
  }

}
