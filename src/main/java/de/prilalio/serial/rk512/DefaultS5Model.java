package de.prilalio.serial.rk512;

/**
 * Binds the util model to the rk512 interfaces; every method only delegates to the superclass.
 */
public class DefaultS5Model extends de.prilalio.serial.util.DefaultS5Model
    implements S5Model {

  /**
   * ammountWords sets the array length; the words start as zero.
   */
  public DefaultS5Model(int cpuNo, int dbNo, int firstWordNo, int ammountWords) {
    super(cpuNo, dbNo, firstWordNo, ammountWords);
  }

  /** neuen listener anmelden*/
  public void addS5DataListener(S5DataListener listener) {
    super.addS5DataListener(listener);
  }

  /** listener abmelden*/
  public void removeS5DataListener(S5DataListener listener) {
    super.removeS5DataListener(listener);
  }

  /** liefert cpuNo*/
  public int getCpuNo() {
    return super.getCpuNo();
  }

  /** neue daten uebernehmen. alle listener werden aktualisiert*/
  public void setNewStructure(int CpuNo, int DbNo, int FirstWordNo,
                              int AmmountWords) {
    super.setNewStructure(CpuNo, DbNo, FirstWordNo, AmmountWords);

  }

  /** neuen Bereich setzen. alle listener werden aktualisiert*/
  public void setNewStructure(int CpuNo, int DbNo, int FirstWordNo,
                              short[] data) {
    super.setNewStructure(CpuNo, DbNo, FirstWordNo, data);
  }

  /** liefert dbNo */
  public int getDbNo() {
    return super.getDbNo();
  }

  /** liefert die erste WortNr */
  public int getFirstWordNo() {
    return super.getFirstWordNo();
  }

  /** liefert die Anzahl der Daten */
  public int getAmmountWords() {
    return super.getAmmountWords();
  }

  /** liefert das clone-array. */
  public short[] getWords() {
    return super.getWords();
  }

  /** setzt die Daten synchronisiert und benachrichtigt
   * alle angemeldeten Listener.
   * */
  public synchronized void setWords(short[] data) {
    super.setWords(data);
  }

  /** hier wird ermittelt, ob ein Bit gesetzt ist **/
  public boolean getBit(int wordNo, int bitNo) {
    return super.getBit(wordNo, bitNo);
  }

  /*** hier wird ein Bit gesetzt oder geloescht **/
  public void setBit(int wordNr, int bitNr, boolean wert) {
    super.setBit(wordNr, bitNr, wert);
  }

}
