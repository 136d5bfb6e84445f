/*
 * Manages emoticon data for the current user. It seeds default faces from the bundled faces.plist
 * asset into the details and package databases, updates and resets sticker package records, and
 * imports an unpacked sticker package folder. On import, importPackageFiles encrypts each gif,
 * gathers plist rows and copies the package icon. checkImportResult then decides whether
 * importPackageHeaders (which hands face rows to importFaceDetails) and saveEncryptedFiles run.
 * Static and instance helpers turn bracketed tokens in text into ImageSpans scaled from drawable
 * resources. One instance, created by the first getInstance call, owns the two database helpers,
 * and the static facesList carries parsed faces from parseFacesPlist to saveDefaultData.
 */
package com.dortarex.mixin.app.emoticon;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBeanList;
import com.dortarex.mixin.app.emoticon.utils.EmojiUtil;
import com.dortarex.mixin.app.emoticon.utils.FacesSaxHandler;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.FacesDetailsDb;
import com.dortarex.mixin.dbhelper.FacesPackageDb;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.utils.XmlUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 按照分页逻辑加载表情和大表情包数据
 */
public class FacesDataPageUtil {

    /**
     * 作用：所有的图标资源
     */
    public static Map<String, SoftReference<Drawable>> drawableCache = new HashMap<>();
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile FacesDataPageUtil instance = null;
    /**
     * Filled by parseFacesPlist and read by saveDefaultData; being static it is shared by every
     * caller, and it is cleared before each parse.
     */
    private static List<FacesBean> facesList = new ArrayList<>();

    private AppContext appContext;
    private FacesDetailsDb detailsDb;
    private FacesPackageDb packageDb;


    private FacesDataPageUtil(AppContext appContext) {
        this.appContext = appContext;
        detailsDb = new FacesDetailsDb(appContext);
        packageDb = new FacesPackageDb(appContext);
    }

    /**
     * The appContext argument is used only by the call that creates the instance; later calls
     * return the existing object and ignore it.
     */
    public static FacesDataPageUtil getInstance(AppContext appContext) {
        if (null == instance) {
            synchronized (FacesDataPageUtil.class) {
                if (null == instance) {
                    instance = new FacesDataPageUtil(appContext);
                }
            }
        }
        return instance;
    }


    /**
     * 更新大表情分组
     *
     * @param beanList
     */
    public void updatePackageList(FacesPackageBeanList beanList, long owner) {
        if (null != beanList) {
            List<FacesPackageBean> list = beanList.getItems();
            // A null beanList does nothing. All rows are written in one transaction:
            // setTransactionSuccessful is reached only after every updatePackage call returns, an
            // exception is only logged, and finally always ends the transaction.
            try {
                packageDb.beginTransaction();
                FacesPackageBean bean;
                for (FacesPackageBean packageBean : list) {
                    bean = packageBean;
                    packageDb.updatePackage(bean, owner);
                }
                packageDb.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e("更新表情失败" + e);
            } finally {
                packageDb.endTransaction();
            }
        }
    }


    /**
     * 保存表情包的下载状态和数据
     */
    public void savePackage(FacesPackageBean bean, long owner) {
        packageDb.updateDownloadState(bean, owner);
    }

    /**
     * 重置表情包状态
     *
     * @param bean
     */
    public void resetPackage(FacesPackageBean bean) {
        // Deletes this package's face rows for the current user first, then sets remark to empty,
        // file size to 0 and status to NOT, and writes the download state back.
        detailsDb.deleteFaces(AppContext.getInstance().getUserId(), bean.getId());
        bean.setRemark("");
        bean.setFileSize(0);
        bean.setStatus(EnumType.FileControlStatus.NOT.code);
        packageDb.updateDownloadState(bean, appContext.getUserId());
    }

    /**
     * 查询表情包列表
     *
     * @return
     */
    public FacesPackageBeanList queryPackages(long owner, int pageId, boolean isExpand) {
        return packageDb.queryPackages(owner, pageId, isExpand);
    }

    /**
     * 默认表情不足时从asset加载并保存
     */
    public void initData() {
        // Seeds defaults only for a non-zero user id whose package 0 holds fewer than 60 faces;
        // for example, 45 stored faces cause the asset to be parsed and the parsed list to be
        // passed to insertFaces.
        int count = detailsDb.countFaces(appContext.getUserId(), 0);
        if (0 == appContext.getUserId()) {
            return;
        }
        if (count < 60) {
            parseFacesPlist(appContext);
            saveDefaultData(detailsDb, packageDb);
        }
    }

