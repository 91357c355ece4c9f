/*
 * Collects string literals under named constants: a flat set of public static fields with no
 * methods and no instances. Most are static final Strings set from literals, which Java treats as
 * compile-time constants and copies into each class that reads them, so changing a value needs
 * those classes recompiled as well. Several names share one value, and values differ in case,
 * spacing and separators, so the exact literal, not the field name, decides which string a caller
 * gets.
 */
package com.velveza.library.login;

public class JSONDefine {
    /**
     * Same value as SERVERNAME further down; either constant yields the identical string
     * "serverName".
     */
    public static final String SEVERNAME = "serverName";
    public static final String TYPE = "type";
    public static final String SSID = "ssid";
    public static final String VID = "vid";
    public static final String SID = "sid";
    public static final String DID = "did";
    public static final String PID = "pid";
    public static final String GID = "gid";
    public static final String UID = "uid";
    /**
     * Lower-case "hostname"; HOST_NAME holds "Hostname", and string comparison is case-sensitive,
     * so the two never match each other.
     */
    public static final String HOSTNAME = "hostname";
    public static final String ITEMS = "items";
    public static final String AID = "aid";
    /**
     * Starts with a capital U, unlike USER ("user"); the two are distinct strings.
     */
    public static final String USERNAME = "Username";
    public static final String FILE = "file";
    public static final String LIST = "list";
    public static final String NAME = "name";
    public static final String ACCESS = "access";
    public static final String HOSTID = "hostid";
    public static final String USAGE = "usage";
    public static final String CONTENT = "content";
    public static final String VERSION = "version";
    /**
     * Lower-case "id"; AM_ID repeats this value, while EVENT_ID and CAMERAID hold upper-case "ID",
     * a different string.
     */
    public static final String ID = "id";
    public static final String VOLUMES = "volumes";
    public static final String VOLUME = "volume";
    public static final String SIZE = "size";
    /**
     * AM_PATH carries the same "path" value.
     */
    public static final String PATH = "path";
    public static final String MODEL = "model";
    public static final String SYSTEMP = "systemp";
    public static final String FANSPEED = "fanspeed";
    public static final String GIDS = "gids";
    public static final String HASDIR = "hasdir";
    public static final String ICON = "icon";
    public static final String DESCRI = "descri";
    public static final String PHYPATH = "phy_path";
    public static final String STATUS = "status";
    public static final String CPU = "cpu";
    public static final String CPUCOUNT = "cpucount";
    public static final String CPUS = "cpus";
    public static final String MEM = "mem";
    public static final String MEMTOTAL = "memtotal";
    public static final String MEMUSED = "memused";
    public static final String MEMCACHED = "memcached";
    public static final String MEMBUFFER = "membuffer";
    public static final String UPTIME = "uptime";
    /**
     * Underscore-separated; ERROR_CODE later repeats "error_code" exactly, so ERRORCODE and
     * ERROR_CODE are interchangeable.
     */
    public static final String ERRORMSG = "error_msg";
    public static final String ERRORCODE = "error_code";
    public static final String RX = "rx";
    public static final String TX = "tx";
    public static final String NET = "net";
    public static final String NETIF = "netif";

