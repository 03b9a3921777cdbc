package com.ixvano.android.ictrw.util;

/**
 * 定数
 */
public interface Const {
    /** Boolean変換 : false */
    String FALSE = "0";
    /** Boolean変換 : true */
    String TRUE = "1";
    /** 改行コード　CR */
    String CR = "\r";
    /** 改行コード　LF */
    String LF = "\n";
    /** 改行コード　CRLF */
    String CRLF = CR + LF;
    /** 改行コード　環境依存 */
    String LS = System.getProperty("line.separator");
    /** 空白 */
    String SP = " ";
    /** 全角空白 */
    String LSP = "　";
    /** 半角カンマ */
    String CM = ",";
    /** 円マーク */
    String YEN = "\u00A5";
    /** ハイフン */
    String HPN = "-";
    /** 半角丸カッコ左 */
    String RLT = "(";
    /** 半角丸カッコ右 */
    String RGT = ")";
    /** 半角山カッコ左 */
    String LT = "<";
    /** 半角山カッコ右 */
    String GT = ">";
    /** 正規表現：改行コード */
    String REG_BR = "<(BR|br)>";

    /** UCODE プレフィックス */
    String UCODE_TAG = "ucode:_";
    /** UCODE URLプレフィックス */
    String UCODE_URI = "http://rs.uidcenter.org/cgi-bin/gw?X-UIDC-UCODE=";

    /**
     * フェリカ用充電判定リミット値(Lightの場合224byte)
     */
    int FELICA_LITE_DATA_LIMIT = 224;

    /** FeliCaPlugの UriMatcher のベースUri */
    String FELICA_PLUG_URI        = "content://FeliCaPlugApplication";
    /** FeliCaPlugの UriMatcher のベースUri */
    String FELICA_PLUG_URI_DEFAULT = FELICA_PLUG_URI + "/p";

    /** 書込モード : 書込可能 */
    int MODE_WRITABLE = 1;
    /** 書込モード : 書込不可 */
    int MODE_NOT_WRITABLE = 2;

    /** Preference */
    String SP_NAME_APPLICATION = "application";
    /** Preference */
    String SP_NAME_SETTINGS = "settings";
    /** Preference */
    String SP_NAME_PREFERRED_APPS = "preferred_apps";
    /** Preference : アプリがフォアグラウンドかどうか */
    String SP_KEY_APP_FOREGROUND = "app_foreground";
    /** Preference : 常時モニタリング設定 */
    String SP_KEY_ALWAYS_POLLING = "always_polling";
    /** Preference : 次回TOPに遷移するか */
    String SP_KEY_NEXT_TOP_DISPLAY = "next_top_display";
    /** Preference : 同意済みかどうか */
    String SP_KEY_TERMS_AND_CONDITIONS = "terms_and_conditions";
    /** Preference : Status Barに表示するかどうか */
    String SP_KEY_SHOW_NOTIFICATION = "show_notification";
    /** Preference : FeliCaを初期化済みかどうか */
    String SP_KEY_INITIALIZED_FELICA = "initialized_felica";
    /** Preference : Monitoring時のポーリング間隔 */
    String SP_KEY_POLLING_TIME = "polling_time";
    /** Preference : Monitoring時のポーリング間隔 */
    String SP_KEY_POLLING_TIME2 = "polling_time2";
    /** Preference : ポーリングの重み付け　アプリ起動時の間隔 */
    String SP_KEY_POLLING_WEIGHT_TIME_FOREGROUND = "polling_weight_time_foreground";
    /** Preference : ポーリングの重み付け　バックグランドで動作中の間隔 */
    String SP_KEY_POLLING_WEIGHT_TIME_BACKGROUND = "polling_weight_time_background";
    /** Preference : Monitoring時、一時停止の時間 開始時刻 */
    String SP_KEY_POLLING_START_TIME = "polling_start_time";
    /** Preference : Monitoring時、一時停止の時間 中止時刻 */
    String SP_KEY_POLLING_STOP_TIME = "polling_stop_time";
    /** Preference : アプリケーションバージョンの文字列を保持 */
    String SP_KEY_VERSION_INFO = "version_info";
    /** Preference : シリアル番号 */
    String SP_KEY_SERIAL_NUMBER = "serial_number";
    /** Preference : 読取成功時のアクション音を再生させるか */
    String SP_KEY_ACTION_SOUND = "action_sound";
    /** Preference : 古いAndroidバージョンの確認を行わないか */
    String SP_KEY_NOT_CHECK_OLD_ANDROID_VERSION = "not_check_old_android_version";
    /** Preference : メインテナンスの日付 */
    String SP_KEY_MAINTENANCE_DATE = "maintenance_date";
    /** Preference : ショートカットを作成する時に使用した種類ID */
    String SP_KEY_MAKE_SHORTCUT = "make_shortcut";
    /** Preference : 書込可能領域が無い場合のメッセージを非表示にするか */
    String SP_KEY_HIDE_MSG_NOT_WRITABLE = "hide_msg_not_writable";
    /** Preference : 書込可能領域がある場合のメッセージを非表示にするか */
    String SP_KEY_HIDE_MSG_WRITABLE = "hide_msg_writable";

