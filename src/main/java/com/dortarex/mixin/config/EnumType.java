/*
 * Groups the app's status and type codes as nested enums, each pairing a constant with the int or
 * String value it is stored or sent as. No enum here offers a lookup from a value back to its
 * constant, so reading a stored value means scanning values() and comparing the code field. Codes
 * often differ from ordinal(), and some String codes skip numbers, so persist and compare the code
 * field rather than ordinal() or name().
 */
package com.dortarex.mixin.config;

public class EnumType {

    /**
     * NO is 0 and YES is 1, the same layout as SchedulePush and FriendCirclePush.
     */
    public enum ScheduleComplete {
        NO(0),
        YES(1);
        public final int code;

        ScheduleComplete(int code) {
            this.code = code;
        }
    }

    public enum SchedulePush {
        NO(0),
        YES(1);
        public final int code;

        SchedulePush(int code) {
            this.code = code;
        }
    }

    public enum ScheduleLevel {
        /**
         * Codes start at 1, so no constant here has the value 0; code equals ordinal() + 1.
         */
        ORDINARY(1),
        URGENT(2),
        CANCEL(3);
        public final int code;

        ScheduleLevel(int code) {
            this.code = code;
        }
    }

    public enum DisPlayContentType {
        DEFAULT(0),
        LATELY(1),
        SMALL(2),
        BIG(3);
        public final int code;

        DisPlayContentType(int code) {
            this.code = code;
        }
    }

    public enum InviteChangeType {
        /**
         * DEFAULT is declared first but carries 2, after DESC 0 and ASC 1, so ordinal() and code
         * disagree for every constant here.
         */
        DEFAULT(2),
        DESC(0),
        ASC(1);
        public final int code;

        InviteChangeType(int code) {
            this.code = code;
        }
    }

    public enum InviteDetailType {
        /**
         * ALL is declared first with 1 and EXCHANGE second with 0, so ordinal() and code are
         * swapped.
         */
        ALL(1),
        EXCHANGE(0);
        public final int code;

        InviteDetailType(int code) {
            this.code = code;
        }
    }

    public enum InviteCode {
        UNUSE(0),
        USED(1);
        public final int code;

        InviteCode(int code) {
            this.code = code;
        }
    }

    public enum EMAILBINDRSTATUS {
        UNBIND(0),
        BIND(1);
        public final int code;

        EMAILBINDRSTATUS(int code) {
            this.code = code;
        }
    }

    public enum CaptchaType {
        BIND_EMAIL(1),
        FIND_PASSWORD(2);
        public final int code;

        CaptchaType(int code) {
            this.code = code;
        }
    }

    public enum FriendCirclePush {
        NO(0),
        YES(1);
        public final int code;

        FriendCirclePush(int code) {
            this.code = code;
        }
    }

    public enum FriendCircleVisible {
        INVISIBLE(1),
        VISIBLE(2);
        public final int code;

        FriendCircleVisible(int code) {
            this.code = code;
        }
    }

    public static enum NewFriendStatus {
        /**
         * Codes are Strings, so compare them with equals, not ==; the explicit static modifier
         * changes nothing since nested enums are always static.
         */
        INVITE("0"),
        CONFIM("1"),
        JIECHU("2"),
        REFUSE("3");
        public final String code;

        NewFriendStatus(String code) {
            this.code = code;
        }
    }


    public enum EditContactType {
        AGREE(1),
        REFUSE(2);
        public final int code;

        EditContactType(int code) {
            this.code = code;
        }
    }

    public enum FriendStatus {
        APPLY("0"),
        AGREE("1"),
        DELETE("2");
        public final String code;

        FriendStatus(String code) {
            this.code = code;
        }
    }

    public enum MeetingType {
        AUDIO(0),
        VIDEO(1),
        AUDIO_VIDEO(1);


        public final int code;

        MeetingType(int code) {
            this.code = code;
        }
    }

    /**
     * 服务端未读-0 1-已读
     */
    public enum ServerStatus {
        /**
         * HAS_READ here is the int 1, while SendStatus.HAS_READ is the String "3"; same-named
         * constants in different enums carry different codes, so always qualify them with their
         * enum.
         */
        UNREAD(0),
        HAS_READ(1);
        public final int code;

