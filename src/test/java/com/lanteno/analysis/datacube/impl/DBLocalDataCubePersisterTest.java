/*
 * Tests that a database-backed local persister fills row and column entities from PostgreSQL when
 * it reads back a cube whose entities hold only ids. createTables runs once before the tests: it
 * rebuilds and seeds three tables, then builds the static config that maps Feature and Sample onto
 * them. The zip test in the same package reuses that config, idsOnlyCube, entities and the two
 * expected lists. Each expected string comes from an entity's toString, so it shows which columns
 * were read and how their dates were converted.
 */
package com.lanteno.analysis.datacube.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Sets;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.api.DataCubeQuery;
import com.lanteno.analysis.datacube.impl.db.DatabasePersistenceConfiguration;
import com.lanteno.analysis.datacube.impl.db.IdentityDataContainer;
import com.lanteno.analysis.datacube.impl.db.annotation.DateFieldType;
import com.lanteno.analysis.datacube.impl.db.annotation.EmbeddableEntity;
import com.lanteno.analysis.datacube.impl.db.annotation.EmbeddableEntityField;
import com.lanteno.analysis.datacube.impl.db.annotation.EntityDateField;
import com.lanteno.analysis.datacube.impl.db.annotation.EntityField;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Needs the PostgreSQL of .ci/services (127.0.0.1:5432, role and database lanteno); the test
 * creates its own dcdb_* tables there.
 */
class DBLocalDataCubePersisterTest {

    /**
     * Null until createTables has run; DBZipDataCubePersisterTest calls createTables itself before
     * it reads this field.
     */
    static DatabasePersistenceConfiguration config;

