/*
 * Collects the login library's shared constants in one holder: package names, request paths,
 * parameter keys, unit labels, integer codes and enums. No method is declared and every member is
 * static, so callers read values through the class name and no instance carries state. Most fields
 * are static final Strings or ints set from literals, which Java treats as compile-time constants
 * and inlines into each caller, so changing one means recompiling its users. The non-final static
 * fields are read at run time and can be reassigned by any code. Class initialization runs the
 * field initializers top to bottom, which fixes the chained message codes near the end.
 */
package com.velveza.library.login;

/**
 * Declares no constructor, so Java supplies a public no-argument one. An instance built with it
 * holds nothing, because every field here is static.
 */
public class Define {

    /**
     * Each package constant holds a dotted identifier exactly as written. String comparison with
     * equals is case-sensitive, so a caller must match the text character for character.
     */
    public static final String PACKAGE_NAME_AIDATA = "com.velveza.aidata.phone";
    public static final String PACKAGE_NAME_AIVIDEO = "as.arc.aivideos";
    public static final String PACKAGE_NAME_AIMUSIC = "aimusics.main";
    public static final String PACKAGE_NAME_AIMUSIC_NEO = "com.velveza.aimusics";
    public static final String PACKAGE_NAME_AIFOTO_UPLOADER = "com.velveza.aifotouploader";
    public static final String PACKAGE_NAME_PHOTOGALLERY_NEO = "com.velveza.aifoto";
    public static final String PACKAGE_NAME_PHOTOGALLERY = "aiphoto.init";
    public static final String PACKAGE_NAME_AIDOWNLOAD_TAB = "as.arc.downloadcenter.tab";
    public static final String PACKAGE_NAME_AIDOWNLOAD = "as.arc.downloadcenter";
    public static final String PACKAGE_NAME_AIDOWNLOAD_NEO = "com.velveza.aidownload";
    public static final String PACKAGE_NAME_ADM = "as.arc.aicontrol";
    public static final String PACKAGE_NAME_SURVEILLANCE = "com.velveza.aisecure";

    /**
     * name() returns each constant exactly as declared, mixed case included. valueOf is
     * case-sensitive and throws IllegalArgumentException when nothing matches: for example,
     * valueOf("ethernet") fails because the constant is Ethernet.
     */
    public enum tabType {
        cifs, Nfs_Get_Enable, Nfs_Set_Enable, general, webdav, webserver, Ethernet, Wifi, windows, mac, nfs, ftp, webdav_ssl, webserver_ssl, mysql, terminal, rsync, system
    }

    /**
     * ordinal() follows declaration order, so local is 0 and destination is 1. Reordering the two
     * swaps those values for any caller that stores or compares ordinals.
     */
    public enum netType {
        local, destination
    }

    /**
     * privilegeFrom and accRightFrom both declare USER but are separate types. privilegeFrom.USER
     * never equals accRightFrom.USER, although name() returns "USER" for both.
     */
    public enum privilegeFrom {
        APP, USER
    }

    public enum accRightFrom {
        USER, GROUP
    }

    /**
     * Holds a single constant, so values() returns an array of length 1.
     */
    public enum wifiStatus {
        COMPLETED
    }

    /**
     * Ordinals follow declaration order: COPY is 0, SYNC is 1 and SAVE is 2.
     */
    public enum backupMode {
        COPY, SYNC, SAVE
    }

    /**
     * transMode.DISABLE is an enum constant, separate from the String field DISABLE declared
     * further down. Inside this class an unqualified DISABLE resolves to that String, so the enum
     * constant needs the transMode qualifier.
     */
    public enum transMode {
        USB_TO_NAS, NAS_TO_USB, DISABLE
    }

