/*
 * Shared string constants. They hold server-relative CGI paths for camera status, recordings,
 * events, user privileges, playback streaming, transcoding, preview, stream output, camera saving,
 * playback logging and PTZ, followed by session-state tokens and fragment tag names.
 */
package com.velveza.aisecure;

public class NVRDefine {
    public static final String CAM_STATUS_INFO = "/apps/nvr/common/camStatusInfo.cgi";
    public static final String RECMGR = "/apps/nvr/common/recmgr.cgi";
    public static final String EVENTLIST = "/apps/nvr/common/eventlist.cgi";
    public static final String RECORDLIST = "/apps/nvr/common/recordlist.cgi";
    public static final String QUERY_USER_PRIVILEGE_SETTING = "/apps/nvr/common/queryUserPrivilegeSetting.cgi";

    /**
     * The streamTranscode endpoint has two paths that differ only by the .sscgi and .cgi
     * extension, so callers must pick the matching constant.
     */
    public static final String PBMKVSTREAM = "/apps/nvr/common/PbMkvStream.cgi";
    public static final String STREAMTRANSCODE_SSCGI = "/apps/nvr/common/streamTranscode.sscgi";
    public static final String STREAMTRANSCODE = "/apps/nvr/common/streamTranscode.cgi";

    public static final String CAMPREVIEW = "/apps/nvr/common/camPreview.cgi";
    public static final String STREAMOUT = "/apps/nvr/common/streamout.cgi";
    public static final String SAVECAM = "/apps/nvr/common/savecam.cgi";
    public static final String ADD_PLAYBACK_LOG = "/apps/nvr/common/play-back-log.cgi";

    public static final String CAMERA_PTZ = "/apps/nvr/common/camera_ptz.cgi";

    /**
     * Session-state tokens, kept apart from the paths; they are plain words with no leading slash.
     */
    public static final String SIDTIMEOUT = "SidTimeout";
    public static final String REVIVEFAIL = "ReviveFail";
    public static final String KEEPREVIVE = "KeepRevive";

    /**
     * Fragment tag names; the value of FRAGMENTSLIDEPAGERONECHANNEL differs from its constant
     * name.
     */
    public static final String FRAGMENTLIVEVIEWSLIDEPAGER = "FragmentLiveViewSlidePager";
    public static final String FRAGMENTEVENT = "FragmentEvent";
    public static final String FRAGMENTPLAYBACK = "FragmentPlayback";
    public static final String FRAGMENTSETTING = "FragmentSetting";
    public static final String FRAGMENTSLIDEPAGERONECHANNEL = "FragmentSlidePagerSingleChan";
}