    @BeforeAll
    static void createTables() throws Exception {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setURL("jdbc:postgresql://127.0.0.1:5432/lanteno");
        ds.setUser("lanteno");
        ds.setPassword("lanteno");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // Dropping first lets setup repeat against tables left by an earlier run; no table
            // here has a foreign key, so the drop order does not matter.
            s.execute("DROP TABLE IF EXISTS dcdb_feature, dcdb_feature_detail, dcdb_sample");
            s.execute("CREATE TABLE dcdb_feature (id bigint PRIMARY KEY, name text, created timestamp)");
            // The detail table has no primary key; its rows belong to a feature only through
            // feature_id.
            s.execute("CREATE TABLE dcdb_feature_detail (feature_id bigint, charge integer, note text)");
            s.execute("CREATE TABLE dcdb_sample (id bigint PRIMARY KEY, label text, acquired timestamp)");
            // Stored out of id order, and feature 2 has no detail row.
            insert(c, "dcdb_feature", 3L, "c", ts("2020-01-03 00:00:00"), 1L, "a", ts("2020-01-01 00:00:00"),
                    2L, "b", ts("2020-01-02 00:00:00"));
            // Only features 3 and 1 get a detail row, so feature 2's embedded Detail is expected
            // to stay null and print as "null".
            insert(c, "dcdb_feature_detail", 3L, 4, "z", 1L, 2, "x");
            insert(c, "dcdb_sample", 20L, "S20", ts("2021-05-06 07:08:09"), 10L, "S10", ts("2021-01-02 03:04:05"));
            // The seen column is added after the inserts because insert binds exactly three values
            // per row; only feature 1 gets a value, so feature 3's detail keeps a null seen.
            s.execute("ALTER TABLE dcdb_feature_detail ADD COLUMN seen timestamp");
            s.execute("UPDATE dcdb_feature_detail SET seen = '2019-02-02 00:00:00' WHERE feature_id = 1");
        }
        // Built after the tables exist, from the two entity classes and the same data source.
        config = new DatabasePersistenceConfiguration(Feature.class, Sample.class, ds);
    }

    /** Inserts rows of three values each. */
    static void insert(Connection c, String table, Object... values) throws Exception {
        // One statement is reused; parameter index i % 3 + 1 cycles 1, 2, 3 and the row runs after
        // each third value, e.g. six values bind i = 0..2, execute at i = 2, then bind i = 3..5
        // and execute at i = 5; a trailing group of fewer than three values is bound but not
        // executed.
        try (PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?)")) {
            for (int i = 0; i < values.length; i++) {
                p.setObject(i % 3 + 1, values[i]);
                if (i % 3 == 2) {
                    p.executeUpdate();
                }
            }
        }
    }

    /**
     * Timestamp.valueOf parses "yyyy-mm-dd hh:mm:ss" in the JVM's default time zone, as does the
     * conversion back in the toString methods, so the expected strings match.
     */
    static Timestamp ts(String value) {
        return Timestamp.valueOf(value);
    }

    /** A cube of features 1..3 by samples 10, 20 that holds only the ids. */
    static DataCube<Feature, Sample> idsOnlyCube() {
        // Only ids are set, so names, dates and details are null here and any value in ALL_ROWS
        // must come from the database.
        DataContainer<Feature> rows = new IdentityDataContainer<>();
        for (long id = 1; id <= 3; id++) {
            Feature f = new Feature();
            f.setId(id);
            rows.addEntity(f);
        }
        DataContainer<Sample> cols = new IdentityDataContainer<>();
        // Yields sample ids 10 and 20.
        for (long id = 10; id <= 20; id += 10) {
            Sample s = new Sample();
            s.setId(id);
            cols.addEntity(s);
        }
        // No sheets are added; the tests only check the entities read back.
        return DataCube.createDataCube("db cube", rows, cols);
    }

    /**
     * The raw container is cast to List<Object>; String.valueOf turns an unfilled (null) entity
     * position into "null".
     */
    static List<String> entities(DataContainer container) {
        return ((List<Object>) container.getEntities()).stream().map(String::valueOf).collect(Collectors.toList());
    }

    /**
     * Each entry is Feature.toString: id, name, created as a yyyy-mm-dd date, then the detail as
     * "charge note", or "null" for feature 2 with no detail row.
     */
    static final List<String> ALL_ROWS = Arrays.asList("1 a 2020-01-01 2 x", "2 b 2020-01-02 null", "3 c 2020-01-03 4 z");
    /**
     * Sample.toString turns the stored Long back into a LocalDateTime, whose toString puts a 'T'
     * between date and time.
     */
    static final List<String> ALL_COLUMNS = Arrays.asList("10 S10 2021-01-02T03:04:05", "20 S20 2021-05-06T07:08:09");

    @Test
    void readFillsEntitiesFromDatabaseForAllIdsAndForASubset(@TempDir File dir) {
        // The cube files go into the temp folder; the config supplies the database.
        DBLocalDataCubePersister persister = new DBLocalDataCubePersister(dir, config);
        persister.persist(idsOnlyCube());

        // Rows come back in id order 1, 2, 3 although the table holds them as 3, 1, 2.
        DataCube all = persister.read(DataCubeQuery.create().readAllAnnotations(), false);
        assertEquals(ALL_ROWS, entities(all.getRowsInfo()));
        assertEquals(ALL_COLUMNS, entities(all.getColumnsInfo()));

        // Untrimmed, the cube keeps every grid position; those outside the subset hold null.
        DataCube subset = persister.read(DataCubeQuery.create().addRowIds(Sets.newTreeSet(Arrays.asList(1L, 3L)))
                .addColumnIds(Sets.newTreeSet(Arrays.asList(20L)))
                .addRowAnnotationColumnNames(Sets.newHashSet("name", "created"))
                .addColumnAnnotationColumnNames(Sets.newHashSet("label", "acquired")), false);
        // Rows 1 and 3 fill positions 0 and 2 and position 1 stays null; their strings still carry
        // the detail, so the embedded entity is read even though only name and created are
        // requested.
        assertEquals(Arrays.asList(ALL_ROWS.get(0), "null", ALL_ROWS.get(2)), entities(subset.getRowsInfo()));
        // Sample 10 lies outside the subset and stays null at position 0.
        assertEquals(Arrays.asList("null", ALL_COLUMNS.get(1)), entities(subset.getColumnsInfo()));
    }

    @Test
    void embeddedDateFieldIsReadFromDatabase(@TempDir File dir) {
        DBLocalDataCubePersister persister = new DBLocalDataCubePersister(dir, config);
        persister.persist(idsOnlyCube());

        DataCube all = persister.read(DataCubeQuery.create().readAllAnnotations(), false);
        // Position 0 is feature 1, the only detail row with seen set.
        Feature first = (Feature) all.getRowsInfo().getEntities().get(0);
        // Comparing milliseconds avoids depending on whether the field holds a Date or a
        // Timestamp, since Timestamp.equals is false for a plain Date.
        assertEquals(ts("2019-02-02 00:00:00").getTime(), first.getDetail().getSeen().getTime());
    }

    /**
     * Maps its id, name and created fields to dcdb_feature and embeds a Detail from
     * dcdb_feature_detail, naming feature_id as idColumn and id as primaryIdColumn; id is flagged
     * as both id and primary.
     */
    public static class Feature implements AnnotationEntity {
        @EntityField(table = "dcdb_feature", column = "id", id = true, primary = true)
        private long id;
        @EntityField(table = "dcdb_feature", column = "name")
        private String name;
        @EntityField(table = "dcdb_feature", column = "created")
        @EntityDateField
        private Date created;
        @EmbeddableEntity(table = "dcdb_feature_detail", idColumn = "feature_id", primaryIdColumn = "id")
        private Detail detail;

        /**
         * Returns the same value as getId.
         */
        public long getPrimaryId() { return id; }
        public long getId() { return id; }
        public void setId(long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Date getCreated() { return created; }
        public void setCreated(Date created) { this.created = created; }
        public Detail getDetail() { return detail; }
        public void setDetail(Detail detail) { this.detail = detail; }

        @Override
        public String toString() {
            // Needs created to be non-null; a Feature holding only its id would throw
            // NullPointerException here.
            return id + " " + name + " " + new java.sql.Date(created.getTime()) + " " + detail;
        }
    }

    /**
     * Its toString leaves out seen, so ALL_ROWS cannot show that column and the separate date test
     * checks it.
     */
    public static class Detail {
        @EmbeddableEntityField(column = "charge")
        private Integer charge;
        @EmbeddableEntityField(column = "note")
        private String note;
        @EmbeddableEntityField(column = "seen")
        @EntityDateField
        private Date seen;

        public Integer getCharge() { return charge; }
        public void setCharge(Integer charge) { this.charge = charge; }
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }
        public Date getSeen() { return seen; }
        public void setSeen(Date seen) { this.seen = seen; }

        @Override
        public String toString() {
            return charge + " " + note;
        }
    }

    /**
     * Maps to dcdb_sample; acquired is a Long with the TIMESTAMP date type, so the test reads it
     * back as milliseconds.
     */
    public static class Sample implements AnnotationEntity {
        @EntityField(table = "dcdb_sample", column = "id", id = true, primary = true)
        private long id;
        @EntityField(table = "dcdb_sample", column = "label")
        private String label;
        @EntityField(table = "dcdb_sample", column = "acquired")
        @EntityDateField(type = DateFieldType.TIMESTAMP)
        private Long acquired;

        public long getPrimaryId() { return id; }
        public long getId() { return id; }
        public void setId(long id) { this.id = id; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        public Long getAcquired() { return acquired; }
        public void setAcquired(Long acquired) { this.acquired = acquired; }

        @Override
        public String toString() {
            // Unboxing acquired throws NullPointerException when it is null, so this is only
            // called on filled samples.
            return id + " " + label + " " + new Timestamp(acquired).toLocalDateTime();
        }
    }
}
