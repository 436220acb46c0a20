/*
 * Rewrites the service wrapper configuration in ../wrapper to suit the host's CPU count and
 * memory. main opens the file and a temporary output, then modifyConfigFile streams one reader
 * into one writer: modifyHeapSettings replaces heap lines and inserts young-generation options,
 * and writeRemaining copies the rest from where it stopped, renumbering the debug option. Both
 * share the running option index, so they must run in that order on the same reader.
 */
package com.teltatec.windows.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Java class to do all the File Manipulation for the Windows Installer which
 * must work to tune JVM Performance 
 *
 */
public class WindowsServiceConfigurator {

    /**
     * Memory thresholds are in kilobytes: 2097152 = 2048 × 1024 and 2621440 = 2560 × 1024.
     */
    private static final int TWOPOINTFIVEGB = 2621440;    
    private static final int TWOGB = 2097152;
    private static final int MIN_NUM_CPUS = 2;
   
    /**
     * Expects args[0] as the CPU count and args[1] as memory in kilobytes; a missing or
     * non-numeric argument throws before any file is touched.
     */
    public static void main(String[] args) {
        String confFileName = "PingFederateService.conf";
        String tempFileName = "PingFederateService.mods";
        Date date = new Date();
        String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        // The timestamp keeps each backup name distinct down to the second.
        String backupFileName = "PingFederateService-" + sdf.format(date) + ".bak";
        int cpus = Integer.parseInt(args[0]);
        int mem = Integer.parseInt(args[1]);
        File confFile = null;
        File tempFile = null;
        BufferedWriter wBuff = null;
        BufferedReader rBuff = null;
        File directory = new File("../wrapper");
        boolean changesMade = false;
        try {
          // With under 2 GB but two or more CPUs the file is still rewritten, yet modifyConfigFile
          // only copies it through writeRemaining, so heap lines stay unchanged.
          if(mem >= TWOGB || cpus >= MIN_NUM_CPUS) {
            confFile = new File(directory.getCanonicalPath() + File.separator + confFileName);
            tempFile = new File(directory.getCanonicalPath() + File.separator + tempFileName);
            FileReader fr = new FileReader(confFile);
            rBuff = new BufferedReader(fr);
            FileWriter fw = new FileWriter(tempFile);
            wBuff = new BufferedWriter(fw);
            modifyConfigFile(rBuff, wBuff, cpus, mem);
            // Set only once rewriting finished without an IOException, so a failed run leaves the
            // original file in place.
            changesMade = true;
          }
        } catch (IOException ioex) {
          ioex.printStackTrace();
        } finally {
          try {
            //Close the reader and writer buffers
            if(rBuff != null) {
              rBuff.close();
            }
            if(wBuff != null) {
              // The writer must be flushed and closed before the rename so the temporary file
              // holds all output.
              wBuff.flush();
              wBuff.close();
            }
            if(changesMade) {
              // The original is renamed to the backup first; the temporary file replaces it only
              // if that rename succeeded, otherwise both stay as they are.
              boolean backedUp = confFile.renameTo(new File(directory.getCanonicalPath() + File.separator + backupFileName));
              if(backedUp) {
                tempFile.renameTo(new File(directory.getCanonicalPath() + File.separator + confFileName));
              }
            }
          } catch (IOException ioex) {
              ioex.printStackTrace();
          }
        }      
    }    

    /**
     * From 2560 MB the heap becomes 2048 MB with a 1024m young generation; from 2048 MB, 1536 MB
     * with 768m; below that no heap step runs and optIndex stays 0 for writeRemaining.
     */
    public static void modifyConfigFile(BufferedReader rBuff, BufferedWriter wBuff, int cpus, int memory) throws IOException {
        int optIndex = 0;
        if(memory >= TWOGB) {
          if(memory >= TWOPOINTFIVEGB) {
            //MINHEAP2GB/MAXHEAP2GB
            optIndex = modifyHeapSettings(rBuff, wBuff,ConfigFileConstants.MINHEAP2GB, ConfigFileConstants.MAXHEAP2GB, ConfigFileConstants.NEWSIZE1024M,ConfigFileConstants.MAXNEWSIZE1024M); //2048, 1024m
          } else {
            //MINHEAP1_5GB/MAXHEAP1_5GB
            optIndex = modifyHeapSettings(rBuff, wBuff,ConfigFileConstants.MINHEAP1_5GB, ConfigFileConstants.MAXHEAP1_5GB, ConfigFileConstants.NEWSIZE768M,ConfigFileConstants.MAXNEWSIZE768M); //1536, 768m
          }
        }
        writeRemaining(rBuff, wBuff,optIndex);
    }

