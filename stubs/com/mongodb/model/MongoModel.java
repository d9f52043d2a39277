/* Stand-in for the maker's com.mongodb.model layer (not served by any registry), over the real MongoDB sync driver. */
package com.mongodb.model;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;

import common.api.APIResponse;
import common.api.APIStatus;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Maps the public fields of T to a document: the key is the @DBPersistent fieldName, else the
 * name in snake_case, and id is _id; enums are stored by name. Each call answers the objects it
 * found, OK, or NOT_FOUND when there are none.
 */
public abstract class MongoModel<T> {
    private final Class<T> type;
    private MongoCollection<Document> collection;

    public MongoModel(Class<T> type) {
        this.type = type;
    }

    public abstract void initDB(MongoDatabase database);

    public void setCollection(MongoCollection<Document> collection) {
        this.collection = collection;
    }

    public APIResponse<T> get(Object id) {
        return answer(collection.find(Filters.eq("_id", id)));
    }

    /** A missing id becomes a new ObjectId's hex. */
    public APIResponse<T> create(T obj) {
        Document document = toDocument(obj, false);
        document.putIfAbsent("_id", new ObjectId().toHexString());
        collection.insertOne(document);
        return answer(List.of(document));
    }

    /** Sets the non-null @Updatable fields of obj. */
    public APIResponse<T> update(Object id, T obj) {
        return modify(id, "$set", toDocument(obj, true));
    }

    /** Finds the documents that match every non-null field of filter; a null filter matches all. */
    public APIResponse<T> query(T filter, long offset, long limit, boolean reverse) {
        return answer(collection.find(toDocument(filter, false)).sort(new Document("_id", reverse ? -1 : 1))
                .skip((int) offset).limit((int) limit));
    }

    public APIResponse<T> incre(Object id, String field) {
        return incre(id, field, 1);
    }

    public APIResponse<T> incre(Object id, String field, Number value) {
        return modify(id, "$inc", new Document(field, value));
    }

    public APIResponse<T> max(Object id, String field, Number value) {
        return modify(id, "$max", new Document(field, value));
    }

    public APIResponse<T> min(Object id, String field, Number value) {
        return modify(id, "$min", new Document(field, value));
    }

    private APIResponse<T> modify(Object id, String operator, Document fields) {
        Document after = collection.findOneAndUpdate(Filters.eq("_id", id), new Document(operator, fields),
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
        return answer(after == null ? List.of() : List.of(after));
    }

    private APIResponse<T> answer(Iterable<Document> documents) {
        List<T> list = new ArrayList<>();
        for (Document document : documents)
            list.add(fromDocument(document, type));
        APIResponse<T> response = new APIResponse<>(list.isEmpty() ? APIStatus.NOT_FOUND : APIStatus.OK, null);
        response.data = list;
        return response;
    }

    private static String key(Field field) {
        DBPersistent persistent = field.getAnnotation(DBPersistent.class);
        if (persistent != null)
            return persistent.fieldName();
        return field.getName().equals("id") ? "_id" : field.getName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Field field : cls.getFields())
            if (!Modifier.isStatic(field.getModifiers()))
                fields.add(field);
        return fields;
    }

    private static Document toDocument(Object obj, boolean updatableOnly) {
        Document document = new Document();
        if (obj == null)
            return document;
        try {
            for (Field field : fields(obj.getClass())) {
                Object value = field.get(obj);
                if (value != null && (!updatableOnly || field.isAnnotationPresent(Updatable.class)))
                    document.put(key(field), toBson(value));
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return document;
    }

    private static Object toBson(Object value) {
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value)
                list.add(toBson(item));
            return list;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean)
            return value;
        return toDocument(value, false);
    }

    private static <X> X fromDocument(Document document, Class<X> cls) {
        try {
            X obj = cls.getDeclaredConstructor().newInstance();
            for (Field field : fields(cls)) {
                Object value = document.get(key(field));
                if (value != null)
                    field.set(obj, fromBson(value, field.getType(), field.getGenericType()));
            }
            return obj;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromBson(Object value, Class<?> cls, Type genericType) {
        if (cls.isEnum())
            return Enum.valueOf((Class) cls, (String) value);
        if (value instanceof List) {
            Type itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value)
                list.add(fromBson(item, (Class<?>) itemType, itemType));
            return list;
        }
        if (value instanceof Document)
            return fromDocument((Document) value, cls);
        if (value instanceof Number) {
            Number number = (Number) value;
            if (cls == Integer.class || cls == int.class)
                return number.intValue();
            if (cls == Long.class || cls == long.class)
                return number.longValue();
            if (cls == Double.class || cls == double.class)
                return number.doubleValue();
        }
        return value;
    }
}
