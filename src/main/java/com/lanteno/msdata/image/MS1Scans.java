/*
 * Supplies the ascending list of MS1 scan numbers and looks up the retention time of an MS1 scan.
 * The list is built lazily, taken from the MS1 grid when it stores scan numbers, or otherwise
 * rebuilt by assuming every scan number not taken by an MS2 scan is MS1.
 */
package com.lanteno.msdata.image;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class MS1Scans {
    private static final Logger LOG = Logger.getLogger(MS1Scans.class);
    int[] ms1scans;
    MS1DataFile ms1DataFile;
    MS2DataFile ms2DataFile;


    public MS1Scans(MS1DataFile ms1DataFile, MS2DataFile ms2DataFile) {
        this.ms1DataFile = ms1DataFile;
        this.ms2DataFile = ms2DataFile;
    }

    public int[] getMs1scans() {
        // The result is cached after the first call, so later calls reuse the same array.
        if (ms1scans == null) {
            MSGrid msGrid = ms1DataFile.getMsGrid();
            ms1scans = msGrid.getScanNumbers();
            if (ms1scans == null) {
                LOG.debug("Scan numbers are saved. Old translator is used.");
                int rtCount = ms1DataFile.getRtCount();
                ms1scans = new int[rtCount];
                int[] ms2scans = ms2DataFile.getScans();
                int ms2count = ms2scans.length;
                //assuming that if some filters were in raw file before conversion they are still in place but the data is just skipped
                //TODO find another way to determine that some filters right in the beginning were skipped
                if (ms2scans[ms2count-1] > rtCount + ms2count) {
                    throw new RuntimeException("Number of raw file scans greater than translated. Probably, some filters were skipped.");
                }
                int ms1ScanIndex = 0;
                int prevScan = 0;

                for (int i = 0; i < ms2count; i++) {
                    int ms2scan = ms2scans[i];
                    int diff = ms2scan - prevScan;
                    // Every number strictly between consecutive MS2 scans is MS1; for example, MS2
                    // scans [3,4,8] give 1,2 before 3, nothing between 3 and 4, then 5,6,7.
                    for (int j = 1; j < diff; j++) {
                        ms1scans[ms1ScanIndex] = prevScan + j;
                        ms1ScanIndex++;
                    }
                    prevScan = ms2scan;
                }

                // MS1 scans left after the last MS2 scan are numbered on from it; continuing the
                // example with rtCount 7, the list ends with 9 and 10.
                for (int i = 0; i < rtCount - ms1ScanIndex; i++) {
                    ms1scans[ms1ScanIndex + i] = prevScan + i + 1;
                }
            }
        }
        return ms1scans;
    }

    public int getRtByScanNumber(int scan) {
        // A binary search needs the list in ascending order, which the rebuilt list is; the index
        // found is also the retention-time index in the grid.
        int index = Arrays.binarySearch(getMs1scans(), scan);

        if (index >= 0) {
            return ms1DataFile.getMsGrid().getRt(index);
        } else {
            throw new RuntimeException("There is no MS1 scan = " + scan);
        }
    }

    /**
     * Prints the retention time for scans 1 to 999, or the error message for numbers that are not
     * MS1 scans.
     */
    public static void main(String[] args) throws Exception {
        File ms1DataFileName = new File("/Users/jdoe/Downloads/PPTM/230141_060826175158_21626.RAW/FTMS + p NSI Full ms [300.00-2000.00]");
        MS1DataFile ms1DataFile = new MS1DataFile(ms1DataFileName);
        File ms2DataFileName = new File("/Users/jdoe/Downloads/PPTM/230141_060826175158_21626.RAW/MS2_DDA-ITMS");
        MS2DataFile ms2DataFile = new MS2DataFile(ms2DataFileName);

        MS1Scans ms1Scans = new MS1Scans(ms1DataFile, ms2DataFile);
        ms1Scans.getMs1scans();
        for (int i = 1; i < 1000; i++) {
            try {
                int rt = ms1Scans.getRtByScanNumber(i);
                System.out.println(rt);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
