/*
 * Command-line check that opens a DDA MS2 file for one analyzer type in a folder. For each scan it
 * prints the index, scan number and packet count, then closes the file.
 */
package com.lanteno.msdata.image;

import java.io.File;

public class Ms2FileReaderTest {

    public static void main(String[] args) {
        try {
            String massAnalyzer = "FTMS";

            String folder = "/Users/user/Downloads/data/20130311_DDA_Pit02.RAW";

            // The file name is "MS2_DDA-" followed by the analyzer name. If the file is absent,
            // nothing is printed.
            File ms2File = new File(folder, "MS2_DDA-" + massAnalyzer);

            if (ms2File.exists()) {
                MS2DataFile ms2DataFile = new MS2DataFile(ms2File);
                int[] ms2scans = ms2DataFile.getScans();
                for (int i = 0; i < ms2scans.length; i++) {
                    Ms2Scan scan = ms2DataFile.getScanByIndex(i);
                    System.out.println(i + " - " + scan.getScanNumber() + " = " + scan.getPacketCount());
                }

                ms2DataFile.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
