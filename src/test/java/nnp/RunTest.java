/*
 * Starts the HTTPS server from stubs once for the whole class, feeding it the parses in DATA, and
 * points the JDK's proxy and trust-store properties at it so that the requests Run.main makes go
 * to that server. Before each test, content.txt and output/ are deleted, so each test sees only
 * the files its own run wrote. Each test calls Run.main through run, which captures what it
 * prints, and then checks the printed text or the .lua files written under output/.
 */
package nnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Run.main against the stand-in in stubs/. The working folder is target/ (see pom.xml).
 */
public class RunTest {

  /**
   * Columns are role, boss id, difficulty id, class, spec, item level and amount. The three
   * difficulty-4 Mage rows sort to 1000.5, 2000.5, 3000.5, so the 99th percentile (rank
   * ceil(2.97)=3) is 3000.5 and the median (rank 2) is 2000.5. The four difficulty-5 rows sort to
   * 10, 20, 30, 40, so both the 50th percentile and the median (rank 2) are 20.
   */
  private static final String DATA = "DPS\t2076\t4\tMage\tFire\t960\t1000.5\n"
      + "DPS\t2076\t4\tMage\tFire\t960\t3000.5\n"
      + "DPS\t2076\t4\tMage\tFire\t960\t2000.5\n"
      + "DPS\t2076\t5\tMage\tFire\t960\t40\n"
      + "DPS\t2076\t5\tMage\tFire\t960\t10\n"
      + "DPS\t2076\t5\tMage\tFire\t960\t30\n"
      + "DPS\t2076\t5\tMage\tFire\t960\t20\n"
      + "Tanks\t2076\t4\tDeath Knight\tBlood\t955\t500\n";

  private static Process stub;

  @BeforeClass
  public static void startStub() throws IOException {
    Files.writeString(Path.of("test-parses.tsv"), DATA);
    int port;
    // Port 0 lets the system choose a free loopback port; the probe socket is closed before the
    // server starts so that the server can bind that port.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    stub = new ProcessBuilder("../stubs/start", "" + port, "test-parses.tsv").redirectError(Redirect.INHERIT)
        .start();
    // Blocks until the stand-in prints that it listens.
    new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    // These are set only after the server has reported that it is listening and before any test
    // opens a connection, so every HTTPS request goes as a CONNECT through that port and its
    // certificate is checked against stub.p12.
    System.setProperty("https.proxyHost", "localhost");
    System.setProperty("https.proxyPort", "" + port);
    System.setProperty("javax.net.ssl.trustStore", "../stubs/stub.p12");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
  }

  @AfterClass
  public static void stopStub() {
    stub.destroy();
  }

  @Before
  public void clean() throws IOException {
    Files.deleteIfExists(Path.of("content.txt"));
    if (Files.exists(Path.of("output"))) {
      try (Stream<Path> files = Files.walk(Path.of("output"))) {
        // Reverse order puts each path after its children, so every folder is already empty when
        // it is deleted.
        files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
  }

  /**
   * System.out is restored in finally even when Run.main throws, so later tests and JUnit itself
   * print to the console again.
   */
  private static String run(String... args) throws IOException {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      Run.main(args);
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  private static String lua(String file) throws IOException {
    return Files.readString(Path.of("output", file));
  }

  @Test
  public void exportWritesAFileForEachBossAndRole() throws IOException {
    run("-r", "Antorus", "-dif", "Heroic", "-per", "99");
    for (String role : new String[] { "DPS", "Healers", "Tanks" }) {
      // Every role folder holds eleven entries, even Healers, which has no rows in DATA, because
      // bosses without parses still get a file.
      assertEquals(11, new File("output/Antorus_Heroic/" + role).list().length);
    }
    String garothi = lua("Antorus_Heroic/DPS/Garothi.lua");
    // Expects boss id, then class in upper case, spec and item level, with the difficulty-4 99th
    // percentile and median written as 3000 and 2000, without their .5.
    assertTrue(garothi, garothi.contains("[2076] = {\n\t\tMAGE = {\n\t\t\tFire = {\n\t\t\t\t[960] = {3000, 2000},"));
  }

  @Test
  public void debugPrintsEachRow() throws IOException {
    String printed = run("-d", "-r", "Antorus", "-dif", "Heroic", "-per", "99");
    assertTrue(printed.contains("Added:\t       Mage          Fire ilvl: 960 - [3000, 2000]"));
  }

  @Test
  public void difficultyAndPercentileGoIntoTheRequest() throws IOException {
    run("-r", "Antorus", "-dif", "Mythic", "-per", "50");
    assertTrue(lua("Antorus_Mythic/DPS/Garothi.lua").contains("[960] = {20, 20},"));
  }

  @Test
  public void raidNamesTheOutputFolder() throws IOException {
    run("-r", "ToS", "-dif", "Heroic", "-per", "99");
    assertTrue(new File("output/ToS_Heroic/DPS/Garothi.lua").isFile());
  }

  @Test
  public void unknownDifficultyStopsBeforeFetching() {
    assertThrows(IllegalArgumentException.class, () -> run("-dif", "Hard"));
    assertFalse(new File("content.txt").exists());
    assertFalse(new File("output").exists());
  }

  @Test
  public void namesLoseTheirSpacesAndBossesWithoutParsesStayEmpty() throws IOException {
    run("-r", "Antorus", "-dif", "Heroic", "-per", "99");
    assertTrue(lua("Antorus_Heroic/Tanks/Garothi.lua").contains("DEATHKNIGHT = {\n\t\t\tBlood = {\n"
        + "\t\t\t\t[955] = {500, 500},"));
    // Argus, with boss id 2092, has no rows in DATA, yet its file is written with an empty table
    // for that id.
    assertTrue(lua("Antorus_Heroic/Tanks/Argus.lua").endsWith("return {\n\t[2092] = {\n\t}\n}\n"));
  }
}
