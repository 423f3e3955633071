package mellevex.dotcom;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class DCRoot extends DCCompositeField {

   /**
    * DCRoot constructor
    *
    * @param name the configuration root field name
    */
   public DCRoot(String name) {
      super(name);
   }

   /**
    * Save the configuration to the specified Writer
    *
    * @param w the output Writer
    */
   public void save(Writer w) throws IOException {
      write(w, 0);
   }

   /**
    * Save the configuration to the specified file
    *
    * @param fileName the dest file name (it will be overwritten)
    * @param header optional text appended after the configuration
    */
   public void save(String fileName, String header) throws IOException {
      FileWriter fw = new FileWriter(fileName);
      try {
         save(fw);
         // The header is written after the configuration body, not before it.
         if (header != null)
            fw.write(header);
      }
      finally {
         fw.close();
      }
   }

   /**
    * Skips leading "<?...>" and "<!...>" declarations and returns
    * the index of the first real tag
    */
   private int skipHeader(char[] tmp) throws DCException {
      try {
         // Leading whitespace is skipped first, so the declarations need not start at index 0.
         int i = skipWhiteSpaces(tmp, 0);
         boolean go = true;
         // Each '?' or '!' declaration is skipped by scanning to the next '<', so its closing '>'
         // is never checked. The loop ends at the first tag not starting with '?' or '!'.
         while (tmp[i] == '<' && go) {
            int j = skipWhiteSpaces(tmp, i + 1);
            if (tmp[j] == '?' || tmp[j] == '!') {
               int k = j + 1;
               while (tmp[k] != '<')
                  k++;
               i = k;
            }
            else
               go = false;
         }
         return i;
      }
      catch (IndexOutOfBoundsException e) {
         throw new DCException("Unexpected end of file", e);
      }
   }

   private void parse(char[] tmp) throws DCException {
      // An empty buffer is rejected here with a clearer message than the end-of-file error from
      // skipHeader.
      if (tmp.length == 0) {
         throw new DCException("Config file does not contain root field");
      }
      int i = skipHeader(tmp);
      if (tmp[i] == '<') {
         if (tmp[i + 1] == '/')
            throw new DCException("Config file contains invalid root field");
         i = skipWhiteSpaces(tmp, i + 1);
         int j = i;
         // The name ends at whitespace or '>', so "<root a=1>" yields "root".
         while (j < tmp.length && !Character.isWhitespace(tmp[j]) && tmp[j] != '>')
            j++;
         String n = new String(tmp, i, j - i).trim();
         if (!m_name.equals(n))
            throw new DCException("Invalid name for root field: " +
               n + " [" + m_name + "]");
         // Child parsing starts just after the character that ended the name.
         read(tmp, j + 1);
         return;
      }
      throw new DCException("Config file does not contain root field");
   }

   /**
    * Parse a configuration from the specified String
    *
    * @param content config file content
    */
   public void parseFrom(String content) throws DCException {
      parse(content.toCharArray());
   }

   /**
    * Load a configuration from the specified file
    *
    * @param file source file
    **/
   void load(File file) throws IOException, DCException {
      // The file holds at most as many characters as bytes; a read may return fewer than asked.
      char[] tmp = new char[(int)file.length()];
      int count = 0, n;
      FileReader fr = new FileReader(file);
      try {
         while (count < tmp.length && (n = fr.read(tmp, count, tmp.length - count)) > 0)
            count += n;
      }
      finally {
         fr.close();
      }
      parse(Arrays.copyOf(tmp, count));
   }

   /**
    * Load a configuration from the specified file
    *
    * @param fileName source file name
    **/
   void load(String fileName) throws IOException, DCException {
      load(new File(fileName));
   }
}
