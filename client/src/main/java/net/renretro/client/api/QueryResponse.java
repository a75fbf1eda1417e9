/*
 * Read view of one GraphQL result: the data map, the error list and typed conversion of a root
 * field.
 */
package net.renretro.client.api;

import java.util.List;
import java.util.Map;

public interface QueryResponse
{
  Map<String, Object> getData();

  List<Object> getErrors();

  /**
   * Converts data.rootField to responseClass.
   */
  <T> T getObject(Class<T> responseClass, String rootField);
}
