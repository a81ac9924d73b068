package de.prilalio.serial.util;

/**
 * Word based model; getWords hands out a copy that is safe to change.
 */
public interface S5Model {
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
