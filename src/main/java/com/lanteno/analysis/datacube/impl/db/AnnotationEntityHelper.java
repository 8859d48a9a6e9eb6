/*
 * Maps annotation entity classes onto data-cube columns and database tables by reflection, and
 * moves values between entity objects and those columns. Schema-side methods read the EntityField,
 * EmbeddableEntity, EmbeddableEntityField and EntityEnum annotations from declared fields to build
 * DataColumn lists, required and secondary-id name lists, and per-table groupings. Fields of an
 * EmbeddableEntity are flattened so their columns sit beside the entity's own. Value-side methods
 * find public getX/setX accessors by field name, read through the embedded object when a column is
 * embeddable, and decode stored enum and date encodings before calling a setter. The helper keeps
 * no instance state between calls.
 */
package com.lanteno.analysis.datacube.impl.db;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanteno.analysis.datacube.impl.db.annotation.DateFieldType;
import com.lanteno.analysis.datacube.impl.db.annotation.EmbeddableEntity;
import com.lanteno.analysis.datacube.impl.db.annotation.EmbeddableEntityField;
import com.lanteno.analysis.datacube.impl.db.annotation.EntityDateField;
import com.lanteno.analysis.datacube.impl.db.annotation.EntityEnum;
import com.lanteno.analysis.datacube.impl.db.annotation.EntityField;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils;
import com.lanteno.utils.PrimitiveLists;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;
import org.joda.primitives.list.impl.ArrayDateObjectList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayEnumObjectList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;

public class AnnotationEntityHelper {

    /**
     * Stored in place of a null enum. getDefaultValueByType returns it boxed as an Integer, and
     * convertValueIfNeeded turns an Integer -1 back into null.
     */
    public static final int ENUM_VALUE_NULL_DEFAULT = -1;
    /**
     * Stored in place of a null date in the Long encoding. getDefaultValueByType boxes it as Long
     * -1, and the unannotated Long path of convertValueIfNeeded decodes it to null.
     */
    public static final long DATE_VALUE_NULL_DEFAULT = -1;

    private static final Logger LOGGER = Logger.getLogger(AnnotationEntityHelper.class);

    public AnnotationEntityHelper() {
    }

