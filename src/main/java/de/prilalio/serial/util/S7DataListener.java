package de.prilalio.serial.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Values events follow data changes; structure events follow area changes.
 */
public interface S7DataListener extends EventListener {
  /** tritt auf wenn Werte des Models veraendert wurden*/
  public void s7ValuesChanged(EventObject e);

  /** tritt auf wenn Struktur des Models veraendert wurde*/
  public void s7StructureChanged(EventObject e);
}
