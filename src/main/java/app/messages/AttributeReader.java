/*
 * Holds one decoded node. readNode fills type, attrCount and childCount from the node header and
 * stores each attribute value under its numeric id. The require methods go through requireObject,
 * which throws a checked Exception naming the id when that id is absent. The get methods return
 * the caller's default instead. Both kinds cast the stored object, so asking for a type other than
 * the one the wire tag produced throws ClassCastException; requireInt on a tag-6 Long is one
 * example.
 */
package app.messages;

import java.util.Hashtable;

class AttributeReader {
  int type;
  int attrCount;
  int childCount;
  /**
   * Hashtable refuses null values, so a null from get always means the id was never read.
   */
  Hashtable<Integer, Object> attributes = new Hashtable<>();

  public byte[] requireBytes(int attId) throws Exception {
    return (byte[]) requireObject(attId);
  }

  boolean requireBoolean(int attId) throws Exception {
    return (Boolean) requireObject(attId);
  }

  boolean getBoolean(int attId, boolean defaultValue) {
    Object result = attributes.get(attId);
    if (result == null) {
      return defaultValue;
    }
    return (Boolean) result;
  }

  double requireDouble(int attId) throws Exception {
    return (Double) requireObject(attId);
  }

  int requireInt(int attId) throws Exception {
    return (Integer) requireObject(attId);
  }

  int getInt(int attId, int defaultValue) {
    Object result = attributes.get(attId);
    if (result == null) {
      return defaultValue;
    }
    return (Integer) result;
  }

  long getLong(int attId, long defaultValue) {
    Object result = attributes.get(attId);
    if (result == null) {
      return defaultValue;
    }
    return (Long) result;
  }

  int[] getIntArray(int attId, int[] defaultValue) {
    Object result = attributes.get(attId);
    if (result == null) {
      return defaultValue;
    }
    return (int[]) result;
  }

  Object requireObject(int id) throws Exception {
    Object result = attributes.get(id);
    if (result == null) {
      throw new Exception("AttributeId=" + id + ". Not found");
    }
    return result;
  }

  String requireString(int attrId) throws Exception {
    return (String) requireObject(attrId);
  }

  String getString(int attrId, String defaultValue) {
    Object result = attributes.get(attrId);
    if (result == null) {
      return defaultValue;
    }
    return (String) result;
  }

  String[] getStringArray(int attId, String[] defaultValue) {
    Object result = attributes.get(attId);
    if (result == null) {
      return defaultValue;
    }
    return (String[]) result;
  }
}
