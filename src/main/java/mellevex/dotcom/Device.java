/*
 * Writes a device as a composite field with a single ID string field and reads it back, rejecting
 * input that has no ID.
 */
package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

/**
 * A device of the target table, known by its ID.
 */
public class Device extends DCSerializableObject {

   protected String m_id;

   /**
    * Used by createDCSerializableObjectFrom, which sets m_dcName before calling dcDeserialize.
    */
   protected Device() {
   }

   public Device(String id) {
      m_id = id;
      m_dcName = "Device";
   }

   public String getId() {
      return m_id;
   }

   protected void dcSerialize(DCCompositeField field) {
      field.addSubField(new DCStringField("ID", m_id));
   }

   protected void dcDeserialize(DCCompositeField field) throws DCException {
      // Cleared first so the object cannot keep an old ID; when several ID fields appear, the last
      // one wins.
      m_id = null;
      DCField[] subFields = field.getSubFields();
      for (int i = 0; subFields != null && i < subFields.length; i++) {
         if ("ID".equals(subFields[i].getName()))
            m_id = getStringFrom(subFields[i]);
      }
      if (m_id == null)
         throw new DCException("No ID for " + m_dcName);
   }

   public void print(Writer out) throws IOException {
      out.write("Device " + m_id + "\n");
   }
}
