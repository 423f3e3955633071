package mellevex.dotcom;

import mellevex.util.Configuration;

import java.io.File;

/**
 * Keeps the dotcom configuration loaded from its file, loading it again when the file changes.
 */
class DotcomConfigReader {

   String m_fileName;
   Configuration m_configuration = null;
   boolean m_loaded = false;
   long m_lastModified = 0;

   DotcomConfigReader(String fileName) {
      m_fileName = fileName;
   }

   /**
    * Loads the file on first use and again when its modification time changed; a failed load
    * keeps the last configuration that loaded.
    */
   synchronized void checkAndLoad() {
      File file = new File(m_fileName);
      // Only the modification time is compared. File.lastModified gives 0 for a missing file, so a
      // missing file is not retried until it appears.
      if (m_loaded && file.lastModified() == m_lastModified)
         return;
      // Set before loading, so a failed load is not retried until the time changes.
      m_loaded = true;
      DotcomConfig config = new DotcomConfig();
      boolean ok = config.load(file);
      m_lastModified = file.lastModified();
      if (ok)
         m_configuration = config;
   }

   /**
    * Null until a load has succeeded.
    */
   Configuration getConfiguration() {
      return m_configuration;
   }
}