        ServerStatus(int code) {
            this.code = code;
        }
    }

    /**
     * 安全通知是否是个人或者群
     * 0是个人
     * 1是群
     */
    public enum AbortIsGroup {
        /**
         * name() returns the lowercase "person" and "group", unlike most constants in this class.
         */
        person(0),
        group(1);
        public final int code;

        AbortIsGroup(int code) {
            this.code = code;
        }
    }

    /**
     * 阅后即焚的状态码
     */
    public enum ABOTRMESSAGE {
        /**
         * These int codes differ from the String codes for the same names in SendStatus, where
         * ABOTRMESSAGE is "13" and ABOTRMESSAGELIVING is "14".
         */
        DEFAULT(0),//未阅读
        ABORTMESSAGE(1),//阅后即焚
        ABOTRMESSAGELIVING(2);//焚烧中
        public final int code;

        ABOTRMESSAGE(int code) {
            this.code = code;
        }
    }

    /**
     * 会话类型
     */
    public enum CHATTYPE {
        /**
         * Codes run 0 to 4 in declaration order, so code equals ordinal() here.
         */
        DEFAULT(0), PERSON(1), GROUP(2), NOTICE(3), GROUP_IN_OUT(4);
        public final int code;

        CHATTYPE(int code) {
            this.code = code;
        }
    }

    /**
     * 群聊/单聊加长按内容
     */
    public enum LongMoreType {
        /**
         * Codes start at 1 and follow declaration order; ABORTMESSAGE here is 4, not the 1 of
         * ABOTRMESSAGE.ABORTMESSAGE.
         */
        COPY(1),//复制
        FORWARD(2),//转发
        DELETE(3),//删除
        ABORTMESSAGE(4),//阅后即焚
        ABOTRMESSAGELIVING(5);//阅后即焚
        public final int code;

        LongMoreType(int code) {
            this.code = code;
        }
    }

    /**
     * 是否已经自动解密
     */
    public enum AutoDecrypted {
        /**
         * Neither constant is 0, so an int left at its default of 0 matches no constant; the same
         * holds for IsActive.
         */
        AUTO(1),//已经解密
        NOT_AUTO(2);//没解密
        public final int code;

        AutoDecrypted(int code) {
            this.code = code;
        }
    }

    /**
     * 是否激活
     */
    public enum IsActive {
        ACTIVE(1),//激活
        NOT_ACTIVE(2);//不激活
        public final int code;

        IsActive(int code) {
            this.code = code;
        }
    }

    /**
     * 进入消息界面，从发消息界面进(0)和从通知界面进(1)
     */
    public enum EntryMessageType {
        DEFAULT(0),
        FROM_NOTIFICATION(1);
        public final int code;

        EntryMessageType(int code) {
            this.code = code;
        }
    }

    /**
     * 保存消息类型-接收或收到的消息
     */
    public enum SaveType {
        SEND_MESSAGE(0),
        RECEIVE_MESSAGE(1);
        public final int code;

        SaveType(int code) {
            this.code = code;
        }
    }

    public enum EncryptionType {
        NO_ENCRYPTION(0),
        ENCRYPTION(1);
        public final int code;

        EncryptionType(int code) {
            this.code = code;
        }
    }

    public enum DecryptStatus {
        NOT_YET(0),
        DESCRYPT_ING(1),
        DESCRYPT_OVER(2),
        DESCRYPT_FAILED(3);
        public final int code;

        DecryptStatus(int code) {
            this.code = code;
        }
    }

    /**
     * 删除消息方式
     */
    public enum DeleteType {
        ALL(1),//删除所有
        EACH_OTHER(2),//双方删除
        ONE(3),//删除一条
        LIST(4),
        EACH_GROUP(5);
        public final int code;

        DeleteType(int code) {
            this.code = code;
        }
    }

