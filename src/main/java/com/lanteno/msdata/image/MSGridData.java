/*
 * Holds the retention-time axis (rts), optional scan numbers (scans) and the m/z axis (mzGrid) of
 * a two-dimensional intensity grid, and stores the first two as Snappy-compressed int arrays.
 * Constructors either take the arrays directly or load rts from a file through readRtGrid, and
 * scans through readScanNumbers when the scan file exists. The MzGrid is built from a file, an
 * explicit array, parameters or a fixed step. Each stored array is an int length, then that many
 * compressed bytes, then FileChannelHelper.writeEndOfFile, and every read or write method closes
 * the channel it is given, so each channel serves one call.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;

import org.xerial.snappy.Snappy;

public class MSGridData implements Serializable {

    /**
     * Retention-time axis, one entry per grid row; getRtCount reads its length, so it throws while
     * rts is still null after the no-arg constructor.
     */
    int[] rts;
    /**
     * Scan numbers for the rows; stays null when no scans are passed or the scan file is absent,
     * and writeScanNumbers then writes nothing.
     */
    int[] scans;
    MzGrid mzGrid;

    /**
     * Only mzGrid is created here; rts and scans stay null until set or read.
     */
    public MSGridData() {
        this.mzGrid = new MzGrid();
    }

    public MSGridData(File rtGridFile, File mzGridFile) throws IOException {
        // readRtGrid closes this channel after reading, so no stream is left open here.
        readRtGrid(new FileInputStream(rtGridFile).getChannel());
        this.mzGrid = new MzGrid(mzGridFile);
    }

    public MSGridData(File rtGridFile, double[] params, int startMz, int endMz) throws IOException {
        readRtGrid(new FileInputStream(rtGridFile).getChannel());
        this.mzGrid = new MzGrid(params, startMz, endMz);
    }

    public MSGridData(File rtGridFile, int step, int startMz, int endMz) throws IOException {
        readRtGrid(new FileInputStream(rtGridFile).getChannel());
        this.mzGrid = new MzGrid(step, startMz, endMz);
    }

    public MSGridData(int[] rts, MzGrid mzGrid) {
        this.rts = rts;
        this.mzGrid = mzGrid;
    }

    public MSGridData(int[] rts, int[] mzs) {
        this.rts = rts;
        this.mzGrid = new MzGrid(mzs);
    }

    public MSGridData(int[] rts, double[] params, int startMz, int endMz) {
        this.rts = rts;
        this.mzGrid = new MzGrid(params, startMz, endMz);
    }

    public MSGridData(int[] rts, int step, int startMz, int endMz) {
        this.rts = rts;
        this.mzGrid = new MzGrid(step, startMz, endMz);
    }

    public MSGridData(File rtGridFile, File scanFile, File mzGridFile) throws IOException {
        readRtGrid(new FileInputStream(rtGridFile).getChannel());
        // A missing scan file is not an error: scans simply stays null.
        if (scanFile.exists()) {
            readScanNumbers(new FileInputStream(scanFile).getChannel());
        }
        this.mzGrid = new MzGrid(mzGridFile);
    }

    public MSGridData(File rtGridFile, File scanFile, double[] params, int startMz, int endMz) throws IOException {
        readRtGrid(new FileInputStream(rtGridFile).getChannel());
        if (scanFile.exists()) {
            readScanNumbers(new FileInputStream(scanFile).getChannel());
        }
        this.mzGrid = new MzGrid(params, startMz, endMz);
    }

    public MSGridData(File rtGridFile, File scanFile, int step, int startMz, int endMz) throws IOException {
        readRtGrid(new FileInputStream(rtGridFile).getChannel());
        if (scanFile.exists()) {
            readScanNumbers(new FileInputStream(scanFile).getChannel());
        }
        this.mzGrid = new MzGrid(step, startMz, endMz);
    }

    public MSGridData(int[] rts, int[] scans, MzGrid mzGrid) {
        this.rts = rts;
        this.scans = scans;
        this.mzGrid = mzGrid;
    }

    public MSGridData(int[] rts, int[] scans, int[] mzs) {
        this.rts = rts;
        this.scans = scans;
        this.mzGrid = new MzGrid(mzs);
    }

    public MSGridData(int[] rts, int[] scans, double[] params, int startMz, int endMz) {
        this.rts = rts;
        this.scans = scans;
        this.mzGrid = new MzGrid(params, startMz, endMz);
    }

    public MSGridData(int[] rts, int[] scans, int step, int startMz, int endMz) {
        this.rts = rts;
        this.scans = scans;
        this.mzGrid = new MzGrid(step, startMz, endMz);
    }

    public int[] getRts() {
        return rts;
    }

    public int[] getMzs() {
        return mzGrid.getMzs();
    }

    public MzGrid getMzGrid() {
        return mzGrid;
    }

    public void setRts(int[] rts) {
        this.rts = rts;
    }

    /**
     * Replaces the whole MzGrid rather than editing it, so an MzGrid fetched earlier with
     * getMzGrid no longer belongs to this object.
     */
    public void setMzs(int[] mzs) {
        this.mzGrid = new MzGrid(mzs);
    }


    public int getRtCount() {
        return rts.length;
    }

    public int getMzCount() {
        return mzGrid.getSize();
    }

    public int[] getScanNumbers() {
        return scans;
    }

    /**
     * Clips each bound into 0..count and returns a new rectangle without changing the input:
     * negative starts become 0, and ends that are negative or past the count become the count.
     * With 100 RTs, startRt -5 and endRt -1 give 0..100, and endRt 150 gives 100. Starts above the
     * count, or above the end, are passed through unchanged.
     */
    public MSIndexRect campMSIndexRect(MSIndexRect indexRect) {
        int startRt = indexRect.startRt;
        if (startRt < 0) {
            startRt = 0;
        }
        int endRt = indexRect.endRt;
        if (endRt < 0 || endRt > this.getRtCount()) {
            endRt = this.getRtCount();
        }
        int startMz = indexRect.startMz;
        if (startMz < 0) {
            startMz = 0;
        }
        int endMz = indexRect.endMz;
        if (endMz < 0 || endMz > this.getMzCount()) {
            endMz = this.getMzCount();
        }
        return new MSIndexRect(startRt, endRt, startMz, endMz);
    }

    /**
     * Writes the length prefix before the bytes so readRtGrid knows how many to read back; rts
     * must be non-null.
     */
    public void writeRtGrid(FileChannel outChannel) throws IOException {
        byte[] compressedRts = Snappy.compress(rts);
        FileChannelHelper.writeInt(outChannel, compressedRts.length);
        FileChannelHelper.writeByteArray(outChannel, compressedRts);
        FileChannelHelper.writeEndOfFile(outChannel);
        outChannel.close();
    }

    /**
     * Mirrors writeRtGrid: reads the length, then exactly that many bytes, and stops before the
     * end marker.
     */
    public void readRtGrid(FileChannel inChannel) throws IOException {
        int compressedRtsLength = FileChannelHelper.readInt(inChannel);
        byte[] compressedRts = FileChannelHelper.readByteArray(inChannel, compressedRtsLength);
        rts = Snappy.uncompressIntArray(compressedRts);
        inChannel.close();
    }

    /**
     * When scans is null nothing is written and the channel is left open; otherwise the layout
     * matches writeRtGrid.
     */
    public void writeScanNumbers(FileChannel outChannel) throws IOException {
        if (scans != null) {
            byte[] compressedScans = Snappy.compress(scans);
            FileChannelHelper.writeInt(outChannel, compressedScans.length);
            FileChannelHelper.writeByteArray(outChannel, compressedScans);
            FileChannelHelper.writeEndOfFile(outChannel);
            outChannel.close();
        }
    }

    public void readScanNumbers(FileChannel inChannel) throws IOException {
        int compressedScansLength = FileChannelHelper.readInt(inChannel);
        byte[] compressedScans = FileChannelHelper.readByteArray(inChannel, compressedScansLength);
        scans = Snappy.uncompressIntArray(compressedScans);
        inChannel.close();
    }

}
