package com.ralrevik;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final boolean TEST = Boolean.parseBoolean("false");
    public static final boolean CLOCK_IN = Boolean.parseBoolean("true");
    public static final boolean MODIFY_IMAGE = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.ralrevik.ludian";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "LuDian";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "V.20230612";
    public static final String BASE_DOMAIN = "https://parking.example/api";
    public static final String PUBLIC_QR_NAME = "鲁甸智慧停车";
    public static final String MINI_PROGRAM_NAME = "鲁甸智慧停车";
    public static final String MERCHANT_BRANCH = "merchant-app";
    public static final String CONSTRUCTION_BRANCH = "app";
    public static final String PATROL_BRANCH = "";
    public static final String FILES_AUTHORITY = "com.ralrevik.ludian.fileProvider";
    public static final String MQ_HOST = "203.0.113.10";
    public static final int MQ_PORT = 5672;
    public static final boolean MQ_ENABLE = true;
    public static final String MQ_USERNAME = "admin";
    public static final String MQ_PASSWORD = "YOUR_MQ_PASSWORD";
    public static final String MQ_EXCHANGE = "APP_MSG_TOPIC_EXCHANGE";
    public static final String MQ_ROUTING_KEY = "app.topic.";
    public static final String MQ_QUEUE_NAME = "app.topic.";
    public static final String CHANNEL_ID = "com.ralrevik.ludian.notification_channel_id";
    public static final String CHANNEL_NAME = "com.ralrevik.ludian.notification_name";
    public static final String CHANNEL_DESC = "com.ralrevik.ludian.notification_describtion";
    public static final String QR_RES_ID = "ludian_qr";
    public static final String ICON_RES_ID = "@mipmap/laiting";
}
