/*
 * Reads and writes DataContainer tables as zip archives, using a zip persister from a new
 * DataContainerServiceImpl on every call. The two read overloads differ only in how the
 * persistence configuration is built. One also passes an instance provider that delegates to a
 * caller-supplied TableInitializer; the other passes only the container class. The value returned
 * by read is cast to the requested type without a check, so a type mismatch shows up only where
 * the caller uses the result as that type.
 */
package com.lanteno.common.utils.columnset.persistence;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerInstanceProvider;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerPersistenceConfiguration;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerPersister;
import com.lanteno.analysis.datacube.internal.impl.DataContainerService;
import com.lanteno.analysis.datacube.internal.impl.DataContainerServiceImpl;

import java.io.File;

public class TablePersistence {

    public static <TABLE_TYPE extends DataContainer> TABLE_TYPE readFromFile(File source, Class<TABLE_TYPE> containerClass, final TableInitializer<TABLE_TYPE> initializer){
        DataContainerService dataContainerService = new DataContainerServiceImpl();
        // Adapts the caller's TableInitializer to the provider type the configuration accepts.
        // Each provide() call runs initTable() again, and initializer is final so this anonymous
        // class can capture it.
        DataContainerInstanceProvider instanceProvider = new DataContainerInstanceProvider() {
            @Override
            public DataContainer provide() {
                return initializer.initTable();
            }
        };
        DataContainerPersistenceConfiguration configuration = new DataContainerPersistenceConfiguration(containerClass, instanceProvider);
        DataContainerPersister persister = dataContainerService.createZipPersister();
        DataContainer read = persister.read(source, configuration);
        // The cast is erased to DataContainer, so a containerClass that does not match what the
        // archive holds is not caught inside this method.
        return (TABLE_TYPE) read;
    }

    public static <TABLE_TYPE extends DataContainer> TABLE_TYPE readFromFile(File source, Class<TABLE_TYPE> containerClass){
        DataContainerService dataContainerService = new DataContainerServiceImpl();
        DataContainerPersistenceConfiguration configuration = new DataContainerPersistenceConfiguration(containerClass);
        DataContainerPersister persister = dataContainerService.createZipPersister();
        DataContainer read = persister.read(source, configuration);
        return (TABLE_TYPE) read;
    }

    public static <TABLE_TYPE extends DataContainer> void writeToFile(TABLE_TYPE table, File target){
        DataContainerService dataContainerService = new DataContainerServiceImpl();
        DataContainerPersister persister = dataContainerService.createZipPersister();
        // Uses the same zip persister kind as both read overloads, so a file written here is in
        // the format they expect.
        persister.persist(target, table);
    }

    /**
     * Callback that supplies the table instance for the readFromFile overload that takes an
     * initializer.
     */
    public interface TableInitializer<TABLE_TYPE extends DataContainer>{
        TABLE_TYPE initTable();
    }
}
