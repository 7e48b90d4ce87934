/*
 * Collects shared constant values: intent extra keys, the Type value that marks store channels,
 * key names, and numeric sizes, margins and timeouts. The final class with a private constructor
 * cannot be extended or instantiated.
 */
package com.calritec.uyaniktvlib;

public final class Constants {

   /**
    * Intent extra keys. Their senders and readers also spell these strings out as literals, so
    * the values must stay identical.
    */
   public static class CommonExtra {

      public static final String BASE_HELP_URL = "com.calritec.uyaniktvlib.BASE_HELP_URL";
      public static final String UNIQUE_DEVICE_ID = "com.calritec.uyaniktvlib.UNIQUE_DEVICE_ID";
      public static final String LOGGEDIN_USERID = "com.calritec.uyaniktvlib.LOGGEDIN_USERID";
      public static final String SERVER_OPTIMIZATION = "com.calritec.uyaniktvlib.SERVER_OPTIMIZATION";
      public static final String AD_VIEW_URL = "com.calritec.uyaniktvlib.AD_VIEW_URL";

   }

   /**
    * Compared ignoring case with a channel's Type, and matching channels are left out when parsing
    * with channel filtering on.
    */
   public static final String STORE_CHANNEL_TYPE = "1";

   public static final String SUBSCRIBER_KEY = "subscriber";

   public static final String MAIN_SERVER_IP = "msip";
   public static final String LOCAL_SERVER_IP = "lsip";
   public static final String BACKUP_SERVER_IP = "bsip";

   public static final String UNIQUE_DEVICE_ID = "uniquedeviceid";
   public static final String SERVER_OPTIMIZATION = "serveroptimizationv2";
   public static final String APP_TYPE = "apptype";
   public static final String APP_VERSION = "appversion";

   /**
    * The two values are in megabytes, as their names state.
    */
   public static final int APP_RAM_USAGE_MB = 10;
   public static final int APP_CACHE_MIN_MB = 20;

   public static final int DVRToLiveMargin = 30;

   public static final long HTTPS_DOWNLOAD_TIMEOUT = 30;
   public static final long HTTPS_TIMEOUT = 10;

   private Constants(){}
}
