/*
 * A second TypeToken subclass that also carries the WebrtcMsg type for Gson.
 */
package com.dortarex.mixin.otherpush;

import com.google.gson.reflect.TypeToken;
import com.dortarex.mixin.longconn.response.WebrtcMsg;

class NotificationPushActivity$3 extends TypeToken<WebrtcMsg> {
}
