/*
 * Cache key for a spectrum, holding a string id plus a collection name and an image name derived
 * from the same inputs. One constructor builds on an image id and a spectrum type, and it also
 * sets imageName. The other two build on a collection id, a spectrum type and a data range, leave
 * imageName null, and can add an rtShift suffix.
 */
package com.lanteno.msdata.server.api;

import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.SpectrumType;

public class MSSpectrumId implements CacheId {

    private final String id;
    private final String collectionName;
    private final String imageName;
    private final int rtShift;

    public MSSpectrumId(MSImageId imageId, SpectrumType spectrumType){
        // Extends the image id with the spectrum type, so "7-3-0-10-5-20" becomes "7-3-0-10-5-20-"
        // followed by the type's toString.
        this.id = imageId.getId() + "-" + spectrumType.toString();
        this.collectionName = "collection" + imageId.getChunkCollectionId().getId();
        this.imageName = "image" + imageId.getId();
        this.rtShift=0;
    }

    public MSSpectrumId(ChunkCollectionId chunkCollectionId, SpectrumType spectrumType, MSRect dataRange){
        // Removes every space from the combined string, including any spaces in the data range's
        // toString output.
        this.id = (chunkCollectionId.getId() + "-" + spectrumType.toString() + "-" + dataRange.toString()).replaceAll(" ", "");
        this.collectionName = "collection" + chunkCollectionId.getId();
        this.imageName = null;
        this.rtShift=0;
    }
    public MSSpectrumId(ChunkCollectionId chunkCollectionId, SpectrumType spectrumType, MSRect dataRange,int rtShift){
        String idTemp=(chunkCollectionId.getId() + "-" + spectrumType.toString() + "-" + dataRange.toString()).replaceAll(" ", "");
        // A zero shift adds no suffix, so the id matches the one from the three-argument
        // constructor; a shift of 4 appends "-shift4".
        if(rtShift!=0){
            idTemp+="-shift"+rtShift;
        }
        this.id = idTemp;
        this.collectionName = "collection" + chunkCollectionId.getId();
        this.imageName = null;
        this.rtShift=rtShift;
    }

    public String getId() {
        return id;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getImageName() {
        return imageName;
    }

    public int getRtShift() {
        return rtShift;
    }

    @Override
    public String toString() {
        return "MSSpectrumId{" +
                "id='" + id + '\'' +
                '}';
    }
}
