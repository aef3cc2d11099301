/*
 * Encoder options kept in a shared map under keys prefixed with the viewer's current page number,
 * so each page has its own values: on page 3, key "q" is stored as "3-q".
 */
package org.jpedal.inspector;

import java.util.HashMap;
import java.util.Set;

import app.image.format.option.EncoderParams;
import org.jpedal.PageViewer;

final class SettingsStore implements EncoderParams {
   private HashMap map;
   private PageViewer source;

   SettingsStore(Inspector inspector, HashMap map, PageViewer source) {
      this.map = map;
      this.source = source;
   }

   @Override
   public final void setOption(String key, String value) {
      this.map.put(this.source.getPageNumber() + "-" + key, value);
   }

   @Override
   public final String getOption(String key) {
      return (String)this.map.get(this.source.getPageNumber() + "-" + key);
   }

   @Override
   public final String getOptionByIndex(int index) {
      String prefix = this.source.getPageNumber() + "-";
      String suffix = index + "";
      Set keys = this.map.keySet();

      // Returns the first current-page key ending in the index digits, in HashMap order, so index
      // 1 also matches a key ending in 11.
      for (Object entry : keys) {
         String key = (String)entry;
         if (key.startsWith(prefix) && key.endsWith(suffix)) {
            return (String)this.map.get(key);
         }
      }

      return null;
   }

   @Override
   public final boolean isSupported() {
      return true;
   }
}