    /**
     * Many of these constants share names with actType below, but the two enums are distinct types
     * and their constants never compare equal. name() gives the identifier verbatim, so
     * actErrorType.get_cifs.name() is "get_cifs". Inserting a constant mid-list shifts the ordinal
     * of every later one.
     */
    public enum actErrorType {
        suspend, restart, shutdown, login, logout, login_revive, get_cifs, set_cifs, get_mac, set_mac, get_nfs, set_nfs, get_ftp, set_ftp, get_web_dav, set_web_dav, get_web_server, set_web_server, get_mysql, set_mysql, get_ssh, set_ssh, get_rsync_server, set_rsync_server, get_host_name, get_sys_info, get_sys_net, get_ethernet, get_wifi, get_wifi_info, get_disk_list, get_online_list, disconnect_online, disable_online, get_block_list, get_block_enable, set_block_enable, del_block, block, get_sys_log, get_con_log, get_file_log, get_task_list, get_a_task_info, get_a_task_progress, execute_a_task, stop_a_task, get_ftp_list, get_ftp_info, get_extbk_task_list, get_extbk_task_info, get_extbk_task_progress, get_cloud_list, get_cloud_task_info, backup_now, executing_extbk_task, stop_extbk_task, exe_amzs3, stop_amzs3, get_amzs3_task_progress, get_process_list, get_volume_list, get_cpu_list, get_apk_installed_list, app_control, user_list, group_list, get_user, share_list, privilege_list, user_unused, user_add, same_privilege, set_quota, set_privilege, set_user, list_quota, user_privilege, group_unused, sharefolder_names, group_add, get_group, group_privilege, set_group, get_user_by_app, set_user_by_app, get_app_by_user, set_app_by_user, get_aicontrol, set_aicontrol, start_findme, stop_findme, get_hardware, set_hardware, get_share_folder, check_pushbk_dir, get_pushbackup_sets, edit_pushbackup_sets, start_push_bk, get_push_bk_progress, stop_push_bk, remove_device, get_device_info, get_error_log, check, wan, get_task_log, get_ftpbp_log, get_extbk_error_log, get_amzs3_error_log, recycle_restore, recycle_empty
    }

    /**
     * name() returns each lower-case identifier unchanged, so these constants can serve as string
     * values with no mapping table. A new constant added anywhere but the end shifts the ordinals
     * after it.
     */
    public enum actType {
        suspend, restart, shutdown, login, logout, revive, get, set, simply_set, get_sets, edit_sets, sys, list, disconnect, disable, block, delete, net, get_task_list, get_a_task_info, get_a_task_progress, get_extbk_task_list, get_list, get_extbk_task_info, get_extbk_task_progress, get_task_info, execute_a_task, stop_a_task, backup_now, executing_extbk_task, stop_extbk_task, exe_amzs3, stop_amzs3, get_amzs3_task_progress, unused, add, same_privilege, set_quota, set_privilege, list_quota, privilege, names, start, stop, get_tree, check_pushbk_dir, get_pushbackup_sets, edit_pushbackup_sets, start_push_bk, get_push_bk_progress, stop_push_bk, remove_device, get_device_info, get_error_log, check, wan, wan_ip, get_task_log, log, get_extbk_error_log, get_amzs3_error_log, get_enable, set_enable, check_avail, get_cloud_id
    }

    /**
     * "Mb/s" differs in case from the MBS label "MB/S" declared further down, so equals between
     * the two is false.
     */
    public static final String WIFI_SPEED_UNIT = "Mb/s";
    /**
     * The priority is stored as the String "5", not an int. Numeric use needs Integer.parseInt,
     * and comparison should use equals rather than ==.
     */
    public static final String WIFI_PRIORITY_USE = "5";

    public static final String SAVE_FOLDER = "Images";

    public static final String LAN = "Lan";

    public static final String WIFI1 = "Wifi1";

    /**
     * "KB/s" here and KBS ("KB/S") further down differ only in the case of the last letter. They
     * are unequal under equals and equal under equalsIgnoreCase.
     */
    public static final String LAN_SPEED_UNIT = "KB/s";

    public static final String HOST_MAY_NULL = "Host name may not be null";

    public static final String GB = "GB";

    public static final String FAN_UNIT = "RPM";

    public static final String TEMPERATURE_UNIT = "\ufffdXC";

    public static final String PERCENT_UNIT = "%";

    public static final String CONNECT_SID = "connect_sid";
    public static final String TM_SHARE = "tm_share";
    public static final String NVR_VERSION = "nvrversion";

    /**
     * This path carries no host or port and begins with a slash. It sits outside the /portal/apis
     * tree that most other paths here share.
     */
    public static final String PHOTO_GALLERY_LOGIN = "/api/user/login";

    public static final String CIFS = "cifs";

    public static final String DISABLE = "disable";

    public static final String ENABLE = "enable";

    public static final String YES = "yes";
    public static final String RUN = "run";
    public static final String FORMAT = "format";

    public static final String MEMBERS = "members";

    public static final String CHECK_STATUS = "check-status";

    /**
     * This non-final int has no initializer, so Java gives it 0 before any initializer below runs.
     * The chained message codes therefore start at 1. Assigning DEFAULT later does not renumber
     * them, since their values are fixed once during class initialization.
     */
    public static int DEFAULT;

    public static final String ID = "id";
    public static final String KEY = "key";

    public static final String EMAIL = "email";

    public static final String WORKGROUP = "workgroup";
    public static final String LOCAL_MASTER = "local_master";
    public static final String USER_AGENT = "useragent";
    public static final String REMOTE_ACCESS = "remote_access";
    public static final String ENABLE_EXPIRE = "enable_expire";

