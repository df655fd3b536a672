/*
 * Keeps attributes keyed by string name for node subclasses that fill the map while parsing, as
 * ObjectNode does from its key/value children. Each getter returns the default when the name is
 * absent and otherwise casts the stored object, so a value of another type throws
 * ClassCastException.
 */
package app.messages;

import java.util.Hashtable;

public abstract class AttributeStore extends BaseNode {

  /**
   * Protected so subclasses write it directly; a later entry with the same name replaces an
   * earlier one.
   */
  protected Hashtable<String, Object> attributes = new Hashtable<>();

  public boolean getBoolean(String attrName, boolean defaultValue) {
    Object obj = attributes.get(attrName);
    if (obj == null) {
      return defaultValue;
    }
    return (Boolean) obj;
  }

  public int getInt(String attrName, int defaultValue) {
    Object obj = attributes.get(attrName);
    if (obj == null) {
      return defaultValue;
    }
    return (Integer) obj;
  }

  public long getLong(String attrName, long defaultValue) {
    Object obj = attributes.get(attrName);
    if (obj == null) {
      return defaultValue;
    }
    return (Long) obj;
  }

  public int[] getIntArray(String attrName, int[] defaultValue) {
    Object obj = attributes.get(attrName);
    if (obj == null) {
      return defaultValue;
    }
    return (int[]) obj;
  }

  public String getString(String attrName, String defaultValue) {
    Object obj = attributes.get(attrName);
    if (obj == null) {
      return defaultValue;
    }
    return (String) obj;
  }

  public String[] getStringArray(String attrName, String[] defaultValue) {
    Object obj = attributes.get(attrName);
    if (obj == null) {
      return defaultValue;
    }
    return (String[]) obj;
  }
}