    private void saveDefaultData(FacesDetailsDb detailsDb, FacesPackageDb packageDb) {
        // Default faces belong to package id 0; the package record is created only when this user
        // has none, so repeated seeding never adds a second package row.
        detailsDb.insertFaces(facesList, appContext.getUserId(), 0L);
        if (packageDb.countPackages(0L, appContext.getUserId()) == 0) {
            packageDb.saveFacesPackage(FacesPackageBean.create(appContext.getUserId()), appContext.getUserId());
        }
    }

    /**
     * 解析asset表情包数据
     */
    private void parseFacesPlist(AppContext appContext) {
        // Any error here is only logged, so saveDefaultData still runs with whatever facesList
        // holds at that point.
        try {
            //得到资产管理器
            AssetManager assetManager = appContext.getAssets();
            //开启一个资产文件表情，并将其转换为一个串流
            InputStream inputStream = assetManager.open("faces.plist");
            //形成一个专用SAX xml文件
            InputSource inputSource = new InputSource(inputStream);
            //构造工厂类创建解析器来读取XML
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Cleared right before the handler is attached so the handler fills the list from
            // scratch.
            facesList.clear();
            //设置该xml文件与读取行为saxHandler的关系
            reader.setContentHandler(new FacesSaxHandler(facesList));
            //开始读取输入文件流，由SaxHandler完成解析过程
            reader.parse(inputSource);

        } catch (Exception e) {
            // 解析xml错误
            Logger.e(e.toString());
        }
    }

    /**
     * 根据当前语言返回表情本地化名称
     *
     * @param content 表情
     * @return 返回相应的表情名称
     */
    public static String getFaceName(FacesBean content) {
        // Returns "[emoji]" for a null bean; otherwise the lower-cased locale picks nameEn for
        // zh-cn, detailEn2 for zh-tw or zh-hk, and detail for any other locale. For imported
        // faces, importFaceDetails fills these from the plist keys zh-Hans, zh-Hant and
        // name_zh-Hant.
        String locale;
        String faceName = "[emoji]";
        if (content != null) {
            locale = AppContext.getInstance().getLocale().toLowerCase();
            if (locale.equals("zh-cn")) {
                faceName = content.getNameEn();
            } else if (locale.equals("zh-tw") || locale.equals("zh-hk")) {
                faceName = content.getDetailEn2();
            } else {
                faceName = content.getDetail();
            }
        }
        return faceName;
    }

    /**
     * 根据当前语言返回表情标识
     *
     * @param content 表情
     * @return 返回正确语言的表情标识，否则返回空串
     */
    public static String getFaceKey(FacesBean content) {
        // A null bean yields the empty string. zh-cn picks thumb (name_zh-Hans on import), zh-tw
        // and zh-hk pick cover, and any other locale picks icon (name_en on import).
        String locale = AppContext.getInstance().getLocale().toLowerCase();
        String faceKey = "";
        if (content != null) {
            if (locale.equals("zh-cn")) {
                faceKey = content.getThumb();
            } else if (locale.equals("zh-tw") || locale.equals("zh-hk")) {
                faceKey = content.getCover();
            } else {
                faceKey = content.getIcon();
            }
        }
        return faceKey;
    }

