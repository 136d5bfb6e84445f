/*
 * Starts one-to-one calls and group meetings, outgoing and incoming, through the WebRTCManager
 * singleton. Every start method calls initManager first, so the manager holds the business
 * callback and the logged-in user id before any call screen is involved. The outgoing paths hand
 * their parameters straight to OutgoingActivity.openActivity. The incoming paths first call
 * connectSocket, and only in its onSuccess callback start ringing, pass the call to
 * IncomingActivity.openActivity and start the notification service. endCall exits the room and
 * stops that notification, and getCallActivities lists the four call screen classes.
 */
package com.dortarex.mixin.webrtc;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.dalsanor.webrtclib.EnumMsg;
import com.dalsanor.webrtclib.WebRTCManager;
import com.dalsanor.webrtclib.WebrtcService;
import com.dalsanor.webrtclib.bean.OtherInfo;
import com.dalsanor.webrtclib.callback.ConnectCallback;
import com.dalsanor.webrtclib.ui.ChatRoomActivity;
import com.dalsanor.webrtclib.ui.ChatSingleActivity;
import com.dalsanor.webrtclib.ui.IncomingActivity;
import com.dalsanor.webrtclib.ui.OutgoingActivity;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.ServerConfig;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.longconn.response.WebrtcMsg;

import java.util.ArrayList;
import java.util.List;

public class WebrtcUtil {
  /**
   * Read once when the class loads; the methods below call ServerConfig.getWebRtcUrl() again each
   * time instead of reading this field.
   */
  public static String serverUrl = ServerConfig.getWebRtcUrl();

  /**
   * Called before every call is set up, so the callback and the from id follow the current login;
   * the numeric id is passed as text, e.g. 42 becomes "42".
   */
  public static void initManager() {
    AppContext appContext = AppContext.getInstance();
    WebRTCManager.getInstance().setBusinessCallback(new MixinWrCallback(appContext));
    WebRTCManager.getInstance().setFromId(String.valueOf(SPConfig.getLoginUserId(appContext)));
  }

  /**
   * 发起呼叫
   *
   * @param context    上下文对象
   * @param userId     用户ID
   * @param _mediaType true为视频，false为音频
   */
  public static void startOutgoingCall(Activity context, String userId, boolean _mediaType) {
    // The call is refused if either manager flag is set; the user sees a long toast and nothing
    // else is changed.
    boolean isInCall = WebRTCManager.getInstance().isInCall();
    boolean isInCallState = WebRTCManager.getInstance().isInCallState();

    if (isInCall || isInCallState) {
      Toast.makeText(context, "通话中，请稍后重试！", Toast.LENGTH_LONG).show();
      return;
    }

    // Runs only after the busy check passes, so a refused call leaves the manager untouched.
    initManager();

    String sessionId = SPConfig.getMixinSessionId(context);
    // true maps to Video and false maps to Audio.
    EnumMsg.MediaType mediaType = _mediaType ? EnumMsg.MediaType.Video : EnumMsg.MediaType.Audio;
    OutgoingActivity.openActivity(context, mediaType, ServerConfig.getWebRtcUrl(), sessionId, userId);
  }

  /**
   * 来电接听
   *
   * @param context   上下文对象
   * @param webrtcMsg 消息对象
   */
  public static void startIncomingCall(Context context, WebrtcMsg webrtcMsg) {
    initManager();
    String sessionId = SPConfig.getMixinSessionId(context);
    final String fromId = webrtcMsg.getFromID();
    // Only a message type equal to Audio.value gives an audio call; every other value, including
    // unknown ones, is treated as video.
    EnumMsg.MediaType mediaType = EnumMsg.MediaType.Video;
    if (webrtcMsg.getType() == EnumMsg.MediaType.Audio.value) {
      mediaType = EnumMsg.MediaType.Audio;
    }
    // Final copies, so the anonymous ConnectCallback below can capture these values.
    final EnumMsg.MediaType _mediaType = mediaType;
    String roomId = webrtcMsg.getRoom();
    final Context _context = context;
    // Ringing, IncomingActivity and the notification all wait for onSuccess; on failure only
    // showFailedMsg is called with the reason.
    WebRTCManager.getInstance().connectSocket(ServerConfig.getWebRtcUrl(), fromId, sessionId, mediaType, roomId, new ConnectCallback() {
      @Override
      public void onSuccess() {
        // 开启铃声
        WebRTCManager.getInstance().startRinging(_context);

        //跳转到聊天接听界面
        IncomingActivity.openActivity(_context, _mediaType, fromId);

        //开启通知服务
        WebrtcService.startNotification(_context, 100);
      }

      /**
       * 失败，显示失败信息
       */
      @Override
      public void onFailed(String why) {
        WebRTCManager.getInstance().showFailedMsg(_context, why);
      }
    });
  }