    public static final String ENABLE_RESET = "enable_reset";
    public static final String WINS_SERVER = "wins_server";
    public static final String ENABLE_AD = "enable_ad";
    public static final String TWO_STEP_AUTH = "two-step-auth";

    public static final String ENABLE_BUZZER = "enable_buzzer";
    public static final String FOLDER_FORMAT = "folder_fmt";
    public static final String TRANSFER_MODE = "transfer_mode";
    public static final String LED_MODE = "led_mode";
    public static final String LED_BRIGHTNESS = "led_brightness";

    public static final String HTTP_ENABLE = "http_enable";
    public static final String HTTP_PORT = "http_port";
    public static final String HTTPS_ENABLE = "https_enable";
    public static final String HTTPS_PORT = "https_port";
    public static final String ENABLE_TM = "enable_tm";

    public static final String TIME = "time";

    public static final String SSH_ENABLE = "ssh_enable";
    public static final String SSH_PORT = "ssh_port";

    public static final String RSYNC_ENABLE = "rsync_enable";
    public static final String USERDIR_ENABLE = "userdir_enable";

    /**
     * Holds the same text as GET_HARDWARE further down. The two are separate fields, so editing
     * one leaves the other unchanged.
     */
    public static final String HARDWARECGI = "/portal/apis/settings/hardware.cgi";
    public static final String NODE = "node";

    /**
     * Settings paths share the /portal/apis/settings/ prefix and each ends in a .cgi name. None
     * includes a host, port or query string.
     */
    public static final String GET_WOW = "/portal/apis/settings/wow.cgi";
    /**
     * GET_PORTS and GET_GENERAL hold the identical path, so callers using either name reach the
     * same resource.
     */
    public static final String GET_PORTS = "/portal/apis/settings/general.cgi";
    public static final String GET_GENERAL = "/portal/apis/settings/general.cgi";
    public static final String GET_DDNS = "/portal/apis/settings/ddns.cgi";
    public static final String GET_CLOUDID = "/portal/apis/settings/cloudid.cgi";
    /**
     * GET_WEBSERVICE and HTTPCGI below both hold the http.cgi path under services.
     */
    public static final String GET_WEBSERVICE = "/portal/apis/services/http.cgi";

    public static final String HTTPCGI = "/portal/apis/services/http.cgi";

