/* Stand-in for the host platform: the stored data, read from one JSON file (stand-in only). */
package kd.bos.servicehelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataStore {

    private static Map<String, Object> entities;

    public static void load(String path) {
        try {
            Map<String, Object> loaded = new HashMap<>();
            JSON.parseObject(Files.readString(Path.of(path)))
                    .forEach((name, value) -> loaded.put(name, value instanceof String ? value : convert(value)));
            entities = loaded;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read data " + path, e);
        }
    }

    public static List<DynamicObject> records(String entity) {
        Object value = entities.get(entity);
        if (value instanceof String) {
            return records((String) value);
        }
        return value == null ? new ArrayList<>() : (List<DynamicObject>) value;
    }

    public static DynamicObject find(String entity, Object id) {
        for (DynamicObject record : records(entity)) {
            Object pk = record.getPkValue();
            if (pk instanceof Number && id instanceof Number
                    ? new BigDecimal(pk.toString()).compareTo(new BigDecimal(id.toString())) == 0 : pk != null && pk.equals(id)) {
                return record;
            }
        }
        return null;
    }

    private static Object convert(Object value) {
        if (value instanceof Map) {
            DynamicObject obj = new DynamicObject();
            ((Map<String, Object>) value).forEach((k, v) -> obj.set(k, convert(v)));
            return obj;
        }
        if (value instanceof List) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((List<Object>) value).forEach(v -> rows.add((DynamicObject) convert(v)));
            return rows;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }
}
