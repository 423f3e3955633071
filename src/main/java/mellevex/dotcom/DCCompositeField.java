package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * A field holding other fields.
 */
public class DCCompositeField extends DCField {

   /**
    * Sub-fields are written in the order they were added.
    */
   Vector<DCField> m_subFields = new Vector<DCField>();

   public DCCompositeField(String name) {
      m_name = name;
   }

   public void addSubField(DCField field) {
      m_subFields.add(field);
   }

   /**
    * @return the sub-fields, or null when there are none
    */
   public DCField[] getSubFields() {
      // Null rather than an empty array; callers test for null.
      return m_subFields.isEmpty() ? null : m_subFields.toArray(new DCField[0]);
   }

   public void write(Writer w, int level) throws IOException {
      w.write(indent(level) + "<" + m_name + ">\n");
      // Sub-fields are written one level deeper.
      for (int i = 0; i < m_subFields.size(); i++)
         m_subFields.get(i).write(w, level + 1);
      w.write(indent(level) + "</" + m_name + ">\n");
   }

   /**
    * Reads the sub-fields up to the closing tag. A sub-field whose content starts with a tag
    * is composite, any other is a string.
    */
   int read(char[] buf, int start) throws DCException {
      try {
         int i = skipWhiteSpaces(buf, start);
         while (true) {
            if (buf[i] != '<')
               throw new DCException("Text found where a tag was expected in field " + m_name);
            // "</" ends this field; readClosingTag checks that the name matches.
            if (buf[i + 1] == '/')
               return readClosingTag(buf, i);
            int j = i + 1;
            while (buf[j] != '>')
               j++;
            String n = new String(buf, i + 1, j - i - 1).trim();
            int k = skipWhiteSpaces(buf, j + 1);
            DCField field;
            // Looks at the first non-blank after the opening tag. Another opening tag means
            // composite; text or a closing tag means string, so "<A></A>" reads as an empty string
            // field.
            if (buf[k] == '<' && buf[k + 1] != '/')
               field = new DCCompositeField(n);
            else
               field = new DCStringField(n, null);
            // The sub-field reads from just after its opening tag and returns the index after its
            // closing tag.
            i = skipWhiteSpaces(buf, field.read(buf, j + 1));
            addSubField(field);
         }
      }
      catch (IndexOutOfBoundsException e) {
         throw new DCException("Unexpected end of file in field " + m_name, e);
      }
   }
}