    /**
     * 80 and 443 are the standard default ports for HTTP and HTTPS. CLOUD_PORT and
     * HTTPS_CLOUD_PORT repeat those same two values, and ADM_PORT_SSL is one above ADM_PORT.
     */
    public static final int IP_PORT = 80;
    public static final int HTTPS_IP_PORT = 443;
    public static final int CLOUD_PORT = 80;
    public static final int ADM_PORT = 8000;
    public static final int ADM_PORT_SSL = 8001;
    public static final String MODE_RELAY = "MODE_RELAY";
    public static final int HTTPS_CLOUD_PORT = 443;
    public static final String STAY = "stay";
    public static final String CLOUD_WEBSITE = "myasustor.com";
    public static final String STREAM_INFO = "streamInfo";
    public static final String WDAV_ENABLE = "webdav_enable";
    public static final String WDAV_PORT = "webdav_port";
    public static final String WDAV_ANONYMOUS_ENABLE = "webdav_anonymous_enable";
    public static final String WDAV_SSL_ENABLE = "webdav_ssl_enable";
    public static final String WDAV_SSL_PORT = "webdav_ssl_port";
    public static final String MYSQLCGI = "/portal/apis/services/mysql.cgi";
    public static final String SSHCGI = "/portal/apis/services/terminal.cgi";
    public static final String RSYNCCGI = "/portal/apis/services/rsync.cgi";
    public static final String NFSCGI = "/portal/apis/services/nfs.cgi";
    public static final String FTPCGI = "/portal/apis/services/ftp.cgi";
    public static final String MACCGI = "/portal/apis/services/mac.cgi";
    public static final String WINDOWCGI = "/portal/apis/services/windows.cgi";
    public static final String NETWORKCGI = "/portal/apis/settings/network.cgi";
    public static final String IPBLOCKCGI = "/portal/apis/settings/ipblock.cgi";
    public static final String SYSINFOCGI = "/portal/apis/information/sysinfo.cgi";
    public static final String EXTBACKUPCGI = "/portal/apis/backupRestore/extbackup.cgi";
    public static final String CLOUDCGI = "/portal/apis/backupRestore/amzs3.cgi";
    public static final String SHOWRECYCLEBIN = "showrecyclebin";
    public static final String PUSHBACKUPCGI = "/portal/apis/backupRestore/pushbkup.cgi";
    public static final String FTPBACKUPCGI = "/portal/apis/backupRestore/ftpbackup.cgi";
    public static final String RSYNCCLIENTCGI = "/portal/apis/backupRestore/rsyncclient.cgi";
    public static final String PROCESSCGI = "/portal/apis/activityMonitor/process.cgi";
    public static final String CPUCGI = "/portal/apis/activityMonitor/act.cgi";
    /**
     * APPRGRANT and APP_GRANT hold the same "app-grant" text under two names.
     */
    public static final String APPRGRANT = "app-grant";
    public static final String APP_GRANT = "app-grant";
    public static final String USERGRANT = "user-grant";
    public static final String USERCGI = "/portal/apis/accessControl/user.cgi";
    public static final String GROUPCGI = "/portal/apis/accessControl/group.cgi";
    /**
     * GRUOPCGI holds exactly the same path as GROUPCGI above, so either name yields the same
     * string.
     */
    public static final String GRUOPCGI = "/portal/apis/accessControl/group.cgi";
    public static final String GID = "gid";
    public static final String GIDS = "gids";
    public static final String IP = "ip";
    public static final String IPS = "ips";
    public static final String SHARECGI = "/portal/apis/accessControl/share.cgi";
    public static final String PRIVILEGECGI = "/portal/apis/appCentral/privilege.cgi";
    public static final String APPCGI = "/portal/apis/appCentral/appman.cgi";
    public static final String APPCENTRALCGI = "/portal/apis/appCentral/appcentral.cgi";
    public static final String FINEMECGI = "/portal/apis/settings/findme.cgi";
    public static final String VOLUMECGI = "/portal/apis/storageManager/volume.cgi";
    public static final String DISKSMARTCGI = "/portal/apis/storageManager/disk_smart.cgi";
    public static final String DISKCGI = "/portal/apis/activityMonitor/disk.cgi";
    public static final String ONLINEUSERCGI = "/portal/apis/information/onlineuser.cgi";
    public static final String AICONTROLCGI = "/portal/apis/services/aicontrol.cgi";
    public static final String ADMINCGI = "/portal/apis/admin.cgi";
    public static final String LOGCGI = "/portal/apis/information/log.cgi";
    public static final String FILEEXPLORERCGI = "/portal/apis/fileExplorer/fileExplorer.cgi";
    public static final String EXTRA_INFO = "extra_info";
    public static final String LOGINCGI = "/portal/apis/login.cgi";
    public static final String LOGOUTCGI = "/portal/apis/logout.cgi";
    public static final String USERAPPSCGI = "/portal/apis/userapps.cgi";
    public static final String HOST = "host";

    public static final String NETWORK_ERROR = "network-error";
    public static final String ERROR_CODE = "error_code";
    public static final String SET = "set";
    public static final String UNICODE = "unicode";
    public static final String USER_PRIVILEGE = "userprivilege";

    public static final String APP = "app";
    public static final String USER = "user";
    public static final String APP_TOKEN = "appToken";

    public static final String SHOWHOME = "showhome";

    /**
     * This String is not final, so it is not a compile-time constant. It cannot serve as a switch
     * case label, and any code may reassign it for all later readers.
     */
    public static String ACT_SHOW = "show";

    public static final String GET_USER_BY_APP = "get-users-by-app";
    public static final String SET_USER_BY_APP = "set-users-by-app";
    public static final String SET_APPS_BY_USER = "set-apps-by-user";
    public static final String GET_APPS_BY_USER = "get-apps-by-user";
    public static final String GET_ALL_APPS = "get-all-apps";
    public static final String GET_ALL_USERS = "get-all-users";
    public static final String PKG_NAME = "pkg-name";
    public static final String PKG_ENABLE = "pkg-enable";

    public static final String GET_HARDWARE = "/portal/apis/settings/hardware.cgi";

    public static final String QUOTA = "quota";

    /**
     * The group id is kept as the String "100", like ADMINISTRATORS_GID "999" further down. Match
     * these with equals, because == on Strings compares references.
     */
    public static final String USER_GID = "100";
    /**
     * Declared as Object although it holds a String. Assigning it to a String variable or passing
     * it to a String parameter needs a cast. equals still dispatches to String.equals, because
     * that is the runtime type.
     */
    public static final Object DEFAULT_GROUP_USER = "users";
    public static final String TRANSMIT_VIA_SSH = "transmit_via_ssh";
    public static final String PASSPORT = "passport";

    public static final String GET = "get";
    public static final String NEW = "new";

    public static final String START = "start";

    public static final String SERVER_NAME = "server_name";
    public static final String SERVER_PORT = "server_port";

    public static final String PROPERTY = "property";
    public static final String EXPIRE_DATE = "expire_date";

