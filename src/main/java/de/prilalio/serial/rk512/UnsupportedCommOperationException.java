/*
 * Unchecked exception carrying no message or fields.
 */
package de.prilalio.serial.rk512;

public class UnsupportedCommOperationException extends RuntimeException {
  public UnsupportedCommOperationException() {
    super();
  }
}