    /**
     * 消息类型：0 文本 1 语音 2 图片  3 视频 4链接 5本地文件,6云盘文件 7群文件
     */
    public enum MessageType {
        /**
         * Codes are decimal Strings with no entry for "13": VOIP_VIDEO is "12" and LOCATION jumps
         * to "14". Parsing to int, e.g. Integer.parseInt(VOIP.code), gives 10.
         */
        TEXT("0"),
        VOICE("1"),
        PICTURE("2"),
        VIDEO("3"),
        LINK("4"),
        LOCAL_FILE("5"),
        CLOUD_FILE("6"),
        GROUP_FILE("7"),
        NOTIFY("8"),
        PROMPT("9"),
        VOIP("10"),
        AFFICHE("11"), // 公告类型
        VOIP_VIDEO("12"),
        LOCATION("14");//位置消息
        public final String code;

        MessageType(String code) {
            this.code = code;
        }
    }

    public enum ReadStatus {
        /**
         * These are ints, while SendStatus.HAS_READ and SendStatus.UNREAD are the Strings "3" and
         * "9", so values of the two enums cannot be compared directly.
         */
        NOT_READ(0),
        HAS_READ_SUCCESS(1),//已读
        HAS_READ_FAILED(2);//发送阅读状态失败
        public final int code;

        ReadStatus(int code) {
            this.code = code;
        }
    }

    /**
     * 消息发送状态
     */
    public enum SendStatus {
        /**
         * Codes run "0" to "15", then resume at "22" and continue to VOICECHAT_CALL_ERR at "31";
         * no constant carries "16" to "21".
         */
        DEFAULT("0"),
        SUCCESS("1"), // 发送成功
        HAS_BEEN_SERVED("2"),// 对方已经接收
        HAS_READ("3"),//被阅读
        FAILURE("4"), //失败
        PROCESSING("5"),// 正在处理
        RELATIONSHIP_ERROR("6"),
        DESTROY("7"),//语音消息销毁状态标志
        UNDOWNLOAD("8"),//文件未下载到本地
        UNREAD("9"),//未读消息
        HAS_DOWNLOAD("10"),//已经下载
        CLOUD_FILE_ALREAD_ACCEPT("11"),//文件已经被对方同意
        CLOUD_FILE_REFUSED_ACCEPT("12"),//文件被对方拒绝
        ABOTRMESSAGE("13"),//阅后即焚正常状态
        ABOTRMESSAGELIVING("14"),//阅后即焚焚烧中
        CLOUD_FILE_RECEIVER_FAILED("15"),//接受文件失败

        //单聊
        FILE_REFUSED_ACCEPT("22"),//文件被拒绝接收
        VOICECHATSUCCESS("23"),//语音电话成功

        //语音通话
        VOICECHAT_CALL_USER_DECLINED("24"),//(主动方)呼叫方拒接
        VOICECHAT_CALL_FRIEND_DECLINED("25"),//(被动方)呼叫方拒接
        VOICECHAT_INVI_USER_DECLINED("26"),//(主动方)被邀请方拒接
        VOICECHAT_INVI_FRIEND_DECLINED("27"),//(被动方)被邀请方拒接
        VOICECHAT_INVI_TIMEOUT("28"),//(主动方)接收邀请超时
        VOICECHAT_CALL_TIMEOUT("29"),//(被动方)接收邀请超时
        VOICECHAT_INVI_FRIEND_DECLINED_BUSY("30"),//(被动方)被邀请方拒接-忙线
        VOICECHAT_CALL_ERR("31");
        public final String code;

        SendStatus(String code) {
            this.code = code;
        }
    }

    public enum PictureSize {
        /**
         * One of three enums here whose value field is not named code, alongside
         * SafeFromWhere.source and FILEVALIDDY.days.
         */
        DEFAULT(200),
        SIZE84(84),
        SIZE42(42);
        public final int size;

        PictureSize(int size) {
            this.size = size;
        }
    }

    public enum FileType {
        AVATAR(0),
        MESSAGE(1);
        public final int code;

        FileType(int code) {
            this.code = code;
        }
    }

    public enum IsExit {
        //定义是否退出
        EXIT(1),
        LOGIN(2);
        public final int code;

        IsExit(int code) {
            this.code = code;
        }
    }

    public enum ShowState {
        //定义显示状态
        SHOW(0),
        HIDE(1);
        public final int code;

        ShowState(int code) {
            this.code = code;
        }
    }

    public enum CheckedState {
        /**
         * YES is 0 and NO is 1, the reverse of ScheduleComplete and the other NO/YES enums, so
         * never pass one enum's code where the other is expected.
         */
        YES(0),
        NO(1);
        public final int code;