    public static final String NEW_NAME = "new_name";
    public static final String NAS_FOLDERS = "nas_folders";
    public static final String BACKUP_MODE = "backup_mode";
    public static final String LOG_LIST = "log-list";
    public static final String DESCRIPTION = "description";
    public static final String SAHREFOLDERS = "share_folders";
    public static final String NOTIFICATION = "notification";
    public static final String TASK_NAME = "task_name";
    public static final String CHANGE_PASSWORD = "change_password";

    /**
     * This version string is non-final and read at run time, so a reassignment anywhere changes
     * what every later reader sees.
     */
    public static String SOUNDSGOOD_AVAILABLE_VERSION = "1.0.1.r453";

    public static final String LIST_INSTALLED = "list-installed";

    public static final String ANONYMOUS = "anonymous";
    /**
     * A device code held as the String "2", so it must be compared with equals.
     */
    public static final String ANDROID_DEVICE = "2";

    public static final String UID = "uid";
    public static final String ACCESS = "access";
    public static final String ACCOUNT = "account";
    public static final String ACCESS_RESOURCE = "access_resource";
    public static final String ACCESS_LIST = "access_list";

    /**
     * Table names: each constant is a plain identifier without spaces.
     */
    public static final String ALL_SONG_LIST = "allSongTable";
    public static final String SONG_TABLE = "songTable";
    public static final String TEMP_MEDIA_FILE = "tempMediaFileTable";
    public static final String ALBUM_ART_DB = "albumArtDB";
    public static final String SONG_PATH_TABLE = "songPathTable";
    public static final String LIST_TABLE = "listTable";
    public static final String CURRENT_LIST = "currentPlayList";

    /**
     * Column names all begin with an underscore. Only _ID is fully upper-case, and the rest are
     * camel or lower case.
     */
    public static final String _ID = "_ID";
    public static final String _TITLE = "_title";
    public static final String _ARTIST = "_artist";
    public static final String _ALBUM = "_album";
    public static final String _GENRE = "_genre";
    public static final String _DURATION = "_duration";
    public static final String _PATH = "_path";
    public static final String _LOCATION = "_location";
    public static final String _ARTWORK = "_artwork";
    public static final String _COVER_URL = "_cover_url";
    public static final String _LISTNAME = "_listName";
    public static final String _TIME = "_time";
    public static final String _TYPE = "_type";
    public static final String _VALUETYPE = "_valueType";

    /**
     * AM_LIMIT, AM_START, AM_KEYWORD and AM_SORT hold the same text as LIMIT, START, KEYWORD and
     * SORT declared elsewhere here, so either spelling builds the same key.
     */
    public static final String AM_LIMIT = "limit";
    public static final String AM_START = "start";
    public static final String AM_ACTYPE = "acttype";
    public static final String AM_VALUETYPE = "valuetype";
    public static final String AM_VALUE = "value";
    public static final String AM_KEYWORD = "keyword";
    public static final String AM_SORT = "sort";
    public static final String AM_GETARTWORK = "get_artwork";
    /**
     * The zero default is a String "0", not an int, unlike the AM_VT codes just below.
     */
    public static final String AM_DEFAULT = "0";
    public static final String AM_FILE = "file";
    public static final String AM_LIST = "list";
    /**
     * At -1, AM_Valuetype lies below the 0 to 7 range of AM_VTNONE through AM_VTGENRE, so it never
     * collides with any of them.
     */
    public static final int AM_Valuetype = -1;
    public static final int AM_VTNONE = 0;
    public static final int AM_VTARTIST = 1;
    public static final int AM_VTFOLDER = 2;
    public static final int AM_VTALBUM = 3;
    public static final int AM_VTSONG = 4;
    public static final int AM_VTPLAYLIST = 5;
    public static final int AM_VTRECTNTLY = 6;
    public static final int AM_VTGENRE = 7;
    public static final String ASCEND = "ascend";
    public static final String PASSWORD = "password";

    /**
     * A numbering separate from AM_VT: ALBUM is 1 here but AM_VTALBUM is 3, and VALUETYPE_ARTIST 0
     * equals AM_VTNONE. Only SONG (4) agrees, so a code from one set must not be read against the
     * other.
     */
    public static final int VALUETYPE_ARTIST = 0;
    public static final int VALUETYPE_ALBUM = 1;
    public static final int VALUETYPE_GENRE = 2;
    public static final int VALUETYPE_PLAYLIST = 3;
    public static final int VALUETYPE_SONG = 4;

