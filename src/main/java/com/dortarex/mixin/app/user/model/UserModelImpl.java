/*
 * Wraps user, group, contact, credit and account calls as form POSTs. Most methods fill an
 * HttpParams from their arguments, take the endpoint from the Urls singleton and post through
 * OkGoUtils. The body is then turned into a String with StringConvert and RxAdapter and mapped
 * into a Result, UserBean or list bean, with the raw text logged under the dds_net tag. The class
 * keeps no fields; beans are parsed with either the caller's AppContext or
 * AppContext.getInstance(). The two avatar uploads Base64-encode a local file before building the
 * request and return null when that yields nothing, and registerSync is the one blocking call.
 */
package com.dortarex.mixin.app.user.model;

import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.user.bean.GuessList;
import com.dortarex.mixin.app.user.bean.IntegralDetailList;
import com.dortarex.mixin.app.user.bean.IntegralExchangeList;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.io.File;
import java.io.IOException;

import rx.Observable;
import rx.functions.Func1;

public class UserModelImpl implements UserModel {

	/**
	 * Posts the username, password, token, ecert and local IP, plus the sdk value under type;
	 * context is final so the anonymous mapper can parse the reply into a UserBean with it.
	 */
	@Override
	public Observable<UserBean> login(final AppContext context, String uid, String pass,
                                      String token, String ecert, String localIp,int sdk) {
		HttpParams httpParams = new HttpParams();
		httpParams.put("username", uid);
		httpParams.put("pwd", pass);
		httpParams.put("token", token);
		httpParams.put("ecert",ecert);
		httpParams.put("localIp",localIp);
		httpParams.put("type", sdk);
		// The Urls singleton is asked on every call, so each request uses whatever endpoint it
		// holds at that moment.
		Urls urls = Urls.getInstance();
		String url = urls.getLoginUrl();

		// A runtime exception thrown by UserBean.fromJson inside map is delivered to subscribers
		// through onError, as RxJava map does for any failing mapper.
		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, UserBean>() {
					@Override
					public UserBean call(String s) {
						LogUtil.logDebug("dds_net", "login:\n" + s);
						return UserBean.fromJson(context, s);
					}
				});
	}

	/**
	 * 申请安全证书数字证书
	 *
	 * @param uid
	 */
	@Override
	public Observable<UserBean> getSCert(String uid, String csr) {
		// Posts only the username and the CSR text as strCsr, using the three-argument postRequest
		// form with false, and parses the reply with the singleton context.
		HttpParams httpParams = new HttpParams();
		httpParams.put("username", uid);
		httpParams.put("strCsr", csr);
		Urls urls = Urls.getInstance();
		String url = urls.getSecureCertUrl();
		LogUtil.logError("dds_test",url);
		return OkGoUtils.postRequest(url, httpParams,false)
				.transform(StringConvert.create(),RxAdapter.<String>create())
				.map(s -> {
							LogUtil.logDebug("dds_net", "getSCert:\n" + s);
							return UserBean.fromJson(AppContext.getInstance(), s);
						}
				);
	}

	/**
	 * 申请临时数字证书
	 */
	@Override
	public Observable<UserBean> getECert(String uid, int cid, String pass, String strCsr) {
		// Field names differ from parameter names: uid goes out as eum, cid as type and the strCsr
		// argument as scert.
		HttpParams httpParams = new HttpParams();
		httpParams.put("eum", uid);
		httpParams.put("type", cid);
		httpParams.put("pwd", pass);
		httpParams.put("scert", strCsr);
		Urls urls = Urls.getInstance();
		String url = urls.getEphemeralCertUrl();
		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(s -> {
					LogUtil.logDebug("dds_net", "getECert:\n" + s);
					return UserBean.fromJson(AppContext.getInstance(), s);
				});
	}

	@Override
	public Observable<Result> validName(final AppContext context, String user) {
		// Posts only the username and parses the reply as a Result with the caller's context.
		HttpParams httpParams = new HttpParams();
		httpParams.put("username", user);
		Urls urls = Urls.getInstance();
		String url = urls.getValidateNameUrl();
		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "validName:\n" + s);
						return Result.fromJsonMap(context,s);
					}
				});
	}

	@Override
	public Observable<Result> sendMobileCaptcha(final AppContext context, String uid, String mobile,
                                                String email, int type) {
		HttpParams httpParams = new HttpParams();
		// username is included only for a non-empty uid, so callers without one send just the
		// contact fields.
		if (!TextUtils.isEmpty(uid))  {
			httpParams.put("username", uid);
		}
		String url;
		// An empty mobile or one that StringUtils.isMobile rejects is posted under email, with
		// type, to the email captcha URL; only a value passing isMobile goes under mobile to the
		// mobile captcha URL, and then type is not sent.
		if (TextUtils.isEmpty(mobile) || !StringUtils.isMobile(mobile)) {
			httpParams.put("email", mobile);
			httpParams.put("type", type);
			Urls urls = Urls.getInstance();
			url = urls.getSendEmailCaptchaUrl();
		} else {
			httpParams.put("mobile", mobile);
			Urls urls = Urls.getInstance();
			url = urls.getSendMobileCaptchaUrl();
		}
		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "sendMobileCaptcha:\n" + s);
						return Result.fromJsonMap(context,s);
					}
				});
	}


	@Override
	public Observable<UserBean> register(final AppContext context, String uid, String pass,
                                         String strCsr, String nickname, String email, String mobile, String captcha, String queryId) {
		HttpParams httpParams = new HttpParams();
		httpParams.put("username", uid);
		httpParams.put("pwd", pass);
		httpParams.put("strCsr", strCsr);
		httpParams.put("nickname", nickname);
		// A null email or mobile becomes an empty string, so both fields are always in the form;
		// queryId is posted as mark.
		email = email == null ? "":email;
		httpParams.put("email", email);
		mobile = mobile == null ? "":mobile;
		httpParams.put("mobile", mobile);
		httpParams.put("captcha", captcha);
		httpParams.put("mark", queryId);
		Urls urls = Urls.getInstance();
		String url = urls.getRegisterUrl();

		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, UserBean>() {
					@Override
					public UserBean call(String s) {
						LogUtil.logDebug("dds_net", "register:\n" + s);
						return UserBean.fromJson(context,s);
					}
				});
	}

	@Override
	public Observable<Result> resetPwd(String uid, String uid2, String pass) {
		// uid is tested against both patterns independently, so it can fill mobile, email, both or
		// neither, and an unmatched field goes out as an empty string; uid2 is posted as the
		// captcha.
		String mobile = "";
		String email = "";
		if (StringUtils.isMobile(uid)) {
			mobile = uid;
		}
		if (StringUtils.isEmail(uid)) {
			email = uid;
		}
		HttpParams httpParams = new HttpParams();
		// type 1 marks the captcha reset on the forget-password URL, while verifyData posts type 2
		// to the same URL.
		httpParams.put("type", 1);
		httpParams.put("mobile", mobile);
		httpParams.put("email", email);
		httpParams.put("captcha", uid2);
		httpParams.put("pwd", pass);
		Urls urls = Urls.getInstance();
		String url = urls.getForgetPwdUrl();

		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "resetPwd:\n" + s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});
	}
	/**
	 * 获取设置信息
	 * */
	@Override
	public Observable<Result> getSettingInfo() {
		Urls urls = Urls.getInstance();
		String url = urls.getSettingInfoUrl();
		// No arguments: null is passed in place of an HttpParams, the same as in getIntegralShop.
		return OkGoUtils.postRequest(url, null)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "getSettingInfo:\n" + s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});
	}

	/**
	 * 编辑我的信息
	 * */
	@Override
	public Observable<Result> editMyInfo(final String nickname, final String hideMobile,
                                         final String mobile) {
		HttpParams httpParams = new HttpParams();
		// Only non-null arguments are put, so a caller can change just the nickname by passing
		// null for the other two; an empty string is still sent.
		if (nickname != null) {
			httpParams.put("nickname", nickname);
		}
		if (hideMobile != null) {
			httpParams.put("hideMobile", hideMobile);
		}
		if (mobile != null) {
			httpParams.put("mobile", mobile);
		}
		Urls urls = Urls.getInstance();
		String url = urls.getEditInfoUrl();

		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "editMyInfo:" + s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});
	}
	/**
	 * 群名称修改
	 * */
	@Override
	public Observable<Result> editGroupName(long groupId, String newName) {
		HttpParams httpParams = new HttpParams();
		// groupName is left out when newName is null, while groupID is always sent;
		// editGroupInvite posts to the same group edit URL with joinWay instead.
		if (newName != null) {
			httpParams.put("groupName", newName);
		}
		httpParams.put("groupID", groupId);
		Urls urls = Urls.getInstance();
		String url = urls.getGroupEditUrl();

		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "editGroupName:" + s);
						return Result.fromJsonMap(AppContext.getInstance(),s);
					}
				});
	}
	/**
	 * 群邀请修改
	 * */
	@Override
	public Observable<Result> editGroupInvite(long groupId, int joinWay) {
		HttpParams httpParams = new HttpParams();
		// Both fields are always sent; joinWay goes through unchanged with no range check here.
		httpParams.put("groupID", groupId);
		httpParams.put("joinWay", joinWay);
		Urls urls = Urls.getInstance();
		String url = urls.getGroupEditUrl();

		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "editGroupInvite:" + s);
						return Result.fromJsonMap(AppContext.getInstance(),s);
					}
				});
	}
	/**
	 * 群头像更换
	 * */
	@Override
	public Observable<Result> editGroupAvatar(long groupId, String imagePath) {
		HttpParams httpParams = new HttpParams();
		// The whole image goes in one request: fileID 0 with isEnd 1 and startHand 0 describe a
		// single last block at offset 0.
		httpParams.put("userID", AppContext.getInstance().getUserId());
		httpParams.put("groupID", groupId);
		httpParams.put("fileID", 0);
		httpParams.put("isEnd", "1");// 是否最后一块
		httpParams.put("startHand", "0");// 偏移位置
		// The file is read and encoded on the calling thread before any Observable exists; an
		// IOException is only printed, and a null or empty result makes the method return null, so
		// callers check for null before subscribing.
		String fileContent = null;
		try {
			fileContent = FilesUtil.encodeFileToBase64(imagePath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (TextUtils.isEmpty(fileContent)) {
			Logger.e("target file is not exists!");
			return null;
		}
		httpParams.put("content", fileContent);
		httpParams.put("fileName", FilesUtil.getFileName(imagePath));
		// fileSize is the on-disk length of the file in bytes, not the length of the Base64 text,
		// which is about four thirds larger.
		httpParams.put("fileSize", new File(imagePath).length());
		httpParams.put("mimeType", FilesUtil.getMediaType(imagePath).toString());
		Urls urls = Urls.getInstance();
		String url = urls.getGroupAvatarUploadUrl();
		return OkGoUtils.postRequest(url, httpParams,false)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "editGroupAvatar:\n" + s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});


	}
	/**
	 * 群设置
	 * */
	@Override
	public Observable<Result> editGroupSetting(long groupId, String remark,
                                               int recvNotify, int isTop) {
		HttpParams httpParams = new HttpParams();
		// Optional fields use sentinels: a null remark skips mark, and a negative isTop or
		// recvNotify skips identity or isPush. For example isTop = -1 and recvNotify = 0 send
		// isPush=0 with no identity; groupID is always sent.
		if (remark != null) {
			httpParams.put("mark", remark);
		}
		if ((isTop >= 0)) {
			httpParams.put("identity", isTop);
		}
		if (recvNotify >= 0) {
			httpParams.put("isPush", recvNotify);
		}
		httpParams.put("groupID", groupId);
		Urls urls = Urls.getInstance();
		String url = urls.getGroupSettingUrl();

		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "editGroupSetting:"+s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});
	}
	/**
	 * 删除群成员
	 * */
	@Override
	public Observable<Result> deleteGroupMember(long groupId, String username) {
		// The username string is posted under userID together with groupID.
		HttpParams httpParams = new HttpParams();
		httpParams.put("groupID", groupId);
		httpParams.put("userID", username);
		Urls urls = Urls.getInstance();
		String url = urls.getGroupKickUrl();

		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "deleteGroupMember:" + s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});
	}
	/**
	 *	联系人备注操作
	 * */
	@Override
	public Observable<Result> editMark(long contactId, String mark) {
		// contactID and mark are both always put, with mark handed to HttpParams as given.
		HttpParams httpParams = new HttpParams();
		httpParams.put("contactID", contactId);
		httpParams.put("mark", mark);
		Urls urls = Urls.getInstance();
		String url = urls.getContactSaveMarkUrl();
		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "editMark:"+s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});
	}
	/**
	 * 请求反馈，您的好友已通过注册的消息反馈给您
	 * */
	@Override
	public Observable<Result> feedbackInvitation(String username) {
		// Posts only the username to the invite-used endpoint and parses the reply as a Result.
		HttpParams httpParams = new HttpParams();
		httpParams.put("username",username);
		Urls urls = Urls.getInstance();
		String url = urls.getInvitUsedUrl();
		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "feedbackInvitation:\n" + s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});
	}
	/**
	 * 获取积分明细
	 * */
	@Override
	public Observable<IntegralDetailList> getIntegralDetail(int lastID) {
		// Sends a fixed count of 20 with the caller's lastID and the ALL detail type code, then
		// parses the reply into an IntegralDetailList.
		HttpParams httpParams = new HttpParams();
		httpParams.put("count",20);
		httpParams.put("lastID",lastID);
		httpParams.put("type", EnumType.InviteDetailType.ALL.code);
		Urls urls = Urls.getInstance();
		String url = urls.getCreditLogUrl();
		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, IntegralDetailList>() {
					@Override
					public IntegralDetailList call(String s) {
						LogUtil.logDebug("dds_net", "getIntegralDetail:\n" + s);
						return IntegralDetailList.parse(AppContext.getInstance(),s);
					}
				});
	}

	/**
	 * 捐拨积分
	 * */
	@Override
	public Observable<Result> donateIntegral(long targetId, long credit) {
		// targetId goes out as friendID and credit as a long, both unchanged; no range check is
		// made here.
		HttpParams httpParams = new HttpParams();
		httpParams.put("friendID",targetId);
		httpParams.put("credit",credit);
		Urls urls = Urls.getInstance();
		String url = urls.getCreditGiveUrl();
		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "donateIntegral:\n" + s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});
	}
	/**
	 * 获取积分兑换
	 * */
	@Override
	public Observable<IntegralExchangeList> getIntegralShop(final AppContext context) {
		// No parameters are posted; the caller's context is used to parse the reply into an
		// IntegralExchangeList.
		Urls urls = Urls.getInstance();
		String url = urls.getCreditShopUrl();
		return OkGoUtils.postRequest(url, null)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, IntegralExchangeList>() {
					@Override
					public IntegralExchangeList call(String s) {
						LogUtil.logDebug("dds_net", "getIntegralShop:\n" + s);
						return IntegralExchangeList.parse(context,s);
					}
				});
	}

	/**
	 * 注册新用户同步接口
	 * */
	@Override
	public UserBean registerSync(String name, String uid, String pass,
                                 String email, String queryId, String mobile, String captcha , String strCsr) {
		// Blocking counterpart of register: the calling thread waits in postRequestSync. Only
		// username, pwd, email, mark, nickname and strCsr are posted.
		HttpParams httpParams = new HttpParams();
		httpParams.put("username", uid);
		httpParams.put("pwd", pass);
		httpParams.put("email", email);
		httpParams.put("mark", queryId);
		httpParams.put("nickname", name);
		httpParams.put("strCsr", strCsr);
		Urls urls = Urls.getInstance();
		String url = urls.getRegisterUrl();
		// An AppException is printed and turned into a null return, so the caller sees null rather
		// than an exception for that failure.
		try {
			String content = OkGoUtils.postRequestSync(url, httpParams, false);

			LogUtil.logDebug("dds_net", content);
			return UserBean.fromJson(AppContext.getInstance(), content);
		} catch (AppException e) {
			e.printStackTrace();
		}
		return null;
	}


	// 修改个人头像
	@Override
	public Observable<Result> personAvatar(final AppContext context, long uid, String avatarPath) {

		// Same single-block upload as editGroupAvatar, but for the given user id and with fileID
		// sent as an empty string.
		HttpParams httpParams = new HttpParams();
		httpParams.put("userID", uid);
		httpParams.put("fileID", "");
		httpParams.put("isEnd", "1");
		httpParams.put("startHand", "0");
		String fileContent = null;
		try {
			fileContent = FilesUtil.encodeFileToBase64(avatarPath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Returns null rather than an Observable when the file could not be read or encoded.
		if (TextUtils.isEmpty(fileContent)) {
			Logger.e("target file is not exists!");
			return null;
		}
		httpParams.put("content", fileContent);
		httpParams.put("fileName", FilesUtil.getFileName(avatarPath));
		httpParams.put("fileSize", new File(avatarPath).length());
		httpParams.put("mimeType", FilesUtil.getMediaType(avatarPath).toString());

		Urls urls = Urls.getInstance();
		String url = urls.getPersonAvatarUploadUrl();
		// The reply is parsed with AppContext.getInstance() through the anonymous mapper below.
		return OkGoUtils.postRequest(url, httpParams,false)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "personAvatar:" + s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});

	}



	/**
	 * Sends the text of the feedback screen.
	 */
	public Observable<Result> feedback(String content) {
		// Posts the text under content to the feedback endpoint and parses the reply as a Result.
		HttpParams httpParams = new HttpParams();
		httpParams.put("content", content);
		String url = Urls.getInstance().getFeedbackIndexUrl();
		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(s -> {
					LogUtil.logDebug("dds_net", "feedback:\n" + s);
					return Result.fromJsonMap(AppContext.getInstance(), s);
				});
	}

	public Observable<Result> uploadEum(String uid) {
		// The uid is posted as eum, the same field name getECert uses for the user id.
		HttpParams httpParams = new HttpParams();
		httpParams.put("eum", uid);
		Urls urls = Urls.getInstance();
		String url = urls.getSendEumUrl();
		return OkGoUtils.postRequest(url, httpParams)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						LogUtil.logDebug("dds_net", "uploadEum:\n" + s);
						return Result.fromJsonMap(AppContext.getInstance(), s);
					}
				});
	}

	@Override
	public Observable<GuessList> getVerifyData(String uid) {
		// Posts the username and parses the reply into a GuessList; this mapper logs through
		// android.util.Log directly rather than LogUtil.
		HttpParams params = new HttpParams();
		params.put("username", uid);
		Urls urls = Urls.getInstance();
		String url = urls.getVerifyDataUrl();
		return OkGoUtils.postRequest(url, params)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(new Func1<String, GuessList>() {
					@Override
					public GuessList call(String s) {
						Log.d("dds_net", "getVerifyData:\n" + s);
						return GuessList.parse(AppContext.getInstance(),s);
					}
				});
	}

	/**
	 * 通过问题验证找回密码
	 * @param uid 用户名
	 * @param guessId 猜测的问题id
	 * @param guessName 猜测的结果id
	 * @param pass 新密码
	 * @return 返回
	 */
	@Override
	public Observable<Result> verifyData(String uid, String guessId, String guessName, String pass) {
		// type 2 selects this path on the forget-password URL; guessId goes out as selectUser and
		// guessName as noSelectUser, next to username and the new pwd.
		HttpParams params = new HttpParams();
		params.put("type", 2);
		params.put("username", uid);
		params.put("selectUser", guessId);
		params.put("noSelectUser", guessName);
		params.put("pwd", pass);
		Urls urls = Urls.getInstance();
		String url = urls.getForgetPwdUrl();
		return OkGoUtils.postRequest(url, params,false)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(s -> {
					LogUtil.logDebug("dds_net", "verifyData:\n" + s);
					return Result.fromJsonMap(AppContext.getInstance(),s);
				});
	}

	/**
	 * 激活
	 * @param uid 序列号数据
	 * @return 返回激活状态
	 */
	@Override
	public Observable<Result> serialKey(String uid) {
		// The activation data is posted under the key field and the reply is parsed as a Result
		// with the singleton context.
		HttpParams params = new HttpParams();
		params.put("key", uid);
		Urls urls = Urls.getInstance();
		String url = urls.getSerialKeyUrl();
		return OkGoUtils.postRequest(url, params)
				.transform(StringConvert.create(), RxAdapter.<String>create())
				.map(s -> {
					LogUtil.logDebug("dds_net", "serialKey:\n" + s);
					return Result.fromJsonMap(AppContext.getInstance(),s);
				});
	}
}