    /**
     * Returns the names of fields whose EntityField has id set and primary unset. Embedded classes
     * are not searched, so a secondary id inside an EmbeddableEntity type is not reported. The
     * order follows getDeclaredFields, which the JVM does not guarantee.
     */
    public List<String> getSecondaryIdColumnsNames(Class<?> clazz) {
        List<String> names = Lists.newArrayList();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (isSecondaryId(field)) {
                names.add(field.getName());
            }
        }
        return names;
    }

    /**
     * Rejects a class in which two fields share a name once embeddable fields are flattened into
     * the entity's namespace, throwing DataCubeDBException on the first repeat. The
     * EmbeddableEntity field itself is not added, only the fields of its type. For example, an
     * entity field price plus an embedded class that also declares price fails, while an embedded
     * field named like its container passes. This keeps every DataColumn name from
     * getColumnsFromEntityClass distinct.
     */
    public <T extends AnnotationEntity> void checkFieldsForUniqueness(Class<T> clazz) {
        List<String> uniqueNames = Lists.newArrayList();
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getAnnotation(EmbeddableEntity.class) != null) {
                for (Field embeddableField : field.getType().getDeclaredFields()) {
                    checkFieldForUniqueness(uniqueNames, embeddableField);
                }
            } else {
                checkFieldForUniqueness(uniqueNames, field);
            }
        }
    }

    private void checkFieldForUniqueness(List<String> uniqueNames, Field field) {
        if (!uniqueNames.contains(field.getName())) {
            uniqueNames.add(field.getName());
        } else {
            throw new DataCubeDBException("Field " + field.getName() + " isn't unique. Annotation Entity must contain only unique fields.");
        }
    }

    /**
     * Resolves getX for the column name on the embeddable class when the column is embeddable, and
     * on the entity's runtime class otherwise. returnValue then decides whether to read through
     * the embedded object or through the enum field getter. A missing getter throws
     * DataCubeDBException before any value is read.
     */
    public <T extends AnnotationEntity> Object getEntityValueByColumn(T entity,
                                                                      DataColumn dataColumn) {
        Method getter = getGetter(dataColumn.isEmbeddable() ? dataColumn.getEmbeddableClass() : entity.getClass(),
                dataColumn.getName());
        return returnValue(entity, getter, dataColumn);
    }

    /**
     * Sets a top-level entity field from a stored value. The setter is resolved first, so an
     * unknown column throws before any conversion. The value is then decoded by
     * convertValueIfNeeded and passed to the setter. Returns the decoded value, which differs from
     * the input for enums and dates; for example, Integer 1 becomes the second enum constant.
     * Lookup uses only the entity's own class, so columns of an embedded object need
     * setEmbeddableEntityValueByColumn with the embedded instance.
     */
    public <T extends AnnotationEntity> Object setEntityValueByColumn(T entity, Object value, String column) {
        Method setter = getSetter(entity.getClass(), column);
        Object convertedValue = convertValueIfNeeded(entity.getClass(), column, value);
        setValue(entity, setter, convertedValue);
        return convertedValue;
    }

    /**
     * Reverses the storage encoding for one field. Enum fields take -1 as null, and an ordinal
     * Integer otherwise, or the enum's toString text when the field is annotated and not ordinal.
     * Date fields take a Timestamp when annotated with EntityField or EmbeddableEntityField, or a Long epoch-millis value
     * where -1 means null. Any other field is returned unchanged. A column that has no declared
     * field on the class is only logged, and the value passes through unconverted.
     */
    private Object convertValueIfNeeded(Class entityClass, String column, Object value) {
        // Null returns before any field lookup, so a null is never compared with the -1 markers.
        if (value == null) {
            return null;
        }

        Object convertedValue;
        try {
            // getDeclaredField sees only fields declared on this class, not inherited ones, so an
            // inherited name lands in the NoSuchFieldException branch.
            final Field declaredField = entityClass.getDeclaredField(column);
            final EntityField fieldAnnotation = declaredField.getAnnotation(EntityField.class);
            final EmbeddableEntityField embeddableAnnotation = declaredField.getAnnotation(EmbeddableEntityField.class);

            final EntityEnum enumAnnotation = declaredField.getAnnotation(EntityEnum.class);
            final EntityDateField dateAnnotation = declaredField.getAnnotation(EntityDateField.class);
            // Enum handling is checked before date handling, so a field carrying both annotations
            // is decoded as an enum.
            if (enumAnnotation != null) {
                final Class<?> enumType = declaredField.getType();
                // ENUM_VALUE_NULL_DEFAULT boxes to Integer, so only an Integer -1 matches here. A
                // Long -1 goes on to the Integer cast below and fails there.
                if (value.equals(ENUM_VALUE_NULL_DEFAULT)) {
                    convertedValue = null;
                } else if (fieldAnnotation == null && embeddableAnnotation == null) {
                    final Integer enumOrdinal = (Integer) value;
                    convertedValue = enumType.getEnumConstants()[enumOrdinal];
                } else {
                    if (enumAnnotation.ordinal()) {
                        try {
                            final Integer enumOrdinal = (Integer) value;
                            convertedValue = enumType.getEnumConstants()[enumOrdinal];
                        } catch (Exception e) {
                            throw new DataCubeDBException("Failed to obtain the actual enum value from the ordinal integer",
                                    e);
                        }
                    } else {
                        // Compares each constant's toString with the stored value's toString
                        // rather than using name(). The first match in declaration order wins, so
                        // a stored String HIGH matches the constant that prints as HIGH.
                        final Object[] originalEnumValues = enumType.getEnumConstants();
                        for (Object originalEnumValue : originalEnumValues) {
                            if (originalEnumValue.toString().equals(value.toString())) {
                                return originalEnumValue;
                            }
                        }
                        throw new IllegalStateException("Cannot find matching value for enum persisted as string. " +
                                "String value: " + value.toString() + ". Target enum: " + enumType);
                    }
                }
            } else if (dateAnnotation != null) {
                try {
                    // This path has no -1 null check because a Timestamp is expected. Example: a
                    // Timestamp of 1000 ms gives new Date(1000) for DateFieldType.DATE and Long
                    // 1000 otherwise. Anything that is not a Timestamp fails the cast and is
                    // wrapped below.
                    if (fieldAnnotation != null || embeddableAnnotation != null) {
                        convertedValue = ((Timestamp) value);
                        if (dateAnnotation.type() == DateFieldType.DATE) {
                            convertedValue = new Date(((Timestamp) convertedValue).getTime());
                        } else {
                            convertedValue = ((Timestamp) convertedValue).getTime();
                        }
                    } else {
                        // Example: 1000L becomes new Date(1000) for DateFieldType.DATE and stays
                        // 1000L for other types, while -1L becomes null.
                        convertedValue = ((Long) value);
                        if (convertedValue.equals(DATE_VALUE_NULL_DEFAULT)) {
                            convertedValue = null;
                        } else {
                            if (dateAnnotation.type() == DateFieldType.DATE) {
                                convertedValue = new Date((Long) convertedValue);
                            } else {
                                convertedValue = ((Long) convertedValue);
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new DataCubeDBException(e);
                }
            } else {
                convertedValue = value;
            }
        } catch (NoSuchFieldException e) {
            LOGGER.warn("Cannot find matching field for name " + column + " in the datacube annotation entity of class " +
                    entityClass + ". Skipping potentially required field value conversion");
            convertedValue = value;
        }
        return convertedValue;
    }

    /**
     * Follows the same steps as setEntityValueByColumn, but for an embedded object of any type.
     * Setter lookup and conversion both use the embedded object's class, so its own EntityEnum and
     * EntityDateField annotations drive the decoding. The unbounded E selects the second setValue
     * overload, which lets an IllegalArgumentException from the setter propagate unwrapped.
     */
    public <E> Object setEmbeddableEntityValueByColumn(E entity, Object value, String column) {
        Method setter = getSetter(entity.getClass(), column);
        Object convertedValue = convertValueIfNeeded(entity.getClass(), column, value);
        setValue(entity, setter, convertedValue);
        return convertedValue;
    }

    /**
     * Builds one DataColumn per value-bearing field and skips only the top-level field whose
     * EntityField is marked primary. Every other declared field becomes a column, annotated or
     * not, and static fields count because getDeclaredFields returns them. An EmbeddableEntity
     * field adds no column of its own but one per field of its type, and those embedded fields are
     * not checked for primary. An unsupported field type throws IllegalArgumentException from
     * getPrimitiveListByClass.
     */
    public List<DataColumn> getColumnsFromEntityClass(Class clazz) {
        List<DataColumn> list = new ArrayList<>();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (!isPrimaryIdColumn(field)) {
                if (field.getAnnotation(EmbeddableEntity.class) != null) {
                    for (Field embeddableField : field.getType().getDeclaredFields()) {
                        final EntityEnum enumAnnotation = embeddableField.getAnnotation(EntityEnum.class);
                        final DataColumn dataColumn;
                        if (enumAnnotation != null) {
                            dataColumn = createDataColumnForEnumField(embeddableField, enumAnnotation);
                        } else {
                            PrimitiveList primitiveList = getPrimitiveListByFieldType(embeddableField);
                            dataColumn = new DataColumn<>(embeddableField.getName(), primitiveList);
                        }
                        // returnValue and getDefaultValueForEntityField use these three settings
                        // to look on the embedded class and to fetch the embedded object through
                        // the owning field's getter.
                        dataColumn.setEmbeddable(true);
                        dataColumn.setEmbeddableClass(field.getType());
                        dataColumn.setEmbeddableFieldName(field.getName());
                        list.add(dataColumn);
                    }
                } else {
                    final EntityEnum enumAnnotation = field.getAnnotation(EntityEnum.class);
                    if (enumAnnotation != null) {
                        DataColumn dataColumn = createDataColumnForEnumField(field, enumAnnotation);
                        list.add(dataColumn);
                    } else {
                        PrimitiveList primitiveList = getPrimitiveListByFieldType(field);
                        DataColumn dataColumn = new DataColumn<>(field.getName(), primitiveList);
                        list.add(dataColumn);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Enum columns hold values in an ArrayEnumObjectList of the field's own type. The field name
     * is recorded as both the column name and the enumerable field name, and EntityEnum.ordinal is
     * copied onto the column. An EntityEnum placed on a non-enum field throws
     * IllegalArgumentException.
     */
    private DataColumn createDataColumnForEnumField(Field field, EntityEnum enumAnnotation) {
        final Class<?> type = field.getType();
        if (!type.isEnum()) {
            throw new IllegalArgumentException("Non-enum value passed. Actual value type is " + type);
        }

        final PrimitiveList enumValueList = new ArrayEnumObjectList(type);
        DataColumn dataColumn = new DataColumn<>(field.getName(), enumValueList);
        dataColumn.setEnumerable(true);
        dataColumn.setEnumClass(type);
        dataColumn.setEnumerableFieldName(field.getName());
        dataColumn.setOrdinalEnum(enumAnnotation.ordinal());

        return dataColumn;
    }

    /**
     * Lists the top-level fields that either have no EntityField or have one with id or primary
     * set. Fields annotated EmbeddableEntityField are always left out. For each EmbeddableEntity
     * field, the same selection is applied recursively to its type, and the container's own name
     * is not added. Example: an unannotated count, a primary key and a plain EntityField value
     * give count and the key, but not value.
     */
    public List<String> getRequiredFieldsNames(Class clazz) {
        List<String> names = Lists.newArrayList();

        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            EmbeddableEntity embeddableEntity = field.getAnnotation(EmbeddableEntity.class);
            if (embeddableEntity != null) {
                List<String> embeddedFieldNames = getRequiredFieldsNames(field.getType());
                names.addAll(embeddedFieldNames);
            } else if (isRequired(field)) {
                names.add(field.getName());
            }
        }

        return names;
    }

    /**
     * Returns the first declared field whose EntityField has primary set, carrying its table,
     * alias, column and both flags. getDeclaredFields order is unspecified, so which field wins is
     * defined only when a single field is marked primary. Throws DataCubeDBException when no field
     * is marked. Unlike getAnnotatedFieldsInfo, this method does not check the annotation's table
     * and column for emptiness.
     */
    public AnnotatedFieldInfo getPrimaryIdFieldInfo(
            Class<? extends AnnotationEntity> clazz) {
        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            EntityField annotation = field.getAnnotation(EntityField.class);
            if (annotation != null) {
                if (annotation.primary()) {
                    return new AnnotatedFieldInfo(annotation.table(), annotation.tableAlias(), field.getName(),
                            annotation.column(), annotation.id(), annotation.primary());
                }
            }
        }
        throw new DataCubeDBException("Annotation entity doesn't have primary id field");
    }

    /**
     * Groups EntityField-annotated fields into tables. Within a group, an id or primary field
     * becomes the primary field, with a later one replacing an earlier one. Any other field is
     * appended to fields. A group that holds the primary field is flagged as the primary table.
     * The returned order follows HashMap iteration, not declaration order.
     */
    public List<AnnotatedFieldsTable> getAnnotatedFieldsTables(Class<? extends AnnotationEntity> clazz) {
        // Validation of each annotation's table and column happens in this call, so an empty value
        // throws before any grouping starts.
        List<AnnotatedFieldInfo> fields = getAnnotatedFieldsInfo(clazz);

        Map<String, AnnotatedFieldsTable> map = Maps.newHashMap();
        for (AnnotatedFieldInfo fieldInfo : fields) {
            // Keyed by alias when it is non-empty, else by table. Example: a field on table orders
            // with an empty alias is keyed orders, and another on orders with alias o2 is keyed
            // o2, giving two groups that both report table orders.
            String keyToCheck = StringUtils.isEmpty(fieldInfo.getTableAlias()) ? fieldInfo.getTable() : fieldInfo.getTableAlias();
            AnnotatedFieldsTable table;
            if (!map.containsKey(keyToCheck)) {
                table = new AnnotatedFieldsTable(fieldInfo.table);
                map.put(keyToCheck, table);
            } else {
                table = map.get(keyToCheck);
            }

            if (fieldInfo.isId || fieldInfo.isPrimaryId()) {
                table.setPrimaryField(fieldInfo);
            } else {
                table.fields.add(fieldInfo);
            }
            if (fieldInfo.isPrimaryId()) {
                table.setPrimaryTable(true);
            }
        }

        List<AnnotatedFieldsTable> list = Lists.newArrayList();
        for (String table : map.keySet()) {
            list.add(map.get(table));
        }
        return list;
    }

    /**
     * Builds one EmbeddableFieldsTable per EmbeddableEntity field of the class. Each table takes
     * its name and both key columns from that annotation, plus the given primaryTable unchanged.
     * It also gets one AnnotatedFieldInfo per EmbeddableEntityField-annotated field of the
     * embedded type, each with an empty alias and both id flags false.
     */
    public List<EmbeddableFieldsTable> getEmbeddableFieldsTables(Class<? extends AnnotationEntity> clazz,
                                                                 String primaryTable) {
        List<EmbeddableFieldsTable> imbeddedFieldsTables = Lists.newArrayList();
        List<EmbeddableFieldInfo> embeddableFields = getEmbeddableFieldsInfo(clazz, primaryTable);

        for (EmbeddableFieldInfo embeddableField : embeddableFields) {
            Field[] imbeddedFields = embeddableField.getClazz().getDeclaredFields();
            List<AnnotatedFieldInfo> annotatedFields = Lists.newArrayList();
            for (Field field : imbeddedFields) {
                EmbeddableEntityField annotation = field.getAnnotation(EmbeddableEntityField.class);
                if (annotation != null) {
                    annotatedFields.add(new AnnotatedFieldInfo(embeddableField.getTable(), "", field.getName(), annotation.column(), false, false));
                }
            }
            imbeddedFieldsTables.add(new EmbeddableFieldsTable(embeddableField.getTable(),
                    embeddableField.getPrimaryTable(),
                    embeddableField.getPrimaryKey(),
                    embeddableField.getEmbeddablePrimaryKey(),
                    embeddableField.getField().getName(),
                    embeddableField.getClazz(),
                    annotatedFields));
        }
        return imbeddedFieldsTables;
    }

    public Object getDefaultValueForEntityField(Class<? extends AnnotationEntity> entityClass, DataColumn dataColumn) {
        String fieldName = dataColumn.getName();
        Class clazz = dataColumn.isEmbeddable() ? dataColumn.getEmbeddableClass() : entityClass;
        Field declaredField;
        try {
            declaredField = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new DataCubeDBException("Class " + entityClass.getName() + " doesn't have field with name " + fieldName);
        }
        return getDefaultValueByType(declaredField.getType());
    }

    /**
     * Types other than enum and Date get element 0 of a one-element list from
     * PrimitiveLists.prefilledListOfType, keyed by the type's class name, together with the string
     * storage details parsed from that same name.
     */
    private Object getDefaultValueByType(final Class type) {
        final Object defaultValue;
        if (type.isEnum()) {
            defaultValue = ENUM_VALUE_NULL_DEFAULT;
        } else if (type.equals(Date.class)) {
            defaultValue = DATE_VALUE_NULL_DEFAULT;
        } else {
            String className = type.getName();
            Optional<ArrayPersistenceUtils.StringsStorageDetails> stringsStorageDetails =
                    ArrayPersistenceUtils.StringsStorageDetails.parseStringStorageDetails(className);
            final PrimitiveList list = PrimitiveLists.prefilledListOfType(className, 1, stringsStorageDetails);
            defaultValue = list.get(0);
        }
        return defaultValue;
    }

    /**
     * Collects every EntityField-annotated field declared on the class itself, validating table
     * and column first. Embedded classes are not visited.
     */
    private List<AnnotatedFieldInfo> getAnnotatedFieldsInfo(final Class<? extends AnnotationEntity> clazz) {
        List<AnnotatedFieldInfo> list = Lists.newArrayList();

        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            EntityField annotation = field.getAnnotation(EntityField.class);
            if (annotation != null) {
                validateAnnotation(annotation);

                list.add(new AnnotatedFieldInfo(annotation.table(),
                        annotation.tableAlias(),
                        field.getName(),
                        annotation.column(),
                        annotation.id(),
                        annotation.primary()));
            }
        }
        return list;
    }

    /**
     * Collects EmbeddableEntity fields. The annotation's primaryIdColumn becomes primaryKey and
     * idColumn becomes embeddablePrimaryKey. The table name is validated, but the key columns are
     * not.
     */
    private List<EmbeddableFieldInfo> getEmbeddableFieldsInfo(final Class<? extends AnnotationEntity> clazz,
                                                              final String primaryTable) {
        List<EmbeddableFieldInfo> list = Lists.newArrayList();

        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            EmbeddableEntity annotation = field.getAnnotation(EmbeddableEntity.class);
            if (annotation != null) {
                validateEmbeddableAnnotation(annotation);

                list.add(new EmbeddableFieldInfo(
                        annotation.table(),
                        primaryTable,
                        annotation.primaryIdColumn(),
                        annotation.idColumn(),
                        field.getType(),
                        field));
            }
        }
        return list;
    }

    /**
     * An EmbeddableEntityField gives false. Otherwise, a field without an EntityField gives true,
     * and a field with one gives true only when id or primary is set.
     */
    private boolean isRequired(Field field) {
        final EntityField annotation = field.getAnnotation(EntityField.class);
        final EmbeddableEntityField embeddable = field.getAnnotation(EmbeddableEntityField.class);
        return embeddable == null && (annotation == null || annotation.id() || annotation.primary());
    }

    /**
     * True only for id fields that are not primary; for example, id=true with primary=true gives
     * false.
     */
    private boolean isSecondaryId(Field field) {
        final EntityField annotation = field.getAnnotation(EntityField.class);
        return annotation != null && (annotation.id() && !annotation.primary());
    }

    private void validateAnnotation(EntityField annotation) {
        if (annotation.table().isEmpty()) {
            throw new DataCubeDBException("'table' in EntityField must not be empty");
        }
        if (annotation.column().isEmpty()) {
            throw new DataCubeDBException("'column' in EntityField must not be empty");
        }
    }

    private void validateEmbeddableAnnotation(EmbeddableEntity annotation) {
        if (annotation.table().isEmpty()) {
            throw new DataCubeDBException("'table' in EmbeddableEntity field must not be empty");
        }
    }

    /**
     * Builds getX by upper-casing the first character, so unitPrice gives getUnitPrice, and
     * searches public methods including inherited ones. A boolean field must therefore expose getX
     * rather than isX. An empty name throws StringIndexOutOfBoundsException from substring.
     */
    private Method getGetter(Class clazz, String fieldName) {
        String getterName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        try {
            return clazz.getMethod(getterName);
        } catch (NoSuchMethodException e) {
            throw new DataCubeDBException(e);
        }
    }

    /**
     * The field must be declared on this class itself, while the setter may be any public method,
     * inherited ones included. The setter's parameter type must equal the declared field type
     * exactly, so a long field needs setX(long) and not setX(Long).
     */
    private Method getSetter(Class clazz, String fieldName) {
        Field field;
        try {
            field = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new DataCubeDBException("Class " + clazz.getName() + " has no field with name " + fieldName);
        }
        String setterName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        try {
            return clazz.getMethod(setterName, field.getType());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new DataCubeDBException("Class " + clazz.getName() + " has no method with name " + setterName);
        }
    }

    /**
     * Only the primary flag counts, so id-only fields still become columns.
     */
    private boolean isPrimaryIdColumn(Field field) {
        final EntityField annotation = field.getAnnotation(EntityField.class);
        return annotation != null && annotation.primary();
    }

    private PrimitiveList getPrimitiveListByFieldType(Field field) {
        final Class<?> type = field.getType();
        return getPrimitiveListByClass(type);
    }

    /**
     * Boxed and primitive forms share a list type. String uses a plain object list and
     * java.util.Date its own list. Any other type throws, including unannotated enums and
     * Timestamp fields.
     */
    private PrimitiveList getPrimitiveListByClass(final Class<?> type) {
        if (type.equals(Float.class) || type.equals(Float.TYPE)) {
            return new ArrayFloatList();
        } else if (type.equals(Double.class) || type.equals(Double.TYPE)) {
            return new ArrayDoubleList();
        } else if (type.equals(Boolean.class) || type.equals(Boolean.TYPE)) {
            return new ArrayBooleanList();
        } else if (type.equals(Integer.class) || type.equals(Integer.TYPE)) {
            return new ArrayIntList();
        } else if (type.equals(Long.class) || type.equals(Long.TYPE)) {
            return new ArrayLongList();
        } else if (type.equals(String.class)) {
            return new ArrayObjectList<>();
        } else if (type.equals(Date.class)) {
            return new ArrayDateObjectList();
        } else {
            throw new IllegalArgumentException("The column type " +
                    type.toString() + " is not supported");
        }
    }

    /**
     * Chooses the read path from the column's two flags. Embeddable columns first fetch the
     * embedded object through the entity's getter for the owning field name and give null when
     * that object is null. Enum columns read via returnEnumValue, so the supplied getter is not
     * invoked for them. Plain columns invoke the supplied getter on the entity. Reflection
     * failures are wrapped with the getter name and entity class, while a failed getter lookup
     * throws its own DataCubeDBException.
     */
    private <T extends AnnotationEntity, E> Object returnValue(T entity, Method getter,
                                                               DataColumn dataColumn) {
        Object returnValue;
        boolean embeddable = dataColumn.isEmbeddable();
        boolean enumerable = dataColumn.isEnumerable();
        try {
            if (embeddable && enumerable) {
                Method embeddableEntityGetter = getGetter(entity.getClass(), dataColumn.getEmbeddableFieldName());
                E embeddableEntity = (E) embeddableEntityGetter.invoke(entity);
                if (embeddableEntity != null) {
                    returnValue = returnEnumValue(embeddableEntity, dataColumn);
                } else {
                    returnValue = null;
                }
            } else if (embeddable) {
                Method embeddableEntityGetter = getGetter(entity.getClass(), dataColumn.getEmbeddableFieldName());
                E embeddableEntity = (E) embeddableEntityGetter.invoke(entity);
                if (embeddableEntity != null) {
                    returnValue = getter.invoke(embeddableEntity);
                } else {
                    returnValue = null;
                }
            } else if (enumerable) {
                returnValue = returnEnumValue(entity, dataColumn);
            } else
                returnValue = getter.invoke(entity);
            return returnValue;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new DataCubeDBException("Couldn't get value. Getter method: " + getter.getName() +
                    ", entity class: " + entity.getClass().getName(), e);
        }
    }

    /**
     * Looks the getter up on the runtime class of the object passed, which is the embedded object
     * for embeddable columns, using the recorded enumerable field name.
     */
    private Object returnEnumValue(Object entity, DataColumn dataColumn) throws IllegalAccessException, InvocationTargetException {
        Method enumerableGetter = getGetter(entity.getClass(), dataColumn.getEnumerableFieldName());
        return enumerableGetter.invoke(entity);
    }

    /**
     * Chosen for AnnotationEntity arguments. It also wraps IllegalArgumentException, such as a
     * value whose type does not match the setter parameter, and puts the value in the message.
     */
    private <T extends AnnotationEntity> void setValue(T entity, Method setter, Object value) {
        try {
            setter.invoke(entity, value);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            throw new DataCubeDBException("Couldn't set value. Setter method: " + setter.getName() +
                    ", entity class: " + entity.getClass().getName() + ", value: " + value);
        }
    }

    /**
     * Chosen when the object is not bound to AnnotationEntity. An IllegalArgumentException from
     * invoke propagates unwrapped.
     */
    private <E> void setValue(E entity, Method setter, Object value) {
        try {
            setter.invoke(entity, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            throw new DataCubeDBException("Couldn't set value. Setter method: " + setter.getName() +
                    ", entity class: " + entity.getClass().getName());
        }
    }

    /**
     * Immutable description of one annotated field: its table, optional alias, Java field name,
     * database column and id flags. getAnnotatedFieldsTables reads table and isId directly rather
     * than through the getters.
     */
    public static class AnnotatedFieldInfo {
        private final String table;
        private final String tableAlias;
        private final String field;
        private final String column;
        private final boolean isId;
        private final boolean isPrimaryId;


        public AnnotatedFieldInfo(String table, String tableAlias,
                                  String field, String column, boolean isId, boolean isPrimaryId) {
            this.table = table;
            this.tableAlias = tableAlias;
            this.field = field;
            this.column = column;
            this.isId = isId;
            this.isPrimaryId = isPrimaryId;
        }

        public String getTable() {
            return table;
        }

        public String getTableAlias() {
            return tableAlias;
        }

        public String getField() {
            return field;
        }

        public String getColumn() {
            return column;
        }

        public boolean isId() {
            return isId;
        }

        public boolean isPrimaryId() {
            return isPrimaryId;
        }

        @Override
        public String toString() {
            return "AnnotatedFieldInfo{" +
                    "table='" + table + '\'' +
                    ", tableAlias='" + tableAlias + '\'' +
                    ", field='" + field + '\'' +
                    ", column='" + column + '\'' +
                    ", isId=" + isId +
                    ", isPrimaryId=" + isPrimaryId +
                    '}';
        }
    }

    /**
     * Embedded-field descriptor from getEmbeddableFieldsInfo. It holds the embedded table, the
     * owning entity's primary table, both join key column names, the embedded type and the owning
     * Field.
     */
    public static class EmbeddableFieldInfo {
        private final String table;
        private final String primaryTable;
        private final String primaryKey;
        private final String embeddablePrimaryKey;
        private final Class clazz;
        private final Field field;

        public EmbeddableFieldInfo(String table, String primaryTable, String primaryKey,
                                   String embeddablePrimaryKey, Class clazz, Field field) {
            this.table = table;
            this.primaryTable = primaryTable;
            this.primaryKey = primaryKey;
            this.embeddablePrimaryKey = embeddablePrimaryKey;
            this.clazz = clazz;
            this.field = field;
        }

        public String getTable() {
            return table;
        }

        public String getPrimaryTable() {
            return primaryTable;
        }

        public String getPrimaryKey() {
            return primaryKey;
        }

        public String getEmbeddablePrimaryKey() {
            return embeddablePrimaryKey;
        }

        public Class getClazz() {
            return clazz;
        }

        public Field getField() {
            return field;
        }
    }

    /**
     * Mutable group built by getAnnotatedFieldsTables, which fills the fields list, the primary
     * field and the primary flag after construction.
     */
    public static class AnnotatedFieldsTable {
        private final String table;
        private List<AnnotatedFieldInfo> fields = Lists.newArrayList();
        private AnnotatedFieldInfo primaryField;
        private boolean isPrimaryTable;

        public AnnotatedFieldsTable(String table) {
            this.table = table;
        }

        public String getTable() {
            return table;
        }

        /**
         * Returns the live list, so changes made by a caller affect this table.
         */
        public List<AnnotatedFieldInfo> getFields() {
            return fields;
        }

        public AnnotatedFieldInfo getPrimaryField() {
            return primaryField;
        }

        public void setPrimaryField(AnnotatedFieldInfo primaryField) {
            this.primaryField = primaryField;
        }

        public boolean isPrimaryTable() {
            return isPrimaryTable;
        }

        public void setPrimaryTable(boolean isPrimaryTable) {
            this.isPrimaryTable = isPrimaryTable;
        }

        /**
         * Returns the column names of the non-primary fields only, in insertion order. The primary
         * field's column is not included.
         */
        public List<String> getColumnsNames() {
            List<String> list = Lists.newArrayList();
            for (AnnotatedFieldInfo field : fields) {
                list.add(field.getColumn());
            }
            return list;
        }

        @Override
        public String toString() {
            return "AnnotatedFieldsTable{" +
                    "table='" + table + '\'' +
                    ", fields=" + fields +
                    ", primaryField=" + primaryField +
                    ", isPrimaryTable=" + isPrimaryTable +
                    '}';
        }
    }

    /**
     * Embedded-table descriptor. The fields list passed to the constructor replaces the initial
     * empty list and is kept by reference.
     */
    public static class EmbeddableFieldsTable {
        private final String table;
        private final String primaryTable;
        private final String primaryKey;
        private final String embeddablePrimaryKey;
        private final String fieldName;
        private final Class clazz;
        private List<AnnotatedFieldInfo> fields = Lists.newArrayList();

        public EmbeddableFieldsTable(String table, String primaryTable, String primaryKey,
                                     String embeddablePrimaryKey, String fieldName, Class clazz,
                                     List<AnnotatedFieldInfo> fields) {
            this.table = table;
            this.primaryTable = primaryTable;
            this.primaryKey = primaryKey;
            this.embeddablePrimaryKey = embeddablePrimaryKey;
            this.fieldName = fieldName;
            this.clazz = clazz;
            this.fields = fields;
        }

        public String getTable() {
            return table;
        }

        public String getPrimaryTable() {
            return primaryTable;
        }

        public String getPrimaryKey() {
            return primaryKey;
        }

        public String getEmbeddablePrimaryKey() {
            return embeddablePrimaryKey;
        }

        public String getFieldName() {
            return fieldName;
        }

        public Class getClazz() {
            return clazz;
        }

        public List<AnnotatedFieldInfo> getFields() {
            return fields;
        }

        /**
         * Returns the column names of the annotated embedded fields, in the order
         * getEmbeddableFieldsTables added them.
         */
        public List<String> getColumnsNames() {
            List<String> list = Lists.newArrayList();
            for (AnnotatedFieldInfo field : fields) {
                list.add(field.getColumn());
            }
            return list;
        }
    }
}
