/*
 * Keeps lists of session objects keyed by package name and shares one registry through
 * getInstance; dispatchEvent looks up the list for a given package.
 */
package media.registry;

import android.support.v4.media.session.b_2;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

public class SessionRegistry{

    private HashMap<String, List<Object>> sessions;


    /**
     * Holder class, so INSTANCE is built only when getInstance first touches it, relying on JVM
     * class initialization.
     */
    private abstract static class InstanceHolder {
        private static SessionRegistry INSTANCE = new SessionRegistry();
    }

    public SessionRegistry() {
    sessions = new HashMap<String, List<Object>>();
    }

    public static SessionRegistry getInstance(){
        return InstanceHolder.INSTANCE;
    }

    public void dispatchEvent(String packageName,String event){
      // Null or empty names return early.
      if(TextUtils.isEmpty(packageName)) return ;
      List<Object> sessions = this.sessions.get(packageName);
      if(sessions == null) return ;
      int size = sessions.size();
      if(size>0){
          b_2.a(sessions.get(0));
          throw null;
      }
    }
}
