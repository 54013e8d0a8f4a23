package app.browser2;

import app.media.PrefsHelper;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

class AdBlocker {
   private static final Set<String> blockedHosts = new HashSet<>();
   private static final Locale locale = Locale.getDefault();
   private final Context context;
   private boolean enabled;

   AdBlocker(Context context) {
      this.context = context;
      this.enabled = PrefsHelper.getBooleanPref(context, "MovieBox", "AdBlock", false);
   }

   private static String extractHost(String url) throws URISyntaxException {
      // cut the url at the first slash after the scheme
      int slashIndex = url.indexOf('/', 8);
      if (slashIndex != -1) {
         url = url.substring(0, slashIndex);
      }

      String host = new URI(url).getHost();
      if (host == null) {
         return url;
      } else {
         return host.startsWith("www.") ? host.substring("www.".length()) : host;
      }
   }

   /**
    * Disabled or unparsable URLs are never blocked.
    */
   boolean isBlocked(String url) {
      if (!this.enabled) {
         return false;
      } else {
         try {
            String host = extractHost(url).toLowerCase(locale);
            return blockedHosts.contains(host);
         } catch (URISyntaxException e) {
            return false;
         }
      }
   }

   /**
    * The pref is read only here and in the constructor.
    */
   void refresh() {
      this.enabled = PrefsHelper.getBooleanPref(this.context, "MovieBox", "AdBlock", false);
   }
}