    public static final String DOMAIN = "domain";
    public static final String PORT = "port";
    public static final String ADVERTISE_AFP = "advertise_afp";
    public static final String PROTOCOL = "protocol";
    /**
     * _account belongs to a set of index codes spread through this class: _name 1, _account 2,
     * _password 3, and so on up to _lastModifyStamp 16. Each of 1 to 16 is used once, and 17 is
     * the next free value.
     */
    public static final int _account = 2;
    public static final String ACT = "act";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String KEYWORD = "keyword";
    public static final String SORT = "sort";
    public static final String DIRECTION = "direction";
    public static final String LIMIT = "limit";
    public static final String PAGE = "page";
    public static final String TAB = "tab";
    /**
     * A single colon string, despite the name COMMON.
     */
    public static final String COMMON = ":";
    /**
     * DATALIMIT is a final 100. START_SHARE_FOLDER further down has the same value but is
     * non-final.
     */
    public static final int DATALIMIT = 100;

    public static final String FOLDER_PATH = "folderPath";
    public static final String PID = "pid";
    public static final String DID = "did";
    public static final String VID = "vid";

    /**
     * Constant names are lower case, so name() yields strings such as "viewtype" or "recently"
     * unchanged.
     */
    public enum AM_Acttype {
        viewtype, all, folder, artist, album, recently, search, genre, playlist
    }

    public enum AM_Sort {
        artist, album, title, path, track, genre
    }

    public enum AM_ADDPLAYLIST {
        listname, clear, path
    }

    /**
     * The ordinals line up with the AM_VT ints: none 0, artist 1, folder 2, album 3, song 4,
     * playlist 5. For example, AM_Value.album.ordinal() is 3, the same as AM_VTALBUM. Reordering
     * this enum would break that match.
     */
    public enum AM_Value {
        none, artist, folder, album, song, playlist
    }

    /**
     * skip_mojibake is the only underscored name here. name() returns it exactly as written.
     */
    public enum AM_FOLDER_PATH {
        path, skip_mojibake
    }

    public enum aimusicActType {
        media_list, write_playlist, delete_playlist, rand_audio_list, fetch_all_song_in_a_folder
    }

    public enum favoriteShowType {
        SHOW, EDIT, LOGIN
    }

    public static final String SID = "sid";

    public static final String LOGIN_TYPE = "login_type";
    /**
     * More of the 1 to 16 index set: _descri 7, _name 1, _macArray 14, _ipArray 15.
     */
    public static final int _descri = 7;
    public static final int _name = 1;
    public static final int _macArray = 14;
    public static final int _ipArray = 15;

    public static final String APP_INSTALLED_LIST = "app-list-installed";

    public static final String DEFAULT_SERVER_TYPE = "VELVEZA NAS";
    public static final String SERVER_INDEX = "serverIdx";

    /**
     * Four entry points in declaration order, with ordinals FROMNAVI 0 through GENERAL 3.
     */
    public enum LoginFrom {
        FROMNAVI, FROMOTHERAPP, FROMPUSH, GENERAL
    }

    public enum loginAct {
        GENERAL, GCM
    }

    /**
     * PREF_FAVORITE holds the literal "Fatorite". Any string compared with it must match that
     * exact spelling.
     */
    public static final String PREF = "AI_MUSICS_PREF";
    public static final String PREF_GCM = "GCM";
    public static final String PREF_RECEIVEAPNS = "receiveApns";
    public static final String PREF_FAVORITE = "Fatorite";
    public static final String PREF_SONGLIST = "SongList";

    /**
     * NULL is an ordinary enum constant whose name() is "NULL". It is not the null reference, so a
     * variable of this type can still be null separately.
     */
    public enum activityType {
        RANDOMSONG, GENRE, PLAYLIST, ARTIST, ALBUM, ALLSONG, SETTING, SEARCH, PLAY_MODE, RECENTLY, FOLDER, DOWNLOAD_JOB, GENERAL, NULL
    }

    /**
     * The three mode ints are distinct: INIT_MODE 0, EDIT_MODE 1, POP_MENU_MODE 2.
     */
    public static final int EDIT_MODE = 1;

    public static final int INIT_MODE = 0;
    public static final int POP_MENU_MODE = 2;

    /**
     * The rest of the index set: _ddns 11, _serverName 6, _show 5, _password 3, _macAddr 4, _wanIp
     * 8, _mac 9, _cloudId 10, _notifySwitch 13, _loginType 12, _lastModifyStamp 16. None repeats a
     * value used elsewhere in the set.
     */
    public static final int _ddns = 11;
    public static final int _serverName = 6;
    public static final int _show = 5;
    public static final int _password = 3;
    public static final int _macAddr = 4;
    public static final int _wanIp = 8;
    public static final int _mac = 9;
    public static final int _cloudId = 10;
    public static final int _notifySwitch = 13;
    public static final int _loginType = 12;
    public static final int _lastModifyStamp = 16;
    public static final String ISENABLED = "IsEnabled";

