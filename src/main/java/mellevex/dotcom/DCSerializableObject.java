package mellevex.dotcom;

/**
 * An object that is written to and read from a composite field named m_dcName.
 */
public abstract class DCSerializableObject {

   /**
    * The name the object is written and read under, also used in error messages.
    */
   protected String m_dcName;

   /**
    * @return a composite field named m_dcName holding this object
    */
   public DCCompositeField dcSerialize() {
      // Subclasses add their sub-fields to the field created here.
      DCCompositeField field = new DCCompositeField(m_dcName);
      dcSerialize(field);
      return field;
   }

   protected abstract void dcSerialize(DCCompositeField field);

   protected abstract void dcDeserialize(DCCompositeField field) throws DCException;

   /**
    * @return the sub-fields of a composite field, or null when it has none
    */
   static DCField[] getSubFieldsFrom(DCField field) {
      if (field instanceof DCCompositeField)
         return ((DCCompositeField)field).getSubFields();
      return null;
   }

   static String getStringFrom(DCField field) throws DCException {
      // A composite field where text is expected is an error.
      if (!(field instanceof DCStringField))
         throw new DCException("Field " + field.getName() + " holds no text");
      return ((DCStringField)field).m_value;
   }

   /**
    * Creates the object that the field's name stands for and reads it from the field. A field
    * with no sub-fields reads as a string, and is taken as an empty composite here.
    */
   static DCSerializableObject createDCSerializableObjectFrom(DCField field) throws DCException {
      String name = field.getName();
      DCSerializableObject object;
      // The field name selects the class. The six settings blocks all read as DeviceProperties and
      // keep their own name through m_dcName.
      if ("DotcomDevice".equals(name))
         object = new DotcomDevice();
      else if ("Device".equals(name))
         object = new Device();
      else if ("DicomInterface".equals(name))
         object = new DicomInterface();
      else if ("DeviceInterface".equals(name))
         object = new DeviceInterface();
      else if ("ArchiveSettings".equals(name) || "LimitSettings".equals(name) ||
               "ProcessModeSettings".equals(name) || "HL7ServerSettings".equals(name) ||
               "DICOMSettings".equals(name) || "SchedulerSettings".equals(name))
         object = new DeviceProperties();
      else
         throw new DCException("Unknown configuration object: " + name);
      // Set before dcDeserialize so that its error messages name the field.
      object.m_dcName = name;
      // A string field gets here only when it had no sub-fields. Any text it held is ignored.
      object.dcDeserialize(field instanceof DCCompositeField ?
         (DCCompositeField)field : new DCCompositeField(name));
      return object;
   }
}
