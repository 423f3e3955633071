/*
 * Wraps a named block of settings as one composite field with one string sub-field per property,
 * and rebuilds the properties from such a field.
 */
package mellevex.dotcom;

import mellevex.util.IMProperties;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * A named block of settings, written as one string field per property.
 */
public class DeviceProperties extends DCSerializableObject {

   IMProperties m_properties;

   /**
    * Used by the factory, which maps several block names, such as ArchiveSettings, to this class.
    */
   protected DeviceProperties() {
   }

   public DeviceProperties(String name, IMProperties properties) {
      m_dcName = name;
      m_properties = properties;
   }

   public IMProperties getProperties() {
      return m_properties;
   }

   public String getProperty(String key) {
      return m_properties.getProperty(key);
   }

   public String getProperty(String key, String defaultValue) {
      return m_properties.getProperty(key, defaultValue);
   }

   protected void dcSerialize(DCCompositeField field) {
      // Keys are written in sorted order, so the output does not depend on the properties' hash
      // order.
      for (Iterator<String> i = new TreeSet<String>(m_properties.stringPropertyNames()).iterator(); i.hasNext();) {
         String key = i.next();
         field.addSubField(new DCStringField(key, m_properties.getProperty(key)));
      }
   }

   protected void dcDeserialize(DCCompositeField field) throws DCException {
      // A fresh set replaces any earlier properties. For a duplicate sub-field name the last value
      // wins, and a composite sub-field throws DCException through getStringFrom.
      m_properties = new IMProperties();
      DCField[] subFields = field.getSubFields();
      for (int i = 0; subFields != null && i < subFields.length; i++)
         m_properties.setProperty(subFields[i].getName(), getStringFrom(subFields[i]));
   }
}
