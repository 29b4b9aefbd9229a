// Stand-in for the platform's value converter.
package kd.bos.dataentity.entity;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Values;

public class ObjectConverter {
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> clazz, boolean nullable) {
        if (value == null || clazz.isInstance(value)) {
            return (T) value;
        }
        if (clazz == Long.class) {
            return (T) Long.valueOf(Values.toLong(value));
        }
        if (clazz == String.class) {
            return (T) Values.text(value);
        }
        if (Map.class.isAssignableFrom(clazz)) {
            return (T) JSON.parseObject(value instanceof String ? (String) value : JSON.toJSONString(value));
        }
        throw new IllegalArgumentException("cannot convert " + value + " to " + clazz.getSimpleName());
    }
}
