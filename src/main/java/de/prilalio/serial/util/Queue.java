package de.prilalio.serial.util;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * First in, first out: retrieve returns the oldest element added.
 */
public class Queue {
  private Vector myElements = new Vector();

  /** haengt ein Element hinten an */
  public synchronized void add(Object element) {
    myElements.add(element);
  }

  /** liefert die Anzahl der Elemente */
  public synchronized int size() {
    return myElements.size();
  }

  /** liefert und entfernt das aelteste Element; NoSuchElementException, wenn leer */
  public synchronized Object retrieve() {
    if (myElements.isEmpty()) {
      throw new NoSuchElementException("Queue is empty");
    }
    // remove(0) shifts every later element. A size check followed by retrieve takes the lock
    // twice, so another thread may empty the queue in between.
    return myElements.remove(0);
  }
}
