/*
 * Keeps one socket session with a message server alive on a background thread and holds the
 * logged-in user's session data around it. restart() stops any running NetThread and starts a new
 * one, which lets ServerConnector connect to a server from the servers map. It then runs HelloJob,
 * whose key exchange switches both streams to a StreamCipher, announces the user's presence with a
 * ContactInfo job and loops over incoming commands and queued Jobs, one at a time. Callers queue
 * work with addJob, which rejects duplicates by key and by Job.SingleInstance conflicts, and the
 * jobs list is locked on itself wherever it is changed. Every exit from the worker's try block
 * passes through its finally block, which fails the queued jobs, sets status back to waiting and
 * may schedule ReconnectTask to call restart again. Static helpers also run the HTTP password
 * check, build the presence string and read or write the last user's login data in preferences.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.apps.AppsController;
import app.model.AccountManager;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.sections.DatabaseHelper;
import app.sections.SectionSeeder;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AppConfig;
import app.ui.ApiClient;
import app.ui.AppLog;
import app.ui.Clock;
import app.ui.EventBus;
import app.ui.HomepageState;
import app.ui.JobDispatcher;
import app.ui.JobQueue;
import app.ui.KeyWrapper;
import app.ui.ListenerRegistry;
import app.ui.PrefsCache;
import app.ui.StreamCipher;
import app.ui.UserAgentHelper;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;

public class NetClient {
   public static String LOG_TAG = "NClient" ;
   private static UserSession defaultSession ;
   /**
    * Created at class load, so getInstance and getSession can use instance without a null check;
    * isRegisteredUserExists still recreates it if it is null.
    */
   private static NetClient instance = new NetClient( "main instance" ) ;
   /**
    * Reloaded from DatabaseHelper.Params by resetSession and changed only through
    * setExpectedStatus, which also persists it.
    */
   public static String expectedStatusKey = "online" ;
   /**
    * lastError holds the MessageCodes value of the latest connection failure. The worker zeroes it
    * at the start of each pass, and its finally block uses it as the drop code and for the
    * reconnect decision. lastStatusCode records MessageCodes.currentCode() each time status
    * reaches 9.
    */
   public static int lastError = 0 , lastStatusCode  = 0;
   /**
    * Counts drops since the last successful connect: reset when connectToServer succeeds, raised
    * by the worker's cleanup and by ReconnectTask while the network is down. It chooses the
    * reconnect delay: 10 s after the first drop, 3 s after later ones.
    */
   static int reconnectAttempts = 0;
   public static int savedJobCounter = 0;
   /**
    * Ordered host-to-port map handed to ServerConnector.connect; LinkedHashMap keeps the insertion
    * order of the static block or of loadServersFromConfig.
    */
   public static Map<String,Integer> servers = new LinkedHashMap<String, Integer>() ;
   
   static {
      // Picks one of two fixed server lists at class load; loadServersFromConfig can later replace
      // the whole map.
      if (SectionSeeder.isStrictDomain()){
         servers.put("e.msgnode.example",12802);
         servers.put("g.msgnode.example",12802);
      } else {
         servers.put("d.msgnode.example",12801);
         servers.put("b.msgnode.example",12801);
         servers.put("c.msgnode.example",12801);
         servers.put("a.msgnode.example",12801);
         
      }
   }
   
   /**
    * Read by other threads (isOnline, goOnline, ReconnectTask) while the worker changes it, hence
    * volatile. Values: 0 waiting, 1 restarting, 2 dropping, 3 reconnecting, 7 connecting, 8
    * connected, 9 online, as named by getStatusName. isStatusReady and isOnline rely on 8 and 9
    * being the highest values.
    */
   private volatile int status = 0 ;
   public String name = "" ;
   /**
    * When true, the worker tries to resume the previous server session with FastGoOnlineJob
    * instead of logging in again. The worker sets it to false after a failed resume.
    */
   public boolean fastGoOnlineEnabled = false;
   /**
    * Set by setSession or isRegisteredUserExists and read by the handshake and status jobs;
    * getSession falls back to defaultSession while this is null.
    */
   private UserSession session ;
   private int loginAttempts = 0 ;
   /**
    * Used by the worker thread but also closed by stopWorker, so that a blocked read fails and the
    * thread can be joined.
    */
   private Socket socket = null ;
   private InputReader reader ;
   private OutputWriter writer ;
   private NetThread worker ;
   /**
    * Holds the web session id: HelloJob stores the third int of the server greeting here,
    * FastGoOnlineJob snapshots it and getSessionId returns it.
    */
   private int jobCounter = 0 ;
   private final int jobLimit = 25;
   private final int pingIntervalSec = 10 * 60 ;
   private final int connectTimeoutMs = 30 * 1000 ;
   /**
    * FIFO queue shared between callers and the worker; the methods that add, drain or clear it
    * synchronize on the list itself.
    */
   private List<Job> jobs = new ArrayList<Job>() ;
   private final int minProtocol = 1;
   private final int clientType = 1024 ;
   private final int protocolVersion = 0x0402 ;
   /**
    * Server seconds set by setUserDnd; dndSince feeds the ";d=" part of getStatusForSend.
    */
   public static long statusTime , dndSince ;
   public static String serverAddress = "" ;
   public static String sessionInfo = "" ;
   /**
    * Wall time of the last successful keep-alive, set by finishJob.
    */
   public static long lastConnectMillis = 0 ;
   /**
    * Epoch seconds, refreshed by the worker at each pass and before each job; getIdleTime measures
    * from it and an OfflineAllJob sets it to 0.
    */
   public static long connectSeconds = 0 ;
   public static Runnable onAuthListener = null ;
   public static boolean dndFlag = false ;
   public static int getInnerOrgId () {
      return Element.getTalvovanNumber(NetClient.getSession().getInnerOrg());
   }

   public static int getGroupMinitelId () {
      return Element.getTalvovanNumber(NetClient.getSession().getGroupMinitel());
   }
   
   public static String getGroupMinitel(){
      return NetClient.getSession().getGroupMinitel();
   }

   /**
    * serverSyncMillis and serverTimeSeconds pair a server clock reading with the local time it
    * arrived; getSessionSeconds extrapolates from the pair.
    */
   private static long serverSyncMillis = 0 ;
   private static int serverTimeSeconds = 0 ;
   private static long lastTimeMillis = 0 ;
   private static boolean sessionFlag = false;

   /**
    * Only moves forward, so a repeated or late greeting can't set the clock back. Example: with
    * 1000 stored, a call with 990 keeps 1000 and its sync time.
    */
   public static void updateServerTime (int seconds) {
      if (seconds > serverTimeSeconds) {
         serverSyncMillis = System.currentTimeMillis();
         serverTimeSeconds = seconds ;
      }
   }

   /**
    * Joins the remembered numeric user ids with commas, reading the preference section that
    * saveLastUser fills with keys whose value is "1". Keys that are not positive integers after
    * trimming, and values other than "1", are skipped. Example: {"1234"="1", "mylogin"="1",
    * "77"="0"} gives "1234". Any exception yields "". checkPassword sends the result as rvs_id on
    * a first login.
    */
   public static String getRememberedUsers () {
      StringBuilder sb = new StringBuilder();
      try {
         final Context ctx = ApplicationCustom.getAppContext() ;
         if (ctx != null){
            final SharedPreferences sp = ctx.getSharedPreferences(PrefsCache.prefsName("AUTH_INI_LAST_USERS",false), 0);
            if (sp != null){
               Map<String,?> all = sp.getAll();
               if (all != null) {
                  for (Map.Entry<String, ?> kv : all.entrySet()) {
                     String key = kv.getKey();
                     Object val = kv.getValue() ;
                     if (key != null && val != null) {
                        if (val instanceof String){
                           String sval =(String) val;
                           if (sval.equals("1")){
                              key = TextUtils2.trimWhitespace(key);
                              int id = TextUtils2.parseIntOrDefault(key,-1) ;
                              if (id > 0){
                                 if (sb.length() > 0) sb.append(",");
                                 sb.append(key);
                              }
                           }
                        }
                     }
                  }
               }
            }   
         }
         return sb.toString();
      } catch (Exception e) {
         AppLog.logException(e);
         return "";
      }
   }

   /**
    * Negative codes come from checkPassword and httpGet: -2 the HTTP request failed, -3 no
    * network, -4 the login answer was not accepted. Other negative codes get a generic text with
    * the number, and positive codes such as HTTP statuses are shown as "error N".
    */
   public static String getErrorText(int code) {
      final String text ;
      if (code < 0) {
         switch (code) {
            case -2:
               text = "Не удалось сделать запрос на сервер";
               break;
            case -3:
               text = "Нет связи с сетью";
               break;
            case -4:
               text = "Неправильный пароль";
               break;
            default:
               text = String.format("Неизвестная ошибка (%d)",code) ;
               break;
         }
      } else {
         text = "Ошибка " + String.valueOf(code) ;
      }
      return text ;
   }

   /**
    * The last server reading plus the whole seconds elapsed locally since it arrived. Example:
    * serverTimeSeconds 5000 synced 2500 ms ago gives 5002. Before any greeting both fields are 0,
    * so the result is the local epoch seconds cast to int.
    */
   public static int getSessionSeconds () {
      return serverTimeSeconds + (int)( (System.currentTimeMillis() - serverSyncMillis) / 1000 );
   }

   /**
    * For the rvs app type the current account is returned. Otherwise it returns the user's primary
    * group, with the UserContact.unknownGroup marker turned into null.
    */
   public static Element getActiveClient () {
      if (SectionSeeder.isRvsType()){
         return AccountManager.getCurrent();
      }
      final UserContact user = getUserObject() ;
      if (user != null) {
         Element ret = user.primaryGroup();
         if (ret != UserContact.unknownGroup){
            return ret ;
         }
      }
      return null ;
   }

   /**
    * Formats the session's group id as "major_minor"; major 1 and minor 42 give "1_42". An
    * unparsable id or a negative minor gives "".
    */
   public static String getGroupKey () {
      String key = "" ;
      SessionManager.IntPair id = Element.parseTalvovanId(getSession().getGroupMinitel());
      if (id != null && id.minor >= 0){
         key = String.format("%d_%d",id.major, id.minor);
      }
      return key ;
   }

   /**
    * Same format as getGroupKey, but outside the special app types the id comes from ApiClient's
    * current group instead of the session.
    */
   public static String getCurrentKey () {
      SessionManager.IntPair id = null ;
      if (SectionSeeder.isSpecialType()){
         id = Element.parseTalvovanId(getSession().getGroupMinitel());
      } else {
         final Element group = ApiClient.getCurrentGroup();
         if (group != null) {
            id = group.getIdPair();
         }
      }
      String key = "" ;
      if (id != null && id.minor >= 0){
         key = String.format("%d_%d",id.major, id.minor);
      }
      return key ;
   }

   public static NetClient getInstance() {
      return instance;
   }
   
   /**
    * Ready means connected (8) or online (9).
    */
   public static boolean isStatusReady(){
      return instance != null && instance.status >= 8 ;
   }
   
   public static boolean isOnline(){
      return instance != null && instance.status >= 9 ;
   }
   
   public static String getLastInnerOrg(){
      return PrefsCache.getString("last_logged_user","inner_org","",false);
   }
   
   /**
    * A configured secondary name takes precedence over the root element stored for the last user.
    */
   public static String getLastRootElement(){
      final String def = SectionSeeder.getSecondaryName() ;
      if (def != null && def.length() > 0 ) return def ;
      return PrefsCache.getString("last_logged_user","root_element_minitel","",false);
   }
   
   public static int getLastRvsId(){
      return PrefsCache.getInt("last_logged_user","rvsid",0,false);
   }
   
   public static String getStoredPassword(){
      return PrefsCache.getString("last_logged_user","spwd","",false);
   }

   /**
    * Builds the presence string for ContactInfo. The user's own choice in userStatusText counts
    * only when it is newer than the server's (userStatusTime > userStatusCode). Otherwise a server
    * status containing "dnd" counts, and if neither applies the status is "online". Examples:
    * online and not idle gives "online;mobile;"; dnd, idle 120 s and dndSince 5000 gives
    * "dnd;away;idlefd=120;;d=5000;;mobile;".
    */
   public static String getStatusForSend(){
      final String buildStatus;
      if (userStatusTime > userStatusCode && userStatusText != null){
         final String us = userStatusText.toLowerCase();
         buildStatus = us.contains("dnd") ? "dnd" : "online";
      } else if (serverUserStatus != null && serverUserStatus.toLowerCase().contains("dnd")){
         buildStatus = "dnd" ;
      } else {
         buildStatus = "online";
      }
      String res = buildStatus.toLowerCase() ;
      if (Clock.isIdle()){
         long idleTime = Clock.getIdleSeconds();
         // Removing "online" leaves "" for an online user, so no separator is added and the result
         // starts with "away;". A dnd status keeps "dnd;" in front.
         String part = res.replace("online","");
         if (part.length() > 0) part += ";";
         if (idleTime > 0){
            part += String.format("away;idlefd=%d;",idleTime) ;
         } else {
            part += "away;" ;
         }
         res = part ;
      }
      if (res.toLowerCase().contains("dnd")) {
         final long dnd_since = NetClient.getInstance() != null ? dndSince : 0 ;
         if (dnd_since > 0) {
            res += String.format(";d=%d;", dnd_since);
         }
      }
      if (!res.contains(";mobile;")){
         res += ";mobile;" ;
      }
      return res ;
   }
   
   private static int statusTimeoutMs = 60 * 1000 ;
   
   /**
    * Seconds since connectSeconds: a difference of 125 gives "2 min 5 sec" and 40 gives "40 sec".
    */
   public static String getIdleTime () {
      long now = (int)(System.currentTimeMillis() / 1000 );
      long diff = now - connectSeconds ;
      if (diff >= 60){
         return String.valueOf(diff/60) + " min " + String.valueOf(diff%60) + " sec" ;
      }
      return String.valueOf(diff) + " sec" ;
   }

   /**
    * XORs the login against SessionManager.getSrk() through HexCodec.xorHex, the same transform
    * authSecure applies to the password. Any exception gives "".
    */
   public static String encryptLogin (String login) {
      try {
         return TextUtils2.HexCodec.xorHex(login,SessionManager.getSrk()) ;
      } catch (Exception e) {
      }
      return "" ;
   }
   
   /**
    * Returns def unless the network is down; in that case the network message, prefixed with " -
    * ", replaces it.
    */
   public static String getErrorOrDefault(String def) {
      String ret = def ;
      String err_txt = getNetworkError(" - ");
      if (err_txt != null && err_txt.length() > 0 ){
         ret = err_txt ;
      }
      return ret ;
   }

   /**
    * Names the known lastError codes for log lines; any other code appears as its number, e.g.
    * "code=17".
    */
   public static String getLastErrorDescription () {
      int id = lastError;
      String errid = String.valueOf(id) ;
      switch (id){
         case MessageCodes.ERR_READ_TIMEOUT :
            errid = "ERR_READ_TIMEOUT";
            break;
         case MessageCodes.ERR_NO_INTERNET :
            errid = "ERR_NO_INTERNET";
            break;
         case MessageCodes.ERR_NO_CONNECTION :
            errid = "ERR_CONNECTION_NOT_POSSIBLE";
            break;
         case MessageCodes.ERR_NEED_AUTHORIZATION :
            errid = "ERR_USR_NEED_AUTHORIZATION";
            break;
         case MessageCodes.ERR_USER_CANCEL :
            errid = "ERRUSR_CANCEL";
            break;
         case MessageCodes.ERR_CONNECT_FAILED :
            errid = "ERRUSR_CONNECT_FAILED";
            break;
      }
      return String.format("code=%s",errid) ;
   }
   
   /**
    * Empty while the network is available; otherwise trimW (null treated as "") followed by a
    * fixed check-your-connection text.
    */
   public static String getNetworkError(String trimW){
      String ret = "" ;
      if (!isNetworkAvailable()){
         ret = String.format("%sпроверьте подключение к сети",TextUtils2.defaultIfNull(trimW,"")) ;
      }
      return ret ;
   }
   
   /**
    * Needs a client session that canRelogin accepts: a nonzero id and a stored password, with no
    * auth failure and no denied auto-login. canRelogin logs a RELOGIN event whenever it gets past
    * its two flag checks.
    */
   public static boolean hasSession () {
      return instance != null && instance.session != null && instance.session.canRelogin() ;
   }
   
   /**
    * Unlike hasSession, this creates what is missing: a new instance, a session loaded from the
    * stored last user, or both. It then asks canRelogin, so calling it attaches the stored user to
    * the client.
    */
   public static boolean isRegisteredUserExists(){
      if (instance == null){
         Log.d(LOG_TAG, "!!!registeredUserExists no instance!!!") ;
         instance = new NetClient( "main instance" );
         UserSession u = new UserSession() ;
         u.loadFromPrefs(false);
         instance.session = u ;
         
      } else {
         if (instance.session == null){
            UserSession u = new UserSession() ;
            u.loadFromPrefs(false);
            instance.session = u ;
         }
      }
      return instance.session.canRelogin() ;  
   }

   /**
    * Replaces servers with the list in the RVS_SERVERS element, read with UrlParams as Count plus
    * name_i/port_i pairs for i = 1..Count. Example: Count=2 with name_1, port_1=4000 and an empty
    * name_2 gives one entry. Entries with an empty host or a non-positive port are skipped. If
    * nothing valid remains, the method returns before clearing, so a bad config does not empty the
    * map.
    */
   public static void loadServersFromConfig() {
      Map<String,Integer> parsed = new LinkedHashMap<String, Integer>();
      String content = DatabaseHelper.getElementContent("RVS_SERVERS");
      if (content.isEmpty()) {
         AppLog.logError(LOG_TAG, "server element content is empty");
         return;
      }
      Map<String,String> params = UrlParams.parseToMap(content);
      int count = TextUtils2.parseIntOrDefault(params.get("Count"), 0);
      for (int i = 1; i <= count; i++) {
         String host = TextUtils2.defaultIfNull(params.get("name_" + String.valueOf(i)), "");
         int port = TextUtils2.parseIntOrDefault(params.get("port_" + String.valueOf(i)), 0);
         if (!host.isEmpty() && port > 0) {
            parsed.put(host, port);
         }
      }
      if (parsed.isEmpty()) {
         AppLog.logError(LOG_TAG, "no servers info in content=" + content);
         return;
      }
      // Refilled in place rather than reassigned, keeping the parsed order in the same map object.
      servers.clear();
      servers.putAll(parsed);
   }
   
   /**
    * Login data for one user, filled from a login answer (loadFromMap) or from the stored last
    * user (loadFromPrefs) and written back by saveToPrefs. All prefs calls use the
    * "last_logged_user" section, so loading and saving must keep the same keys.
    */
   public static class UserSession {
      public int rvsId = 0 , groupId = 0 ;
      public String innerOrg = "" ;
      public String groupMinitel = "" ;
      public String password = "" ;
      public UserContact userObject = null ;
      public boolean autoLogin = false, autoLoginDenied = false;
      public long loginTime = 0;
      public String login = "";
      
      public UserSession(){
      }
      
      /**
       * Instance constants used as values of state; markLoggedIn uses STATE_BUSY to tell this
       * object's first login from later ones.
       */
      public final int STATE_UNKNOWN = -1 ;
      public final int STATE_IDLE = 0 ;
      public final int STATE_ACTIVE = 1 ;
      public final int STATE_BUSY = 2 ;
      
      public int state = 0 ;
      
      /**
       * Looked up lazily through ElementFactory with type 2 and cached; resetSession and
       * setSession null the cache, so the next call reloads it for the current rvsId.
       */
      public UserContact getUserObject () {
         if (userObject == null){
            userObject = (UserContact) ElementFactory.getOrCreate(rvsId,2) ;
         }
         return userObject ;
      }
      
      public String getInnerOrg() {
         return innerOrg ;
      }

      public int getGroupId() {
         return groupId ;
      }

      public String getGroupMinitel() {
         return groupMinitel ;
      }
      
      public int getRvsId(){
         return rvsId ;
      }
      
      /**
       * Fills the session from the fields of a successful login answer; missing numbers become 0
       * and missing strings "". Inner org ids are resolved with group type 4 for the inner-com app
       * type and 1 otherwise. For the rvs and inner-com types, a missing group_minitel falls back
       * to the inner org id.
       */
      public void loadFromMap(Map<String,String> map){
         String innerOrgId ;
         rvsId = TextUtils2.parseIntOrZero(map.get("rvsid")) ;
         groupId = TextUtils2.parseIntOrZero(map.get("gr_id")) ;
         int group_type = (SectionSeeder.isInnerComType()) ? 4 : 1 ;
         innerOrgId = Element.resolveTalvovanId(TextUtils2.defaultIfNull(map.get("inner_orgid"),""), group_type) ;
         String defaultGrMi = "" ;
         if (SectionSeeder.isRvsType() || SectionSeeder.isInnerComType()) defaultGrMi = innerOrgId;
         innerOrg = innerOrgId ;
         groupMinitel = TextUtils2.defaultIfNull(map.get("group_minitel"), defaultGrMi);
         password = TextUtils2.defaultIfNull(map.get("spwd"),"") ;
         rights = TextUtils2.defaultIfNull(map.get("rights"),"") ;
      }
      
      /**
       * Returns the stored rvsid only while a stored password exists, so a user whose password was
       * cleared by clearStoredPassword gives 0.
       */
      public static int getSavedRvsId(){
         String sPwd = PrefsCache.getString("last_logged_user", "spwd", "", false) ;
         int rvsId = 0 ;
         if (sPwd.length() > 0){
            rvsId = PrefsCache.getInt("last_logged_user", "rvsid", 0, false);
         }
         return rvsId ;
      }
      
      /**
       * Automatic relogin needs a nonzero rvsId and a non-empty password. It is refused outright
       * after an auth failure or a denied auto-login, and the password itself is logged only as
       * "***".
       */
      public boolean canRelogin () {
         if (SessionManager.isUserAuthFailed()) return false ;
         if (autoLoginDenied) return false ;
         SessionManager.logEvent("RELOGIN",String.format("rvsId=%d, sPwd=%s",rvsId,password.length() > 0 ? "***" : "")) ;
         return rvsId != 0 && password.length() > 0 ;
      }
      
      /**
       * When SectionSeeder supplies a secondary name, it becomes groupMinitel and innerOrg keeps
       * its value. Otherwise both come from prefs, with innerOrg as the default group for the
       * inner-com type. cLogIf only controls a summary log line, which shows whether a password
       * exists but not the password.
       */
      public void loadFromPrefs(boolean cLogIf){
         login = TextUtils2.trimWhitespace( PrefsCache.getString("last_logged_user", "login", "", false) ) ;
         password = PrefsCache.getString("last_logged_user", "spwd", "", false) ;
         rvsId = PrefsCache.getInt("last_logged_user", "rvsid", 0, false) ;
         groupId = PrefsCache.getInt("last_logged_user", "orgid", 0, false) ;
         boolean sPwdExists = password.length() > 0 ;
         int group_type = (SectionSeeder.isInnerComType()) ? 4 : 1 ;
         String defaultGrMi = "";
         String minitel = SectionSeeder.getSecondaryName();
         if (minitel != null) {
            groupMinitel = minitel ;
         } else {
            innerOrg = Element.resolveTalvovanId(PrefsCache.getString("last_logged_user", "inner_org", "", false), group_type) ;
            if (SectionSeeder.isInnerComType()){
               defaultGrMi = innerOrg ;
            }
            groupMinitel = PrefsCache.getString("last_logged_user", "root_element_minitel", defaultGrMi,false );   
         }
         
         loginTime = PrefsCache.getLong("last_logged_user", "time", 0l,false) ;
         autoLogin = PrefsCache.getBoolean("last_logged_user", "auto", false, false) ;
         autoLoginDenied = PrefsCache.getBoolean("last_logged_user", "auto_denied", false, false) ;
         if (cLogIf) {
            AppLog.logWarning("ULFI",String.format("l=%s sPwdExists=%s r=%d o=%d inner=%s time=%d aL=%s aLD=%s", login, String.valueOf(sPwdExists),rvsId,groupId,innerOrg,loginTime,String.valueOf(autoLogin),String.valueOf(autoLoginDenied))) ;
         }
      }
      
      /**
       * Writes the fields loadFromPrefs reads, except the auto flag. It also resets auto_denied to
       * false, so saving a session allows automatic relogin again.
       */
      public void saveToPrefs(){
         PrefsCache.putString("last_logged_user", "login", TextUtils2.trimWhitespace(login), false) ;
         PrefsCache.putString("last_logged_user", "spwd", password, false) ;
         PrefsCache.putInt("last_logged_user", "rvsid", rvsId, false) ;
         PrefsCache.putInt("last_logged_user", "orgid", groupId, false) ;
         PrefsCache.putString("last_logged_user", "inner_org", innerOrg, false) ;
         PrefsCache.putString("last_logged_user", "root_element_minitel", groupMinitel, false) ;
         PrefsCache.putLong("last_logged_user", "time", loginTime, false) ;
         PrefsCache.putBoolean("last_logged_user","auto_denied",false,false);
      }
      
      private String rights = "" ;

      /** root entity of the app the user logged in to (set when the session logs in) */
      public Element rootElement = null;

      /** rights from the login answer: a list separated by ',' or ';'; "ro" marks a read-only user */
      public boolean isReadOnly() {
         // Example: "rw, RO" splits into "rw" and " RO", and the trimmed, case-insensitive match
         // on the second makes the user read-only. An empty rights string gives false.
         for (String r : rights.split("[,;]")) {
            if (r.trim().equalsIgnoreCase("ro")) return true;
         }
         return false;
      }
      
      /**
       * Called by authSecure once the key exchange is accepted, and HomepageState is reset on
       * every call. Only the first call for this object (state not yet BUSY) can post start event
       * 12, and only when this session's rvsId equals getSession()'s.
       */
      public void markLoggedIn () {
         final boolean isFirstLogin = (state != STATE_BUSY) ;
         state = STATE_BUSY ;
         HomepageState.reset();
         if (isFirstLogin && NetClient.getSessionRvsId() == getRvsId()){
            EventBus.postStart(12) ;
         }
      }
   }
   
   /**
    * Never returns null: without a client session it hands out a lazily created empty
    * defaultSession, so callers read 0 and "" instead of failing.
    */
   public static UserSession getSession () {
      if (instance.session != null){
         return instance.session ;
      }
      if (defaultSession == null) {
         defaultSession = new UserSession() ;
      }
      return defaultSession ;
   }
   
   public static UserContact getUserObject () {
      return getSession().getUserObject() ;
   }
   
   public static int getSessionRvsId(){
      return getSession().getRvsId() ;
   }

   /**
    * Falls back to the stored rvsid while the session id is 0.
    */
   public static int getRvsIdOrLast(){
      final int id = getSession().getRvsId() ;
      return id == 0 ? getLastRvsId() : id ;
   }

   public static int getRvsIdOrDefault(){
      return getRvsIdOrLast();
   }

   public static int getCurrentUserId(){
      return getSessionRvsId();
   }

   public static int getUserId(){
      return getSessionRvsId();
   }

   public static boolean isLoggedIn(){
      // Unlike getSession, ignores defaultSession and needs a positive rvsId on the client's own
      // session.
      return instance != null && instance.session != null && instance.session.getRvsId() > 0;
   }

   /** server time now, in seconds */
   public static int getCurrentTime(){
      return getSessionSeconds();
   }

   public static String getInnerMinitel(){
      return getSession().getInnerOrg();
   }

   /** host:port of the session server, shown in the technical info */
   public static String server = "";

   /** web session id the server gave in the handshake */
   public int getSessionId() {
      // jobCounter is where HelloJob stores the web session id from the server greeting.
      return jobCounter;
   }

   /** Makes the client ready for a session: servers from the settings, session state reset. */
   public void prepare() {
      // loadServersFromConfig logs an error on empty content, so checking first avoids that log
      // when no config exists.
      if (!DatabaseHelper.getElementContent("RVS_SERVERS").isEmpty()) {
         loadServersFromConfig();
      }
      if (jobs == null) {
         jobs = new ArrayList<Job>();
      }
      resetSession();
   }
   
   /**
    * Fails and releases every queued job with dropOnCode and then empties the queue. A code of 0
    * becomes ERR_DROPPED, so no dropped job looks successful; the worker passes 0 here after a
    * plain IOException. The counters are zeroed, and an active job with no attempts is first put
    * at the front so it is failed with the rest.
    */
   protected void dropAllJobs(int dropOnCode) {
      if (dropOnCode == 0) {
         AppLog.logError(LOG_TAG,"dropAllJob with code=0 -> set to default !!!");
         dropOnCode = MessageCodes.ERR_DROPPED;
      } else {
         AppLog.logError(LOG_TAG, String.format("dropAllJob with code=%d text=%s",dropOnCode,MessageCodes.getText(dropOnCode)));
      }
      Job.clearActive();
      if (jobs != null) {
         synchronized (jobs) {
            jobCounter = 0;
            savedJobCounter = 0;
            // requeue the active job if it has not been attempted yet
            Job act = Job.activeJob;
            if (act != null && act.attempts < 1) {
               if (!jobs.contains(act)) {
                  jobs.add(0, Job.activeJob);
                  AppLog.logError(LOG_TAG,"dropActiveJob");
               }
            }
            for (Job j : jobs) {
               j.fail(dropOnCode);
               j.release();
            }
            jobs.clear();
         }
      }
   }
   
   /**
    * Restarts the worker for any status below 7 (waiting, restarting, dropping, reconnecting);
    * connecting, connected and online are left alone.
    */
   public void ensureOnline(String txt) {
      AppLog.logInfo(LOG_TAG,String.format("ensureOnline <= %s", txt));
      // check status
      if (instance == null || instance.status < 7) {
         restart(String.format("ensureOnline <= %s", txt));
      }
   }
   
   public InputReader getReader() {
      return reader;
   }
   
   public int getStatus() {
      return status ;
   }
   
   public UserSession getUserSession() {
      return session;
   }
   
   public OutputWriter getWriter() {
      return writer;
   }
   
   public void resetSession () {
      if (session != null){
         session.userObject = null;
      }
      expectedStatusKey = DatabaseHelper.Params.getString("expected_status", "online");
   }
   
   /**
    * Returns true for statuses 0, 1, 7 and 8, and false when online (9) or after a drop (2, 3).
    * setUserDnd queues the status itself only on false. After a drop, a ReconnectTask is scheduled
    * if MessageCodes allows reconnecting for lastError: 100 ms later for status 3, 500 ms
    * otherwise.
    */
   public boolean goOnline(String log) {
      boolean res = false;
      AppLog.logInfo(LOG_TAG, String.format("goOnline << %s", TextUtils2.defaultIfNull(log, "(null)")));
      switch (status) {
         case 0:
            if (!isOnline()) {
               AppLog.logWarning(LOG_TAG, "IS_WAIT.restart");
               restart(String.format("goOnline,wait,not_online - prev_status=%s",getStatusName(status)));
            } else {
               AppLog.logWarning(LOG_TAG, "IS_WAIT.goOnline -> do nothing,online,status=IS_WAIT");
            }
            res = true;
            break;
         case 1:
         case 7:
         case 8:
            AppLog.logInfo(LOG_TAG, String.format("goOnline -> do nothing, status=%s",getStatusName(status)));
            res = true;
            break;
         case 9:
            AppLog.logInfo(LOG_TAG, "goOnline -> do nothing,online");
            break;
         default:
            if (MessageCodes.isReconnectAllowed(lastError)) {
               AppLog.logWarning(LOG_TAG, String.format("goOnline -> addReconnectTask code=%d,%s", lastError, getLastErrorDescription()));
               int offs = (status == 3) ? 100 : 500 ;
               JobQueue.enqueueDelayed(ReconnectTask.getInstance(), offs);
            } else {
               AppLog.logWarning(LOG_TAG, String.format("goOnline !!! reconnectNotAllowed code=%d,%s",lastError, getLastErrorDescription()));
            }
            break;
      }
      return res ;
   }
   
   /**
    * Puts a job at the head of the queue without addJob's duplicate checks or its subscriber and
    * listener hooks, and always returns true.
    */
   public boolean addJobFirst(Job job) {
      if (jobs != null) {
         synchronized (jobs) {
            jobs.add(0, job);
         }
      }
      return true ;
   }
   
   public NetClient(String name){
      this.name = name ;
   }

   /**
    * Stops the current worker, then starts a fresh NetThread unless status is already 1. status is
    * assigned directly rather than through setStatus, so no status event is posted for the switch
    * to 1; start event 41 is posted instead.
    */
   public void restart(String log) {
      AppLog.logWarning("RESTART",String.format("NClient.restart() -> %s", TextUtils2.defaultIfNull(log, "(null)")));
      stopWorker();
      if (status != 1) {
         status = 1 ;
         worker = new NetThread() ;
         worker.start() ;
         EventBus.postStart(41) ;
      }
   }
   
   /**
    * A keyed job is rejected with ERR_DUPLICATE_JOB if its key is already in Job.jobsByKey or
    * equals the key of the worker's running job; otherwise the key is registered.
    * Job.SingleInstance jobs are also checked by hasDuplicateJob. A rejected job is failed here
    * and false is returned, as for null. A queued job goes to JobDispatcher and ListenerRegistry
    * when it asks for them, still inside the lock.
    */
   public boolean addJob(Job job) {
      if (job == null) return false ;
      if (Job.jobsByKey != null) {
         synchronized (Job.jobsByKey) {
            if (job.getKey() != null) {
               Job old_instance_job = Job.jobsByKey.get(job.getKey());
               if (old_instance_job != null) {
                  job.fail(MessageCodes.ERR_DUPLICATE_JOB);
                  return false;
               }
               if (worker != null) {
                  if (worker.currentJob != null) {
                     if (worker.currentJob.getKey() != null && worker.currentJob.getKey().equals(job.getKey())) {
                        job.fail(MessageCodes.ERR_DUPLICATE_JOB);
                        return false;
                     }
                  }
               }
               Job.jobsByKey.put(job.getKey(), job);
            }
         }
      }
      if (jobs != null) {
         synchronized (jobs) {
            if (hasDuplicateJob(job)) {
               job.fail(MessageCodes.ERR_DUPLICATE_JOB);
               return false;
            }
            jobs.add(job);
            if (job.needsSubscriber()) {
               JobDispatcher.dispatch(job, null);
            }
            if (job.needsListener()) {
               ListenerRegistry.register(job);
            }
         }
      }
      return true;
   }

   /**
    * Only Job.SingleInstance jobs can conflict. The running job is checked first, with exceptions
    * ignored, then every queued job, and each decides through conflictsWith. addJob calls this
    * while holding the jobs lock, which the loop over the list needs.
    */
   public boolean hasDuplicateJob(Job j) {
      if (!(j instanceof Job.SingleInstance))
         return false;
      try {
         if (worker != null) {
            Job current = worker.currentJob ;
            if (current != null && current instanceof Job.SingleInstance) {
               if (((Job.SingleInstance) current).conflictsWith(j)) {
                  return true;
               }
            }
         }
      } catch (Exception ex) {
      }
      for (Job testJob : jobs) {
         if (testJob instanceof Job.SingleInstance) {
            if (((Job.SingleInstance) testJob).conflictsWith(j)) {
               return true;
            }
         }
      }
      return false ;
   }
   
   public int getJobCounter() {
      return jobCounter ;
   }
   
   /**
    * Interrupts the worker and waits for it to end, with calls serialized on lockObject, and does
    * nothing while status is 0 or below. lastError becomes ERR_USER_CANCEL first, so the worker's
    * cleanup drops jobs with that code unless a handler there sets another. The socket is closed
    * because interrupt() does not break a blocking socket read; join then waits for the thread's
    * finally block.
    */
   private void stopWorker() {
      if (lockObject != null) {
         synchronized (lockObject) {
            if (status <= 0)
               return;
            lastError = MessageCodes.ERR_USER_CANCEL;
            if (worker != null && worker.isAlive() && !worker.isInterrupted()) {
               worker.interrupt();
               try {
                  try {
                     if (socket != null && !socket.isClosed()) {
                        socket.close();
                     }
                  } catch (IOException ie) {
                     AppLog.logException(ie);
                  }
                  worker.join();
               } catch (InterruptedException ie) {
                  AppLog.logException(ie);
               } finally {
                  worker = null;
               }
            }
         }
      }
   }
   
   /**
    * Closes any previous socket, then lets ServerConnector try the servers map and, on success,
    * adopts its socket, reader and writer. serverAddress is recorded as "host:port" because
    * FastGoOnlineJob compares against it before resuming. Returns true only for a connected
    * socket; otherwise lastError becomes ERR_CONNECT_FAILED.
    */
   private boolean connectToServer() {
      // try to fast close
      try {
         if (socket != null) {
            socket.close();
         }
      } catch (Exception exc) {
      }
      socket = null;

      ServerConnector connector = new ServerConnector();
      boolean login_success = connector.connect(servers);
      if (login_success) {
         socket = connector.result.socket;
         reader = connector.result.reader;
         writer = connector.result.writer;
         serverAddress = String.format("%s:%d",connector.result.host,connector.result.port);
      }
      if (socket == null || (!socket.isConnected())) {
         lastError = MessageCodes.ERR_CONNECT_FAILED;
         AppLog.logError(LOG_TAG, "!!! connect to servers failed !!!");
      }
      return socket != null && socket.isConnected();
   }
   
   /**
    * Posts one event per real change. Leaving online (9) runs AppsController.onOffline and posts
    * 46, reaching 9 posts 42 and records lastStatusCode, and any other change posts 44. Example
    * from the worker's cleanup: 9→2 posts 46, 2→0 posts 44, 0→3 posts 44.
    */
   public void setStatus(int newStatus) {
      if (status == newStatus)
         return;
      int oldstat = status ;
      status = newStatus ;
      if (status == 9) {
         lastStatusCode = MessageCodes.currentCode();
      }
      if (oldstat == 9){
         AppsController.onOffline();
         EventBus.postStatusChange(46, status, oldstat, this);
      } else {
         int eventId = (status == 9) ? 42 : 44;
         EventBus.postStatusChange(eventId, status, oldstat, this);
      }
   }

   /**
    * Stops the worker before switching users so no job runs against the old session; a null
    * argument stops the worker but keeps the old session. The cached contact is cleared so
    * getUserObject reloads for the new rvsId.
    */
   public void setSession(UserSession session_) {
      stopWorker() ;
      if (session_ != null){
         session = session_;
         session.userObject = null ;
      }
   }

   @Override
   public String toString() {
      return getClass().getSimpleName()+" "+name ;
   }
   public static int getGroupId () {
      return getSession().getGroupId() ;
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // At the call site T is inferred as RuntimeException, so no throws clause is needed, while
      // the erased cast lets the original checked exception through unchanged. The
      // RuntimeException return type only lets callers write "throw rethrow(t)".
      throw (T) thrown;
   }

   private class NetThread extends Thread {
      
      /**
       * Read by addJob and hasDuplicateJob on other threads for their duplicate checks; cleared
       * after each job.
       */
      protected Job currentJob ;
      /**
       * Reused for unsolicited server commands; set to null when a queued job runs and recreated
       * on the next incoming command.
       */
      private Job defaultJob = new Job() ;
      /**
       * OKJob sent as an idle ping after more than 30 s without traffic.
       */
      private Job idleJob = new OKJob() ;

      /**
       * In this class it is called only for keep-alive jobs. Success stamps lastConnectMillis, and
       * event 15 carries the job's errorCode. A successful type-1 ContactInfo owned by this client
       * promotes status to online if it is below 9.
       */
      protected void finishJob(Job job) {
         if (job != null) {
            if (job.errorCode == 0) {
               lastConnectMillis = System.currentTimeMillis();
            }
            job.dispatchEvent(15,job.errorCode,0,job) ;
            if (job.errorCode == 0){
               if (job.owner == NetClient.this){
                  if (job instanceof ContactInfo){
                     if (((ContactInfo)job).params.type == 1){
                        // user sent online status
                        if (NetClient.this.status < 9){
                           NetClient.this.setStatus(9);
                        }
                  }   }
               }
            }
         }
         if (currentJob == job){
            currentJob = null ;
         }
      }

      @Override
      public void run() {
         AppLog.logInfo(LOG_TAG, "NClient.run() started");
         // Milliseconds of consecutive idle 25 ms sleeps; once it passes 30000 the idle job is
         // sent. Reset to 0 after any round that read a command or ran a job.
         int needBreak = 0 ;
         // Runs at most one pass per thread: every exit from the try block, including the continue
         // and return statements, goes through finally, which interrupts this thread. Reconnecting
         // is then left to ReconnectTask, which starts a new NetThread.
         while (!isInterrupted()) {
            try {
               lastError = 0 ; 
               connectSeconds = System.currentTimeMillis() / 1000 ;

               // Below 7 there is no session on the socket yet, so the full connect and login
               // runs; restart sets status 1, so a new worker always takes this branch.
               if (status < 7) {
                  if (isNetworkAvailable()) {
                     setStatus(7);
                     if (!connectToServer()) {
                        AppLog.logWarning(LOG_TAG, "connect() failed");
                        lastError = MessageCodes.ERR_CONNECT_FAILED;
                        continue;
                     }
                     setStatus(8);

                     // Success resets the backoff counter and drops the ReconnectTask instance, so
                     // the next drop starts with a fresh task.
                     reconnectAttempts = 0;
                     ReconnectTask.instance = null;

                     // A nonzero errorCode from the greeting or key exchange ends the pass through
                     // finally.
                     Job hJob = new HelloJob();
                     hJob.execute(NetClient.this) ;
                     if (hJob.errorCode != 0) {
                        lastError = hJob.errorCode ;
                        AppLog.logError(LOG_TAG,String.format("(hJob.errorCode=%d,%s",lastError,getLastErrorDescription())) ;
                        continue;
                     }
                     AppsController.onConnected(NetClient.this);

                     // Fast online resumes the previous server session with the web session id
                     // saved in fastJob. Any failure turns the feature off and falls back to the
                     // full login below; on success jobCounter takes the resumed id.
                     if (!getInstance().fastGoOnlineEnabled) {
                        // dont use fast onlines
                        fastJob = null ;

                     } else {
                        if (fastJob != null && getInstance().fastGoOnlineEnabled) {
                           // use old
                           fastJob.execute(NetClient.this);
                           if (fastJob.errorCode != 0) {
                              getInstance().fastGoOnlineEnabled = false;
                              fastJob = null ;
                           } else {
                              jobCounter = fastJob.webSessionId ;
                           }
                        }
                     }

                     // Full login: notify AppsController, then announce presence with a type-1
                     // ContactInfo built from getStatusForSend. A failure ends the pass like a
                     // failed handshake.
                     if (fastJob == null) {

                        AppsController.onSessionReady(NetClient.this);

                        AppsController.onLoggedIn(NetClient.this);
                        ContactInfo ojoob = new ContactInfo();
                        ojoob.owner = this;
                        ojoob.setup(session.rvsId, 1, NetClient.getStatusForSend());
                        ojoob.execute(NetClient.this);
                        ojoob.release();

                        AppLog.logWarning(LOG_TAG, "goToOnline job code=" + String.valueOf(ojoob.errorCode));
                        if (ojoob.errorCode != 0) {
                           lastError = ojoob.errorCode;
                           AppLog.logError(LOG_TAG, String.format("(ojoob.errorCode=%d,%s)", lastError, getLastErrorDescription()));
                           continue;
                        }

                     }

                     setStatus(9);
                  } else {
                     AppLog.logError(LOG_TAG, "checkInnet() failed");
                     lastError = MessageCodes.ERR_NO_INTERNET;
                     continue;
                  }
               }

               // The FastGoOnlineJob is created only after login, so it captures this session's
               // web session id and server address for the next reconnect. When an earlier one was
               // reused, AppsController restores its state instead.
               if (fastJob == null) {

                  AppsController.prepareFastOnline() ;

                  fastJob = new FastGoOnlineJob(NetClient.this);

               } else {

                  AppsController.restoreFastOnline() ;

               }
               
               // main cycle
               while (!isInterrupted()) {

                  if (socket == null) {
                     AppLog.logError(LOG_TAG, "(NULL==socket)");
                     break;
                  }
                  if (!socket.isConnected()) {
                     AppLog.logError(LOG_TAG, "(!socket.isConnected())");
                     break;
                  }

                  // Counts incoming commands handled and jobs run in this round; zero marks an
                  // idle round.
                  int defJobRead = 0;
                  // read commands

                  while (reader.available() > 0) {
                     defJobRead++;
                     // Command 32 is answered at once with a KeepAliveJob. Any other command goes
                     // to defaultJob.checkCommand, and an error there ends the thread through
                     // finally.
                     final byte cmd = reader.readByte(50);
                     if (cmd == 32) {
                        final KeepAliveJob aliveJob = new KeepAliveJob(true);
                        aliveJob.execute(NetClient.this);
                        finishJob(aliveJob) ;
                        continue;
                     }
                     if (defaultJob == null) {
                        defaultJob = new Job();
                     } else {
                        defaultJob.reset();
                     }
                     defaultJob.checkCommand(NetClient.this, cmd, (byte) 1);
                     if (defaultJob.errorCode != 0) {
                        AppLog.logError(LOG_TAG, "defJob.errorCode==" + defaultJob.errorCode);
                        return;
                     }
                  }
                  // real jobs
                  int idleJobCount = 0;
                  // Takes the head of the queue under the jobs lock but runs it outside the lock,
                  // so callers can keep adding while a job runs.
                  while (!isInterrupted()) {
                     if (jobs != null) {
                        synchronized (jobs) {
                           if (jobs.size() > 0) {
                              currentJob = jobs.get(0) ;
                              jobs.remove(0);
                           }
                        }
                     }

                     connectSeconds = System.currentTimeMillis() / 1000 ;

                     // nothing to do for a while -> send an idle job
                     if (currentJob == null && defJobRead <= 0 && needBreak > 30000) {
                        // Only reached when nothing was read or run this round and more than 30 s
                        // of idle sleeps have built up. The idle job then counts in defJobRead, so
                        // it runs at most once per round.
                        currentJob = idleJob ;
                        Clock.reset();
                        idleJobCount++;
                     }
                     if (currentJob == null) {
                        break;
                     }
                     defaultJob = null;
                     defJobRead++;
                     currentJob.execute(NetClient.this);
                     currentJob.release();
                     // After an OfflineAllJob the worker resets connectSeconds and lastError and
                     // calls stopWorker instead of taking more jobs.
                     if (currentJob instanceof OfflineAllJob) {
                        connectSeconds = 0 ;
                        currentJob = null ;
                        lastError = 0 ;
                        stopWorker();
                        return;
                     }
                     // reset
                     currentJob = null ;
                     Job.activeJob = null;
                  }

                  // Schedules AppsController.pollTask 600 ms later when the round did more than
                  // idle pings. Example: one queued job gives defJobRead 1 and idleJobCount 0, so
                  // it is scheduled; an idle OKJob alone gives 1 and 1, so it is not.
                  if (defJobRead > 0 && defJobRead > idleJobCount){
                     JobQueue.enqueueDelayed(AppsController.pollTask,600) ;
                  }
                  // An idle round sleeps 25 ms and adds to needBreak, so the idle job fires after
                  // just over 1200 empty rounds.
                  if (defJobRead <= 0) {
                     Thread.sleep(25);
                     needBreak+= 25 ;
                     continue;
                  }
                  needBreak = 0 ;
               }

            } catch (NetException nex) {
               // An auth failure also sets BaseActivity.authRequired and SessionManager's
               // auth-failed flag, which makes canRelogin refuse.
               lastError = nex.errorCode;
               if (MessageCodes.isAuthFailure(nex.errorCode)) {
                  BaseActivity.authRequired = true;
                  SessionManager.setUserAuthFailed(true);
               }
               AppLog.logErrorWithThrowable(LOG_TAG, "NException", nex);
               AppLog.logError(LOG_TAG, "lastError=" + getLastErrorDescription());
            } catch (final SocketTimeoutException so_ex) {
               AppLog.logErrorWithThrowable(LOG_TAG, "SocketTimeoutException", so_ex);
               lastError = MessageCodes.ERR_READ_TIMEOUT;
            } catch (final IOException ex) {
               // Plain I/O errors, including the one caused by stopWorker closing the socket, keep
               // the lastError already set.
               AppLog.logErrorWithThrowable(LOG_TAG, "IOException", ex);
            } catch (final InterruptedException ie) {
               AppLog.logWarningWithThrowable(LOG_TAG, "InterruptedException", ie);
            } finally {
               // A socket that is missing or not connected turns a zero lastError into
               // ERR_NO_CONNECTION or ERR_CONNECT_FAILED, so dropAllJobs and the reconnect check
               // see a cause.
               if (socket != null) {
                  if (socket.isConnected()) {
                     try {
                        socket.close();
                     } catch (IOException e) {
                        AppLog.logErrorWithThrowable(LOG_TAG, "socket.close();", e);
                     }
                  } else {
                     if (lastError == 0) {
                        lastError = MessageCodes.ERR_CONNECT_FAILED;
                     }
                  }
               } else {
                  AppLog.logError(LOG_TAG, "socket is null");
                  if (lastError == 0) {
                     lastError = MessageCodes.ERR_NO_CONNECTION;
                  }
               }
               // Status is 2 while queued jobs are failed with lastError, then 0. Interrupting
               // this thread ends the outer loop; a caught InterruptedException has cleared the
               // flag, hence the check.
               setStatus( 2 );
               dropAllJobs(lastError);
               reconnectAttempts++ ;
               setStatus( 0 );
               if (!isInterrupted()) interrupt();
               
               // Reconnecting is scheduled 10 s after the first drop (reconnectAttempts now 1) and
               // 3 s after later drops, with status 3 while waiting. Codes that MessageCodes does
               // not allow leave the client at status 0 until restart or goOnline is called.
               if (MessageCodes.isReconnectAllowed(lastError)) {
                  JobQueue.enqueueDelayed(ReconnectTask.getInstance(),reconnectAttempts > 1 ? 3000 : 10000 );
                  setStatus( 3 );
               } else {
                  AppLog.logError(LOG_TAG,String.format("no reconnect with code=%d,%s",lastError,getLastErrorDescription())) ;
               }
            }
         }
      }
   }

   /**
    * A single Runnable kept in instance, so repeated scheduling on JobQueue reuses it; the worker
    * clears it after a successful connect.
    */
   private static class ReconnectTask implements Runnable {

      public static ReconnectTask instance = null;

      public static ReconnectTask getInstance() {
         if (instance == null) {
            instance = new ReconnectTask();
         }
         return instance;
      }

      @Override
      public void run() {
         AppLog.logWarning(LOG_TAG,"ReconnectTask: run started") ;
         // Without a network it reschedules itself every 10 s, but every fifth increment of
         // reconnectAttempts tries a restart anyway: counts 2, 3 and 4 reschedule, 5 goes on.
         boolean netavail = isNetworkAvailable();
         if (!netavail) {
            AppLog.logWarning(LOG_TAG, "ReconnectTask: no checkInnet");
            if ((++reconnectAttempts % 5) != 0) {
               JobQueue.enqueueDelayed(this, 10000);
               return ;
            }
            AppLog.logWarning(LOG_TAG, "no checkInnet -> force reconnect") ;
         } else {
            AppLog.logWarning(LOG_TAG, "ReconnectTask: checkInnet ok");
         }
         try {
            // Restarts only while the app is usable, a session exists and status is waiting (0) or
            // reconnecting (3). When the app is not usable it checks again in 2 minutes; in the
            // other cases it logs and does not reschedule.
            if (SessionManager.isUsableNow()) {
               if (NetClient.getInstance().session != null && (NetClient.getInstance().status == 0 || NetClient.getInstance().status == 3)) {
                  AppLog.logWarning(LOG_TAG,"ReconnectTask: go to restart") ;
                  NetClient.getInstance().restart("ReconnectTask");
               } else {
                  StringBuilder bs = new StringBuilder();
                  if (NetClient.getInstance().session == null) {
                     bs.append("user==null;");
                  }
                  bs.append(String.format("NClientStatus=%d;", NetClient.getInstance().status));
                  AppLog.logWarning(LOG_TAG, "ReconnectTask: no restart -> " + bs.toString());
               }
            } else {
               AppLog.logWarning(LOG_TAG, "no reconnect => Application is NOT ACTIVE") ;
               JobQueue.enqueueDelayed(this, 120 * 1000);
            }
         } catch (Exception e) {
            AppLog.logWarningWithThrowable(LOG_TAG,"ReconnectTask:", e);
         }
      }

   }
   
   /**
    * Handshake run once per connection right after connecting. It reads the server greeting,
    * answers with protocol version, user id and client version, then runs authSecure. Its
    * errorCode also updates SessionManager's auth-failed flag, which canRelogin consults.
    */
   class HelloJob extends Job {
      public int session = 0 ;
      public boolean needHelloCmd = false ;
      
      /**
       * After a 0x01 greeting and a zero-int reply, the server sends a size-prefixed public key.
       * The client wraps a buffer with it through KeyWrapper.wrap and sends the result
       * length-prefixed. The buffer holds the XOR-encoded password, the server key bytes, a fresh
       * StreamCipher key and a trailing zero byte. The 0x08 answer and its int are still read in
       * the clear. Only then do both streams switch to StreamCipher with the fresh key, so every
       * later byte is enciphered and this order must stay.
       */
      private void authSecure (NetClient client) throws NetException, IOException {
         final String serverKey = SessionManager.getSrk() ;
         final UserSession user = client.session ;
         byte readedHello = client.reader.readByte(0);
         if (! checkCommand(client, readedHello, (byte) 0x01)) {
            AppLog.logWarning(LOG_TAG, "! authSecure 1 wrongCmd=" + readedHello);
            // These early returns come before the try, so the fallback in its finally block does
            // not apply; errorCode stays as checkCommand left it.
            return;
         }
         client.writer.writeInt(0);
         client.writer.flush();
         byte cr = client.reader.readByte(0);
         if (! checkCommand(client, cr, (byte) 0x06)) {
            AppLog.logWarning(LOG_TAG, "! authSecure publicKey wrongCmd=" + cr);
            return;
         }
         int ls = client.reader.readSize();
         // A non-positive size is rejected before the key array is allocated.
         if (ls <= 0) {
            AppLog.logError(LOG_TAG, String.format("authSecure wrong pubSize=%d !!!", ls));
            errorCode = MessageCodes.ERR_KEY_EXCHANGE;
            return;
         }
         byte[] publicKey = new byte[ls];
         client.reader.read(publicKey);
         buffer.reset();
         buffer.putBytes(TextUtils2.HexCodec.hexToBytes(TextUtils2.HexCodec.xorHex(user.password,serverKey)));
         buffer.putBytes(TextUtils2.HexCodec.hexToBytes(serverKey));
         byte[] random128key = StreamCipher.generateKey();
         buffer.putBytes(random128key);
         
         buffer.putByte(0) ;
         boolean accepted = false ;
         try {
            byte[] result = KeyWrapper.wrap(publicKey, buffer);
            client.writer.writeInt(result.length);
            client.writer.write(result);
            client.writer.flush();
            byte verCmd = client.reader.readByte(0) ;
            if (checkCommand(client, verCmd, (byte) 0x08)) {
               
               client.reader.readInt();
               client.reader.cipher = new StreamCipher(random128key);
               client.writer.cipher = new StreamCipher(random128key);
               // The session is marked logged in only once the server has accepted the wrapped
               // key.
               user.markLoggedIn();   
               accepted = true ;
               
            } else {
               AppLog.logError(LOG_TAG,"authSecure crypt wrongCmd="+verCmd) ;
            }
            
         } catch (NoSuchAlgorithmException e) {
            AppLog.logErrorWithThrowable(LOG_TAG, "CRYPTO.ERROR.Alg", e);
         } catch (InvalidKeySpecException e) {
            AppLog.logErrorWithThrowable(LOG_TAG, "CRYPTO.ERROR.Key", e);
         } catch (NoSuchPaddingException e) {
            AppLog.logErrorWithThrowable(LOG_TAG, "CRYPTO.ERROR.padding", e);
         } catch (InvalidKeyException e) {
            AppLog.logErrorWithThrowable(LOG_TAG, "CRYPTO.ERROR.InvKey", e);
         } catch (BadPaddingException e) {
            AppLog.logErrorWithThrowable(LOG_TAG, "CRYPTO.ERROR.bad.padding", e);
         } catch (IllegalBlockSizeException e) {
            AppLog.logErrorWithThrowable(LOG_TAG, "CRYPTO.ERROR.IBS", e);
         } finally {
            // Any outcome other than acceptance, including a wrong answer and the crypto
            // exceptions above, ends with ERR_KEY_EXCHANGE unless an error code is already set.
            if (!accepted && errorCode == 0) {
               errorCode = MessageCodes.ERR_KEY_EXCHANGE;
            }
         }
      }

      @Override
      public void execute(NetClient client) throws NetException, IOException,
            InterruptedException {
         super.execute(client);
         UserSession user = client.session ;
         // needHelloCmd is false by default, so the worker's HelloJob does not wait for the 0x52
         // byte.
         if (needHelloCmd){
            byte readedHello = client.reader.readByte(0);
            if (! checkCommand(client, readedHello, (byte) 0x52)) {
               AppLog.logWarning(LOG_TAG, "! HelloJob.activate() needToGetHelloCmd wrongCmd=" + readedHello);
               return;
            }
         }
         // The greeting is five ints. Only the third (web session id, kept in jobCounter) and the
         // fifth (server time in seconds) are used.
         client.reader.readInt();
         client.reader.readInt();
         client.jobCounter = client.reader.readInt();
         client.reader.readInt();
         int currTime = client.reader.readInt();
         updateServerTime(currTime) ;
         
         int uid = (user == null) ? 0 : user.rvsId ;

         client.writer.writeInt(protocolVersion);
         client.writer.writeInt(uid);
         client.writer.writeInt(SessionManager.getClientVersion());
         client.writer.flush();
         
         sessionInfo = String.format("УСТАНОВЛЕН АКТИВНЫЙ КЛИЕНТ %s web_session_id=%d currTime=%d",serverAddress, client.jobCounter, currTime);
         AppLog.logWarning(LOG_TAG,sessionInfo) ;

         authSecure(client);
         // Success clears the auth-failed flag. Only errors that MessageCodes classes as auth
         // failures set it, so other errors leave it as it was.
         if (errorCode == 0) {
            SessionManager.setUserAuthFailed(false);
         } else if (MessageCodes.isAuthFailure(errorCode)) {
            SessionManager.setUserAuthFailed(true);
         }
         if (errorCode != 0) {
            AppLog.logWarning(LOG_TAG, "! HelloJob.activate() error=" + errorCode);
         }
      }
      
      @Override
      public String toString() {
         return "HelloJob{} session="+String.valueOf(session) ;
      }
   }
   
   /**
    * checkPassword's result. code is 0 on success and an HTTP status or negative code otherwise.
    * response is null unless the request returned 200, and errorMessage is set only with code
    * -623.
    */
   public static class AuthResult {
      public String errorMessage = null;
      public Map<String,String> response ;
      public int code ;
   }
   
   public static String getCurrentLogin(){
      String ret = getGroupMinitel() ;
      if (TextUtils2.isBlank(ret)){
         ret = getLastRootElement() ;
      }
      return ret ;
   }
   
   /**
    * Stores a trimmed login as a key with value "1"; isFirstLogin and getRememberedUsers read the
    * same section. Null or empty logins are ignored.
    */
   public static void saveLastUser (String login) {
      if (login == null || login.length() == 0) return ;
      login = TextUtils2.trimWhitespace(login) ;
      PrefsCache.putString("AUTH_INI_LAST_USERS",login,"1",false);
   }
   
   public static int getCurrentRvsId () {
      String test = getCurrentLogin();
      return Element.getTalvovanNumber(test) ;
   }
   
   /**
    * Only tries goOnline when the client exists, is not online and SessionManager.logoutRequested
    * is set; otherwise it just logs.
    */
   public static void onUserActivity() {
      if (instance == null) {
         AppLog.logInfo(LOG_TAG, "userActivityDetected/no_instance");
         
      } else if (isOnline()) {
         AppLog.logInfo(LOG_TAG, "userActivityDetected/online");
         
      } else if (SessionManager.logoutRequested) {
         NetClient.getInstance().goOnline("userActivityDetected");
         
      } else {
         AppLog.logInfo(LOG_TAG, "userActivityDetected/no_client_restart");
      }
   }
   
   /**
    * Idle ping: sends 0x01 and expects 0x01 back. A wrong reply is only logged here.
    */
   private static class OKJob extends Job {

      @Override
      public void execute(NetClient client) throws NetException, IOException {
         client.writer.writeByte((byte) 0x01);
         client.writer.flush();
         byte readedHello = client.reader.readByte(0);
         if (!checkCommand(client, readedHello, (byte) 0x01)) {
            AppLog.logWarning(LOG_TAG, "! OKJob.activate() wrongCmd=" + readedHello);
         }
      }
   }

   /**
    * Resumes a server session without a new login. The constructor snapshots the user's rvsId, the
    * web session id and the host and port from serverAddress, e.g. "host:4000" gives "host" and
    * 4000.
    */
   private static class FastGoOnlineJob extends Job {
      private int sessionId = 0, webSessionId = 0;
      private String host;
      private int port;
      
      public FastGoOnlineJob (NetClient client){
         super();
         UserSession user = client.session ;
         this.sessionId = user.rvsId;
         this.webSessionId = client.jobCounter;
         
         String server_address = NetClient.serverAddress ;
         TextUtils2.StringScanner Scanner = new TextUtils2.StringScanner( server_address ) ;
         host = Scanner.readUntilString(":") ;
         port = Scanner.readNumber(0) ;
      }
      
      @Override
      public void execute(NetClient client) throws NetException, IOException {
         final UserSession user = client.session ;
         String server_address = NetClient.serverAddress ;
         String test_address = host + ":" + String.valueOf(port) ;
         // Resuming is refused with ERR_FAST_ONLINE, without touching the socket, if the user
         // changed, the connection went to another server, or no web session id or port was
         // captured; the worker then disables fast online. Otherwise it sends command 0x19 with
         // the web session id and expects 0x01.
         boolean ok = ( (user.rvsId == sessionId) && (test_address.equals(server_address)) && (webSessionId != 0) && (port != 0x0) ) ;
         if (!ok) {
            this.errorCode = MessageCodes.ERR_FAST_ONLINE;
            AppLog.logWarning(LOG_TAG,"! FastGoOnlineJob.activate() error="+this.errorCode) ;
            return;
         } else {
            client.writer.writeByte( (byte)0x19 ) ;
            client.writer.writeInt( webSessionId ) ;
            client.writer.flush();
            byte readedOk = client.reader.readByte(0) ;

            if (!checkCommand(client, readedOk, (byte) 0x01)) {
               AppLog.logWarning(LOG_TAG, "! FastGoOnlineJob.activate() wrongCmd=" + readedOk);
               return;
            }
         }
      }
      
   }

   /**
    * Sends command 44 in a type-2 ImageBuffer and expects 0x03; the worker stops itself after
    * running it.
    */
   public static class OfflineAllJob extends Job{
      
      @Override
      public void execute(NetClient client) throws NetException, IOException,
            InterruptedException {
         super.execute(client);
         ImageBuffer buffer = new ImageBuffer();
         buffer.setType(2);
         buffer.putCommand(44,0,0);
         client.getWriter().sendBuffer(buffer,"offline all");
         client.getWriter().flush();
         byte readed = client.getReader().readByte(0);
         checkCommand(client, readed, (byte) 0x03);
      }
      
   }
   
   /**
    * Kept on the client, not on NetThread, so a new worker can resume the session a previous
    * worker opened.
    */
   FastGoOnlineJob fastJob = null;
   
   /**
    * userStatusTime is the server second of the user's last own choice, and userStatusCode is the
    * server's status time. getStatusForSend uses userStatusText only when userStatusTime is
    * larger.
    */
   public static long userStatusCode = 0;
   public static long userStatusTime = 0;
   public static String userStatusText = null;
   public static String serverUserStatus = null;

   /**
    * Stores the server's status and its time; setUserDnd later zeroes them, so a user choice made
    * after that wins.
    */
   public static void setUserStatusFromServer(String serverStat, int serverSec){
      AppLog.logInfo(LOG_TAG, String.format("userStatusFromServer > s=\"%s\" , d=%d",
            TextUtils2.defaultIfNull(serverStat, "(null)"), serverSec));
      serverUserStatus = serverStat;
      userStatusCode = serverSec ;
   }

   /**
    * Serializes stopWorker calls.
    */
   private static final Object lockObject = new Object();

   private static int httpCode = 0;

   private static Object spareLock = new Object();

   /**
    * Plain GET that returns the body only for HTTP 200 and "" otherwise. The outcome stays in the
    * static httpCode: -1 for a null url, -2 after an IOException, otherwise the response code.
    * checkPassword reads it right after the call.
    */
   public static String httpGet(String url) {
      httpCode = -1;
      String result = "";
      if (url != null) {
         try {
            URL httpURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) httpURL.openConnection();
            UserAgentHelper.applyUserAgent(conn);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            httpCode = conn.getResponseCode();
            if (httpCode != HttpURLConnection.HTTP_OK) {
               AppLog.logError("NAUTH", String.format("responseCode error=%s url=%s",
                                     "Неправильный код ответа = " + httpCode, url));
               AppLog.logResponseHeaders(conn);
            } else {
               result = TextUtils2.readStreamAsString(conn.getInputStream());
            }
         } catch (IOException e) {
            AppLog.logException(e);
            httpCode = -2;
            AppLog.logErrorWithThrowable("NAUTH", String.format("Error %s url=%s",
                  "Ошибка отправки - не удалось сделать запрос на сервер", url),e);
         }
      }
      return result;
   }

   /**
    * Records the user's choice with the current server second and drops the server's status, so
    * getStatusForSend uses the choice. Turning dnd on also stamps dndSince. When goOnline returns
    * false, the status is queued directly; sendCurrentStatus does this only while online.
    */
   public static void setUserDnd(boolean _dnd) {
      String new_status = _dnd ? "dnd" : "online" ;
      userStatusTime = NetClient.getSessionSeconds() ;
      userStatusText = new_status ;
      serverUserStatus = null;
      userStatusCode = 0 ;
      if (NetClient.getInstance() != null) {
         statusTime = userStatusTime;
         if (_dnd){
            dndSince = statusTime;
         }
      }
      if (!NetClient.getInstance().goOnline("user_click dnd=" + String.valueOf(_dnd))) {
         sendCurrentStatus( "user_click dnd=" + String.valueOf(_dnd) );
      }
   }

   /**
    * Only a real change is persisted and announced with event 8; null or an unchanged value is
    * ignored.
    */
   public static void setExpectedStatus(String status){
      if (status != null && !status.equals(expectedStatusKey)){
         expectedStatusKey = status ;
         DatabaseHelper.Params.setString("expected_status",status);
         EventBus.postEvent(8);
      }
   }

   /**
    * True when Android reports an active network that is connected or connecting. A missing
    * ConnectivityManager, no active network or any exception gives false.
    */
   public static boolean isNetworkAvailable() {
      boolean avaible = false ;
      try {
         final Context ctx = ApplicationCustom.getAppContext() ;
         final ConnectivityManager cm = ( ConnectivityManager ) ctx.getSystemService(Context.CONNECTIVITY_SERVICE) ;
         if (cm != null){
            NetworkInfo activeNI = cm.getActiveNetworkInfo() ;
            if (activeNI == null) {
               AppLog.logWarning(LOG_TAG, "checkInnet activeNI = null") ;
            } else {
               avaible = activeNI.isConnectedOrConnecting() ;
               AppLog.logWarning(LOG_TAG, String.format("checkInnet activeNI.isConnectedOrConnecting() = %s",String.valueOf(activeNI.isConnectedOrConnecting()))) ;
            }
         } else {
            AppLog.logWarning(LOG_TAG, "checkInnet ! no cm") ;
         }
      } catch (Exception e) {
         AppLog.logException(e) ;
         AppLog.logWarning(LOG_TAG, String.format("checkInnet except = %s",e.getMessage())) ;
      }
      return avaible ;
   }
   
   public static String getStatusName (int statusId) {
      // Unlisted values show as their number, e.g. "NCLIENT.STATUS=5".
      String text = String.valueOf(statusId) ;
      switch (statusId){
         case 0:
            text = "IS_WAIT" ;
            break;
         case 1:
            text = "IS_RESTARTING" ;
            break;
         case 2:
            text = "IS_DROPPING" ;
            break;
         case 3:
            text = "IS_RECONNECTING" ;
            break;
         case 7:
            text = "IS_CONNECTING" ;
            break;
         case 8:
            text = "IS_CONNECTED" ;
            break;
         case 9:
            text = "IS_ONLINE" ;
            break;
      }
      return String.format("NCLIENT.STATUS=%s",text);
   }

   /**
    * The URL is built from the root group's id when one exists, otherwise per app type for the
    * special types, otherwise from the generic template with a first-login marker. Result codes: 0
    * for OK, -620 to -623 for the listed answer statuses, the HTTP status (or -3 if the request
    * failed without network) for non-200 replies, and -4 for any other answer. Checked exceptions
    * are rethrown unchecked.
    */
   public static AuthResult checkPassword(final String username,String passwd,
         final String grMi,
         final UserSession session) {
      try {
         boolean done = false;
         BaseActivity.authRequired = false ;
         AuthResult res = new AuthResult();
         String test = TextUtils2.trimWhitespace(username);
         AppLog.logWarning(LOG_TAG,String.format("checkPwd for %s",test)) ;
         String url = "" ;
         
         Element root = SectionSeeder.getRootGroup() ;
         if (root != null){
            String minitel = root.getTalvovanId() ;
            SessionManager.IntPair mini_id = Element.parseTalvovanId(minitel) ;
            // A root id with major 1 gives company_login and any other major community_login.
            // Flagged apps prefix it with inner_, then "&minitel=" and the id follow.
            if (mini_id.isValid()){
               final String urlTpl = AppConfig.getUrlTemplateFor(true).replace("__APP_NAME__",SectionSeeder.sanitizedName());
               String method = null ;
               if (mini_id.major  == 1){
                  method = "company_login" ;
               } else {
                  method = "community_login" ;
               }
               if (SectionSeeder.isFlagged()) {
                  method = String.format("inner_%s",method) ;
               }
               method += String.format("&minitel=%s",minitel) ;
               url = String.format( urlTpl
                     , method
                     , URLEncoder.encode(SessionManager.getSrk(), "utf-8")
                     , URLEncoder.encode(test, "utf-8")
                     , TextUtils2.HexCodec.stringToHex(TextUtils2.trimWhitespace(passwd)) );
            }
            
         }
         
         if (url.length() == 0){
            final String urlTpl = AppConfig.getUrlTemplate().replace("__APP_NAME__",SectionSeeder.sanitizedName());
            if (SectionSeeder.isSpecialType()) {
               // Without a positive group number, the call asks for the list of companies or
               // communities instead of logging in.
               final boolean hasMinitel = Element.getTalvovanNumber(grMi) > 0 ;
               final String miniPart = hasMinitel ?  String.format("&minitel=%s",grMi) : "" ;
               final String methodName ;
               if (SectionSeeder.isRvsType()) {
                  methodName = hasMinitel ? String.format("inner_company_login%s",miniPart) : "get_inner_companies" ;
               } else if (SectionSeeder.isInnerComType()) {
                  methodName = hasMinitel ? String.format("inner_community_login%s",miniPart) : "get_inner_communities" ;
               } else if (SectionSeeder.isOuterOrgType()) {
                  methodName = hasMinitel ? String.format("company_login%s",miniPart) : "get_companies" ;
               } else if (SectionSeeder.isOuterComType()) {
                  methodName = hasMinitel ? String.format("community_login%s",miniPart) : "get_communities" ;
               } else {
                  methodName = "" ;
               }
               url = String.format( urlTpl
                     , methodName
                     , URLEncoder.encode(SessionManager.getSrk(), "utf-8")
                     , URLEncoder.encode(test, "utf-8")
                     , TextUtils2.HexCodec.stringToHex(TextUtils2.trimWhitespace(passwd)) );
            } else {
               String extra = "" ;
               // On a first login the remembered ids go along: remembered "12,34" gives
               // "&is_first=1&rvs_id=12,34".
               if (isFirstLogin(test)) {
                  extra = "&is_first=1";
                  final String oldies = getRememberedUsers();
                  if (oldies.length() > 0) {
                     extra = "&is_first=1&rvs_id="+oldies;
                  }
               }
               url = String.format( urlTpl
                     , URLEncoder.encode(SessionManager.getSrk(), "utf-8")
                     , URLEncoder.encode(test, "utf-8")
                     , TextUtils2.HexCodec.stringToHex(TextUtils2.trimWhitespace(passwd))
                     , SectionSeeder.getSiteSlug()
                     , extra );
            }
         }
         
         String responseString = httpGet(url);

         if (httpCode != HttpURLConnection.HTTP_OK) {
            // A failed request (httpCode -1 or -2) with no network reports -3; otherwise the raw
            // code is returned, e.g. -2 or 500.
            res.code = httpCode <= 0 && !isNetworkAvailable() ? -3 : httpCode ;
            return res ;
         }
         AppLog.logVerbose(LOG_TAG,"auth response received") ;
         // The answer's fields are read from the value under "edit", parsed as URL parameters.
         String wrapped = UrlParams.extractValue(responseString,"edit","") ;
         Map<String,String> response = new UrlParams(wrapped).toMap() ;
         res.response = response ;
         
         String response_status = TextUtils2.defaultIfNull(response.get("status"),"").toUpperCase() ;
         
         if (response_status.equals("OK")) {
            res.code = 0;
            // Both the typed login and, after loading, the numeric id are remembered, so
            // getRememberedUsers can later send the id.
            saveLastUser(test) ;
            if (session != null) {
               session.loadFromMap(response);
               int id = session.rvsId ;
               if (id > 0){
                  saveLastUser(String.valueOf(id)) ;
               }
            }
            done = true;
            
         } else {
            
            AppLog.logError(LOG_TAG,"auth="+responseString) ;
            
            if (response_status.equals("CHOOSE_GROUP")) {
               res.code = -620 ;
               done = true ;
            } else if (response_status.equals("WRONG_GROUP")) {
               res.code = -621 ;
               done = true;
            } else if (response_status.equals("ERROR_NO_GROUP")) {
               res.code = -622 ;
               done = true;
            } else {
               final String errorText = TextUtils2.defaultIfNull(response.get("error_message"), "") ;
               if (errorText.length() > 0){
                  res.code = -623 ;
                  res.errorMessage = errorText;
                  done = true ;
               }
            }
            
         }
         
         // The server can ask for a pause: wait=5 sleeps 6 s, and the pause is capped at 60 s, so
         // wait=100 sleeps 60 s. res.response is set here, because this point is only reached
         // after HTTP 200.
         int sleepFw = TextUtils2.parseIntOrDefault(res.response.get("wait"),-1) ;
         if (sleepFw > 0){
            AppLog.logWarning(LOG_TAG,String.format("cpwd wait > %d",sleepFw)) ;
            Thread.sleep( 1000 * Math.min(60,sleepFw + 1) );
         }
         // An answer that is not OK and matched none of the cases above counts as -4.
         if (!done) {
            res.code = -4;
         }
         return res ;
      } catch (Throwable t) {
         // Lets UnsupportedEncodingException from URLEncoder and InterruptedException from the
         // sleep escape without a throws clause.
         throw rethrow(t);
      }
   }
   
   /**
    * A login counts as new when it is null, empty or has no entry in the remembered-users section.
    */
   public static boolean isFirstLogin (String test) {
      return (test == null) || (test.length() == 0) || 
            ( PrefsCache.getString("AUTH_INI_LAST_USERS",TextUtils2.trimWhitespace(test),"",false).length() == 0 ) ;      
   }
   
   public static String getLoginName () {
      if (getSession().getRvsId() > 0) {
         return getSession().password;
      } else {
         return getStoredPassword();
      }
   }
   
   /**
    * With spwd empty, canRelogin and getSavedRvsId fail for sessions loaded afterwards.
    */
   public static void clearStoredPassword () {
      PrefsCache.putString("last_logged_user","spwd","",false);
      BaseActivity.clearSavedLogin();
   }

   /**
    * Queues the current presence string as a type-1 ContactInfo, only while online with a session.
    * Returns false when offline, without a session, or when addJob rejects the job as a duplicate.
    */
   public static boolean sendCurrentStatus( String reason ) {
      AppLog.logInfo(LOG_TAG,String.format("sendCurrentStatusIfOnline from %s",TextUtils2.defaultIfNull(reason,"(null)"))) ;
      boolean ok = true ;
      
      NetClient client = NetClient.getInstance() ;
      if (client == null || client.getUserSession() == null) {
         AppLog.logWarning(LOG_TAG,"sendCurrentStatusIfOnline ! no client/user => exit") ;
         ok = false ;
      } else {
         if (! NetClient.isOnline()){
            AppLog.logWarning(LOG_TAG,"sendCurrentStatusIfOnline ! not online => exit") ;
            ok = false ;
         } else {
            String status_for = NetClient.getStatusForSend() ;
            AppLog.logInfo(LOG_TAG,String.format("sendCurrentStatusIfOnline: status_for_send=\"%s\"",status_for)) ;
            final ContactInfo info = new ContactInfo();
            info.owner = client;
            info.setup(client.session.rvsId, 1, status_for );
            ok = client.addJob(info) ;
            if (!ok) {
               AppLog.logWarning(LOG_TAG,"sendCurrentStatusIfOnline ! no add job") ;
            }
         }
      }
      
      return ok ;
   }
   
   /**
    * Copies jobCounter into savedJobCounter; dropAllJobs zeroes both.
    */
   public static void syncRvsId(){
      if (instance != null){
         savedJobCounter = instance.jobCounter ;
      }
   }


}