    /** Request Code */
    int REQUEST_CODE_TERMS_AND_CONDITIONS = 1;
    /** Request Code */
    int REQUEST_CODE_BARCODE = 2;
    /** Request Code */
    int REQUEST_CODE_MAKE = 3;
    /** Request Code */
    int REQUEST_CODE_SETTING = 4;
    /** Request Code */
    int REQUEST_CODE_EXTERNAL = 5;

    /** Request Code : おサイフケータイ設定 */
    int REQUEST_CODE_MOBILE_FELICA_SETTINGS = 2000;

    /** Result Code */
    int RESULT_CODE_MOBILE_FELICA_SETTINGS_NG = 0;
    /** Result Code */
    int RESULT_CODE_MOBILE_FELICA_SETTINGS_OK = 1;
    /** Result Code */
    int RESULT_CODE_MOBILE_FELICA_SETTINGS_OK2 = 2;
    /** Result Code */
    int RESULT_CODE_MOBILE_FELICA_SETTINGS_ERROR = 100;

    /** Result Code */
    int EXTERNAL_RESULT_CODE_OK = 0;
    /** Result Code : システムエラー */
    int EXTERNAL_RESULT_CODE_ERROR = 2001;
    /** Result Code : タイムアウト */
    int EXTERNAL_RESULT_CODE_TIMEOUT = 1001;
    /** Result Code : Felicaが無い場合 */
    int EXTERNAL_RESULT_CODE_NO_FELICA = 1002;
    /** Result Code : SIMが無い場合 */
    int EXTERNAL_RESULT_CODE_NO_SIM = 1003;
    /** Result Code : 同意していない */
    int EXTERNAL_RESULT_CODE_NOT_AGREED = 1004;
    /** Result Code : 機内モード */
    int EXTERNAL_RESULT_CODE_AIRPLANE_MODE = 1005;
    /** Result Code : FeliCa 未初期化 */
    int EXTERNAL_RESULT_CODE_NOT_INITIALIZED_FELICA = 1006;
    /** Result Code : 充電が必要 */
    int EXTERNAL_RESULT_CODE_BATTERY_CHARGING = 1007;
    /** Result Code : FeliCa競合 */
    int EXTERNAL_RESULT_CODE_CONFLICT_FELICA = 1008;

    /** 作成種別 : テキスト */
    int MAKE_TYPE_TEXT = 5;
    /** 作成種別 : URL */
    int MAKE_TYPE_URL = 1;
    /** 作成種別 : トルカ */
    int MAKE_TYPE_TORUCA = 2;
    /** 作成種別 : 電話番号 */
    int MAKE_TYPE_TEL = 3;
    /** 作成種別 : メールアドレス */
    int MAKE_TYPE_EMAIL = 4;

