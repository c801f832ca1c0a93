package com.brarerel.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int webContainer = 2131230927;
        public static int offline = 2131230851;
        public static int root = 2131230861;
        public static int loading = 2131230840;
        public static int retry = 2131230858;

        public static int callRoot = 2131230800;
        public static int avatarFrame = 2131230787;
        public static int avatar = 2131230786;
        public static int avatarLetter = 2131230788;
        public static int callerName = 2131230801;
        public static int callKind = 2131230799;
        public static int callDetail = 2131230798;
        public static int declineBtn = 2131230812;
        public static int answerBtn = 2131230783;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427357;
        public static int activity_incoming_call = 2131427356;
    }

    public static final class string {
        private string() {}

        public static int appName = 2131623965;

        public static int channelCalls = 2131623990;
        public static int channelCallsDescription = 2131623991;
        public static int channelUpdates = 2131623996;
        public static int channelUpdatesDescription = 2131623997;
        public static int channelOngoing = 2131623994;
        public static int channelOngoingDescription = 2131623995;
        public static int channelMessages = 2131623992;
        public static int channelMessagesDescription = 2131623993;

        public static int offlineTitle = 2131624031;
        public static int offlineText = 2131624030;
        public static int retry = 2131624037;
        public static int permissionNeeded = 2131624035;
        public static int openSettings = 2131624034;
        public static int updateTitle = 2131624050;
        public static int updateText = 2131624049;
        public static int updateNow = 2131624046;
        public static int updateLater = 2131624045;
        public static int updateAllowInstall = 2131624042;
        public static int updateDownloading = 2131624043;
        public static int updateFailed = 2131624044;
        public static int updateReadyTitle = 2131624048;
        public static int updateReadyText = 2131624047;

        public static int incomingVideoCall = 2131624028;
        public static int incomingVoiceCall = 2131624029;
        public static int decline = 2131624017;
        public static int answer = 2131623964;
        public static int callMic = 2131623973;
        public static int callCamera = 2131623967;
        public static int callSpeaker = 2131623979;
        public static int callAddPerson = 2131623966;
        public static int callShareScreen = 2131623977;
        public static int callFlip = 2131623970;
        public static int hangUp = 2131624027;
        public static int callReconnecting = 2131623974;
        public static int callConnecting = 2131623969;
        public static int callChat = 2131623968;
        public static int callReturn = 2131623975;
        public static int callYou = 2131623981;
        public static int callTheirScreen = 2131623980;
        public static int callYourScreen = 2131623982;
        public static int sharingScreenText = 2131624039;
        public static int stopSharing = 2131624041;
        public static int callShareFailed = 2131623976;
        public static int callInvite = 2131623971;
        public static int callInviteHint = 2131623972;
        public static int callSharingNote = 2131623978;
        public static int ongoingCall = 2131624032;
        public static int ongoingCallText = 2131624033;

        public static int gcm_defaultSenderId = 2131624022;
        public static int google_api_key = 2131624023;
        public static int google_app_id = 2131624024;
        public static int google_crash_reporting_api_key = 2131624025;
        public static int google_storage_bucket = 2131624026;
        public static int project_id = 2131624036;
    }

    public static final class color {
        private color() {}

        public static int muted = 2131034200;
        public static int splashBackground = 2131034217;
        public static int barLight = 2131034147;
        public static int barDark = 2131034146;
        public static int brand = 2131034148;
        public static int brandStart = 2131034150;
        public static int brandEnd = 2131034149;
        public static int text = 2131034224;
        public static int windowBackground = 2131034227;
        public static int answer = 2131034141;
        public static int decline = 2131034176;
        public static int iconBackground = 2131034187;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_avatar = 2131165264;

        public static int bg_call = 2131165265;

        public static int bg_decline = 2131165269;
        public static int bg_answer = 2131165263;
        public static int ic_mic = 2131165314;
        public static int ic_mic_off = 2131165315;
        public static int ic_videocam = 2131165320;
        public static int ic_videocam_off = 2131165321;
        public static int ic_screen_share = 2131165318;
        public static int ic_person_add = 2131165317;
        public static int ic_chat = 2131165311;
        public static int ic_volume_down = 2131165322;
        public static int ic_volume_up = 2131165323;
        public static int ic_switch_camera = 2131165319;

        public static int bg_ctrl = 2131165266;
        public static int bg_ctrl_alert = 2131165267;
        public static int bg_ctrl_on = 2131165268;
        public static int bg_pill = 2131165270;
        public static int bg_tile = 2131165271;
        public static int ic_call = 2131165303;
        public static int ic_call_end = 2131165310;

        public static int ic_launcher_foreground = 2131165312;
        public static int ic_launcher_monochrome = 2131165313;
        public static int ic_notification = 2131165316;
    }

    public static final class style {
        private style() {}

        public static int Theme_Call9me = 2131689745;
        public static int Theme_Call9me_Starting = 2131689747;

        public static int Theme_Call9me_Call = 2131689746;
    }
}
