/*
 * Downloads Warcraft Logs statistics pages and scrapes their summary table into per-role Lua
 * files. main reads flags into the static settings, then for every Antorus boss and each of the
 * three roles builds a URL, fetches the page into content.txt through getInput and saveToFile,
 * parses that file with extractContentTable and passes the nested map to a LuaWriter. content.txt
 * is shared state: each live fetch replaces it, and parsing reads whatever copy is on disk.
 */
package nnp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Run {

  /**
   * Difficulties, raids and bosses share one enum; num is the id placed in the request URL.
   */
  enum Constants {
    Mythic(5),
    Heroic(4),
    Normal(3),
    LFR(1),

    Antorus(17), ToS(13),

    Garothi(2076),
    Felhounds(2074),
    HighCommand(2070),
    Eonar(2075),
    Hasabel(2064),
    Imonar(2082),
    Kingaroth(2088),
    Varimathras(2069),
    Coven(2073),
    Aggramar(2063),
    Argus(2092);

    public final int num;

    private Constants(int num) {
      this.num = num;
    }

  }

  /**
   * metric is the URL's metric segment; label is its role segment and the output folder name.
   * TANK uses the "dps" metric.
   */
  enum Roles {
    DPS("dps",
        "DPS"),
    HPS("hps",
        "Healers"),
    TANK("dps",
        "Tanks");

    public String metric;
    public String label;

    private Roles(String metric, String label) {
      this.metric = metric;
      this.label = label;

    }
  }

  private static boolean debug = false;
  /**
   * When false, getInput skips the download and reuses an existing content.txt.
   */
  private static boolean useLiveData = true;
  /**
   * Kept as text because it is pasted straight into the URL.
   */
  private static String percentile = "99";

  private static Constants raid = Constants.Antorus;
  private static Constants difficulty = Constants.Heroic;

  protected static final Roles[] ROLES = { Roles.DPS, Roles.HPS, Roles.TANK };
  private static final Constants[] ANTORUS_BOSSES = { Constants.Garothi, Constants.Felhounds, Constants.HighCommand,
      Constants.Eonar, Constants.Hasabel, Constants.Imonar, Constants.Kingaroth, Constants.Varimathras,
      Constants.Coven, Constants.Aggramar, Constants.Argus };

  public static void main(String[] args) throws IOException {
    System.out.println("args: -d:debug, -per:percentile");
    // Flags taking a value read the next argument through ++i, which also skips it; unknown
    // arguments are ignored, a missing value throws ArrayIndexOutOfBoundsException and an unknown
    // enum name throws IllegalArgumentException.
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
      case "-d":
      case "-debug":
        debug = true;
        break;

      case"-r":
      case "-raid":
        raid = Constants.valueOf(args[++i]);
        break;

      case "-dif":	
      case "-difficulty":
        difficulty = Constants.valueOf(args[++i]);
        break;

      case "-per":
        percentile = args[++i];
        break;

      }
    }

    // The boss list is fixed, so a -raid value changes only the raid id in the URL and the output
    // folder, not which bosses are fetched; eleven bosses by three roles gives 33 fetches.
    for (Constants boss : ANTORUS_BOSSES) {
      for (Roles role : ROLES) {
        System.out.println("\n---------------------------------------");
        System.out.printf("Extracting data for %s in %s:%s-%s (%s percentile)\n",
            role, raid, boss, difficulty, percentile);

        String url = buildUrl(role, raid, boss, difficulty);

        BufferedReader br = getInput(url);

        // The cast is unchecked under erasure, so it succeeds even though the lists hold Integers;
        // writeLua only concatenates the values into text.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Map<Integer, ArrayList<String>>>> data = (Map<String, Map<String, Map<Integer, ArrayList<String>>>>) extractContentTable(
            br);

        LuaWriter luaOut = new LuaWriter(role, raid, boss, difficulty);
        luaOut.writeLua(data);
      }
    }
    System.out.println("*** Done");
  }

  /**
   * Drains br into content.txt, replacing any earlier copy. A failed read or write throws, so a
   * partial copy is never parsed.
   */
  private static void saveToFile(BufferedReader br) throws IOException {
    System.out.println("Writing file...");
    try (PrintWriter out = new PrintWriter("content.txt")) {
      String input;
      int i = 0;
      while ((input = br.readLine()) != null) {
        out.println(input);
        i++;
      }
      // PrintWriter never throws on a failed write; checkError flushes and reports whether any
      // earlier write failed.
      if (out.checkError()) {
        throw new IOException("Unable to write \"content.txt\"");
      }
      System.out.println("Saved " + i + " lines.");
    }
    System.out.println("Done writing file");
  }

  private static Map<?, ?> extractContentTable(BufferedReader br) {
    Map<String, Map<String, Map<Integer, ArrayList<Integer>>>> classes = new HashMap<>();

    System.out.println("Seaching for table start...");
    // Closes br when parsing ends, including after the break at the first script tag.
    try (br) {
      String input;
      boolean found = false;

      while ((input = br.readLine()) != null) {

        // Once the table marker is seen, found stays true and every later line is examined.
        if (input.contains("class=\"summary-table") || found) {

          if (!found) {
            // These lines are read straight from br and discarded, so none of them is checked for
            // a row or script tag.
            for (int i = 0; i < 17; i++) {
              br.readLine();
            }
          }
          found = true;

          // The script test comes before the row test, so the first script tag ends the scan.
          if (input.contains("<script>")) {
            break;
          }

          if (input.contains("<tr>")) {
            String curClass = null;
            String curSpec = null;
            int curIlvl = 0;

            // A row is read as twelve lines at fixed offsets from its tr line; i is the offset,
            // and a skipped line still uses up its offset.
            for (int i = 0; i < 12; i++) {
              input = br.readLine();
              // Whitespace is removed and the line is split on tags, so "<a>Mage</a>" gives ["",
              // "Mage"]; a line made only of tags splits to an empty array.
              input = input.replaceAll("\\s", "");
              String[] s = input.split("\\<.*?\\>");

              if (input.isEmpty() || s.length <= 0) {
                continue;
              }

              switch (i) {
              case 1:
                curClass = s[2];
                curSpec = s[4];
                if (!classes.containsKey(curClass)) {
                  classes.put(curClass, new HashMap<>());
                }
                if (!classes.get(curClass).containsKey(curSpec)) {
                  classes.get(curClass).put(curSpec, new HashMap<>());
                }
                break;
              case 2:
                curIlvl = Integer.parseInt(s[1]);
                if (!classes.get(curClass).get(curSpec).containsKey(curIlvl)) {
                  classes.get(curClass).get(curSpec).put(curIlvl, new ArrayList<>());
                }
                break;
              case 9:
              case 4:
                // Drops thousands separators and a trailing decimal part, so "12,345.6" becomes
                // "12345".
                s[0] = s[0].replaceAll(",|(\\.\\d*?)$", "");
                // Offsets 4 and 9 each add one value, so a full row leaves two values under its
                // ilvl.
                classes.get(curClass).get(curSpec).get(curIlvl).add(Integer.parseInt(s[0]));

                break;
              default:
                break;
              }

            }
            if (debug) {
              System.out.printf("Added:\t%11s %13s ilvl: %d - %s \n",
                  curClass, curSpec, curIlvl, classes.get(curClass).get(curSpec).get(curIlvl).toString());
            }
          }
        }
      }
      System.out.println("Done");
    } catch (IOException e) {
      e.printStackTrace();
    }
    return classes;
  }

  private static BufferedReader getInput(String urlString) throws IOException {
    // The download is saved in full and closed before the file is reopened, so parsing never reads
    // the network stream directly.
    if (useLiveData) {
      HttpsURLConnection con = new HttpsClient(urlString).getConnection();
      con.connect();
      BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
      try {
        saveToFile(br);
      } finally {
        br.close();
        con.disconnect();
      }
    }

    // Without a live fetch this reuses whatever content.txt an earlier run left.
    if (new File("content.txt").isFile()) {
      return new BufferedReader(new FileReader("content.txt"));
    }
    System.err.println("Unable to get file \"content.txt\"");
    System.err.println("Needs to get a new copy from WarcraftLogs");
    return null;
  }

  private static String buildUrl(Roles type, Constants raid, Constants boss, Constants difficulty) {
    // For DPS, Antorus, Garothi, Heroic and percentile 99 this gives
    // ".../table/dps/17/2076/4/25/1/99/1/14/0/DPS/Any/All/normalized/scaled/0/-1/?keystone=15".
    return "https://www.warcraftlogs.com/en/statistics/table/" + type.metric
        // Raid (Antorus = 17, ToS = 13)
        + "/" + raid.num
        // Boss id
        + "/" + boss.num
        // Difficulty (Mythic = 5, Heroic = 4, Normal = 3, LFR = 1)
        + "/" + difficulty.num
        + "/25/1/"
        // Percentile
        + percentile
        + "/1/14/0/"
        // role
        + type.label + "/"
        + "Any/"
        + "All/"
        + "normalized/scaled/0/-1/?keystone=15";
  }

}
