package de.prilalio.serial.rk512;

import java.util.EventObject;

/**
 * rk512 alias of the util S7 listener; it adds nothing.
 */
public interface S7DataListener extends de.prilalio.serial.util.S7DataListener {
  /** tritt auf wenn Werte des Models veraendert wurden*/
  public void s7ValuesChanged(EventObject e);

  /** tritt auf wenn Struktur des Models veraendert wurde*/
  public void s7StructureChanged(EventObject e);
}
