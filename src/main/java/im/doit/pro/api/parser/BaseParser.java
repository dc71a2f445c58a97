/*
 * Base for the parsers that turn server JSON into entity objects. A subclass names a concrete
 * entity type, and entityClazz reads that type from the generic superclass, so only a direct
 * subclass with a concrete type argument works. parseItems walks an array field and calls
 * parseItem on each element. parseItem deserializes through DoitApp.json(), and subclasses
 * override it to copy extra nodes.
 */
package im.doit.pro.api.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.BaseEntity;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

/**
 * 简单的解析器基类。用于将从服务器返回的JSON字符串解析成指定的实体对象。
 *
 * @param <T> 继承于BaseEntity的子类
 */
public abstract class BaseParser<T extends BaseEntity> {

    /**
     * 实体类的Class对象
     */
    protected Class<T> entityClazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

    /**
     * 解析JSON对象中的指定字段，获取复数的对象。
     *
     * @param jsonObj 要解析的JSON对象
     * @param field   要获取的字段名
     * @return 实体对象的列表
     */
    public ArrayList<T> parseItems(JsonObject jsonObj, String field) {
        // An absent field gives null, while a present field gives a list, which may be empty.
        if (!jsonObj.has(field)) {
            return null;
        }
        ArrayList<T> models = new ArrayList<T>();
        JsonArray jsonArray = jsonObj.getAsJsonArray(field);
        if (jsonArray != null) {
            for (JsonElement aJsonArray : jsonArray) {
                // Each element must be a JSON object, or Gson's getAsJsonObject throws. An element
                // that fails to deserialize is added as null.
                models.add(parseItem(aJsonArray.getAsJsonObject()));
            }
        }

        return models;
    }

    /**
     * 解析JSON对象，生成实体
     *
     * @param jsonObj 要解析的JSON对象
     * @return 实体对象
     */
    protected T parseItem(JsonObject jsonObj) {
        T model = null;
        try {
            // Any deserialization failure is printed and yields null rather than propagating.
            model = (T) DoitApp.json().deserialize(jsonObj.toString(), entityClazz);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return model;
    }

}