        CheckedState(int code) {
            this.code = code;
        }
    }

    public enum SwitchStatus {
        OPEN(1),
        CLOSE(2);
        public final int code;

        SwitchStatus(int code) {
            this.code = code;
        }
    }

    public enum ScreenStatus {
        /**
         * ON carries 2 and OFF 1, so a screen status of 0 matches neither constant.
         */
        ON(2),
        OFF(1);
        public final int code;

        ScreenStatus(int code) {
            this.code = code;
        }
    }

    public enum MenuType {
        NORMAL(0),
        SAFEBOX(1),
        CLOUD(2);
        public final int code;

        MenuType(int code) {
            this.code = code;
        }
    }

    public enum GestureType {
        GESTURE_SUPER(1),
        GESTURE_VISITOR(2);
        public final int code;

        GestureType(int code) {
            this.code = code;
        }
    }

    public enum LoginType {
        LOGIN(1),
        LOCK_SCREEN(2);
        public final int code;

        LoginType(int code) {
            this.code = code;
        }
    }

    public enum PasswordType {
        BASE_PASSWORD(1),
        DISGUISE_PASSWORD(2);
        public final int code;


        PasswordType(int code) {
            this.code = code;
        }
    }

    public enum LockType {
        /**
         * Codes 1 to 5 equal ordinal() + 1, running from NOW to NEVER.
         */
        NOW(1),
        ONE_MINUTE(2),
        FIVE_MINUTE(3),
        HALF_HOUR(4),
        NEVER(5);
        public final int code;

        LockType(int code) {
            this.code = code;
        }
    }

    public enum CloudAcceptType {
        ACCEPT(1),
        REFUSE(2);
        public final int code;

        CloudAcceptType(int code) {
            this.code = code;
        }
    }

    public enum FileControlStatus {
        /**
         * Codes 0 to 8 equal ordinal(); FileDownloadStatus reuses NOT 0, PAUSE 1 and OVER 2 but
         * gives 3 to ERROR, where this enum has WAIT.
         */
        NOT(0),
        PAUSE(1),
        OVER(2),
        WAIT(3),
        RUNNING(4),
        CANCEL(5),
        FAILED(6),
        DEALING(7),
        DEALOVER(8);
        public final int code;

        FileControlStatus(int code) {
            this.code = code;
        }
    }

    public enum FileDownloadStatus {
        NOT(0),
        PAUSE(1),
        OVER(2),
        ERROR(3);
        public final int code;

        FileDownloadStatus(int code) {
            this.code = code;
        }
    }

    public enum CloudFolderFile {
        /**
         * Declared in reverse of their codes: File is 2, Folder 1 and FolderAndFile 0, so
         * ordinal() is 2 minus code.
         */
        File(2),
        Folder(1),
        FolderAndFile(0);
        public final int code;

        CloudFolderFile(int code) {
            this.code = code;
        }
    }


    /**
     * 云盘文件筛选后缀
     */
    public enum CloudFileType {
        /**
         * Codes run 1 to 27 with no gaps, so code equals ordinal() + 1 and OTHER, at 27, is the
         * highest.
         */
        DOC(1),
        DOCX(2),
        XLS(3),
        XLSX(4),
        PDF(5),
        PPT(6),
        PPTX(7),
        RTF(8),
        XML(9),
        HTML(10),
        JPEG(11),
        JPG(12),
        GIF(13),
        PNG(14),
        BMP(15),
        MP3(16),
        MP4(17),
        AAC(18),
        AMR(19),
        MPEG(20),
        M4A(21),
        RMVB(22),
        AVI(23),
        WMV(24),
        M3GP(25),
        TXT(26),
        OTHER(27);

        public final int code;

        CloudFileType(int code) {
            this.code = code;
        }


    }

    public enum SafeFromWhere {
        /**
         * The value field is source and holds a String digit "0" to "4"; CloudFiles here is "3",
         * while SafeFileFromType.CloudFiles is the int 4.
         */
        Myself("0"),
        SafeGallery("1"),
        SafeBox("2"),
        CloudFiles("3"),
        Group("4");

