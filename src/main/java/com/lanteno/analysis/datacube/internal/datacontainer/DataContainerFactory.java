package com.lanteno.analysis.datacube.internal.datacontainer;

import com.lanteno.analysis.datacube.DataContainer;

import java.util.ArrayList;
import java.util.List;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayLongList;

public interface DataContainerFactory {

    /**
     * Creates data container instance
     *
     * @param idsSize capacity of the future container
     * @return data container
     */
    DataContainer create(int idsSize);

    /**
     * Creates data container and fills it with a given list of IDs.
     *
     * @param ids given IDs
     * @return data container filled with IDs
     * @implNote Size of the returned container is given IDs array size.
     */
    default DataContainer create(long[] ids) {
        // The container is sized to the array length before the IDs are appended.
        DataContainer dataContainer = create(ids.length);
        fillIds(ids, dataContainer);
        return dataContainer;
    }

    /**
     * Appends to the ID column rather than replacing it, so IDs already present stay in front.
     */
    default void fillIds(long[] ids, DataContainer dataContainer) {
        final PrimitiveList<Long> idColumn = dataContainer.getIdColumnData();
        // An ArrayLongList takes the primitive array directly, which avoids boxing every ID.
        if (idColumn instanceof ArrayLongList) {
            ((ArrayLongList) idColumn).addAll(ids);
        } else {
            // Other list types need boxed values, so the IDs are wrapped first, in their original
            // order.
            List<Long> wrappedIds = new ArrayList<>(ids.length);
            for (long id : ids) {
                wrappedIds.add(id);
            }
            dataContainer.getIdColumnData().addAll(wrappedIds);
        }
    }
}