    /**
     * Order matters: the max heap line is only searched after the min heap line is replaced, and
     * new options are inserted only after both.
     */
    public static int modifyHeapSettings(BufferedReader rBuff, BufferedWriter wBuff, String minHeap, String maxHeap, String newSize,
            String maxNewSize) throws IOException {
        boolean minDone = false;
        boolean maxDone = false;
        int optIndex = 0;
        String nextLine = rBuff.readLine();
        while (nextLine != null) {
            // Tracks the number of the latest additional option seen so inserted options continue
            // the sequence.
            if (nextLine.contains(ConfigFileConstants.WRAPADDL)) {
                optIndex = getOptIndex(nextLine);
            }
            if (!minDone) {
                if (nextLine.contains(ConfigFileConstants.MINHEAP)) {
                    wBuff.write(minHeap);
                    minDone = true;
                } else {
                    wBuff.write(nextLine);
                }
            } else if (!maxDone) {
                if (nextLine.contains(ConfigFileConstants.MAXHEAP)) {
                    wBuff.write(maxHeap);
                    maxDone = true;
                } else {
                    wBuff.write(nextLine);
                }
            } else { // both min and max heap are done
                // Example: after wrapper.java.additional.3=-server the index is 3, so NewSize
                // becomes option 4 and MaxNewSize option 5; break leaves the rest of the reader
                // for writeRemaining.
                if (nextLine.contains(ConfigFileConstants.SERVERVM)) {
                    wBuff.write(nextLine);
                    wBuff.newLine();
                    optIndex = optIndex + 1;
                    wBuff.write(ConfigFileConstants.WRAPADDL + optIndex + "=" + newSize);
                    optIndex = optIndex + 1;
                    wBuff.newLine();
                    wBuff.write(ConfigFileConstants.WRAPADDL + optIndex + "=" + maxNewSize);
                    wBuff.newLine();
                    break;
                } else {
                    wBuff.write(nextLine);
                }
            }
            wBuff.newLine();
            nextLine = rBuff.readLine();
        }
        rBuff.mark(0);
        return optIndex;
    }

    public static void addDebugLine(BufferedWriter wBuff, int optIndex) throws IOException {
        wBuff.write("# " + ConfigFileConstants.WRAPADDL + optIndex + "=" + ConfigFileConstants.DEBUG);
        wBuff.newLine();
    }

    /**
     * A line holding the debug option is written commented out with the next free number, followed
     * by a blank line; any other numbered option resets the index to its own number.
     */
    public static void writeRemaining(BufferedReader rBuff, BufferedWriter wBuff, int optIndex) throws IOException {
      
        String nextLine = rBuff.readLine();
        while (nextLine != null) {
          if (nextLine.contains(ConfigFileConstants.WRAPADDL)) {
            if (nextLine.contains(ConfigFileConstants.DEBUG)) {
              optIndex = optIndex + 1;
              addDebugLine(wBuff, optIndex);
              wBuff.newLine();
              nextLine = rBuff.readLine();
              continue;
            } else { //get the optIndex correct for the DEBUG line
              optIndex = getOptIndex(nextLine);
            }
          }
          wBuff.write(nextLine);
          wBuff.newLine();
          nextLine = rBuff.readLine();
        }
    }

    /**
     * Takes the text after the last dot before the first '='; e.g.
     * wrapper.java.additional.3=-server gives 3. A line without '=' makes substring throw, and a
     * non-numeric suffix throws NumberFormatException.
     */
    public static int getOptIndex(String line) {
        int equalsPos = line.indexOf("=");
        String tempLine = line.substring(0, equalsPos).trim();
        int dotPos = tempLine.lastIndexOf(".");
        String optIndex = tempLine.substring(dotPos + 1);
        return Integer.parseInt(optIndex); 
    }

}