    /**
     * From here values mix snake_case and camelCase ("net_type" beside "macAddr"), so each must be
     * copied exactly rather than derived from its field name.
     */
    public static final String NET_TYPE = "net_type";
    public static final String WINS_SERVER = "wins_server";
    public static final String MAC = "mac";
    public static final String WANIP = "wanip";
    public static final String IP = "ip";
    public static final String GW = "gw";
    public static final String DATA = "data";
    public static final String MACADDR = "macAddr";
    public static final String GWIP = "gwip";
    /**
     * GETWANIP holds "wanIp" while WANIP holds "wanip"; they differ only in case and are not equal
     * strings.
     */
    public static final String GETWANIP = "wanIp";
    public static final String DISKS = "disks";
    public static final String MAINTAINER = "maintainer";
    public static final String CPUTEMP = "cputemp";
    public static final String FAN2SPEED = "fan2speed";
    public static final String IPLIST = "iplist";
    public static final String OS = "os";
    public static final String STATE = "state";
    /**
     * Pascal-case values start here ("FtpTargetPath", "BackupMode"), and BACKUPMODE does not equal
     * BACKKUP_MODE ("backup mode").
     */
    public static final String FTPTARGETPATH = "FtpTargetPath";
    public static final String NASTARGETPATH = "NASTargetPath";
    public static final String BACKUPMODE = "BackupMode";
    public static final String ENABLE_THIS_CAMERA = "EnableThisCamera";
    public static final String CAMERA_NAME = "CameraName";
    public static final String REMAINTIME = "remaintime";
    public static final String TIME = "time";
    public static final String LEVEL = "level";

    /**
     * The EVENT_ group uses Pascal-case values; EVENT_DATE holds "StartDate" despite its name, and
     * EVENT_ID shares "ID" with CAMERAID.
     */
    public static final String EVENT_COUNT = "EventCount";
    public static final String EVENT_LIST = "EventList";
    public static final String EVENT_DATE = "StartDate";
    public static final String EVENT_ID = "ID";
    public static final String EVENT_TYPE = "Type";

    public static final String PRIORITY = "priority";
    public static final String DESCRIPTION = "description";
    public static final String DNS = "dns";
    public static final String DNS2 = "dns2";
    public static final String PRIMARY_DNS = "PrimaryDNS";
    public static final String SECONDARY_DNS = "SecondaryDNS";
    public static final String DEFAULT_GATEWAY = "DefaultGateway";
    public static final String PROGRESS = "progress";
    public static final String DEST_FOLDER = "dest_folder";
    public static final String JOBNAME = "JobName";
    public static final String TASK_NAME = "task_name";
    public static final String ENABLED = "enabled";
    public static final String ENABLE = "enable";
    /**
     * Values containing spaces begin here ("local folders", "folder format"); LOCAL_FOLDER holds
     * "local_folder" with an underscore, so the two are separate strings.
     */
    public static final String LOCAL_FOLDERS = "local folders";
    public static final String COUNTING_SIZE = "counting_size";
    public static final String FORDER_FORMAT = "folder format";
    public static final String FILE_NAME = "file name";
    public static final String TRANSFER_MODE = "transfer mode";
    public static final String QUOTA = "quota";
    public static final String LOCAL_FOLDER = "local_folder";
    public static final String FTP = "ftp";
    /**
     * "backup way" with a space; CLOUD_BACKUP_WAY holds "backup_way" with an underscore, a
     * different string.
     */
    public static final String BACKUP_WAY = "backup way";
    public static final String REGISTER_GLOBALS = "register_globals";
    public static final String AUTOLOGIN = "autoLogin";
    public static final String GROUP_ACCESS = "group_access";
    public static final String ACCESS_RESOURCE = "access_resource";


    /**
     * Capitalised "Speed"; REAL_SPEED holds "RealSpeed".
     */
    public static final String SPEED = "Speed";
    public static final String LINK_AGG = "Link";
    /**
     * PB_FILENAME repeats "FileName"; FILE_NAME ("file name") and CLOUD_FILE_NAME ("file_name")
     * are two further distinct spellings.
     */
    public static final String FILENAME = "FileName";
    public static final String PACKAGE = "package";
    public static final String ONLY_NTLMV2 = "only_ntlmv2";
    public static final String LOCAL_DIRS = "local directories";
    /**
     * "backup mode" with a space, distinct from BACKUPMODE ("BackupMode").
     */
    public static final String BACKKUP_MODE = "backup mode";
    public static final String SERVERADDRESS = "ServerAddress";
    public static final String TOTALSIZE = "TotalSize";
    public static final String CAMERALIST = "CameraList";
    public static final String LASTBACKUPTIME = "LastBackupTime";
    public static final String NEXTBACKUPTIME = "NextBackupTime";
    public static final String SECLASTBACKUPTIME = "SecLastBackupTime";
    public static final String SECNEXTBACKUPTIME = "SecNextBackupTime";
    public static final String REMAININGTIME = "RemainingTime";
    public static final String ELAPSEDTIME = "ElapsedTime";
    public static final String GROUP = "group";
    public static final String ANONYMOUS = "anonymous";

