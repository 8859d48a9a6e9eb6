/*
 * Describes how a stored grid is laid out: image type, m/z chunk size, data, transformation and
 * compression types, and the isGlobalRtGrid flag. readMetaData and writeMetaData share one fixed
 * field order: the boolean, then image, transformation, compression and data type as ints through
 * their fromInt and intValue mappings, then the chunk size. Changing the order on one side breaks
 * files written by the other. Both methods close the channel they receive.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;

import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;

public class MSGridMetaData implements Serializable {

    private MSImageType imageType;
    private int mzChunkSize;
    private DataType dataType;
    private boolean isGlobalRtGrid;
    private TransformationType transformationType;
    private CompressionType compressionType;

    /**
     * Leaves every enum field null, so writeMetaData throws on intValue until readMetaData or the
     * full constructor fills them.
     */
    public MSGridMetaData() {
    }

    /**
     * The parameter order differs from the file order: the chunk size comes first here but last on
     * disk.
     */
    public MSGridMetaData(int mzChunkSize, MSImageType imageType, TransformationType transformationType, CompressionType compressionType, DataType dataType, boolean isGlobalRtGrid) {
        this.imageType = imageType;
        this.mzChunkSize = mzChunkSize;
        this.transformationType = transformationType;
        this.compressionType = compressionType;
        this.dataType = dataType;
        this.isGlobalRtGrid = isGlobalRtGrid;
    }

    public MSImageType getImageType() {
        return imageType;
    }

    public int getMzChunkSize() {
        return mzChunkSize;
    }

    public TransformationType getTransformationType() {
        return transformationType;
    }

    public CompressionType getCompressionType() {
        return compressionType;
    }

    public boolean isGlobalRtGrid() {
        return isGlobalRtGrid;
    }

    public void setGlobalRtGrid(boolean globalRtGrid) {
        isGlobalRtGrid = globalRtGrid;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return "MSGridMetaData{" +
                ", imageType=" + imageType +
                ", mzChunkSize=" + mzChunkSize +
                ", dataType=" + dataType +
                ", isGlobalRtGrid=" + isGlobalRtGrid +
                ", transformationType=" + transformationType +
                ", compressionType=" + compressionType +
                '}';
    }

    /**
     * Reads in exactly the order writeMetaData writes; the trailing zero int and the end marker
     * are left unread.
     */
    public void readMetaData(FileChannel inChannel) throws IOException {
        isGlobalRtGrid = FileChannelHelper.readBoolean(inChannel);
        imageType = MSImageType.fromInt(FileChannelHelper.readInt(inChannel));
        transformationType = TransformationType.fromInt(FileChannelHelper.readInt(inChannel));
        compressionType = CompressionType.fromInt(FileChannelHelper.readInt(inChannel));
        dataType = DataType.fromInt(FileChannelHelper.readInt(inChannel));
        mzChunkSize = FileChannelHelper.readInt(inChannel);
        inChannel.close();
    }

    public void writeMetaData(FileChannel outChannel) throws IOException {
        FileChannelHelper.writeBoolean(outChannel, isGlobalRtGrid);
        FileChannelHelper.writeInt(outChannel, imageType.intValue());
        FileChannelHelper.writeInt(outChannel, transformationType.intValue());
        FileChannelHelper.writeInt(outChannel, compressionType.intValue());
        FileChannelHelper.writeInt(outChannel, dataType.intValue());
        FileChannelHelper.writeInt(outChannel, mzChunkSize);
        // An extra zero int follows the chunk size; readMetaData does not consume it.
        FileChannelHelper.writeInt(outChannel, 0);
        FileChannelHelper.writeEndOfFile(outChannel);
        outChannel.close();
    }
}
