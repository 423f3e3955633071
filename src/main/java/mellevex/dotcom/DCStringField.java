/*
 * Holds one text field of the dotcom format, writing its value html-encoded between the tags and
 * reading it back decoded, up to the closing tag.
 */
package mellevex.dotcom;

import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;

/**
 * A field holding a text value: "<Name>value</Name>", the value html-encoded.
 */
public class DCStringField extends DCField {

   /**
    * Null means no value, which is written as empty and reads back as an empty string.
    */
   String m_value;

   public DCStringField(String name, String value) {
      m_name = name;
      m_value = value;
   }

   public void write(Writer w, int level) throws IOException {
      w.write(indent(level) + "<" + m_name + ">" +
         (m_value == null ? "" : Helper.htmlEncode(m_value)) + "</" + m_name + ">\n");
   }

   int read(char[] buf, int start) throws DCException {
      try {
         int i = start;
         // The value may not contain a tag, so the first '<' found must open the closing tag.
         while (buf[i] != '<')
            i++;
         if (buf[i + 1] != '/')
            throw new DCException("Unexpected tag in the value of field " + m_name);
         // The raw text between the tags is decoded with its whitespace kept; e.g. "a &amp; b"
         // gives "a & b".
         m_value = htmlDecode(new String(buf, start, i - start));
         return readClosingTag(buf, i);
      }
      catch (IndexOutOfBoundsException e) {
         throw new DCException("Unexpected end of file in field " + m_name, e);
      }
   }

   /**
    * Reverses Helper.htmlEncode
    */
   static String htmlDecode(String s) {
      return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
   }
}