    public static final String EXTERNAL_FOLDERS = "external folders";

    public static final String SHARE_FOLDERS = "share_folders";
    public static final String USERAPPS = "userApps";
    public static final String ISADMINGROUP = "isAdminGroup";
    public static final String PASSPORT = "passport";
    /**
     * The AM_ group reuses plain lower-case values; AM_PATH and AM_ID equal PATH and ID.
     */
    public static final String AM_PATH = "path";
    public static final String AM_TITLE = "title";
    public static final String AM_ID = "id";
    public static final String AM_ARTWORK = "artwork";
    public static final String AM_ARTIST = "artist";
    public static final String AM_ALBUM = "album";
    public static final String AM_TRACK = "track";
    public static final String AM_GENRE = "genre";
    public static final String AM_DURATION = "duration";
    public static final String AM_VALUETYPE = "valuetype";
    public static final String AM_AMOUNT = "amount";
    public static final String READY = "ready";
    public static final String WAY = "way";
    public static final String CUR_RUN = "cur_run";
    public static final String TOTAL = "total";
    public static final String EVENT = "event";
    public static final String LOGINTYPE = "loginType";
    public static final String DATE = "Date";
    public static final String APPGRANT = "app-grant";
    public static final String USERGRANT = "user-grant";
    public static final String ISENABLED = "IsEnabled";
    public static final String CAMERALISTWITHPLAYBACKPRIVI = "CameraListWithPlaybackPrivilege";
    public static final String CAMERALISTWITHLIVEVIEWPRIVI = "CameraListWithLiveviewPrivilege";
    /**
     * Same "ID" value as EVENT_ID.
     */
    public static final String CAMERAID = "ID";

    public static final String GCM_REGID = "regId";
    public static final String GCM_HOSTID = "hostId";
    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final String PUSH_URL = "PushURL";
    public static final String SCREEN_LOCKED = "screenLocked";
    /**
     * Duplicates SEVERNAME; both fields hold "serverName", while SERVER_NAME holds the different
     * "server_name".
     */
    public static final String SERVERNAME = "serverName";

    public static final String APP = "app";
    public static final String ACTION = "action";

    public final static String RSYNC = "rsync";
    public final static String SSH_ENABLE = "ssh_enable";
    public final static String TRANSMIT_VIA_SSH = "transmit_via_ssh";
    public final static String RSYNC_ENABLE = "rsync_enable";
    public final static String SFTP_ENABLE = "sftp_enable";
    public final static String TM_SHARE = "tm_share";
    public final static String WEBDAV = "webdav";
    public final static String WDAV_ENABLE = "webdav_enable";
    public final static String WDAV_PORT = "webdav_port";
    public final static String WDAV_SSL_ENABLE = "webdav_ssl_enable";
    public final static String WDAV_SSL_PORT = "webdav_ssl_port";
    public final static String WDAV_ANONYMOUS_ENABLE = "webdav_anonymous_enable";
    public static final String LAN_NUMBER = "LanNumber";

