package de.prilalio.serial.rk512;

import java.util.EventObject;

/**
 * rk512 alias of the util listener; it adds no methods of its own.
 */
public interface S5DataListener extends de.prilalio.serial.util.S5DataListener {
  /** tritt auf wenn Werte des Models veraendert wurden*/
  public void s5ValuesChanged(EventObject e);

  /** tritt auf wenn Struktur des Models veraendert wurde*/
  public void s5StructureChanged(EventObject e);
}