        public final String source;

        SafeFromWhere(String source) {
            this.source = source;
        }
    }

    public enum SafeFileFromType {
        SecEMS(1),
        Gallery(2),
        SafeGallery(3),
        CloudFiles(4),
        FriendCircle(5);
        public final int code;

        SafeFileFromType(int code) {
            this.code = code;
        }
    }

    public enum FolderLockType {
        LOCKED(1),//已加锁
        UN_LOCKED(2);//未加锁
        public final int code;

        FolderLockType(int code) {
            this.code = code;
        }
    }

    public enum SafeFileType {
        /**
         * Codes 0 to 12 are consecutive, then jump to 29, 30 and 31; a value from 13 to 28 matches
         * no constant.
         */
        TEXT(0),
        VOICE(1),
        PICTURE(2),
        VIDEO(3),
        LINK(4),
        PDF(5),
        PPT(6),
        DOC(7),
        TXT(8),
        EXCL(9),
        RTF(10),
        GIF(11),
        ZIP(12),
        LINKVIDEO(29),//视频链接
        OTHER(30),//其他
        MULTITY(31);//多类型文件

        public final int code;

        SafeFileType(int code) {
            this.code = code;
        }
    }

    public enum EncryptType {
        ALL(1),
        PART(2);
        public final int code;

        EncryptType(int code) {
            this.code = code;
        }
    }

    public enum FolderType {
        PICTURE(1),
        VOICE(2),
        VIDEO(3),
        TEXT(4),
        CLOUD(5),
        FRIEND(6),
        NONE(7);
        public final int code;

        FolderType(int code) {
            this.code = code;
        }
    }

    /**
     * 群加入方式
     */
    public enum GroupInvite {
        /**
         * ON is 0 and OFF is 1, unlike SwitchStatus, where OPEN is 1 and CLOSE is 2.
         */
        ON(0),
        OFF(1);
        public final int code;

        GroupInvite(int code) {
            this.code = code;
        }
    }

    public enum FILEVALIDDY {
        /**
         * Days are Strings, and FOREVER uses "-1" in place of a count; parsing gives 7, 30 or -1,
         * so code that parses days must check for -1 before using it as a day count.
         */
        SEVENDAY("7"),
        THIRTYDAY("30"),
        FOREVER("-1");
        public final String days;

        FILEVALIDDY(String days) {
            this.days = days;
        }
    }

    public enum GroupDeleteType {
        UNDELETE(0),
        DELETE(1);
        public final int code;

        GroupDeleteType(int code) {
            this.code = code;
        }
    }

    public enum InGroupType {
        FORWARD(1),
        CONTACT(2);
        public final int code;

        InGroupType(int code) {
            this.code = code;
        }
    }


    public enum GroupNotifyQuit {
        KICK(1),
        DISSOLVE(2);
        public final int code;

        GroupNotifyQuit(int code) {
            this.code = code;
        }

    }

    public enum GroupSettingType {
        MYNICK(1),
        ISPUSH(2),
        IDENTITY(3),
        GROUPAVATAR(4),
        GROUPSCANNER(5),
        GROUP_NAME(6);
        public final int code;

        GroupSettingType(int code) {
            this.code = code;
        }


    }

    public enum GroupAnswerType {
        APPLY(1),
        REJECT(2);
        public final int code;

        GroupAnswerType(int code) {
            this.code = code;
        }
    }

    public enum GroupApplyType {
        DEFAULT(0),
        WAIT_RESULT(1),
        REJECTED(2),
        APPLIED(3);
        public final int code;

        GroupApplyType(int code) {
            this.code = code;
        }
    }

    public enum GroupNotifyType {
        DEFAULT(0),
        APPLY(1),
        NOTICE(2);
        public final int code;

        GroupNotifyType(int code) {
            this.code = code;
        }
    }

    /**
     * 邀请方式-invite_type
     */
    public enum GroupInviteType {
        /**
         * WITHOUT_APPLY is declared first but carries 1, and WITH_APPLY carries 0, so ordinal()
         * and code are swapped.
         */
        WITHOUT_APPLY(1),
        WITH_APPLY(0);
        public final int code;

        GroupInviteType(int code) {
            this.code = code;
        }
    }
}
