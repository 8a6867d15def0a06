package com.alreza;

public final class SystemServiceHelper {
    /**
     * Class-based getSystemService lookup; the caller must cast the returned Object.
     */
    public static Object getService(FCMMessageReceiverService fcmMessageReceiverService, Class service){
        return fcmMessageReceiverService.getSystemService(service);
    }
}