    // For CloudBackup
    public static final String CLOUD_ID = "cloudId";
    /**
     * Dates come in two forms: a spaced value ("next date") and an underscored "_in_second"
     * variant. The last-date pair below follows the same split.
     */
    public static final String CLOUD_NEXT_DATE = "next date";
    public static final String CLOUD_NEXT_DATE_SECOND = "next_date_in_second";
    public static final String CLOUD_LAST_DATE = "last date";
    public static final String CLOUD_LAST_DATE_SECOND = "last_date_in_second";
    public static final String CLOUD_REMOTE_DIR = "remote_dir";
    public static final String CLOUD_LOCAL_DIR = "local_dir";
    public static final String CLOUD_TOTAL_SIZE = "total_size";
    public static final String CLOUD_BACKUP_WAY = "backup_way";
    public static final String CLOUD_FILE_NAME = "file_name";
    public static final String CLOUD_PERCENT = "percent";
    public static final String CLOUD_TRANSMITTING_RATE = "transmitting_rate";
    public static final String FINISH = "finish";

    public static final String RSYNC_USER = "rsync_user";
    public static final String HTTP_ENABLE = "http_enable";
    public static final String HTTP_PORT = "http_port";
    public static final String HTTPS_ENABLE = "https_enable";
    public static final String HTTPS_ONLY = "https_only";
    public static final String HTTPS_PORT = "https_port";

    public static final String PASSWORD = "password";
    public static final String USER = "user";
    /**
     * Repeats ERRORCODE's "error_code".
     */
    public static final String ERROR_CODE = "error_code";
    public static final String AUDIO_FORMAT = "Aformat";
    public static final String FRAME_RATE = "frameRate";
    public static final String SERVER_IP = "server_ip";
    public static final String SERVER_PORT = "server_port";
    public static final String SERVER_NAME = "server_name";

    public static final String ENABLE_LED = "enable_led";
    public static final String ENABLE_AD = "enable_ad";
    public static final String ENABLE_BUZZER = "enable_buzzer";
    public static final String ENABLE_RESET = "enable_reset";
    public static final String LED_MODE = "led_mode";
    public static final String LED_BRIGHTNESS = "led_brightness";

    /**
     * "Hostname" with a capital H, distinct from HOSTNAME.
     */
    public static final String HOST_NAME = "Hostname";

    /**
     * Spaced "last backup date" and "next backup date" sit beside underscored "_in_second"
     * variants, the same split as the CLOUD_ date pairs but with different text.
     */
    public static final String LAST_BACKUP_DATE = "last backup date";
    public static final String NEXT_BACKUP_DATE = "next backup date";
    public static final String LAST_BACKUP_DATE_SECOND = "last_backup_date_in_second";
    public static final String NEXT_BACKUP_DATE_SECOND = "next_backup_date_in_second";
    /**
     * Holds capitalised "Status", distinct from STATUS ("status").
     */
    public static final String FTP_BACKUP_STATUS = "Status";

    public static final String REMOTE_ACCESS = "remote_access";
    public static final String TERMINAL = "terminal";
    public static final String WINDOWS = "windows";

    // Playback
    public static final String PB_LIST = "PlaybackList";
    /**
     * Same "FileName" as FILENAME.
     */
    public static final String PB_FILENAME = "FileName";
    public static final String PB_KEY_TABLE = "KeyTable";
    public static final String PB_KEY_NAME = "Keyname";
    public static final String PB_FILEPATH = "FilePath";

    public static final String FILELIST = "FileList";

    public static final String DIRNAME = "DirName";
    public static final String DIRLIST = "DirList";
    public static final String DIRCOUNT = "DirCount";

    public static final String TIME_ELAPSED = "elapsed_time";
    public static final String TIME_REMAINING = "remaining_time";

    public final static String ALLOW = "allow";
    public final static String ENCRYPT = "encrypt";


    public final static String USERDIR_ENABLE = "userdir_enable";
    public final static String EDIT_STAT = "edit_stat";


