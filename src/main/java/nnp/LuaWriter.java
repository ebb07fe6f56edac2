/*
 * Turns a nested class, spec and ilvl map into a Lua file that returns one table keyed by boss
 * number, written to ./output/<raid>_<difficulty>/<role>/<boss>.lua. writeLua reads role, raid,
 * boss and diff to build that path and the header, so the four-argument constructor must be used
 * first. The other constructors set only fileName, which appears only in the first header line.
 */
package nnp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class LuaWriter {

  private String fileName;
  private static final String EXT = ".lua";

  /**
   * Class and spec names whose opening header has already been printed; both lists are recreated
   * at the start of each writeLua call.
   */
  private ArrayList<String> classesDone;
  /**
   * Keys are the class name and spec name joined, so the same spec name under two classes counts
   * separately.
   */
  private ArrayList<String> specsDone;

  private Run.Roles role;
  private Run.Constants raid, boss, diff;

  public LuaWriter() {
    this("WarcraftLogsExport");
  }

  public LuaWriter(String fileName) {
    this.fileName = fileName;
    System.out.println("------------------------");
    System.out.println("-     LuaWriter  	   -");
    System.out.println("------------------------");

  }

  public LuaWriter(Run.Roles role, Run.Constants raid, Run.Constants boss, Run.Constants diff) {
    // For DPS, Antorus, Garothi and Heroic the name is "DPS_Antorus_Garothi_Heroic".
    this(role.label + "_" + raid.toString() + "_" + boss.toString() + "_" + diff.toString());
    this.role = role;
    this.raid = raid;
    this.boss = boss;
    this.diff = diff;
  }

  public void writeLua(Map<String, Map<String, Map<Integer, ArrayList<String>>>> input) {
    System.out.println("Starting conversion");
    classesDone = new ArrayList<>();
    specsDone = new ArrayList<>();

    // Creates every missing folder on the path first, because PrintWriter throws
    // FileNotFoundException when the parent directory does not exist.
    new File("./output/" + raid.toString() + "_" + diff.toString() + "/" + role.label + "/").mkdirs();
    // Try-with-resources flushes and closes the file even when an exception leaves the loop.
    try (PrintWriter out = new PrintWriter(
        "./output/" + raid.toString() + "_" + diff.toString() + "/" + role.label + "/" + boss.toString() + EXT)) {

      out.println("-- " + fileName);
      out.println("-- " + raid.toString() + ": " + boss.toString() + "(" + boss.num + ") " + diff.toString() + ": "
          + role.label);
      out.println("-- Automatically generated using data from Warcraftlogs");
      out.println("-- Created: " + new Date().toString());
      out.println("-- by ExampleAuthor \n\n");

      out.println("return {");
      out.println("	[" + boss.num + "] = {");

      for (Map.Entry<String, Map<String, Map<Integer, ArrayList<String>>>> entry : input.entrySet()) {
        String clas = entry.getKey();

        if (!classesDone.contains(clas)) {
          classesDone.add(clas);
          out.println("		" + clas.toUpperCase() + " = {");
        }

        for (Map.Entry<String, Map<Integer, ArrayList<String>>> spec : entry.getValue().entrySet()) {
          String specName = spec.getKey();

          if (!specsDone.contains(clas + specName)) {
            specsDone.add(clas + specName);
            out.println("			" + specName + " = {");
          }

          // Each list needs at least two elements, or dat.get(1) throws IndexOutOfBoundsException;
          // a full scraped row supplies exactly two.
          for (Map.Entry<Integer, ArrayList<String>> ilvlEntry : spec.getValue().entrySet()) {
            int ilvl = ilvlEntry.getKey();
            out.print("				[" + ilvl + "] = {");
            // Raw list: the parsed values are actually Integers
            ArrayList dat = ilvlEntry.getValue();
            // For ilvl 930 with values 12345 and 678 the line reads "[930] = {12345, 678},".
            out.println(dat.get(0) + ", " + dat.get(1) + "},");
          }
          out.println("			}, -- end spec: " + specName);
        }
        out.println("		}, -- end class: " + clas);
      }

      out.println("	}");
      out.println("}");
    } catch (FileNotFoundException e) {
      // Only the stack trace is printed; the method returns normally and no file is produced.
      e.printStackTrace();
    } finally {
      // Runs after a failure too, so this message is printed even when nothing was written.
      System.out.println(
          "Done writing to " + raid.toString() + "_" + diff.toString() + "/" + role.label + "/" + boss.toString() + EXT);
    }

  }
}
