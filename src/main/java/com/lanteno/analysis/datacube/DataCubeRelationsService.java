package com.lanteno.analysis.datacube;

import com.lanteno.analysis.datacube.api.DataCubeReference;

/**
 * A child cube holds at most one relation, stored as an attribute, so a new relation replaces the
 * old one.
 */
public interface DataCubeRelationsService {
    /**
     * Setup the relation between two data cubes. The relation is stored in the child cube.
     *
     * @param parentDataCube родительский кьюб
     * @param childDataCube  дочерний кьюб, который должен быть зависим от  parent
     * @param relation       описание отношения
     */
    void setRelation(DataCube parentDataCube, DataCube childDataCube, DataCubeRelation relation);

    /**
     * Возвращает отношение (связь) parent и child кьюба
     *
     * @param childDataCube child кьюб
     * @return описание отношений
     */
    DataCubeRelation getRelation(DataCube childDataCube);

    /**
     * Возвращает отношение (связь) parent и child кьюба
     *
     * @param childDataCube ссылка на child кьюб
     * @return описание отношений
     */
    DataCubeRelation getRelation(DataCubeReference childDataCube);

    /**
     * @param childDataCube child кьюб
     * @return TRUE, если childDataCube имеет определенные отношения.
     */
    boolean hasRelation(DataCubeReference childDataCube);

    /**
     * @param dataCube child кьюб
     * @return TRUE, если dataCube имеет определенные отношения.
     */
    boolean hasRelation(DataCube dataCube);

    /**
     * Removes the relation of the given child cube to its parent.
     *
     * @param dataCube data cube
     */
    void removeRelation(DataCube dataCube);

    /**
     * Puts a one-to-one "ID_COLUMN" row relation on the cube without checking that the column
     * exists.
     */
    void setDefaultRelation(DataCube dataCube);

}
