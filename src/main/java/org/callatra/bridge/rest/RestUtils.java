package org.callatra.bridge.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The one Gson of the study-server client: Joda dates travel as ISO-8601 strings, and a date time
 * keeps the offset it was written with.
 */
public final class RestUtils {

  public static final Gson GSON = new GsonBuilder()
      .registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>) (src, type, context) ->
          new JsonPrimitive(src.toString()))
      .registerTypeAdapter(DateTime.class, (JsonDeserializer<DateTime>) (json, type, context) ->
          ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(json.getAsString()))
      .registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>) (src, type, context) ->
          new JsonPrimitive(src.toString()))
      .registerTypeAdapter(LocalDate.class, (JsonDeserializer<LocalDate>) (json, type, context) ->
          LocalDate.parse(json.getAsString()))
      .create();

  private RestUtils() {
  }
}
