package de.prilalio.serial;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Vector;

/**
 * The serial lines of the tests, made once per test JVM and ended with it: two pty pairs from
 * socat, the PLC stand-in (stubs/SimulatedPlc.java) on the far end of PLC, nothing on the far end
 * of QUIET, which a test may open as QUIET_PARTNER. gnu.io learns the library's ends from
 * gnu.io.rxtx.SerialPorts, set here before its first scan.
 */
public class SerialLines {
  public static final String PLC, QUIET, QUIET_PARTNER;
  private static final Vector processes = new Vector();

  static {
    try {
      File dir = Files.createTempDirectory("j3964r").toFile();
      PLC = line(dir, "plc");
      QUIET = line(dir, "quiet");
      QUIET_PARTNER = QUIET + "-partner";
      System.setProperty("gnu.io.rxtx.SerialPorts", PLC + ":" + QUIET);
      Process plc = start(new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
          "stubs/SimulatedPlc.java", PLC + "-partner"));
      // the stand-in says so once it has opened its end
      new BufferedReader(new InputStreamReader(plc.getInputStream())).readLine();
      Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() {
          for (int i = 0; i < processes.size(); i++) {
            ((Process) processes.get(i)).destroy();
          }
        }
      });
    }
    catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** a pty pair: the library opens the returned name, its partner the name with "-partner" */
  private static String line(File dir, String name) throws Exception {
    File end = new File(dir, name);
    start(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end,
        "pty,raw,echo=0,link=" + end + "-partner"));
    // Waits at most 100 × 50 ms = 5 s for socat to make both links. The name is returned even if
    // the links never appear.
    for (int i = 0; i < 100 && !(end.exists() && new File(end + "-partner").exists()); i++) {
      Thread.sleep(50);
    }
    return end.getPath();
  }

  private static Process start(ProcessBuilder builder) throws Exception {
    Process process = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
    processes.add(process);
    return process;
  }
}
