/*
 * Reads a message-sync response from a stream, one token at a time, and sorts it into typed lists.
 * fromStream walks the top-level object with android.util.JsonReader and records errCode and
 * errMessage. Only when the code read so far is "0" does it enter the data object, sending each
 * known key to a private parse method. Each parse method consumes exactly one JSON array from the
 * shared reader and appends to one list. Because every method uses the same reader, each must
 * leave it just after its array. Exceptions are logged, and the partly filled bean is still
 * returned.
 */
package com.dortarex.mixin.app.message.bean;

import android.content.Context;
import android.util.JsonReader;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.dbhelper.FriendGroupDB;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MessageBeanList extends BaseBean {

	/**
	 * Filled from the "other" array of the data object.
	 */
	private List<MessageBean> otherMessages = new ArrayList<MessageBean>();

	/**
	 * Filled from the "me" array; its entries carry only a uuid and a send status.
	 */
	private List<MessageBean> myMessages = new ArrayList<MessageBean>();

	private List<MessageBean> groupMessages = new ArrayList<MessageBean>();

	/**
	 * Filled from "systemNotice"; each entry holds a source id, content and send time.
	 */
	private List<SystemNoticeBean> systemNotices = new ArrayList<SystemNoticeBean>();

	private List<AbortMessageBean> abortMessages = new ArrayList<AbortMessageBean>();

	private List<ReplyBean> replies = new ArrayList<ReplyBean>();

	/**
	 * Filled from "hasFeedback"; the direction of each entry is set after it is read.
	 */
	private List<MessageBean> feedbackMessages = new ArrayList<MessageBean>();

	/**
	 * Written only through setUnreadCount; no parse step here sets it.
	 */
	private int unreadCount = 0;
	/**
	 * Set from the "serverTime" key inside data.
	 */
	private long serverTime;

	public static MessageBeanList fromStream(Context context, InputStream input) {
		MessageBeanList bean = new MessageBeanList();
		JsonReader reader = null;
		try {
			reader = new JsonReader(new InputStreamReader(input));
			reader.beginObject();

			// Defaults to "2" so data is parsed only if errCode appears before it. For
			// {"data":{...},"errCode":"0"} the data object is skipped, and the bean ends with code
			// "0" but empty lists.
			String errorCode = "2";
			while (reader.hasNext()) {
				String key = reader.nextName();
				if ("errCode".equals(key)) {
					errorCode = reader.nextString();
					bean.setErrorCode(errorCode);
				} else if ("errMessage".equals(key)) {
					String errorMsg = reader.nextString();
					bean.setErrorMsg(errorMsg);
					// checkResult gets whatever code has been read so far, which is still "2" if
					// errMessage comes before errCode.
					checkResult(context, errorCode, errorMsg);
				} else if ("data".equals(key)) {
					if (errorCode.equals("0")) {
						reader.beginObject();
						while (reader.hasNext()) {
							key = reader.nextName();
							if ("other".equals(key)) {
								parseOtherMessages(reader, bean);
							} else if ("me".equals(key)) {
								parseMyMessages(reader, bean);
							} else if ("serverTime".equals(key)) {
								bean.setServerTime(reader.nextLong());
							} else if ("systemNotice".equals(key)) {
								parseSystemNotices(reader, bean);
							} else if ("hasFeedback".equals(key)) {
								parseFeedbackMessages(reader, bean);
							} else if ("groupMessage".equals(key)) {
								parseGroupMessages(reader, bean);
							} else if ("abortMessage".equals(key)) {
								parseAbortMessages(reader, bean);
							} else if ("groupCount".equals(key)) {
								// Read past without storing, so the reader stays aligned for the
								// next key.
								reader.skipValue();
							} else if ("newFriendCount".equals(key)) {
								reader.skipValue();
							} else if ("reply".equals(key)) {
								parseReplies(reader, bean);
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} else {
						reader.skipValue();
					}
				} else {
					reader.skipValue();
				}

			}
			reader.endObject();
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			// Closing in finally releases the reader on both the normal and the failing path;
			// closing it also closes the wrapped InputStreamReader.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				Logger.e(e.toString());
			}
		}
		return bean;
	}

	/**
	 * Reads one array of message objects into otherMessages. A null reader does nothing and leaves
	 * the array unread.
	 */
	private static void parseOtherMessages(JsonReader reader,
			MessageBeanList bean) {
		if (reader != null) {
			try {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					MessageBean other = new MessageBean();

					while (reader.hasNext()) {
						String key = null;
						// The try wraps each key. If reading a value throws while that value is
						// still pending, skipValue consumes it, and the loop moves on to the next
						// key of the same object.
						try {
							key = reader.nextName();

							if (key.equals("msgID")) {
								other.setUuid(reader.nextString());
							} else if (key.equals("fromID")) {
								other.setFromId(reader.nextLong());
							} else if (key.equals("toID")) {
								other.setToId(reader.nextLong());
							} else if (key.equals("msgType")) {
								other.setMessageType(reader.nextString());
							} else if (key.equals("content")) {
								other.setFilePath(reader.nextString());
							} else if (key.equals("timeLength")) {
								other.setSendTime(reader.nextLong());
							} else if (key.equals("imageWidth")) {
								other.setCreateTime(reader.nextLong());
							} else if (key.equals("imageHeight")) {
								other.setHeight(reader.nextLong());
							} else if (key.equals("liveTime")) {
								other.setVoiceLength(reader.nextLong());
							} else if (key.equals("fromUsername")) {
								other.setChecksum(reader.nextString());
							} else if (key.equals("fromNickname")) {
								other.setThumbnailUrl(reader.nextString());
							} else if (key.equals("fromAvatar")) {
								// The avatar is stored as both sender avatar and group name. If
								// "toAvatar" comes later in the same object it overwrites the
								// group name, so the last of the two keys wins.
								String att = reader.nextString();
								other.setSenderAvatar(att);
								other.setGroupName(att);
							} else if (key.equals("toNickname")) {
								other.setNickName(reader.nextString());
							} else if (key.equals("toNicheng")) {
								other.setContentKey(reader.nextString());
							} else if (key.equals("toAvatar")) {
								other.setGroupName(reader.nextString());
							} else if (key.equals("key")) {
								other.setEncryptedContent(reader.nextString());
							} else if (key.equals("sendTime")) {
								other.setSeqNo(reader.nextLong());
							} else if (key.equals("fileName")) {
								// fileName
								other.setFileName(reader.nextString());
							} else if (key.equals("fileSize")) {// fileSize
								other.setFileSize(reader.nextLong());
							} else if (key.equals("fileType")) {// fileType
								other.setFileType(reader.nextInt());
							} else if (key.equals("id")) {
								other.setVersion(reader.nextLong());
							} else if (key.equals("htmlPath")) {
								other.setRemark(reader.nextString());
							} else {
								reader.skipValue();
							}
						} catch (Exception e) {
							reader.skipValue();
						}
					}
					// The message is added only after its object closes. An IOException ends the
					// whole array read, but messages already added stay in the list.
					reader.endObject();
					bean.getOtherMessages().add(other);
				}
				reader.endArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the feedback array into feedbackMessages. Its key set differs from parseOtherMessages:
	 * "fromNicheng" replaces "fromUsername", the avatar fills only the sender avatar, and there is
	 * no "htmlPath".
	 */
	private static void parseFeedbackMessages(JsonReader reader,
			MessageBeanList bean) {
		if (reader != null) {
			try {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					MessageBean other = new MessageBean();
					// 未返回 fromID 时默认为 -2
					other.setFromId(-2L);
					// Without a "liveTime" key the voice length stays -1.
					other.setVoiceLength(-1L);
					while (reader.hasNext()) {
						String key = null;
						try {
							key = reader.nextName();

							if (key.equals("msgID")) {
								other.setUuid(reader.nextString());
							} else if (key.equals("fromID")) {
								other.setFromId(reader.nextLong());
							} else if (key.equals("toID")) {
								other.setToId(reader.nextLong());
							} else if (key.equals("msgType")) {
								other.setMessageType(reader.nextString());
							} else if (key.equals("content")) {
								other.setFilePath(reader.nextString());
							} else if (key.equals("timeLength")) {
								other.setSendTime(reader.nextLong());
							} else if (key.equals("imageWidth")) {
								other.setCreateTime(reader.nextLong());
							} else if (key.equals("imageHeight")) {
								other.setHeight(reader.nextLong());
							} else if (key.equals("liveTime")) {
								other.setVoiceLength(reader.nextLong());
							} else if (key.equals("fromNickname")) {
								other.setChecksum(reader.nextString());
							} else if (key.equals("fromNicheng")) {
								other.setThumbnailUrl(reader.nextString());
							} else if (key.equals("fromAvatar")) {
								String att = reader.nextString();
								other.setSenderAvatar(att);
							} else if (key.equals("toNickname")) {
								other.setNickName(reader.nextString());
							} else if (key.equals("toNicheng")) {
								other.setContentKey(reader.nextString());
							} else if (key.equals("toAvatar")) {
								other.setGroupName(reader.nextString());
							} else if (key.equals("key")) {
								other.setEncryptedContent(reader.nextString());
							} else if (key.equals("sendTime")) {
								other.setSeqNo(reader.nextLong());
							} else if (key.equals("fileName")) {
								// fileName
								other.setFileName(reader.nextString());
							} else if (key.equals("fileSize")) {// fileSize
								other.setFileSize(reader.nextLong());
							} else if (key.equals("fileType")) {// fileType
								other.setFileType(reader.nextInt());
							} else if (key.equals("id")) {
								other.setVersion(reader.nextLong());
							}

							else {
								reader.skipValue();
							}
						} catch (Exception e) {
							reader.skipValue();
						}
					}
					reader.endObject();
					// 反馈内容
					if (-2L == other.getFromId()) {
						other.setToId(AppContext.getInstance().getUserId());
					} else {
						other.setToId(-2L);
					}

					bean.getFeedbackMessages().add(other);
				}
				reader.endArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps only msgID and status from each entry of the "me" array; all other keys are skipped.
	 */
	private static void parseMyMessages(JsonReader reader, MessageBeanList bean) {
		if (reader != null) {
			try {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					MessageBean other = new MessageBean();
					while (reader.hasNext()) {
						String key = null;
						try {
							key = reader.nextName();
							if (key.equals("msgID")) {
								other.setUuid(reader.nextString());
							} else if (key.equals("status")) {
								// The numeric status is stored as its decimal text, so 3 becomes
								// "3".
								other.setSendStatus(reader.nextLong() + "");
							} else {
								reader.skipValue();
							}
						} catch (Exception e) {
							reader.skipValue();
						}
					}
					// Added before endObject, so an entry is already in the list even if closing
					// its object fails.
					bean.getMyMessages().add(other);
					reader.endObject();
				}

				reader.endArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the group message array into groupMessages and looks up each message's local group
	 * name through FriendGroupDB.
	 */
	private static void parseGroupMessages(JsonReader reader,
			MessageBeanList bean) {
		// Fetched once and reused for the user id and the database helper in every lookup.
		AppContext ctx = AppContext.getInstance();
		if (reader != null) {
			try {
				reader.beginArray();

				// Declared outside the per-object loop, so it keeps its value across messages. A
				// message with no "groupID" is looked up under the previous message's group.
				// Before any "groupID" key, -1 means no lookup at all.
				long groupId = -1;
				while (reader.hasNext()) {
					reader.beginObject();
					MessageBean other = new MessageBean();
					while (reader.hasNext()) {
						String key = null;
						try {
							key = reader.nextName();
							if (key.equals("groupID")) {
								groupId = reader.nextLong();
								// The group id is kept both as sync time and as the receiver id
								// (toId).
								other.setSyncTime(groupId);
								other.setToId(groupId);
							} else if (key.equals("groupAvatar")) {
								other.setReceiverId(reader.nextString());
							} else if (key.equals("msgID")) {
								other.setUuid(reader.nextString());
							} else if (key.equals("fromID")) {
								other.setFromId(reader.nextLong());
							} else if (key.equals("fromUsername")) {
								other.setNickName(reader.nextString());
							} else if (key.equals("fromNickname")) {
								other.setContentKey(reader.nextString());
							} else if (key.equals("fromAvatar")) {
								other.setGroupName(reader.nextString());
							} else if (key.equals("groupMark")) {
								// 群备注
								other.setFromUserId(reader.nextString());
							} else if (key.equals("msgType")) {
								other.setMessageType(reader.nextString());
							} else if (key.equals("key")) {
								other.setEncryptedContent(reader.nextString());
							} else if (key.equals("content")) {
								other.setFilePath(reader.nextString());
							} else if (key.equals("timeLength")) {
								other.setSendTime(reader.nextLong());
							} else if (key.equals("imageWidth")) {
								other.setCreateTime(reader.nextInt());
							} else if (key.equals("imageHeight")) {
								other.setImageHeight(reader.nextInt());
							} else if (key.equals("liveTime")) {
								other.setVoiceLength(reader.nextLong());
							} else if (key.equals("sendTime")) {
								other.setSeqNo(reader.nextLong());
							} else if (key.equals("fileName")) {
								// 群文件 名称
								other.setFileName(reader.nextString());
							} else if (key.equals("fileSize")) {
								other.setFileSize(reader.nextLong());
							} else if (key.equals("fileType")) {
								// Here fileType is read as text and parsed to int, whereas the
								// other parsers read it with nextInt.
								other.setFileType(Integer.parseInt(reader
										.nextString()));
							} else if (key.equals("id")) {
								// 群文件 FileId
								other.setVersion(reader.nextLong());
							} else if (key.equals("atUser")) {
								// @对象
								other.setDisplayName(reader.nextString());
							} else if (key.equals("htmlPath")) {
								other.setRemark(reader.nextString());
							} else {

								reader.skipValue();
							}

							// Runs inside the key loop, so once a group id is known it repeats
							// after every later key. Each pass creates a FriendGroupDB and queries
							// the name, and localPath ends with the last query's result.
							if (groupId != -1) {
								FriendGroupDB db = new FriendGroupDB(ctx);
								String groupName = db.getGroupName(
										ctx.getUserId(), groupId);
								other.setLocalPath(groupName);
							}
						} catch (Exception e) {
							reader.skipValue();
						}
					}
					// Added before endObject, like parseMyMessages.
					bean.getGroupMessages().add(other);
					reader.endObject();
				}
				reader.endArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads system notices, keeping "id" as source id, "content" and "createTime" as send time.
	 */
	private static void parseSystemNotices(JsonReader reader,
			MessageBeanList bean) {
		if (reader != null) {
			try {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					SystemNoticeBean other = new SystemNoticeBean();
					while (reader.hasNext()) {
						String key = null;
						try {
							key = reader.nextName();

							if (key.equals("id")) {
								other.setSourceId(reader.nextLong());
							} else if (key.equals("content")) {
								other.setContent(reader.nextString());
							} else if (key.equals("createTime")) {
								other.setSendTime(reader.nextLong());
							} else {
								reader.skipValue();
							}
						} catch (Exception e) {
							reader.skipValue();
						}
					}
					bean.getSystemNotices().add(other);
					reader.endObject();
				}
				reader.endArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the "reply" array into replies through the setters shown. "createTime" is read with
	 * nextInt, so a number outside int range fails and is skipped by the per-key catch.
	 */
	private static void parseReplies(JsonReader reader, MessageBeanList bean) {
		if (reader != null) {
			try {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					ReplyBean other = new ReplyBean();
					while (reader.hasNext()) {
						String key = null;
						try {
							key = reader.nextName();

							if (key.equals("id")) {
								other.setContent(reader.nextString());
							} else if (key.equals("content")) {
								other.setAuthor(reader.nextString());
							} else if (key.equals("createTime")) {
								other.setType(reader.nextInt());
							} else {
								reader.skipValue();
							}
						} catch (Exception e) {
							reader.skipValue();
						}
					}
					bean.getReplies().add(other);
					reader.endObject();
				}
				reader.endArray();
			} catch (IOException e) {
				// Unlike the other parsers, this one logs the IOException through Logger.
				Logger.e(e.toString());
			}
		}
	}

	/**
	 * Reads the "abortMessage" array, keeping "msgID" through setReason and "type" through
	 * setCode.
	 */
	private static void parseAbortMessages(JsonReader reader,
			MessageBeanList bean) {
		if (reader != null) {
			try {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					AbortMessageBean other = new AbortMessageBean();
					while (reader.hasNext()) {
						String key = null;
						try {
							key = reader.nextName();

							if (key.equals("msgID")) {
								other.setReason(reader.nextString());
							} else if (key.equals("type")) {
								other.setCode(reader.nextInt());
							} else {
								reader.skipValue();
							}
						} catch (Exception e) {
							reader.skipValue();
						}
					}
					bean.getAbortMessages().add(other);
					reader.endObject();
				}
				reader.endArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each list getter returns the live list that the parse methods append to, not a copy.
	 */
	public List<ReplyBean> getReplies() {
		return replies;
	}

	public List<AbortMessageBean> getAbortMessages() {
		return abortMessages;
	}

	public List<SystemNoticeBean> getSystemNotices() {
		return systemNotices;
	}

	public List<MessageBean> getGroupMessages() {
		return groupMessages;
	}

	public List<MessageBean> getMyMessages() {
		return myMessages;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public List<MessageBean> getOtherMessages() {
		return otherMessages;
	}

	public List<MessageBean> getFeedbackMessages() {
		return feedbackMessages;
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}
}