    public static final String ONSCREEN = "onScreen";

    public static final String PREF_MAPPED_PORT = "pref_mapped_port";

    public static final String INDEX_SERVER = "idxServer";

    public static final String INDEX_CAMERA = "idxCamera";

    public static final String CAMERA_LIST = "cameraList";
    public static final String CAMERA_NAME = "cameraName";

    /**
     * Login kinds run 0 to 3 with no gaps: CLOUD 0, IP 1, AUTO 2, EDIT 3.
     */
    public static final int LOGIN_CLOUD = 0;
    public static final int LOGIN_IP = 1;
    public static final int LOGIN_AUTO = 2;
    public static final int LOGIN_EDIT = 3;

    /**
     * Request codes run 1 to 3, one for each edit screen, so each value is unique.
     */
    public static final int REQUEST_CODE_EDIT_SERVER = 1;
    public static final int REQUEST_CODE_EDIT_CAMERA = 2;
    public static final int REQUEST_CODE_EDIT_RESOLUTION = 3;

    public static final String AUTO_SIGNIN_PREF = "AUTO_SIGNIN_PREF";
    public static final String LOGIN_RESULT = "loginResult";
    public static final String LOGIN_HOSTIP = "loginHostIP";
    /**
     * 60000 lies inside the 0 to 65535 range of TCP and UDP port numbers.
     */
    public static final int PORT_TWOWAY = 60000;

    public static final String SERVER_SETTINGS = "serverSettings";

    public static final String SFTP_ENABLE = "sftp_enable";

    public static final String DEFAULT_PASS = ")(*&^%$#@!~";

    public static final String REGISTER_GLOBALS = "register_globals";

    /**
     * These are this class's own result codes, OK 1 and FAILED 0. A check must use the same
     * constant set the value was produced from.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAILED = 0;

    public static final String ONLY_NTLMV2 = "only_ntlmv2";

    public static final String ADMIN_PRIV = "admin_priv";
    public static final String ADMINISTRATORS_GID = "999";

    public static final String APP_CONTROL = "app-control";

    // Message codes, numbered consecutively from DEFAULT
    public static int SHOW_AUTO_SCAN_NAS = DEFAULT + 1;
    /**
     * With DEFAULT at 0, SHOW_AUTO_SCAN_NAS is 1, CONFIRM_DELETE 2 and SHOW_VOLUME 3. Each line
     * adds one to the line before. Inserting a field mid-chain shifts every later code, and since
     * these fields are not final they cannot be switch case labels.
     */
    public static int CONFIRM_DELETE = SHOW_AUTO_SCAN_NAS + 1;
    public static int SHOW_VOLUME = CONFIRM_DELETE + 1;

    public static int SHOW_FOLDER = SHOW_VOLUME + 1;
    public static int RETURN_MAIN = SHOW_FOLDER + 1;
    public static int SHOW_EDIT = RETURN_MAIN + 1;
    public static int SHOW_MENU = SHOW_EDIT + 1;
    public static int SHOW_MASK = SHOW_MENU + 1;
    public static int WITHDRAW_MASK = SHOW_MASK + 1;
    public static int SONG_CHANGE = WITHDRAW_MASK + 1;
    public static int PLAY_NOW = SONG_CHANGE + 1;
    public static int DELETE_LIST = PLAY_NOW + 1;
    /**
     * Counting on from SHOW_VOLUME 3, CONTENT_GOTO ends this group at 13.
     */
    public static int CONTENT_GOTO = DELETE_LIST + 1;

    public static int INSERT_INTO = CONTENT_GOTO + 1;
    public static int PLAY_LATER = INSERT_INTO + 1;
    public static int ADD_TO_LIST = PLAY_LATER + 1;
    public static int ADD_TO_QUEUE = ADD_TO_LIST + 1;
    public static int BATCH_DELETE = ADD_TO_QUEUE + 1;
    public static int RANDOM_SONG = BATCH_DELETE + 1;
    public static int DOWNLOAD_COMPLETE = RANDOM_SONG + 1;
    public static int PLAY_NEXT = DOWNLOAD_COMPLETE + 1;
    public static int TIMER_UP = PLAY_NEXT + 1;
    public static int DOWNLOAD = TIMER_UP + 1;
    public static int UPDATE_DOWNLOAD_TASKLIST = DOWNLOAD + 1;
    public static int CLEAR_TASK = UPDATE_DOWNLOAD_TASKLIST + 1;
    public static int SERVERNAME_CALLBACK = CLEAR_TASK + 1;
    public static int SELECTE_ALL = SERVERNAME_CALLBACK + 1;
    public static int INDEX_CHANGE = SELECTE_ALL + 1;
    public static int MEDIA_START = INDEX_CHANGE + 1;
    public static int MEDIA_LOADING = MEDIA_START + 1;
    public static int MEDIA_FINISH = MEDIA_LOADING + 1;
    public static int NOTIFY_PLAY_PAUSE = MEDIA_FINISH + 1;
    public static int NOTIFY_PLAY_NEXT = NOTIFY_PLAY_PAUSE + 1;
    public static int NOTIFY_PLAY_PREVIOUS = NOTIFY_PLAY_NEXT + 1;
    public static int NOTIFY_UPDATE_UI = NOTIFY_PLAY_PREVIOUS + 1;
    public static int PLAYBACK_STATUS_CHANGED = NOTIFY_UPDATE_UI + 1;
    /**
     * Last in the chain: MEDIAPLAYER_PREPARED is 37 when DEFAULT is 0, so the chain covers 1 to 37
     * with no gaps.
     */
    public static int MEDIAPLAYER_PREPARED = PLAYBACK_STATUS_CHANGED + 1;