  /**
   * 进入会议
   *
   * @param context
   * @param type
   * @param roomId
   * @param users
   * @param sponsor
   */
  public static void startMeeting(Activity context, EnumType.MeetingType type, String roomId, List<FriendCircleUser> users, String sponsor) {
    // Only isInCall is checked here, whereas startOutgoingCall also checks isInCallState.
    if (WebRTCManager.getInstance().isInCall()) {
      Toast.makeText(context, "通话中，请稍后重试！", Toast.LENGTH_LONG).show();
      return;
    }
    initManager();
    EnumMsg.MediaType mediaType = EnumMsg.MediaType.Meeting_VIDEO;
    if (type == EnumType.MeetingType.AUDIO) {
      mediaType = EnumMsg.MediaType.Meeting_AUDIO;
    }
    String sessionId = SPConfig.getMixinSessionId(context);
    // Invitees are converted to OtherInfo, with numeric ids turned into strings and avatars passed
    // through UriUtil.resolveUrl; the local user is appended last, so 3 invitees give a list of 4.
    ArrayList<OtherInfo> otherInfos = new ArrayList<>();

    for (FriendCircleUser user : users) {
      OtherInfo otherInfo = new OtherInfo();
      otherInfo.setId(String.valueOf(user.getUserId()));
      otherInfo.setName(user.getAccountName());
      otherInfo.setAvatar(UriUtil.resolveUrl(user.getAvatar()));
      otherInfos.add(otherInfo);
    }

    // 自己
    OtherInfo otherInfo = new OtherInfo();
    otherInfo.setId(String.valueOf(AppContext.getInstance().getUserId()));
    otherInfo.setAvatar(UriUtil.resolveUrl(AppContext.getInstance().getDisplayName()));
    otherInfo.setName(AppContext.getInstance().getAccount());
    otherInfos.add(otherInfo);

    // The local user's own id fills the parameter that takes the callee id in startOutgoingCall.
    OutgoingActivity.openActivity(context,
      mediaType,
      ServerConfig.getWebRtcUrl(),
      sessionId,
      String.valueOf(AppContext.getInstance().getUserId()),
      roomId,
      sponsor,
      otherInfos
    );
  }

  public static void startIncomingMeeting(Context context, WebrtcMsg webrtcMsg) {
    initManager();

    // The session id is read through the application instance, not through the context that was
    // passed in.
    String sessionId = SPConfig.getMixinSessionId(AppContext.getInstance());
    final String fromId = webrtcMsg.getFromID();
    final String otherId = webrtcMsg.getOtherID();
    String room = webrtcMsg.getRoom();
    final String groupId = webrtcMsg.getGroupID();
    ArrayList<WebrtcMsg.WrOtherInfo> otherInfos = webrtcMsg.getOtherInfo();

    final ArrayList<OtherInfo> mOtherInfos = new ArrayList<>();
    // A null participant list in the message is allowed and leaves mOtherInfos empty.
    if (otherInfos != null) {
      for (WebrtcMsg.WrOtherInfo otherInfo : otherInfos) {
        OtherInfo otherInfo1 = new OtherInfo();
        otherInfo1.setId(otherInfo.getId());
        otherInfo1.setAvatar(otherInfo.getAvatar());
        otherInfo1.setName(otherInfo.getUsername());
        mOtherInfos.add(otherInfo1);
      }
    }

    // Same test as in startIncomingCall, but the result is a meeting type: Audio.value gives
    // Meeting_AUDIO and anything else gives Meeting_VIDEO.
    EnumMsg.MediaType mediaType = EnumMsg.MediaType.Meeting_VIDEO;
    if (webrtcMsg.getType() == EnumMsg.MediaType.Audio.value) {
      mediaType = EnumMsg.MediaType.Meeting_AUDIO;
    }
    final EnumMsg.MediaType _mediaType = mediaType;
    final Context _context = context;
    final String _roomId = room;
    // The local user's entry is passed to IncomingActivity separately and is not added to
    // mOtherInfos.
    OtherInfo otherInfo = new OtherInfo();
    otherInfo.setId(String.valueOf(AppContext.getInstance().getUserId()));
    otherInfo.setAvatar(UriUtil.resolveUrl(AppContext.getInstance().getDisplayName()));
    otherInfo.setName(AppContext.getInstance().getAccount());
    final OtherInfo _otherInfo = otherInfo;

    // 连接聊天室
    WebRTCManager.getInstance().connectSocket(ServerConfig.getWebRtcUrl(),
      fromId,
      otherId,
      mOtherInfos,
      sessionId,
      _mediaType,
      EnumMsg.Direction.Incoming,
      _roomId,
      groupId,
      new ConnectCallback() {
        @Override
        public void onSuccess() {
          // 开启铃声
          WebRTCManager.getInstance().startRinging(_context);

          // 跳转到会议来电界面
          IncomingActivity.openActivity(_context,
            _mediaType,
            fromId,
            otherId,
            mOtherInfos,
            _otherInfo
          );

          // 开启通知服务
          WebrtcService.startNotification(_context, 100);
        }

        // 失败，退出房间
        @Override
        public void onFailed(String why) {
          // Unlike startIncomingCall, a failed connection exits the room and does not call
          // showFailedMsg.
          WebRTCManager.getInstance().exitRoom();
        }
      }
    );
  }

  /**
   * Gives the same result as WebRTCManager.isInCall() and does not consult isInCallState.
   */
  public static boolean isInCall2() {
    return WebRTCManager.getInstance().isInCall();
  }

  /**
   * 挂断电话
   */
  public static void endCall(AppContext context) {
    // The room is exited before the notification service is stopped.
    WebRTCManager.getInstance().exitRoom();

    //关闭通知服务
    WebrtcService.stopNotification(context);
  }

  /**
   * 通话相关界面的activity列表
   *
   * @return
   */
  public static List<Class<?>> getCallActivities() {
    // A new list is built on every call, so callers may change it; the order is outgoing, single
    // chat, incoming, room.
    List<Class<?>> arrL = new ArrayList<>();
    arrL.add(OutgoingActivity.class);
    arrL.add(ChatSingleActivity.class);
    arrL.add(IncomingActivity.class);
    arrL.add(ChatRoomActivity.class);
    return arrL;
  }

  public interface Callback{

  }
}