    /**
     * Not final, so it is not a compile-time constant: readers load its current value at run time,
     * and any assignment to it changes what every reader sees.
     */
    public static String CAMERAS_TWOWAYSTATUS = "CameraTwowayStatus";
    public static final String PRESET_DATA = "PresetData";
    public static final String PRESET_LIST = "PresetList";
    public static final String PRESET_NUM = "PresetNum";
    /**
     * PRESET_NAME and PRESET_TOKEN hold bare "Name" and "Token", distinct from lower-case NAME
     * ("name").
     */
    public static final String PRESET_NAME = "Name";
    public static final String PRESET_TOKEN = "Token";
    public static final String API_RESPONSE_ERROR = "apiResponseError";
    public static final String IPV6_ADDRESS = "RealIPv6addrs";
    public static final String IPV6 = "ipv6";
    public static final String IPV4 = "ipv4";
    public static final String LAST_ACTIVE_DATE = "last_active_date";
    public static final String NEXT_ACTIVE_DATE = "next_active_date";
    public static final String LAST_ACTIVE_DATE_IN_SECOND = "last_active_date_in_second";
    public static final String NEXT_ACTIVE_DATE_IN_SECOND = "next_active_date_in_second";
    public static final String REAL_IP = "RealIP";
    public static final String REC_CAMERA_LIST = "RecCameraList";
    public static final String TOTAL_EVENT = "TotalEvent";
    public static final String TOTAL_DATE_EVENT = "TotalEventDate";

    public static final String PRIMARY_GID = "primary_gid";
    public static final String INSPECTION_LED = "inspection_led";
    public static final String ADVERTISE_AFP = "advertise_afp";
    public static final String LOCAL_MASTER = "local_master";
    public static final String NFS = "nfs";
    public static final String WEBSERVER = "webserver";
    public static final String WEBSERVER_SSL = "webserver_ssl";
    public static final String REAL_SPEED = "RealSpeed";

    /**
     * This block is ordered alphabetically by field name, but its values keep mixed forms, such as
     * "DhcpGateway", "HWaddr" and the hyphenated "need-verify-code".
     */
    public static final String ACCOUNT = "account";
    public static final String ARCHIVED = "archived";
    public static final String BLOCKTIME = "blocktime";
    public static final String CLS = "cls";
    public static final String DATAS = "datas";
    public static final String DDNS = "ddns";
    public static final String DHCP_GATEWAY = "DhcpGateway";
    public static final String EMAIL = "email";
    public static final String ENABLE_TM = "enable_tm";
    public static final String EVENT_DATE_LIST = "EventDateList";
    public static final String FROM = "from";
    public static final String HEIGHT = "height";
    public static final String HIDE = "hide";
    public static final String HWADDR = "HWaddr";
    public static final String KEEP_ASPECT_RATIO = "keepAspectRatio";
    public static final String LAGGMODE = "laggmode";
    public static final String MEMORY = "memory";
    public static final String MYSQL = "mysql";
    /**
     * Hyphenated like APPGRANT and USERGRANT; these three are the only values here that use '-'.
     */
    public static final String NEED_VERIFY_CODE = "need-verify-code";
    /**
     * Field name NOTIFY but value "notifySwitch"; go by the value.
     */
    public static final String NOTIFY = "notifySwitch";
    public static final String PORT = "port";
    public static final String PROTOCOL = "protocol";
    public static final String PROVIDER = "provider";
    public static final String PTZ = "ptz";
    public static final String SERVER = "server";
    public static final String SERVER_TYPE = "server_type";
    public static final String SHOW = "show";
    public static final String SOURCE = "source";
    public static final String SSH_PORT = "ssh_port";
    public static final String SUCCESS = "success";
    public static final String TAG = "tag";
    public static final String TEMP = "temp";
    public static final String TEXT = "text";
    public static final String TOTAL_PROGRESS = "total_progress";
    public static final String TOTAL_RUN = "total_run";
    public static final String UIDS = "uids";
    public static final String UNICODE = "unicode";
    public static final String USED = "used";
    /**
     * "webdav_ssl" differs from WDAV_SSL_ENABLE ("webdav_ssl_enable").
     */
    public static final String WEBDAV_SSL = "webdav_ssl";
    public static final String WIDTH = "width";
    public static final String WIFI_NUMBER = "WifiNumber";
    public static final String WORKGROUP = "workgroup";
}