    public static final String SECT_NAME = "SectName";
    public static String INDEX = "index";

    /**
     * A non-final action string, so any reassignment changes what later readers see.
     */
    public static String INTENT_FILTER = "android.intent.action.AIMUSIC";

    public static String BROADCAST_LOAD_EVENT = "loadingEvent";
    public static String BROADCAST_NEW_SERVER = "newServer";
    public static String BROADCAST_SWITCH_LIVE_VIEW_TO_1CH = "switchTo1CH";

    /**
     * Footer codes: FOOTER_PLAY_PAUSE is 0 and FOOTER_GO_PLAYMAIN is 1.
     */
    public static final int FOOTER_PLAY_PAUSE = 0;
    public static final int FOOTER_GO_PLAYMAIN = 1;

    public static String FROM_PB = "FromPB";
    public static String FROM_EVENT = "FromEvent";
    public static String EVENT_TYPE = "eventType";
    public static String EVENT_DATE = "eventDate";
    public static String TO_EVENT_PAGE = "ToEventPage";
    public static String PB_CAMERA_LIST = "PBCameraList";
    public static String PB_START_DATE = "PBStartDate";
    public static String PB_FILE_NAME = "FileName";
    public static String MESSAGE = "message";
    public static String HEADER = "header";

    public static String PB_LIST = "PBList";
    public static String PB_LIST_INDEX = "idxPBList";

    public static String TWOWAYAUDIO_PORT = "TwoWayAudioPort";
    public static String TRANSCODING_INDEX = "TranscodingIndex";
    /**
     * Camera paths sit under /apps/nvr/common/ rather than /portal/apis/, and each carries no host
     * or port.
     */
    public static final String CGI_CAMERA_LIST = "/apps/nvr/common/savecam.cgi";
    public static final String CGI_PTZ_PRESET = "/apps/nvr/common/camera_ptz.cgi";
    public static final String CGI_STREAM_INFO = "/apps/nvr/common/getStreamsInfo.cgi";
    public static final String CGI_RECORDING = "/apps/nvr/common/recmgr.cgi";

    public static final String VERIFYCODE = "verifycode";

    public static String PLAYBACK_RESULT = "PlaybackResult";

    public static String DOWNLOAD_ID = "downloadId";
    public static String DOWNLOAD_LIMIT = "downloadLimit";
    public static final String PLAYQUEUE = "playQueue";
    public static final String SOUNDSGOOD = "SoundsGood";
    /**
     * The two mbox paths differ only in the "send" suffix of the script name.
     */
    public static final String SOUNDSGOODSENDCGI = "/apps/soundsgood/mboxsend.cgi";
    public static final String SOUNDSGOODCGI = "/apps/soundsgood/mbox.cgi";

    /**
     * These rate labels end in an upper-case "S", unlike WIFI_SPEED_UNIT and LAN_SPEED_UNIT above.
     */
    public static final String MBS = "MB/S";
    public static final String GBS = "GB/S";
    public static final String TBS = "TB/S";
    public static final String KBS = "KB/S";

    public static final String BACKUP_STATUS_RUN = "Backing up";

    public static final String CURRENT_PAGE = "currentPage";
    /**
     * START_SHARE_FOLDER 100 and START_FOLDER 101 are non-final ints. They sit one apart only
     * until some code reassigns either.
     */
    public static int START_SHARE_FOLDER = 100;
    public static int START_FOLDER = 101;

    /**
     * The access level and app ids are numeric text held as Strings, so compare them with equals.
     */
    public static final String DEFAULT_ACCESS = "2";
    public static final String APPID_AISECURE = "9";
    public static final String APPID_AIWATCH = "6";

}
