/*
 * Decides, from a MessageBean's type, hidden flag, send and read status, voice length and file
 * path, whether a message may be forwarded, shared, recalled or revoked, opened locally or shown
 * to the user, and what needsDownload reports. Each method is a static check that reads the bean
 * and returns a boolean, with no shared state and no required call order. A recurring rule is that
 * a hidden message whose voice length is not -1 is refused by forwarding, sharing, needsDownload
 * and local opening. Hidden video and file messages pass only once their send status marks them
 * downloaded, or read for local files.
 */
package com.dortarex.mixin.app.message.utils;

import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.config.EnumType;

/**
 * 消息体的逻辑判断
 */
public class MsgFileUtil {

    //是否可以转发
    public static boolean isForwardable(final MessageBean bean){
        // result is never changed, so every "return result" below returns true.
        boolean result = true;
        // Checked before the type so that a hidden message with any voice length other than -1 is
        // refused whatever its type; for example hidden with voiceLength 5 returns false even for
        // TEXT.
        if (bean.isHidden()) {
            if (bean.getVoiceLength() != -1) {
                return false;
            }
        }
        // Picture, link, text, voice and notify messages pass with no status check.
        // getMessageType() must not be null, since equals is called on it.
        if (bean.getMessageType().equals(EnumType.MessageType.PICTURE.code)) {
            return result;
        }
        if (bean.getMessageType().equals(EnumType.MessageType.LINK.code)) {
            return result;
        }
        if (bean.getMessageType().equals(EnumType.MessageType.TEXT.code)) {
            return result;
        }
        if (bean.getMessageType().equals(EnumType.MessageType.VOICE.code)) {
            return result;
        }
        if (bean.getMessageType().equals(EnumType.MessageType.NOTIFY.code)) {
            return result;
        }
        // A hidden video that is not HAS_DOWNLOAD falls through the remaining type checks, matches
        // none of them and ends at the final false.
        if (bean.getMessageType().equals(EnumType.MessageType.VIDEO.code)) {
            if (bean.isHidden()) {
                if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code)) {
                    return result;
                }
            } else {
                return result;
            }
        }
        if (bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code)) {
            if (bean.isHidden()) {
                if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code)) {
                    return result;
                }
            } else {
                return result;
            }
        }
        // Hidden local files need HAS_DOWNLOAD or HAS_READ. Visible ones need a file path not
        // starting with http, so a path still beginning with http returns false, and getFilePath()
        // must be non-null here.
        if (bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
            if (bean.isHidden()) {
                if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code)) {
                    return result;
                }
                if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_READ.code)) {
                    return result;
                }
            } else {
                if (!bean.getFilePath().startsWith("http")) {
                    return result;
                }
            }
        }
        // Reached by any type not listed above and by the refused video and file cases.
        return false;
    }

    //是否可以分享
    public static boolean isShareable(final MessageBean bean){
        // Same rules as isForwardable except that NOTIFY is not listed, so a notify message falls
        // through to the final false.
        boolean result = true;
        if (bean.isHidden()) {
            if (bean.getVoiceLength() != -1) {
                return false;
            }
        }
        if (bean.getMessageType().equals(EnumType.MessageType.PICTURE.code)) {
            return result;
        }
        if (bean.getMessageType().equals(EnumType.MessageType.LINK.code)) {
            return result;
        }
        if (bean.getMessageType().equals(EnumType.MessageType.TEXT.code)) {
            return result;
        }
        if (bean.getMessageType().equals(EnumType.MessageType.VOICE.code)) {
            return result;
        }
        if (bean.getMessageType().equals(EnumType.MessageType.VIDEO.code)) {
            if (bean.isHidden()) {
                if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code)) {
                    return result;
                }
            } else {
                return result;
            }
        }
        if (bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code)) {
            if (bean.isHidden()) {
                if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code)) {
                    return result;
                }
            } else {
                return result;
            }
        }
        if (bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
            if (bean.isHidden()) {
                if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code)) {
                    return result;
                }
                if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_READ.code)) {
                    return result;
                }
            } else {
                if (!bean.getFilePath().startsWith("http")) {
                    return result;
                }
            }
        }
        return false;
    }
    
    //消息可以召回吗
    public static boolean canBeRecalled(final MessageBean bean) {
        // True only when the type is neither GROUP_FILE nor AFFICHE, the message is not hidden and
        // the send status is neither FAILURE nor PROCESSING; for example a visible text with any
        // other status returns true.
        if(bean.getMessageType().equals(EnumType.MessageType.GROUP_FILE.code)){
            return false;
        }
        if (!bean.getMessageType().equals(EnumType.MessageType.AFFICHE.code)) {
            if (!bean.isHidden()) {
                if (!bean.getSendStatus().equals(EnumType.SendStatus.FAILURE.code) && !bean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.code)) {
                    //文件不需要判断是否已下载
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies exactly the same checks as canBeRecalled, so both give the same answer for the same
     * bean.
     */
    public static boolean canBeRevoked(final MessageBean bean) {
        if(bean.getMessageType().equals(EnumType.MessageType.GROUP_FILE.code)){
            return false;
        }
        if (!bean.getMessageType().equals(EnumType.MessageType.AFFICHE.code)) {
            if (!bean.isHidden()) {
                if (!bean.getSendStatus().equals(EnumType.SendStatus.FAILURE.code) && !bean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.code)) {
                    //文件不需要判断是否已下载
                    return true;
                }
            }
        }
        return false;
    }
    //判断是否需要下载
    public static boolean needsDownload(final MessageBean bean){
        // VOIP_VIDEO, VOIP and LOCATION messages return false. For other types a hidden message
        // must have voice length -1 to go further.
        if (!bean.getMessageType().equals(EnumType.MessageType.VOIP_VIDEO.code) &&  !bean.getMessageType().equals(EnumType.MessageType.VOIP.code)
                && !bean.getMessageType().equals(EnumType.MessageType.LOCATION.code)) {
            //收起的阅后即焚
            if (!bean.isHidden() || (bean.isHidden() && bean.getVoiceLength() == -1)) {
                //收到的视频
                if (bean.getMessageType().equals(EnumType.MessageType.VIDEO.code)
                        || bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
                    // Hidden videos and local files count only at HAS_DOWNLOAD or HAS_READ; any
                    // other status skips to the final false. In both branches the answer is true
                    // only for a file path not starting with http.
                    if (bean.isHidden()) {
                        //本地文件，发状态
                        if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code)
                                || bean.getSendStatus().equals(EnumType.SendStatus.HAS_READ.code)) {
                            return !bean.getFilePath().startsWith("http");
                        }
                    } else {
                        return !bean.getFilePath().startsWith("http");
                    }
                } else {
                    // All remaining types return true except CLOUD_FILE, which falls to false; the
                    // file path is not read on this branch.
                    if (!bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //是否可以打开
    public static  boolean canOpenLocally(final MessageBean bean){
        if (!bean.getMessageType().equals(EnumType.MessageType.VOIP_VIDEO.code) &&  !bean.getMessageType().equals(EnumType.MessageType.VOIP.code)
                && !bean.getMessageType().equals(EnumType.MessageType.LOCATION.code)) {
            // Unlike needsDownload, the http check comes before the hidden and type checks, so any
            // type here, text included, returns false for a path starting with http, and each such
            // bean needs a non-null file path.
            if (bean.getFilePath().startsWith("http")) {
                return false;
            } else {
                if (!bean.isHidden() || (bean.isHidden() && bean.getVoiceLength() == -1)) {
                    if (bean.getMessageType().equals(EnumType.MessageType.VIDEO.code) || bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
                        if (bean.isHidden()) {
                            if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code)
                                    || bean.getSendStatus().equals(EnumType.SendStatus.HAS_READ.code)) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    } else {
                        // For types other than video and local file, only CLOUD_FILE is refused.
                        return !bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code);
                    }
                }
            }
        }
        return false;
    }

    //是否直接显示的消息
    public static boolean shouldNotifyUser(final MessageBean bean){
        //阅后即焚
        if (bean.getVoiceLength() != -1) {
            //收到的阅后即焚
            if(bean.getWidth()==0&&(bean.getReadStatus() == EnumType.ReadStatus.NOT_READ.code||bean.getReadStatus() == EnumType.ReadStatus.HAS_READ_FAILED.code)){
                // With the voice length set, width 0 plus a read status of NOT_READ or
                // HAS_READ_FAILED hides the message whatever its type.
                return false;
            }
        }else{
            //收到的视频图片没上传
            if(bean.getWidth()==0&&(bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)||bean.getMessageType().equals(EnumType.MessageType.VIDEO.code))){
                //还没有读过
                if(bean.getReadStatus() == EnumType.ReadStatus.NOT_READ.code||bean.getReadStatus() == EnumType.ReadStatus.HAS_READ_FAILED.code){
                    return false;
                }
            }
        }

        // Checked after the width and read-status filters but before the type list, so
        // ABOTRMESSAGE makes even a VIDEO or PROMPT message return true. By contrast, voiceLength
        // -1, width 0, VIDEO and NOT_READ already returned false above. getSendStatus() must be
        // non-null.
        if(bean.getSendStatus().equals(EnumType.SendStatus.ABOTRMESSAGE.code)){
            return true;
        }
        // PROMPT, CLOUD_FILE, VIDEO and LOCAL_FILE return false, while text, voice, picture, link,
        // notify and any unlisted type return true. The code sits on the left of equals, so a null
        // message type reaches the final true.
        if (EnumType.MessageType.PROMPT.code.equals(bean.getMessageType())) {
            return false;
        } else if (EnumType.MessageType.CLOUD_FILE.code.equals(bean.getMessageType())) {
            return false;
        } else if (EnumType.MessageType.VIDEO.code.equals(bean.getMessageType())) {
            return false;
        } else if (EnumType.MessageType.LOCAL_FILE.code.equals(bean.getMessageType())) {
            return false;
        } else if (EnumType.MessageType.TEXT.code.equals(bean.getMessageType())) {
            return true;
        } else if (EnumType.MessageType.VOICE.code.equals(bean.getMessageType())) {
            return true;
        } else if (EnumType.MessageType.PICTURE.code.equals(bean.getMessageType())) {
            return true;
        } else if (EnumType.MessageType.LINK.code.equals(bean.getMessageType())) {
            return true;
        } else if (EnumType.MessageType.NOTIFY.code.equals(bean.getMessageType())) {
            return true;
        }
        return true;
    }

}
