package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

/**
 * A field of a dotcom configuration file: "<Name>" content "</Name>".
 */
public abstract class DCField {

   protected String m_name;

   public String getName() {
      return m_name;
   }

   /**
    * Write the field, indented by the level
    */
   public abstract void write(Writer w, int level) throws IOException;

   /**
    * Read the field's content and closing tag
    *
    * @param buf the file content
    * @param start index just after the field's opening tag
    * @return index after the field's closing tag
    */
   abstract int read(char[] buf, int start) throws DCException;

   /**
    * Can return buf.length. Indexing past it throws IndexOutOfBoundsException, which the read
    * methods turn into a DCException.
    */
   static int skipWhiteSpaces(char[] buf, int i) {
      while (i < buf.length && Character.isWhitespace(buf[i]))
         i++;
      return i;
   }

   /**
    * Three spaces per level, e.g. level 2 gives six spaces.
    */
   static String indent(int level) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < level; i++)
         sb.append("   ");
      return sb.toString();
   }

   /**
    * Reads the closing tag that starts at i ("</Name>") and checks its name
    *
    * @return index after the closing tag
    */
   int readClosingTag(char[] buf, int i) throws DCException {
      // i is at '<' and i + 1 at '/', so the name starts at i + 2. It is trimmed, so "</ Name >"
      // matches Name.
      int end = i + 2;
      while (buf[end] != '>')
         end++;
      String n = new String(buf, i + 2, end - i - 2).trim();
      if (!m_name.equals(n))
         throw new DCException("Invalid closing tag </" + n + "> for field " + m_name);
      return end + 1;
   }
}
