/*
 * Extends a device interface with an AE title, a protocol and a list of service names. It writes
 * the base fields first, then AETitle, Protocol and a Services composite holding one Service
 * string per service. It reads them back through its readSubField override.
 */
package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * A DICOM interface: its AE title, protocol and the services it offers.
 */
public class DicomInterface extends DeviceInterface {

   String m_aeTitle;
   String m_protocol;
   /**
    * Kept in insertion order with duplicates; hasService matches by exact string.
    */
   Vector<String> m_services = new Vector<String>();

   protected DicomInterface() {
   }

   public DicomInterface(String targetId, String deviceId, String hostname, String host, int port,
                         String aeTitle, String protocol) {
      super(targetId, deviceId, hostname, host, port);
      m_aeTitle = aeTitle;
      m_protocol = protocol;
      m_dcName = "DicomInterface";
   }

   public void addService(String service) {
      m_services.add(service);
   }

   public boolean hasService(String service) {
      return m_services.contains(service);
   }

   public String getAETitle() {
      return m_aeTitle;
   }

   protected void dcSerialize(DCCompositeField field) {
      super.dcSerialize(field);
      addString(field, "AETitle", m_aeTitle);
      addString(field, "Protocol", m_protocol);
      // No Services field is written when the list is empty.
      if (!m_services.isEmpty()) {
         DCCompositeField services = new DCCompositeField("Services");
         for (int i = 0; i < m_services.size(); i++)
            services.addSubField(new DCStringField("Service", m_services.get(i)));
         field.addSubField(services);
      }
   }

   void readSubField(DCField field) throws DCException {
      String name = field.getName();
      if ("AETitle".equals(name))
         m_aeTitle = getStringFrom(field);
      else if ("Protocol".equals(name))
         m_protocol = getStringFrom(field);
      else if ("Services".equals(name)) {
         // An empty Services field reads as a string field, so getSubFieldsFrom gives null and
         // nothing is added; sub-field names are not checked, and values are appended to the
         // existing list.
         DCField[] services = getSubFieldsFrom(field);
         for (int i = 0; services != null && i < services.length; i++)
            m_services.add(getStringFrom(services[i]));
      }
      else
         super.readSubField(field);
   }

   public void print(Writer out) throws IOException {
      out.write("DICOM ");
      // The base writes the "Interface ..." line, so the output reads "DICOM Interface ..."
      // followed by the AE line.
      super.print(out);
      out.write("      AE " + m_aeTitle + " (" + m_protocol + ") services " + m_services + "\n");
   }
}
