/*
 * Registers the start, update, file and account routes on the MixinServer in the constructor, and
 * answers each with a handler that reads its parameters from a Call, checks them against the
 * shared ServerStore, and either returns a reply object or throws ApiError with a numeric code.
 * Verification codes and the contacts offered for a password reset live only in this object's
 * maps, while accounts, sessions and uploads go through the store and are written with
 * store.save(). A reset by contacts needs getVerifyData before forgetPwd. Login needs getECert
 * first, since only getECert sets the ecertMd5 that login compares.
 */
package com.dortarex.mixin.server;

// Stands in for the app's server: the start and account endpoints (index/getip, user/*,
// upload/personAvatar, file, version/index, index/agreement) as the app's callers use them
// (config/Urls, UserModelImpl, the presenters, UserBean/Result/GuessList parsing).

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.MixinServer.Raw;
import com.dortarex.mixin.server.ServerStore.Account;
import com.dortarex.mixin.server.ServerStore.FileRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

class AccountEndpoints {
    /** The app's own version (its manifest); version/index offers it unless update/ holds a newer one. */
    static final int INSTALLED_VERSION_CODE = 1;
    /**
     * Paired with INSTALLED_VERSION_CODE: version() replies with these two whenever
     * offeredUpdate() gives null.
     */
    static final String INSTALLED_VERSION_NAME = "1.0";
    /** Captcha purposes: EnumType.CaptchaType BIND_EMAIL(1) / FIND_PASSWORD(2), and registration. */
    static final int BIND = 1, FIND = 2, REGISTER = 3;
    /**
     * Ten minutes in milliseconds (600000). useCaptcha refuses a code once the current time passes
     * its send time plus this. The message sendCaptcha prints also says 10 minutes, so the two
     * change together.
     */
    private static final long CAPTCHA_LIFE = 10 * 60 * 1000L;
    /** How long after registering the first avatar may be sent without a session (the app clears it then). */
    private static final long NEW_ACCOUNT_AVATAR_WINDOW = 10 * 60 * 1000L;
    /**
     * Matches the whole string only: "abc_12" passes, while "abc12" (five characters) and "ab-cde"
     * fail.
     */
    private static final Pattern ACCOUNT = Pattern.compile("^[A-Za-z0-9_]{6,16}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * One code sent. target is lower-cased by sendCaptcha, userId is 0 for a REGISTER code and the
     * account's id for FIND and BIND codes, and expires is an epoch millisecond.
     */
    private static class Captcha {
        String target;
        int purpose;
        long userId;
        String code;
        long expires;
    }

    /**
     * Used for its route registration, hosts(), the CA, the long connection, groups, cloud space
     * and oneWayUrl().
     */
    private final MixinServer server;
    /**
     * Read once from server.store in the constructor, so the server must have its store before
     * this object is built.
     */
    private final ServerStore store;
    /**
     * One generator for captcha codes, upload and session ids, and the shuffles in getVerifyData.
     */
    private final SecureRandom random = new SecureRandom();
    /** purpose:target -> the code sent last */
    private final Map<String, Captcha> captchas = new HashMap<>();
    /**
     * Lower-cased target -> the last code sent to it, whatever the purpose. useCaptcha never
     * removes entries here, so lastCaptcha still returns a code that was used or has expired.
     */
    private final Map<String, String> lastCodes = new HashMap<>();
    /** user id -> the contacts offered by getVerifyData, for one forgetPwd (type 2) answer */
    private final Map<Long, Set<Long>> offeredGuesses = new HashMap<>();

    /**
     * Each handler is bound as a method reference; getip's lambda calls server.hosts() on every
     * request rather than once here.
     */
    AccountEndpoints(MixinServer server) {
        this.server = server;
        this.store = server.store;
        server.route("/v1/index/getip", false, call -> Raw.json(server.hosts()));
        server.route("/version/index", false, this::version);
        server.route("/update", false, this::updateFile);
        server.route("/index/agreement", false, this::agreement);
        server.route("/file", false, this::file);
        server.route("/v1/user/validName", false, this::validName);
        server.route("/v1/user/sendMobileCaptcha", false, this::sendMobileCaptcha);
        server.route("/v1/user/sendEmailCaptcha", false, this::sendEmailCaptcha);
        server.route("/v1/user/register", false, this::register);
        server.route("/v1/upload/personAvatar", false, this::personAvatar);
        server.route("/v1/user/getSCert", false, this::getSCert);
        server.route("/v1/user/getECert", true, this::getECert);
        server.route("/v1/user/login", true, this::login);
        server.route("/v1/user/logout", true, this::logout);
        server.route("/v1/user/forgetPwd", false, this::forgetPwd);
        server.route("/v1/user/getVerifyData", false, this::getVerifyData);
        server.route("/v1/user/getSettingInfo", true, this::getSettingInfo);
        server.route("/v1/user/editInfo", true, this::editInfo);
        server.route("/v1/user/getUserInfo", true, this::getUserInfo);
        server.route("/v1/user/searchUser", true, this::searchUser);
        server.route("/v1/user/bindEmail", true, this::bindEmail);
        server.route("/v1/user/unbindEmail", true, this::unbindEmail);
        server.route("/v1/user/saveToken", true, this::saveToken);
    }

    // ---- start ----

    private Object version(Call call) throws Exception {
        // The installed version is the default reply, so an app at INSTALLED_VERSION_CODE is told
        // there is nothing newer, with an empty downloadUrl.
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("versionCode", INSTALLED_VERSION_CODE);
        reply.put("versionName", INSTALLED_VERSION_NAME);
        reply.put("downloadUrl", "");
        reply.put("updateLog", "");
        Properties update = offeredUpdate();
        if (update != null) {
            // versionCode and apk are known to be present because offeredUpdate parsed the code
            // and found the file. versionName falls back to the code: versionCode=3 with no
            // versionName replies versionName "3".
            String code = update.getProperty("versionCode").trim();
            reply.put("versionCode", Integer.parseInt(code));
            reply.put("versionName", update.getProperty("versionName", code));
            // A relative link to this server's /update route with the APK name URL-encoded, e.g.
            // apk=mixin-3.apk gives /update?name=mixin-3.apk.
            reply.put("downloadUrl", "/update?name=" + java.net.URLEncoder.encode(update.getProperty("apk").trim(), "UTF-8"));
            reply.put("updateLog", update.getProperty("updateLog", ""));
        }
        return Raw.json(reply);
    }

    /**
     * The newer build offered, or null: a newer build is offered by putting update/update.properties
     * (versionCode, versionName, updateLog, apk = file name, forced = true for a forced update) and the
     * APK into the data folder, or by the console's update line.
     */
    private Properties offeredUpdate() throws IOException {
        // A build is offered only when versionCode parses, is above INSTALLED_VERSION_CODE, and
        // the named apk exists as a file in update/. With no apk set, new File(updateDir(), "") is
        // the folder itself, so isFile() is false. A missing or non-numeric versionCode lands in
        // the catch.
        Properties update = updateProperties();
        try {
            int code = Integer.parseInt(update.getProperty("versionCode", "").trim());
            return code > INSTALLED_VERSION_CODE && new File(updateDir(), update.getProperty("apk", "").trim()).isFile() ? update : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A missing update.properties gives empty Properties, which offeredUpdate turns into null. The
     * file is read as UTF-8 instead of the Properties default, ISO-8859-1, so versionName and
     * updateLog may hold any characters.
     */
    private Properties updateProperties() throws IOException {
        Properties update = new Properties();
        File props = new File(updateDir(), "update.properties");
        if (props.exists()) {
            try (InputStream in = new FileInputStream(props)) {
                update.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        return update;
    }

    /**
     * Error 1009 (forced update) for a call of an app older than the build offered, when that build is
     * marked forced: the app names its version in its User-Agent ("SecEMS;<versionName>.<versionCode>;...").
     */
    void checkForcedUpdate(String userAgent) throws ApiError {
        // A null User-Agent becomes zero fields, which the length check below then lets through.
        String[] fields = userAgent == null ? new String[0] : userAgent.split(";");
        try {
            Properties update = offeredUpdate();
            // Nothing is enforced unless a build is offered, its forced value is exactly "true"
            // after trimming, and the agent has a second field.
            if (update == null || !"true".equals(update.getProperty("forced", "").trim()) || fields.length < 2) return;
            // The code is the digits after the last dot of the second field: "a;1.0.1;b" gives 1.
            // A field without a dot is parsed whole, and anything non-numeric falls into the
            // catch.
            int code = Integer.parseInt(fields[1].substring(fields[1].lastIndexOf('.') + 1));
            // Only strictly older apps are refused: with versionCode 3 offered, an app reporting 2
            // gets 1009, and one reporting 3 or more passes.
            if (code < Integer.parseInt(update.getProperty("versionCode").trim())) {
                throw new ApiError("1009", "Version " + update.getProperty("versionName", update.getProperty("versionCode").trim()) + " must be installed");
            }
        } catch (IOException | NumberFormatException unknown) {
            // no build readable, or a User-Agent that names no version code: not known to be older
        }
    }

    /**
     * The console's "update <versionCode> [forced] [<file>]": the build offered gets that version code
     * and is marked forced or not; a file given is copied in as its APK (update/mixin-<versionCode>.apk).
     */
    String consoleUpdate(String[] words) throws IOException {
        // Starts from the stored properties, so versionName, updateLog and apk carry over unless
        // replaced. words[1] must exist, or the index and the subList below throw.
        Properties update = updateProperties();
        // Stored as given. A non-numeric code makes offeredUpdate null, and the reply then says no
        // update is offered.
        update.setProperty("versionCode", words[1]);
        // Recomputed on every call, so leaving out "forced" clears an earlier forced flag.
        update.setProperty("forced", String.valueOf(Arrays.asList(words).contains("forced")));
        updateDir().mkdirs();
        // Every word after the code other than "forced" is copied to the same file name, so when
        // several paths are given the last one wins.
        for (String word : Arrays.asList(words).subList(2, words.length)) {
            if (word.equals("forced")) continue;
            update.setProperty("apk", "mixin-" + words[1] + ".apk");
            Files.copy(new File(word).toPath(), new File(updateDir(), update.getProperty("apk")).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // The properties are written before offeredUpdate checks them, so a setting that offers
        // nothing, such as a code not above INSTALLED_VERSION_CODE, is still saved.
        try (java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(new File(updateDir(), "update.properties")), StandardCharsets.UTF_8)) {
            update.store(out, "the build version/index offers");
        }
        if (offeredUpdate() == null) return "no update offered: a version code above " + INSTALLED_VERSION_CODE + " and its APK are needed";
        return "update " + words[1] + " offered" + ("true".equals(update.getProperty("forced")) ? ", forced" : "");
    }

    private Object updateFile(Call call) throws Exception {
        // getName keeps only the last element of the given name, so "dir/x.apk" reads
        // update/x.apk. Only existing .apk files in that folder are served.
        File apk = new File(updateDir(), new File(call.require("name")).getName());
        if (!apk.isFile() || !apk.getName().endsWith(".apk")) throw new ApiError("1002", "No such file");
        return new Raw("application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    private File updateDir() {
        return new File(store.dir, "update");
    }

    /**
     * A fixed page, sent as a Raw reply with its own content type.
     */
    private Object agreement(Call call) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>User agreement</title></head><body>"
                + "<h2>User agreement</h2><p>This server is a local stand-in for the app's own server. "
                + "Accounts, messages and files sent to it are stored in its data folder on this machine "
                + "and are not passed on to anyone.</p></body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private Object file(Call call) throws Exception {
        FileRecord record = store.file(call.require("id"));
        // Uploads still in progress read as missing (1002), the same as unknown ids. A record with
        // an empty mimeType is served as application/octet-stream.
        if (record == null || !record.complete) throw new ApiError("1002", "No such file");
        String type = record.mimeType.isEmpty() ? "application/octet-stream" : record.mimeType;
        return new Raw(type, Files.readAllBytes(store.content(record.id).toPath()));
    }

    // ---- register ----

    private Object validName(Call call) throws ApiError {
        // Returns null when the name passes; the only errors come from checkNewName.
        checkNewName(call.require("username"));
        return null;
    }

    /**
     * The format is checked first (1001), then uniqueness through store.byName (1004), so a
     * malformed name is never looked up.
     */
    private void checkNewName(String username) throws ApiError {
        if (!ACCOUNT.matcher(username).matches()) {
            throw new ApiError("1001", "The account name takes 6 to 16 letters, digits or _");
        }
        if (store.byName(username) != null) throw new ApiError("1004", "This account name is taken");
    }

    /** mobile [+ username]: with a user name it is the forgot-password code for that account's mobile. */
    private Object sendMobileCaptcha(Call call) throws ApiError {
        String mobile = call.require("mobile");
        String username = call.param("username");
        // With a username, the account is found by byLogin and its mobile must match exactly,
        // giving a FIND code tied to that account. Without one, the mobile must not already log in
        // to any account, and a REGISTER code with user id 0 is sent.
        if (!username.isEmpty()) {
            Account account = store.byLogin(username);
            if (account == null || !mobile.equals(account.mobile)) {
                throw new ApiError("1002", "This mobile number is not the account's");
            }
            sendCaptcha(FIND, mobile, account.userID, "SMS");
        } else {
            if (store.byLogin(mobile) != null) throw new ApiError("1004", "This mobile number is already registered");
            sendCaptcha(REGISTER, mobile, 0, "SMS");
        }
        return null;
    }

    /** email, type (1 bind / register, 2 forgot password) [+ username]. */
    private Object sendEmailCaptcha(Call call) throws ApiError {
        String email = call.require("email");
        if (!EMAIL.matcher(email).matches()) throw new ApiError("1001", "Not an e-mail address");
        String username = call.param("username");
        // Type 2 is a reset. The account is found by username, or by the address itself when no
        // username is given, and the address is compared ignoring case.
        if ("2".equals(call.param("type"))) {
            Account account = store.byLogin(username.isEmpty() ? email : username);
            if (account == null || !email.equalsIgnoreCase(account.email)) {
                throw new ApiError("1002", "This e-mail address is not the account's");
            }
            sendCaptcha(FIND, email, account.userID, "mail");
            return null;
        }
        // Any other type with a username means binding for the session's user, who must be the one
        // named. An address the same user already owns may be bound again.
        Account owner = store.byLogin(email);
        if (!username.isEmpty()) {
            Account user = call.user();
            if (!user.username.equalsIgnoreCase(username)) throw new ApiError("1003", "Not logged in");
            if (owner != null && owner != user) throw new ApiError("1004", "This e-mail address is bound to another account");
            sendCaptcha(BIND, email, user.userID, "mail");
        } else {
            if (owner != null) throw new ApiError("1004", "This e-mail address is already registered");
            sendCaptcha(REGISTER, email, 0, "mail");
        }
        return null;
    }

    /**
     * A new code replaces any earlier one for the same purpose and lower-cased target, so only the
     * last code sent works. The code always has six digits: 42 becomes "000042".
     */
    private void sendCaptcha(int purpose, String target, long userId, String channel) {
        Captcha captcha = new Captcha();
        captcha.target = target.toLowerCase();
        captcha.purpose = purpose;
        captcha.userId = userId;
        captcha.code = String.format("%06d", random.nextInt(1000000));
        captcha.expires = System.currentTimeMillis() + CAPTCHA_LIFE;
        captchas.put(purpose + ":" + captcha.target, captcha);
        // Keyed by target alone, so a FIND code sent to an address overwrites a REGISTER code's
        // entry here, though both stay in captchas.
        lastCodes.put(captcha.target, captcha.code);
        String what = purpose == REGISTER ? "registration" : purpose == BIND ? "binding this e-mail" : "resetting the password";
        // The code only goes to standard output, with channel labelling the line; nothing here
        // sends an SMS or a mail.
        System.out.println("[" + channel + " to " + target + "] Your verification code for " + what + " is "
                + captcha.code + " (valid 10 minutes).");
    }

    /**
     * Lower-cases its argument the way sendCaptcha does, so the lookup ignores case. A null target
     * or an address never sent to gives null.
     */
    String lastCaptcha(String target) {
        synchronized (store) {
            return target == null ? null : lastCodes.get(target.toLowerCase());
        }
    }

    /** Uses up the code sent to the target for the purpose; error 1005 when wrong or expired. */
    private Captcha useCaptcha(int purpose, String target, String code) throws ApiError {
        // The same lower-cased key as sendCaptcha. A wrong guess leaves the code usable until it
        // expires or is replaced, and an expired code stays in the map but can never match again.
        String key = purpose + ":" + target.toLowerCase();
        Captcha captcha = captchas.get(key);
        if (captcha == null || captcha.expires < System.currentTimeMillis() || !captcha.code.equals(code)) {
            throw new ApiError("1005", "The verification code is wrong or has expired");
        }
        captchas.remove(key);
        return captcha;
    }

    /** username, pwd, strCsr, nickname, email, mobile, captcha, mark. */
    private Object register(Call call) throws Exception {
        // A name that is malformed or taken fails before any code is used up.
        String username = call.require("username");
        checkNewName(username);
        String pwd = call.require("pwd");
        String mobile = call.param("mobile");
        String email = call.param("email");
        // A code is required only when a mobile or an e-mail is given. The mobile takes
        // precedence, so with both only the mobile's REGISTER code is checked, and the e-mail is
        // stored without one.
        if (!mobile.isEmpty() || !email.isEmpty()) {
            String target = !mobile.isEmpty() ? mobile : email;
            if (store.byLogin(target) != null) throw new ApiError("1004", target + " is already registered");
            useCaptcha(REGISTER, target, call.param("captcha"));
        }
        X509Certificate scert = null;
        // The CSR is optional. When one is sent, its CN must equal the username, and the signed
        // certificate is added to the reply as scert.
        if (!call.param("strCsr").isEmpty()) {
            scert = signRequest(call.param("strCsr"), username, username);
        }
        Account account = new Account();
        account.username = username;
        account.pwd = pwd;
        account.nickname = call.param("nickname").isEmpty() ? username : call.param("nickname");
        account.mobile = mobile;
        account.email = email;
        account.mark = call.param("mark");
        // keys[0] is the public key and keys[1] the private one, the same roles getECert gives
        // them.
        String[] keys = CertAuthority.newEncryptionKeys();
        account.ecertPubkey = keys[0];
        account.ecertPrivateKey = keys[1];
        // Starts the NEW_ACCOUNT_AVATAR_WINDOW that personAvatar checks.
        account.created = System.currentTimeMillis();
        store.addAccount(account);
        Map<String, Object> data = userFields(account, true);
        if (scert != null) data.put("scert", CertAuthority.pem(scert));
        return data;
    }

    /**
     * userID, fileID ("" starts a file), startHand (offset), isEnd, content (Base64), fileName,
     * fileSize, mimeType. Replies {fileID, fileUrl}; the finished file becomes the avatar.
     */
    private Object personAvatar(Call call) throws Exception {
        Account owner;
        if (call.hasSession()) {
            owner = call.user();
        } else {
            // Right after registering the app has no session yet and sends the picture picked there.
            owner = store.byId(call.longParam("userID", -1));
            // Without a session, only an account with no avatar that was created within the window
            // may upload. One created five minutes ago passes; one created eleven minutes ago, or
            // one that already has an avatar, gets 1003.
            if (owner == null || !owner.avatar.isEmpty()
                    || System.currentTimeMillis() - owner.created > NEW_ACCOUNT_AVATAR_WINDOW) {
                throw new ApiError("1003", "Not logged in");
            }
        }
        FileRecord record = receiveChunk(call, owner, "avatar");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("fileID", record.id);
        // fileUrl stays empty until the chunk with isEnd=1 arrives. Only then does the file become
        // the avatar and get saved.
        data.put("fileUrl", record.complete ? fileUrl(record.id) : "");
        if (record.complete) {
            owner.avatar = fileUrl(record.id);
            store.save();
        }
        return data;
    }

    /** Writes one Base64 chunk of an upload at its offset (startHand); isEnd=1 finishes the file. */
    FileRecord receiveChunk(Call call, Account owner, String kind) throws Exception {
        // An empty or "0" fileID opens a new record owned by the caller. Any other id must be the
        // caller's own upload that is not yet complete.
        String fileId = call.param("fileID");
        FileRecord record;
        if (fileId.isEmpty() || "0".equals(fileId)) {
            record = new FileRecord();
            record.id = randomId();
            record.owner = owner.userID;
            record.kind = kind;
            record.name = call.param("fileName");
            record.mimeType = call.param("mimeType");
            store.addFile(record);
        } else {
            record = store.file(fileId);
            if (record == null || record.owner != owner.userID || record.complete) {
                throw new ApiError("1002", "No such upload");
            }
        }
        byte[] content;
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // which the basic decoder would reject.
            content = Base64.getMimeDecoder().decode(call.require("content"));
        } catch (IllegalArgumentException e) {
            throw new ApiError("1001", "The content is not Base64");
        }
        try (RandomAccessFile out = new RandomAccessFile(store.content(record.id), "rw")) {
            // Each chunk is written at its own offset, so chunks may arrive in any order or be
            // sent again. size is the file length after the write: 4096 bytes at 0, then 1000 at
            // 4096, leave size 5096.
            out.seek(call.longParam("startHand", 0));
            out.write(content);
            record.size = out.length();
        }
        // Set again on every chunk and true only for isEnd exactly "1". Once true, the ownership
        // check above refuses further chunks.
        record.complete = "1".equals(call.param("isEnd"));
        store.save();
        return record;
    }

    /**
     * Appends file?id= straight onto server.oneWayUrl(), so the link leads to the file route
     * above.
     */
    String fileUrl(String fileId) {
        return server.oneWayUrl() + "file?id=" + fileId;
    }

    // ---- certificates and login ----

    /** username, strCsr: signs the request with the client certificate the app puts in its P12. */
    private Object getSCert(Call call) throws Exception {
        // The account may be found by any login (byLogin), but the CSR's CN must match the name as
        // sent, while the certificate is issued for the stored username. If the username sent is a
        // mobile number, the CSR's CN must be that mobile.
        String name = call.require("username");
        Account account = store.byLogin(name);
        if (account == null) throw new ApiError("1002", "This account does not exist");
        X509Certificate cert = signRequest(call.require("strCsr"), name, account.username);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("username", account.username);
        data.put("scert", CertAuthority.pem(cert));
        return data;
    }

    /** The request's CN must be the name the app sent; the certificate names the account. */
    private X509Certificate signRequest(String strCsr, String sentName, String username) throws Exception {
        // A null CN and a CN that differs from sentName other than by letter case both give 1001.
        String commonName = server.ca.requestCommonName(strCsr);
        if (commonName == null || !commonName.equalsIgnoreCase(sentName)) {
            throw new ApiError("1001", "The certificate request is not valid for this account");
        }
        return server.ca.signClientRequest(strCsr, username);
    }

    /**
     * Two-way base: eum, type, pwd, scert (the client certificate in use). Type 2 is not issued
     * (1017, the app asks again with type 1); type 1 gets the encryption certificate over the
     * account's encryption key, and that key's private half encrypted under eum (privateKey).
     */
    private Object getECert(Call call) throws Exception {
        // The account comes from the CN of the TLS client certificate, not from a parameter. eum
        // is required before any key work, so a missing one fails early.
        X509Certificate peer = call.clientCert();
        Account account = peer == null ? null : store.byName(CertAuthority.commonName(peer));
        if (account == null) throw new ApiError("1002", "This account does not exist");
        call.require("eum");
        if (!call.require("pwd").equals(account.pwd)) throw new ApiError("1002", "Wrong account or password");
        X509Certificate sent = CertAuthority.readCertificate(call.require("scert"));
        // The scert parameter must be byte-for-byte the certificate presented on this connection.
        if (sent == null || !Arrays.equals(sent.getEncoded(), peer.getEncoded())) {
            throw new ApiError("1001", "The certificate sent is not the one in use");
        }
        // Only "1" is issued. Any other type, including none at all, gets 1017.
        if (!"1".equals(call.param("type"))) {
            throw new ApiError("1017", "This certificate type is not issued; ask for type 1");
        }
        // A key pair is created only when missing. Existing keys are reused, so the public key
        // stays the same when the certificate is issued again.
        if (account.ecertPrivateKey == null) {
            String[] keys = CertAuthority.newEncryptionKeys();
            account.ecertPubkey = keys[0];
            account.ecertPrivateKey = keys[1];
        }
        String ecert = CertAuthority.pem(server.ca.issueEncryptionCert(account.username,
                CertAuthority.publicKey(account.ecertPubkey)));
        // The MD5 of the PEM text is what login compares with its ecert parameter, so only the
        // certificate issued last lets the user log in.
        account.ecertMd5 = md5Hex(ecert);
        store.save();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ecert", ecert);
        data.put("ecertPubkey", account.ecertPubkey);
        data.put("privateKey", CertAuthority.encryptPrivateKey(account.ecertPrivateKey, call.require("eum")));
        return data;
    }

    /**
     * Two-way base: username, pwd (hash as the app sends it), token, ecert (MD5 hex of the
     * certificate getECert issued), localIp, type. Starts the session (data.sessionid) and ends
     * any earlier one of the user; 1006 when the console ended the account's authorization.
     */
    private Object login(Call call) throws Exception {
        // byLogin lets the user name, mobile or e-mail be used. An unknown account and a wrong
        // password give the same 1002.
        Account account = store.byLogin(call.require("username"));
        if (account == null || !call.require("pwd").equals(account.pwd)) {
            throw new ApiError("1002", "Wrong account or password");
        }
        // Runs after the password check, so 1006 only reaches a caller who gave the right
        // password.
        MixinServer.checkAuthorized(account);
        X509Certificate peer = call.clientCert();
        if (peer == null || !account.username.equalsIgnoreCase(CertAuthority.commonName(peer))) {
            throw new ApiError("1001", "The client certificate belongs to another account");
        }
        // ecertMd5 is null after registering or a password reset, so login fails until getECert
        // runs again.
        if (account.ecertMd5 == null || !account.ecertMd5.equalsIgnoreCase(call.require("ecert"))) {
            throw new ApiError("1001", "The encryption certificate is not valid; log in again");
        }
        // Sessions are read here before endSessions removes them, so each one is first closed on
        // the long connection.
        for (Map.Entry<String, Long> each : store.data.sessions.entrySet()) {
            if (each.getValue() == account.userID) server.longConn.endSession(account.userID, each.getKey());
        }
        store.endSessions(account.userID);
        // the device key the app logs in with is the token its TPN client presents: the device is this account's now
        for (Account other : store.data.accounts) other.pushTokens.remove(TpnServer.TPN_TYPE, call.param("token"));
        account.pushTokens.put(TpnServer.TPN_TYPE, call.param("token"));
        String sessionId = randomId();
        store.data.sessions.put(sessionId, account.userID);
        store.save();
        Map<String, Object> data = userFields(account, true);
        data.put("sessionid", sessionId);
        return data;
    }

    /**
     * Ends every session of the user, not only the one this call came with.
     */
    private Object logout(Call call) throws ApiError {
        store.endSessions(call.user().userID);
        store.save();
        return null;
    }

    // ---- forgot password ----

    /** type 1: mobile or email, captcha, pwd. type 2: username, selectUser, noSelectUser (friend ids), pwd. */
    private Object forgetPwd(Call call) throws ApiError {
        // The new password is required before the type is looked at, so a call without pwd fails
        // whatever else it sends.
        String pwd = call.require("pwd");
        Account account;
        if ("2".equals(call.param("type"))) {
            account = store.byLogin(call.require("username"));
            if (account == null) throw new ApiError("1002", "This account does not exist");
            // The offer is removed before the answer is checked, so each getVerifyData allows one
            // answer, right or wrong.
            Set<Long> offered = offeredGuesses.remove(account.userID);
            if (offered == null) throw new ApiError("1001", "Load the contacts to choose from first");
            // The two lists together must be exactly the offered ids, and the selected ones
            // exactly those offered ids that are contacts. With {1,2,3} offered and 2 a contact,
            // select "2" with noSelect "1,3" passes, while select "2,3" fails.
            Set<Long> selected = ids(call.param("selectUser"));
            Set<Long> all = new HashSet<>(selected);
            all.addAll(ids(call.param("noSelectUser")));
            Set<Long> friends = new HashSet<>(offered);
            friends.retainAll(account.friends);
            if (!all.equals(offered) || !selected.equals(friends)) {
                throw new ApiError("1002", "The contacts chosen are not right");
            }
        } else {
            // Any type other than "2" is a code reset. The mobile is used when given, otherwise
            // the e-mail, and the account is the one recorded when the FIND code was sent.
            String target = !call.param("mobile").isEmpty() ? call.param("mobile") : call.require("email");
            Captcha captcha = useCaptcha(FIND, target, call.require("captcha"));
            account = store.byId(captcha.userId);
            if (account == null) throw new ApiError("1002", "This account does not exist");
        }
        // Clearing ecertMd5 and the sessions means the user must fetch a new encryption
        // certificate and log in again.
        account.pwd = pwd;
        account.ecertMd5 = null;
        store.endSessions(account.userID);
        store.save();
        return null;
    }

    /** username: a shuffled mix of the account's contacts and other users (username, avatar, friendID). */
    private Object getVerifyData(Call call) throws ApiError {
        Account account = store.byLogin(call.require("username"));
        if (account == null) throw new ApiError("1002", "This account does not exist");
        List<Long> friends = new ArrayList<>(account.friends);
        if (friends.isEmpty()) throw new ApiError("1002", "This account has no contacts; use a verification code");
        Collections.shuffle(friends, random);
        // Up to three contacts, then enough non-contacts to reach eight in all: five contacts and
        // twenty others give 3 + 5, and two contacts with three others give 2 + 3.
        List<Long> offered = new ArrayList<>(friends.subList(0, Math.min(3, friends.size())));
        List<Long> others = new ArrayList<>();
        for (Account each : store.accounts()) {
            // Leaves out the account itself and every contact, so the non-contact places never
            // hold a contact.
            if (each.userID != account.userID && !account.friends.contains(each.userID)) others.add(each.userID);
        }
        Collections.shuffle(others, random);
        offered.addAll(others.subList(0, Math.min(8 - offered.size(), others.size())));
        // A final shuffle, so a name's position does not show whether it is a contact.
        Collections.shuffle(offered, random);
        List<Map<String, Object>> guesses = new ArrayList<>();
        for (long id : offered) {
            Account each = store.byId(id);
            if (each == null) continue;
            Map<String, Object> guess = new LinkedHashMap<>();
            guess.put("username", each.username);
            guess.put("avatar", each.avatar);
            guess.put("friendID", each.userID);
            guesses.add(guess);
        }
        // Replaces any earlier offer for this user; forgetPwd type 2 compares its answer against
        // this set.
        offeredGuesses.put(account.userID, new HashSet<>(offered));
        return guesses;
    }

    // ---- profile ----

    private Object getSettingInfo(Call call) throws Exception {
        Account user = call.user();
        // used and total: the cloud space, which PersonalService.syncSettingInfo stores
        Map<String, Object> data = new LinkedHashMap<>(server.cloud.space(user));
        data.put("isVip", user.vip() ? 1 : 0);
        data.put("deadline", user.vip() ? user.deadline : 0);
        data.put("credit", user.credit);
        data.put("email", user.email);
        data.put("sourceType", 1);
        data.put("departCode", user.department);
        // PersonalService.isVip reads the role: 1 for VIP.
        data.put("roleID", user.vip() ? 1 : 0);
        return data;
    }

    /** nickname, hideMobile, mobile: each optional. */
    private Object editInfo(Call call) throws ApiError {
        Account user = call.user();
        // Only the parameters present are changed. containsKey tells an empty value from a missing
        // one, so sending mobile= clears the mobile.
        if (call.params.containsKey("nickname")) {
            String nickname = call.param("nickname");
            // the app's rule: a letter, digit or sign counts half, other characters one; at most 12
            double width = 0;
            // Characters 1 to 126 count 0.5 and all others 1, and the total is rounded. 24 ASCII
            // letters give 12 and pass; 25 give 12.5, which rounds to 13 and fails; 12 CJK
            // characters pass.
            for (char c : nickname.toCharArray()) width += c > 0 && c < 127 ? 0.5 : 1;
            if (nickname.isEmpty() || Math.round(width) > 12) {
                throw new ApiError("1001", "The nickname takes at most 24 letters or 12 other characters");
            }
            user.nickname = nickname;
        }
        // A value of 1 hides the mobile from other users in userFields and from exact-mobile
        // search.
        if (call.params.containsKey("hideMobile")) user.hideMobile = (int) call.longParam("hideMobile", 0);
        if (call.params.containsKey("mobile")) user.mobile = call.param("mobile");
        store.save();
        return userFields(user, true);
    }

    private Object getUserInfo(Call call) throws ApiError {
        Account user = call.user();
        // userID defaults to the caller, and only the caller's own record gets the self fields.
        Account other = store.byId(call.longParam("userID", user.userID));
        if (other == null) throw new ApiError("1002", "This user does not exist");
        return userFields(other, other == user);
    }

    /** searchKey, page (from 1), size: matches user name or nickname, or the exact mobile or e-mail. */
    private Object searchUser(Call call) throws ApiError {
        Account user = call.user();
        String key = call.require("searchKey").toLowerCase();
        List<Account> found = new ArrayList<>();
        for (Account each : store.accounts()) {
            if (each == user) continue;
            // Name and nickname match as substrings ignoring case. The mobile must match exactly
            // and is skipped when hidden, and the e-mail must match exactly ignoring case. The
            // caller is never listed.
            if (each.username.toLowerCase().contains(key) || each.nickname.toLowerCase().contains(key)
                    || (each.hideMobile != 1 && key.equals(each.mobile)) || key.equalsIgnoreCase(each.email)) {
                found.add(each);
            }
        }
        // size is at least 1 (18 by default) and page counts from 1. Page 2 of size 18 starts at
        // index 18, and a page of 0 or below starts at 0.
        int size = (int) Math.max(1, call.longParam("size", 18));
        int from = (int) Math.max(0, (call.longParam("page", 1) - 1) * size);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = from; i < Math.min(found.size(), from + size); i++) {
            Account each = found.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("userID", String.valueOf(each.userID));
            row.put("userName", each.username);
            row.put("nickName", each.nickname);
            row.put("avatar", each.avatar);
            rows.add(row);
        }
        // The envelope is built here rather than returning the rows, so recordsTotal can sit
        // beside the data.
        Map<String, Object> reply = MixinServer.envelope("0", "", rows);
        reply.put("recordsTotal", String.valueOf(found.size()));
        return Raw.json(reply);
    }

    /** code: binds the address the last binding code went to. */
    private Object bindEmail(Call call) throws ApiError {
        Account user = call.user();
        String code = call.require("code");
        Captcha match = null;
        // The code is found by user id, not by address. When BIND codes exist for this user at
        // several addresses, the one this HashMap iteration meets last is taken.
        for (Captcha each : captchas.values()) {
            if (each.purpose == BIND && each.userId == user.userID) match = each;
        }
        if (match == null) throw new ApiError("1005", "The verification code is wrong or has expired");
        useCaptcha(BIND, match.target, code);
        Account owner = store.byLogin(match.target);
        // Checked again at bind time, since the address may have been registered or bound after
        // the code was sent.
        if (owner != null && owner != user) throw new ApiError("1004", "This e-mail address is bound to another account");
        // The lower-cased target, as sendCaptcha stored it.
        user.email = match.target;
        store.save();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("email", user.email);
        return data;
    }

    private Object unbindEmail(Call call) throws ApiError {
        Account user = call.user();
        if (user.email.isEmpty()) throw new ApiError("1002", "No e-mail address is bound");
        user.email = "";
        store.save();
        return null;
    }

    /** tokenType, token, deviceType, type (push type). */
    private Object saveToken(Call call) throws ApiError {
        // Keyed by the type parameter, replacing any earlier token of the same type.
        Account user = call.user();
        user.pushTokens.put(call.param("type"), call.require("token"));
        store.save();
        return null;
    }

    /** The fields UserBean.fromJson reads; mobile and e-mail only for the user's own record or an unhidden mobile. */
    Map<String, Object> userFields(Account account, boolean self) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userID", account.userID);
        data.put("username", account.username);
        data.put("nickname", account.nickname);
        data.put("avatar", account.avatar);
        // Other users see the mobile only when hideMobile is not 1; the owner always sees it.
        data.put("mobile", self || account.hideMobile != 1 ? account.mobile : "");
        data.put("hideMobile", account.hideMobile);
        data.put("ecertPubkey", account.ecertPubkey);
        if (self) {
            data.put("email", account.email);
            data.put("identity", 1);
            // 1 when a mark was given at registration.
            data.put("isInvit", account.mark.isEmpty() ? 0 : 1);
            data.put("isVip", account.vip() ? 1 : 0);
            data.put("deadline", account.vip() ? account.deadline : 0);
            data.put("roleID", account.vip() ? 1 : 0);
            data.put("sourceType", 1);
            data.put("isCustomer", 0);
            data.put("departCode", account.department);
            // Pending friend requests and group notices: the contact and group areas count these.
            data.put("newFriendCount", 0);
            data.put("groupCount", server.groups.waitingInvites(account));
        }
        return data;
    }

    /**
     * Turns a comma list into a set. Blanks and non-numbers are dropped and duplicates merge: " 3,
     * ,x,3,5" gives {3,5}.
     */
    private static Set<Long> ids(String list) {
        Set<Long> ids = new HashSet<>();
        for (String part : list.split(",")) {
            if (!part.trim().isEmpty()) {
                try {
                    ids.add(Long.parseLong(part.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return ids;
    }

    /** 32 random hex digits. */
    private String randomId() {
        // %032x pads with leading zeros, so the id is always 32 lower-case hex digits, even when
        // the leading bytes are zero.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return String.format("%032x", new BigInteger(1, bytes));
    }

    /**
     * The same zero padding gives 32 lower-case hex digits; login compares against it ignoring
     * case.
     */
    static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
