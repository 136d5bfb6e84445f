/*
 * Gson TypeToken subclass that captures the WebrtcMsg type for generic deserialization.
 */
package com.dortarex.mixin.otherpush;

import com.google.gson.reflect.TypeToken;
import com.dortarex.mixin.longconn.response.WebrtcMsg;

class NotificationPushActivity$2 extends TypeToken<WebrtcMsg> {
}