    /** 送信しようとしているデータの種別を保持 */
    /** SendUserData : SUBPROC_TYPE_READ */
    int SEND_USER_DATA_RW_TYPE_READ = 1;
    /** SendUserData : SUBPROC_TYPE_WRITE */
    int SEND_USER_DATA_RW_TYPE_WRITE = 2;
    /** SendUserData : URL */
    int SEND_USER_DATA_DATA_TYPE_URL = 101;
    /** SendUserData : 電話番号 */
    int SEND_USER_DATA_DATA_TYPE_TEL = 102;
    /** SendUserData : メールアドレス */
    int SEND_USER_DATA_DATA_TYPE_EMAIL = 103;
    /** SendUserData : メモ */
    int SEND_USER_DATA_DATA_TYPE_MEMO = 104;
    /** SendUserData : コンテンツ */
    int SEND_USER_DATA_DATA_TYPE_CONTENTS = 105;
    /** SendUserData : トルカ */
    int SEND_USER_DATA_DATA_TYPE_TORUCA = 202;
    /** SendUserData : vCard */
    int SEND_USER_DATA_DATA_TYPE_VCARD = 201;
    /** SendUserData : 画像 */
    int SEND_USER_DATA_DATA_TYPE_IMAGE = 203;
    /** SendUserData : 音楽 */
    int SEND_USER_DATA_DATA_TYPE_MUSIC = 204;
    /** SendUserData : FelicaPluginのデフォルト */
    int SEND_USER_DATA_DATA_TYPE_FELICA_PLUG = 301;
    /** SendUserData : Result Code */
    int SEND_USER_DATA_RESULT_CODE_SUCCESSFUL  = 0;
    /** SendUserData :Result Code */
    int SEND_USER_DATA_RESULT_CODE_ERROR = 2001;

    /** 文字コード : SHIFT_JIS */
    String SHIFT_JIS = "Shift_JIS";
    /** 文字コード : UTF8 */
    String UTF8 = "utf-8";

    /** Barcode From */
    String BARCODE_TYPE_CARD = "card";
    /** Barcode From */
    String BARCODE_TYPE_BOOKMARK = "bookmark";
    /** Barcode From */
    String BARCODE_TYPE_EMAIL = "email";
    /** Barcode carrier_info　NTT DOCOMO */
    String BARCODE_CARRIER_DOCOMO  = "docomo";
    /** Barcode carrier_info　KDDI */
    String BARCODE_CARRIER_KDDI = "kddi";
    /** Barcode carrier_info　UNKNOWN */
    String BARCODE_CARRIER_UNKNOWN = "unknown";

    /** Barcode key　type name */
    String BARCODE_KEY_TYPE = "type";
    /** Barcode key　carrier_info name */
    String BARCODE_KEY_CARRIER = "carrier";
    /**
     * Barcode field keys. Each name is split into two parts, and each part has its own kana
     * reading key.
     */
    String BARCODE_KEY_NAME1 = "name1";
    String BARCODE_KEY_NAME1_KANA = "name1_kana";
    String BARCODE_KEY_NAME2 = "name2";
    String BARCODE_KEY_NAME2_KANA = "name2_kana";
    String BARCODE_KEY_COMPANY = "company";
    String BARCODE_KEY_JOB_TITLE = "job_title";
    /**
     * Up to three phone numbers. Each tel<n> pairs with a tel<n>_type key, and both use the same
     * index.
     */
    String BARCODE_KEY_TEL1 = "tel1";
    String BARCODE_KEY_TEL1_TYPE = "tel1_type";
    String BARCODE_KEY_TEL2 = "tel2";
    String BARCODE_KEY_TEL2_TYPE = "tel2_type";
    String BARCODE_KEY_TEL3 = "tel3";
    String BARCODE_KEY_TEL3_TYPE = "tel3_type";
    /**
     * Up to three mail addresses, paired with email<n>_type keys the same way as the phone
     * numbers.
     */
    String BARCODE_KEY_EMAIL1 = "email1";
    String BARCODE_KEY_EMAIL1_TYPE = "email1_type";
    String BARCODE_KEY_EMAIL2 = "email2";
    String BARCODE_KEY_EMAIL2_TYPE = "email2_type";
    String BARCODE_KEY_EMAIL3 = "email3";
    String BARCODE_KEY_EMAIL3_TYPE = "email3_type";
    /**
     * These keys are lowercase strings. They differ from the capitalised external-start keys such
     * as "Type" and "Data", because Bundle keys are case-sensitive.
     */
    String BARCODE_KEY_ADDRESS = "address";
    String BARCODE_KEY_NOTE = "note";
    String BARCODE_KEY_URL = "url";
    String BARCODE_KEY_TITLE = "title";
    /**
     * Subject, body and to are kept apart from title and text, so a mail barcode and a bookmark
     * barcode never share a key.
     */
    String BARCODE_KEY_SUBJECT = "subject";
    String BARCODE_KEY_BODY = "body";
    String BARCODE_KEY_TO = "to";
    String BARCODE_KEY_TEXT = "text";

