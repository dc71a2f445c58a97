/*
 * Converts between JSON text and model objects through one Gson instance, built once with custom
 * adapters for calendars and four enum types. Both directions pass through those adapters: enums
 * go through their own conversion and getValue methods, and calendars become a millisecond number
 * adjusted by DateUtils. Parse failures are swallowed and come back as null.
 */
package im.doit.pro.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.doit.pro.model.enums.Attribute;
import im.doit.pro.model.enums.BoxType;
import im.doit.pro.model.enums.GroupByType;
import im.doit.pro.model.enums.RepeaterMode;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class JsonFormat {
    /**
     * Only fields marked with Gson's Expose annotation are read or written, and serializeNulls
     * keeps a null exposed field as JSON null. registerTypeAdapter matches one exact type, so the
     * calendar adapter is registered for both Calendar and GregorianCalendar; DateFormat.LONG
     * styles only java.util.Date values.
     */
    private final Gson gson = new GsonBuilder()
            .serializeNulls()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat(DateFormat.LONG)
            .registerTypeAdapter(Calendar.class, new DateSerializer())
            .registerTypeAdapter(GregorianCalendar.class, new DateSerializer())
            .registerTypeAdapter(GroupByType.class, new GroupBySerializer())
            .registerTypeAdapter(Attribute.class, new AttributeSerializer())
            .registerTypeAdapter(BoxType.class, new BoxTypeSerializer())
            .registerTypeAdapter(RepeaterMode.class, new RepeaterModeSerializer())
            .create();


    /**
     * Any exception from Gson or an adapter, such as malformed JSON, is printed and turned into a
     * null result instead of being rethrown, so callers must check for null.
     */
    public <T> T deserialize(String json, final Class<T> clazz) {
        T result;
        try {
            result = gson.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public String serialize(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Both directions use static methods on Attribute, so a null attribute is handed to
     * Attribute.toString instead of being checked here.
     */
    private class AttributeSerializer implements JsonDeserializer<Attribute>, JsonSerializer<Attribute>{

        @Override
        public JsonElement serialize(Attribute attribute, Type type, JsonSerializationContext jsonSerializationContext) {
            return jsonSerializationContext.serialize(Attribute.toString(attribute));
        }

        @Override
        public Attribute deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            return Attribute.getValue(jsonElement.getAsJsonPrimitive().getAsString());
        }
    }

    /**
     * Unlike the Attribute adapter, this checks for a null box type and returns null before
     * calling toString.
     */
    private class BoxTypeSerializer implements JsonDeserializer<BoxType>, JsonSerializer<BoxType>{

        @Override
        public JsonElement serialize(BoxType boxType, Type type, JsonSerializationContext jsonSerializationContext) {
            return boxType == null ? null : jsonSerializationContext.serialize(boxType.toString());
        }

        @Override
        public BoxType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            return BoxType.getValue(jsonElement.getAsJsonPrimitive().getAsString());
        }
    }


    private class DateSerializer implements JsonDeserializer<Calendar>, JsonSerializer<Calendar> {

        @Override
        public JsonElement serialize(Calendar date, Type type, JsonSerializationContext jsonSerializationContext) {
            if (date == null) {
                // A missing date is written as 0, the same value deserialize maps back to null.
                return jsonSerializationContext.serialize(Integer.valueOf(0));
            }
            // Milliseconds pass through DateUtils.changeTimeForUpload here and
            // changeTimeForDownload on reading, so a round trip restores the same instant only
            // while those two adjustments cancel out.
            return jsonSerializationContext.serialize(Long.valueOf(DateUtils.changeTimeForUpload(date.getTimeInMillis())));
        }

        @Override
        public Calendar deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // A non-primitive element or a non-numeric string throws here; the outer deserialize
            // catches it and returns null.
            long time = jsonElement.getAsJsonPrimitive().getAsLong();
            Calendar date;
            if (time == 0) {
                date = null;
            } else {
                // Calendar.getInstance uses the default time zone and locale; only the instant is
                // set from the adjusted milliseconds. Example: 0 gives null, and any other number
                // gives a calendar at that adjusted time.
                date = Calendar.getInstance();
                date.setTimeInMillis(DateUtils.changeTimeForDownload(time));
            }
            return date;
        }
    }

    private class GroupBySerializer implements JsonDeserializer<GroupByType>, JsonSerializer<GroupByType>{

        @Override
        public JsonElement serialize(GroupByType groupby, Type type, JsonSerializationContext jsonSerializationContext) {
            return groupby == null ? null : jsonSerializationContext.serialize(groupby.toString());
        }

        @Override
        public GroupByType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            String groupby = jsonElement.getAsJsonPrimitive().getAsString();
            // An empty string gives null without calling GroupByType; any other text goes to
            // GroupByType.getValue.
            return StringUtils.isEmpty(groupby) ? null : GroupByType.getValue(groupby);
        }
    }
    
    /**
     * As with Attribute, static RepeaterMode methods handle both directions, so a null mode
     * reaches RepeaterMode.toString unchecked.
     */
    private class RepeaterModeSerializer implements JsonDeserializer<RepeaterMode>, JsonSerializer<RepeaterMode>{
  
        @Override
        public JsonElement serialize(RepeaterMode mode, Type type,
                JsonSerializationContext jsonSerializationContext) {
            return jsonSerializationContext.serialize(RepeaterMode.toString(mode));
        }

        @Override
        public RepeaterMode deserialize(JsonElement jsonElement, Type type,
                JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            return RepeaterMode.getValue(jsonElement.getAsJsonPrimitive().getAsString());
        }
    }
}
