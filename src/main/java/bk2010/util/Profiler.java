package bk2010.util;

import bk2010.ShutdownMonitor;
import bk2010.Shutdownable;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 Collect the profiling values and write them to a file.
 */
public class Profiler implements Shutdownable {
    
    /**
     * Number of 16-bit word slots; byte addresses wrap every 0x10000 bytes, twice this value.
     */
    static final int MEM_RANGE_WORDS = 0x8000;

    protected boolean profileGathered = false;
    
    /** enable/disable switch */
    protected boolean isEnabled = false;
    /** Counters: execution counts.*/
    long[] execCounts;
    /** Counters: cycle counts.*/
    long[] cycleCounts;
    
    boolean useCSV = true;
    String profileName = "profile.log";

    public Profiler() {
        execCounts = new long[MEM_RANGE_WORDS];
        cycleCounts = new long[MEM_RANGE_WORDS];
        // Registered so that shutdown() can write the profile to profileName when the emulator
        // exits.
        ShutdownMonitor.add(this);
    }
    
    /**
     * Enable or disable profiling.
     * @param enable true to record execution events
     * @return this profiler
     */
    public Profiler setEnable(boolean enable) {
        isEnabled = enable;
        return this;
    }
    
    /**
     * Clear accumulated profile.
     */
    public void clear () {
        Arrays.fill(execCounts, 0);
        Arrays.fill(cycleCounts, 0);
    }
    
    /**
     * Record a single execution event into profile
     * @param address executed address
     * @param cycles cycles spent
     */
    public void record(int address, long cycles) {
        // While disabled nothing is counted and profileGathered stays as it was.
        if (!isEnabled) return;
        
        // Converting address into index of the execution accounting arrays
        int word = (address >> 1) % MEM_RANGE_WORDS;
        // Odd addresses share the slot of the even word below them, and addresses wrap: 0x10002
        // gives word 0x8001 % 0x8000 = 1, the same slot as address 2.
        execCounts[word]++;
        cycleCounts[word]+= cycles;
        
        profileGathered = true;
    }
    
    /**
     * Write accumulated profile of addresses execution frequency 
     * and expended cycles
     */
    public void dumpProfile(String fileName) {
        Log.l ("Writing execution profile to %s\n", fileName);
        if (!profileGathered) {
            Log.l("... but there is no execution data. Attempt ignored.");
            return;
        }
        // The file is overwritten and closed by try-with-resources even when a write fails.
        try (FileWriter fw = new FileWriter(fileName)) {
            if (useCSV) fw.write("Address;      Count;       Cycles\n");
            else        fw.write("; Address      Count       Cycles\n");
            for(int i = 0; i < MEM_RANGE_WORDS; i++) {
                long execs = execCounts[i];
                if (execs == 0) continue;   // Skip not executed
                long cycles = cycleCounts[i];
                // The index is turned back into an even byte address shown in octal, e.g. slot
                // 4096 prints as 00020000.
                if (useCSV)
                fw.write(String.format(Locale.ROOT, "%08o; %12d; %12d\n"
                    , i * 2, execs, cycles));
                else            
                fw.write(String.format(Locale.ROOT, "%08o: %12d %12d\n"
                    , i * 2, execs, cycles));
            }
        } catch(IOException e) {
            Log.l("Error writing execution profile to %s\n", fileName);
        }
    }
    
    @Override
    public void shutdown() {
        if (profileGathered) dumpProfile(profileName);
    }

}