    /** 同意ダイアログ表示フラグ */
    String EX_KEY_IS_AGREE = "is_agree";
    /** タグアイテム */
    String EX_KEY_TAG_ITEM = "tag_item";
    /**
     * This key is separate from EX_KEY_TAG_ITEM, so both values can sit in one Intent without
     * overwriting each other.
     */
    String EX_KEY_TAG_ITEM_PARCEL = "tag_item_parcel";

    /**
     * Intent extra keys, kept in one namespace with the other EX_KEY_ values. A new key must not
     * reuse any of their strings within the same Intent.
     */
    String EX_KEY_EXCEPTION = "exception";
    String EX_KEY_TAG_ID = "tag_id";
    /**
     * "timeout" and EX_KEY_EXTERNAL_TIMEOUT ("Timeout") differ only in case, so they are two
     * distinct extras.
     */
    String EX_KEY_TIMEOUT = "timeout";
    String EX_KEY_AGREE_MODE = "agree_mode";
    String EX_KEY_PAGE_COUNT = "page_count";
    String EX_KEY_FAKE = "fake";
    /** FeliCa固有ID */
    String EX_KEY_IDM = "IDm";
    /** 次へを無効にするフラグ */
    String EX_KEY_DISABLE_NEXT = "disable_next";
    /** 作成ID */
    String EX_KEY_MAKE_ID = "make_id";
    /** 作成種別 */
    String EX_KEY_MAKE_TYPE = "make_type";
    /** ショートカット作成時の種別 */
    String EX_KEY_MAKE_SHORTCUT = "make_shortcut";
    /** barcodeの呼出時の渡しデータ */
    String EX_KEY_FROM_BARCODE = "from_barcode";
    /** Activity遷移時アニメーション用　Extraキー */
    String EX_KEY_ANIM_STYLE = "anim_style";

    /** Activity遷移時アニメーション用　パターン：FROM RIGHT(next) */
    String EX_VAL_STYLE_RIGHT = "style_right";
    /** Activity遷移時アニメーション用　パターン：FROM LEFT(prev) */
    String EX_VAL_STYLE_LEFT = "style_left";
    /** Activity遷移時アニメーション用　パターン：FROM UP(起動時) */
    String EX_VAL_STYLE_UP = "style_up";
    /** Activity遷移時アニメーション用　パターン：FROM DOWN(BACK) */
    String EX_VAL_STYLE_DOWN = "style_down";

    /** FinishActivity : 遷移先クラス名 */
    String EX_KEY_FINISH_CLASS_NAME = "finish_class_name";

