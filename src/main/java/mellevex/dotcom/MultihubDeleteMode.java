package mellevex.dotcom;

/**
 * How studies are deleted across several hubs.
 */
enum MultihubDeleteMode {
   OBSOLETE;

   /**
    * @return the mode the setting names, def when the setting is null
    * @throws IllegalArgumentException when the setting names no mode
    */
   static MultihubDeleteMode settingToMode(String setting, MultihubDeleteMode def) {
      if (setting == null)
         return def;
      // valueOf is exact and case-sensitive, so "obsolete" throws.
      return valueOf(setting);
   }
}
