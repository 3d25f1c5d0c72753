/*
 * Holds only constants, which the other classes use as preference keys and event codes, so
 * changing a value changes what AIR receives and leaves data stored under the old key unread.
 */
package nativeTestFirebaseFcm;

/**
 * Names shared by the extension's classes: the ANE name, the shared preferences that keep what
 * arrives while AIR is closed, and the event codes that AIR listens for.
 */
public class ExConsts {

    public static final String ANE_NAME = "firebaseFcm";

    public static final String SHARED_PREFERENCES = "nativeTestFirebaseFcm";
    /**
     * Holds a JSON array of data-message objects, the form the tests write here directly.
     */
    public static final String KEY_DATA_MSG = "dataMessages";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_IS_TOKEN_REFRESHED = "isTokenRefreshed";

    public static final String ON_TOKEN = "onToken";
    public static final String TOKEN_REFRESHED = "onTokenRefreshed";
    public static final String ON_MESSAGE = "onMessage";
    public static final String ON_SUBSCRIBE = "onSubscribe";
    public static final String ON_UNSUBSCRIBE = "onUnsubscribe";
    public static final String DELETED_MESSAGES = "onDeletedMessages";
}