    /** FinishActivity : 表示タイトル文字列 */
    String EX_KEY_FINISH_TITLE = "finish_title";
    /** FinishActivity : 表示サブタイトル文字列 */
    String EX_KEY_FINISH_MESSAGE = "finish_message";
    /** FinishActivity : 表示ボタン文字列 */
    String EX_KEY_FINISH_BUTTON_LABEL = "finish_button_label";
    /** FinishActivity : 自動遷移時間の文字列 */
    String EX_KEY_FINISH_TIME = "finish_time";
    /** FinishActivity : 画像リソースID */
    String EX_KEY_ICON = "icon";

    /** Layout */
    String RES_KEY_TUTORIAL_NO_FELICA = "tutorial_no_felica";
    /** Layout */
    String RES_KEY_TUTORIAL_NFC = "tutorial_nfc";
    /** Layout */
    String RES_KEY_TUTORIAL_LOW_NFC = "tutorial_low_nfc";
    /** Layout */
    String RES_KEY_TUTORIAL_FELICA = "tutorial_felica";
    /** Layout */
    String RES_KEY_TUTORIAL_ = "tutorial_";

    /* ========================================================================
     * External Start Parameter 外部アプリからの起動用パラメータ
     * ======================================================================== */
    /** EXTRA Key : Action */
    String EX_KEY_EXTERNAL_ACTION = "Action";

    /** EXTRA Key : Category */
    String EX_KEY_EXTERNAL_CATEGORY = "Category";

    /** EXTRA Key : Type */
    String EX_KEY_EXTERNAL_TYPE = "Type";

    /** EXTRA Key : Data */
    String EX_KEY_EXTERNAL_DATA = "Data";

    /** EXTRA Key : パッケージ名 */
    String EX_KEY_EXTERNAL_PACKAGE = "Package";

    /** EXTRA Key : クラス名 */
    String EX_KEY_EXTERNAL_CLASS = "Class";

    /** EXTRA Key : NFCキー */
    String EX_KEY_EXTERNAL_NFC_KEY = "NfcKey";

    /** EXTRA Key : 外部アプリから処理を渡す場合。書込用データ */
    String EX_KEY_EXTERNAL_NFC_DATA = "NfcData";

    /** EXTRA Key : 外部アプリから処理を渡す場合 ポーリング設定 */
    String EX_KEY_EXTERNAL_POLLING_SETTING = "PollingSetting";

    /** EXTRA Key : 外部アプリに処理を渡す場合 遷移するActivityが無い場合に飛ばすUri */
    String EX_KEY_EXTERNAL_ERROR_URI = "ErrorUri";

    /** EXTRA Key : 外部アプリに処理を渡す場合 タイムアウト値(秒) */
    String EX_KEY_EXTERNAL_TIMEOUT = "Timeout";

    /** EXTRA Key : 外部アプリに処理を渡す場合 結果 */
    String EX_KEY_EXTERNAL_RESULT = "Result";

    /** EXTRA Value : 新規タスクとして処理実行 */
    String EX_VAL_EXTERNAL_RESULT_NEW_TASK = "NewTask";

    /** EXTRA Value : 呼び出し元に戻る */
    String EX_VAL_EXTERNAL_RESULT_RETURN = "Return";

    /** EXTRA Key : 外部アプリに処理を渡す場合 呼び出し元に渡す結果コード */
    String EX_KEY_EXTERNAL_RESULT_CODE = "ResultCode";

    /** EXTRA Key : 外部アプリに処理を渡す場合 呼び出し元に伝えるメッセージ */
    String EX_KEY_EXTERNAL_RESULT_MESSAGE = "ResultMessage";
    /** EXTRA Key : 外部アプリに処理を渡す場合 送信Uri */
    String EX_KEY_EXTERNAL_SEND_URI = "SendUri";

    /** EXTRA Key : 外部アプリからのShare機能 */
    String EX_KEY_EXTERNAL_IS_PUSH_SEND = "IsPushSend";

    /** EXTRA Key : バーコード */
    String EX_KEY_EXTERNAL_IS_BARCODE = "IsBarcode";

    /***
     * Push通知時のEXTRAキー Bundle
     */
    String EX_KEY_PUSH_DATA = "t";

}