    /***
     * 构建Android小表情Span
     *
     * @param stringId 含表情的文本
     * @return spannable
     */
    public static SpannableString buildEmojiSpannable(int status, Context context, String stringId) {
        SpannableString spannable = new SpannableString(stringId);
        Resources res = context.getResources();
        // Matches a bracket pair around one or more CJK ideographs or word characters, such as
        // "[smile]"; "[a b]" does not match because of the space.
        Pattern sinaPatten = Pattern.compile("\\[([\u4E00-\u9FA5\\w])+]");
        //匹配表情符号
        Matcher matcher = sinaPatten.matcher(spannable);
        while (matcher.find()) {
            // 给表情符号处添加图片
            String emojiStr = matcher.group();
            int start = matcher.start();
            // status is handed to EmojiUtil unchanged, together with the whole bracketed token.
            Integer emojiId = EmojiUtil.getEmojiResId(status, emojiStr);
            int size = WindowUtils.dip2px(AppContext.getInstance(), 18.0f);
            /**
             * 根据资源id生成图片
             */
            Bitmap emojiBitmap = BitmapFactory.decodeResource(res, emojiId);
            // A token whose resource decodes to null keeps its plain text. Otherwise the span runs
            // from start to start plus the token length: "hi[smile]" gives 2 to 9, with the bitmap
            // scaled to an 18dp square.
            if (emojiBitmap != null) {
                Bitmap bitmap = Bitmap.createScaledBitmap(emojiBitmap, size, size, true);
                ImageSpan imageSpan = new ImageSpan(context, bitmap);
                int len = emojiStr.length();
                spannable.setSpan(imageSpan, start, len + start,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * 判断文本中是否含有表情
     */
    public static boolean hasExpression(String text) {
        // True for any bracket pair holding at least one character other than ']': "[a]" and
        // "x[ab]y" match, "[]" does not. This is looser than the patterns used to build spans.
        Pattern sinaPatten = Pattern.compile("\\[[^\\]]+\\]");
        Matcher matcher = sinaPatten.matcher(text);
        return matcher.find();
    }

    /**
     * Android小表情Span
     *
     * @param text xxxxxxxx[emojino4]
     * @return 字符串的表情
     */
    public SpannableString parseExpressions(Context context, String text) {
        return parseExpressionsWithSize(context, text, 18);
    }

    public SpannableString parseExpressionsWithSize(Context context, String text, int size) {
        SpannableString spannableString = new SpannableString(text);
        // The character class excludes '[', '*' and ']', so "[smile]" matches but "[a*b]" does
        // not.
        Pattern pattern = Pattern.compile("\\[[^\\[*\\]]+\\]", Pattern.CASE_INSENSITIVE);
        try {
            // An exception from applySmallEmoji is logged, and the spannable is returned with
            // whatever spans were set before it.
            applySmallEmoji(context, spannableString, pattern, 0, size);
        } catch (Exception e) {
            Log.e("dealExpression", "解析小表情失败");
        }
        return spannableString;
    }

    /***
     * 小表情处理
     *
     * @param spannableString 表情spannableString
     * @param emojiPatten     pattern
     * @param start           起始位置
     * @param size            传给setSpan的标志
     */

    private void applySmallEmoji(Context context, SpannableString spannableString,
                                 Pattern emojiPatten, int start, int size) {
        Matcher matcher = emojiPatten.matcher(spannableString);
        // Tokens that start before start are skipped; with the 0 passed by
        // parseExpressionsWithSize, none are.
        while (matcher.find()) {
            String tempText = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            if (!TextUtils.isEmpty(tempText)) {
                int res = EmojiUtil.getEmojiResId(EnumType.DisPlayContentType.SMALL.code, tempText);
                // A lookup result of 0 means no resource, so the token stays as text.
                if (res == 0) {
                    continue;
                }
                // Icons are always scaled to a 20dp square; the size parameter does not affect
                // this and is passed to setSpan as its flags value.
                int iconTextSize = WindowUtils.dip2px(AppContext.getInstance(), 20);
                Bitmap bitmapOrg = BitmapFactory.decodeResource(context.getResources(), res);
                Bitmap bitmap = Bitmap.createScaledBitmap(bitmapOrg, iconTextSize, iconTextSize, true);
                // The span is built with the singleton's appContext; the context argument is used
                // only to decode the resource.
                ImageSpan imageSpan = new ImageSpan(appContext, bitmap);
                int end = matcher.start() + tempText.length();
                spannableString.setSpan(imageSpan, matcher.start(), end, size);
            }
        }
    }

    /***
     * 导入表情包解析和存储
     *
     * @param framework 表情详情数据库
     * @param folder    表情包文件夹
     * @param dataPath  图标保存目录
     */
    public boolean importPackageFiles(FacesDetailsDb framework,
                                      String planFile, FacesPackageBean bean, String folder, String dataPath) {
        boolean isErr = false;
        AppContext appContext = AppContext.getInstance();
        // The current user's name is the key that wraps each gif's random AES key; queryFaces
        // falls back to the same value when no pass is given.
        String pass = PersonalService.getInstance(appContext).getUserName(AppContext.getInstance().getUserId());
        List<File> filesList = FilesUtil.listFilesRecursive(folder);
        String[] fileStrArr;
        int success = 0;
        Map<String, String[]> fileEncryptedMap = new HashMap<>();
        List<HashMap<String, String>> initParam = new ArrayList<>();
        List<HashMap<String, String>> faceParam = new ArrayList<>();
        if (filesList != null && filesList.size() > 0) {
            try {
                // success counts every gif and every png, not only icon_default_1.png. Each plist
                // adds its rows to faceParam, while initParam keeps only the rows of the last
                // plist read.
                for (File file : filesList) {
                    try {
                        if (file.getName().endsWith(".gif")) {
                            String gifSrc = FilesUtil.readFileAsString(file.getAbsolutePath());
                            fileStrArr = encryptWithRandomKey(gifSrc, pass);
                            fileEncryptedMap.put(file.getName(), fileStrArr);
                            ++success;
                        } else if (file.getName().endsWith(".plist")) {
                            initParam = XmlUtils.parsePlist(new FileInputStream(file));
                            faceParam.addAll(initParam);
                        } else if (file.getName().endsWith(".png")) {
                            // Only icon_default_1.png is copied, to dataPath plus the package's
                            // zh-CN name plus ".png", and that path is stored as the package's
                            // small icon.
                            if (file.getName().equals("icon_default_1.png")) {
                                String smallPath = dataPath + bean.getNameZhCn() + ".png";
                                FilesUtil.copyFile(file.getAbsolutePath(), smallPath);
                                new FacesPackageDb(AppContext.getInstance()).updateIconsSmall(appContext.getUserId(), bean.getId(), smallPath);
                            }
                            ++success;
                        }
                    } catch (Exception e) {
                        // A failure on one file sets isErr, which makes checkImportResult reject
                        // the whole import, but the loop still visits the remaining files.
                        e.printStackTrace();
                        isErr = true;
                    }
                }
                // Headers, face rows and encrypted gifs are written only when the count check
                // passes; otherwise nothing from this import is stored.
                boolean state = checkImportResult(success, faceParam, isErr);
                if (state) {
                    importPackageHeaders(initParam, bean.getId());
                    saveEncryptedFiles(framework, fileEncryptedMap, bean.getId());
                }
                return state;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after state is computed on every path through the try, and deletes the
                // parent directory of folder, so the extracted files are removed whether or not
                // the import succeeded.
                initParam.clear();
                filesList.clear();
                fileEncryptedMap.clear();
                faceParam.clear();
                FilesUtil.deleteEntry(new File(folder.substring(0, folder.lastIndexOf("/"))));
            }
        }


        return false;
    }

    /**
     * The plist rows must be 5 header rows plus 7 per face, for exactly 16 faces, and fileCount
     * must be faces plus 2. Example: 117 rows give (117 - 5) / 7 = 16, so 18 counted files (16
     * gifs, 2 pngs) pass; 110 rows give 15 and fail.
     */
    public boolean checkImportResult(int fileCount, List<HashMap<String, String>> fileParam, boolean isErr) {
        if (isErr)
            return false;
        int emojiSize = (fileParam.size() - 5) / 7;
        return fileCount == emojiSize + 2 && (emojiSize == 16);
    }

    /***
     * 使用随机密钥加密的方法
     *
     * @param data     待加密的数据
     * @param chainKey chain Key
     */
    public String[] encryptWithRandomKey(String data, String chainKey) {
        // 随机生成AES密钥
        String aes_key;
        // Slot 0 holds the data encrypted under a fresh AES key, and slot 1 holds that key
        // encrypted under chainKey; if a step throws, the exception is printed and the unfilled
        // slots stay null.
        String[] fileStrArr = new String[2];
        try {
            aes_key = EncDecUtil.generateAesKey();
            // 用AES密钥加密数据
            fileStrArr[0] = EncDecUtil.aesEncrypt(data, aes_key);
            // 对AES密钥进行加密
            fileStrArr[1] = EncDecUtil.aesEncrypt(aes_key, chainKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileStrArr;
    }

    /***
     * 导入表情包头部信息
     *
     * @param parseParam 头部信息
     * @param userId     所属用户
     */
    public void importPackageHeaders(List<HashMap<String, String>> parseParam,
                                     long userId) {
        FacesPackageDb pkgDb = new FacesPackageDb(
                AppContext.getInstance());
        java.util.Map<String, String> data = null;
        String param = "";
        FacesPackageBean packageBean = null;
        // The first five rows are package headers. A row with icon_default creates packageBean,
        // emojiType sets its zipPath and hasEmojiName its localPath, and updateEmojiInfo runs once
        // both are set. Every header row dereferences packageBean, so the icon_default row has to
        // come first.
        for (int i = 0, len = parseParam.size(); i < len; i++) {
            if (i < 5) {
                data = parseParam.get(i);
                //根据名字判断读取
                if (data.get("icon_default") != null) {
                    packageBean = new FacesPackageBean();
                    param = data.get("icon_default");
                }
                if (data.get("icon_select") != null) {
                    param = data.get("icon_select");
                }
                if (data.get("emojiSize") != null) {
                    param = data.get("emojiSize");
                }
                if (data.get("emojiType") != null) {
                    param = data.get("emojiType");
                    packageBean.setZipPath(param);
                }
                if (data.get("hasEmojiName") != null) {
                    param = data.get("hasEmojiName");
                    packageBean.setLocalPath(param);
                }
                if (!TextUtils.isEmpty(packageBean.getZipPath())
                        && !TextUtils.isEmpty(packageBean.getLocalPath())) {
                    pkgDb.updateEmojiInfo(packageBean, AppContext.getInstance().getUserId(), userId);
                }

                // Clearing empties the map inside parseParam itself, so the caller's list loses
                // these header values.
                data.clear();
            } else {
                // At the first non-header row, if that row has file_name, the five header rows are
                // removed so the list starts at the first face; the loop then breaks, so len, read
                // before removal, is never used again.
                if (parseParam.get(i).get("file_name") != null)
                    for (int j = 0; j < 5; j++) {
                        parseParam.remove(0);
                    }
                // userId is forwarded as the package id; importPackageFiles passes bean.getId() in
                // it.
                importFaceDetails(parseParam, userId);
                break;
            }
        }

    }

    /**
     * 将表情详情信息写入数据库
     *
     * @param faceParam  表情数据表格信息
     * @param packageBID 包ID
     */
    public void importFaceDetails(List<HashMap<String, String>> faceParam, long packageBID) {
        // 插入表格数据
        FacesDetailsDb detailsDb = new FacesDetailsDb(AppContext.getInstance());
        java.util.Map<String, String> table = null;
        String param = "";
        FacesBean facesBean = null;
        // Each face spans seven consecutive rows that begin with file_name, which creates a new
        // FacesBean; the other keys fill icon, thumb, detail, detailEn, nameEn and detailEn2. The
        // bean is upserted after every seventh row (i = 6, 13, 20 and so on), so 112 rows give 16
        // upserts and a trailing partial group is never written.
        for (int i = 0, len = faceParam.size(); i < len; i++) {
            table = faceParam.get(i);
            //根据名字判断读取
            if (table.get("file_name") != null) {
                param = table.get("file_name");
                facesBean = new FacesBean();
                facesBean.setPath(param);
            }
            if (table.get("name_en") != null) {
                param = table.get("name_en");
                if (facesBean != null) {
                    facesBean.setIcon(param);
                }
            }
            if (table.get("name_zh-Hans") != null) {
                param = table.get("name_zh-Hans");
                if (facesBean != null) {
                    facesBean.setThumb(param);
                }
            }
            if (table.get("name_zh-Hant") != null) {
                param = table.get("name_zh-Hant");
                if (facesBean != null) {
                    facesBean.setDetail(param);
                }
            }
            if (table.get("en") != null) {
                param = table.get("en");
                if (facesBean != null) {
                    facesBean.setDetailEn(param);
                }
            }
            if (table.get("zh-Hans") != null) {
                param = table.get("zh-Hans");
                if (facesBean != null) {
                    facesBean.setNameEn(param);
                }
            }
            if (table.get("zh-Hant") != null) {
                param = table.get("zh-Hant");
                if (facesBean != null) {
                    facesBean.setDetailEn2(param);
                }
            }
            if ((i + 1) % 7 == 0) {
                detailsDb.upsertFace(facesBean, AppContext.getInstance().getUserId(), packageBID);
            }
        }
    }

    /***
     * 将存储 key与存储的表情内容写入数据库
     */
    public void saveEncryptedFiles(FacesDetailsDb detailsDb, Map<String, String[]> fileStrArrMap, long packageBID) {
        // Each key is a gif file name; a failure on one entry is printed, and the remaining
        // entries are still written.
        for (Map.Entry<String, String[]> entry : fileStrArrMap.entrySet()) {
            try {
                detailsDb.updateFaceContent(entry.getValue(), entry.getKey(), AppContext.getInstance().getUserId(), packageBID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * 从数据库里面查询表情列表
     *
     * @param facesPkgId 大表情包ID
     * @return 表情列表
     */
    public List<FacesBean> queryFaces(long facesPkgId, long owner, String pass) {
        // An empty or null pass falls back to the current user's name, the same key
        // importPackageFiles used to wrap each AES key.
        if (android.text.TextUtils.isEmpty(pass)){
            pass = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
        }
        return detailsDb.getFaces(facesPkgId, owner, pass);
    }

}
