package de.prilalio.serial.rk512;

/**
 * rk512 view of the util S5 model; the declarations repeat the parent interface.
 */
public interface S5Model extends de.prilalio.serial.util.S5Model {
  /** neuen listener anmelden*/
  public void addS5DataListener(S5DataListener listener);

  /** listener abmelden*/
  public void removeS5DataListener(S5DataListener listener);

  /** liefert cpuNo*/
  public int getCpuNo();

  /** liefert dbNo */
  public int getDbNo();

  /** liefert die erste WortNr */
  public int getFirstWordNo();

  /** liefert die Anzahl der Daten */
  public int getAmmountWords();

  /** liefert das clone-array. */
  public short[] getWords();

  /** neue daten uebernehmen. alle listener werden aktualisiert*/
  public void setNewStructure(int CpuNo, int DbNo, int FirstWordNo,
                              short[] data);

  /** setzt die Daten und benachrichtigt alle angemeldeten Listener. */
  public void setWords(short[] data);

}
