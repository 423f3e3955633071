/*
 * Describes how to reach a device and maps it to the string sub-fields TargetId, DeviceId,
 * Hostname, Host and Port. Writing skips null strings. Reading dispatches each sub-field by name
 * through readSubField, which DicomInterface overrides to take its own names first and pass the
 * rest back here.
 */
package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

/**
 * The way to reach a device: the target table row and its address.
 */
public class DeviceInterface extends DCSerializableObject {

   String m_targetId;
   String m_deviceId;
   String m_hostname;
   String m_host;
   int m_port;

   /**
    * Used by the factory, which fills the fields through dcDeserialize.
    */
   protected DeviceInterface() {
   }

   public DeviceInterface(String targetId, String deviceId, String hostname, String host, int port) {
      m_targetId = targetId;
      m_deviceId = deviceId;
      m_hostname = hostname;
      m_host = host;
      m_port = port;
      m_dcName = "DeviceInterface";
   }

   public String getDevice() {
      return m_deviceId;
   }

   /**
    * Adds a string field for a value that is set
    */
   static void addString(DCCompositeField field, String name, String value) {
      // A null value is left out, so on reading that field keeps its default.
      if (value != null)
         field.addSubField(new DCStringField(name, value));
   }

   protected void dcSerialize(DCCompositeField field) {
      addString(field, "TargetId", m_targetId);
      addString(field, "DeviceId", m_deviceId);
      addString(field, "Hostname", m_hostname);
      addString(field, "Host", m_host);
      // Port is always written, since "" + m_port is never null; it is 0 when unset.
      addString(field, "Port", "" + m_port);
   }

   /**
    * Fields are not reset first; only DeviceId is required, and sub-fields with unknown names are
    * ignored.
    */
   protected void dcDeserialize(DCCompositeField field) throws DCException {
      DCField[] subFields = field.getSubFields();
      for (int i = 0; subFields != null && i < subFields.length; i++)
         readSubField(subFields[i]);
      if (m_deviceId == null)
         throw new DCException("No device for " + m_dcName);
   }

   /**
    * Subclasses override this to read their own names and pass the others here.
    */
   void readSubField(DCField field) throws DCException {
      String name = field.getName();
      if ("TargetId".equals(name))
         m_targetId = getStringFrom(field);
      else if ("DeviceId".equals(name))
         m_deviceId = getStringFrom(field);
      else if ("Hostname".equals(name))
         m_hostname = getStringFrom(field);
      else if ("Host".equals(name))
         m_host = getStringFrom(field);
      else if ("Port".equals(name)) {
         try {
            // A non-numeric Port such as "80a" fails with a DCException that carries the parse
            // error.
            m_port = Integer.parseInt(getStringFrom(field));
         }
         catch (NumberFormatException e) {
            throw new DCException("Invalid port for " + m_dcName, e);
         }
      }
   }

   public void print(Writer out) throws IOException {
      out.write("Interface " + m_targetId + " to " + m_deviceId + " at " + m_hostname +
         " (" + m_host + ":" + m_port + ")\n");
   }
}
