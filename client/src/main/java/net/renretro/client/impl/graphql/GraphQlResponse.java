/*
 * Unpacks the payload of a next message into plain collections and converts one data field to a
 * requested class with a shared Jackson mapper.
 */
package net.renretro.client.impl.graphql;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Getter;

import net.renretro.client.api.QueryResponse;
import net.renretro.client.impl.shaded.shade.io.vertx.core.json.JsonArray;
import net.renretro.client.impl.shaded.shade.io.vertx.core.json.JsonObject;

/**
 * The payload of a next message; data and errors are null when the server sent none.
 */
@Getter
public final class GraphQlResponse implements QueryResponse
{
  /**
   * ObjectMapper is thread-safe once configured, so one instance serves all responses.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Map<String, Object> data;
  private final List<Object> errors;

  GraphQlResponse(final JsonObject payload)
  {
    final JsonObject data = payload.getJsonObject("data");
    final JsonArray errors = payload.getJsonArray("errors");
    this.data = data == null ? null : data.getMap();
    this.errors = errors == null ? null : errors.getList();
  }

  @Override
  public <T> T getObject(final Class<T> responseClass, final String rootField)
  {
    // Example: data {"add": 5} with Integer.class and "add" gives 5; an absent field converts to
    // null.
    return MAPPER.convertValue(data.get(rootField), responseClass);
  }
}
