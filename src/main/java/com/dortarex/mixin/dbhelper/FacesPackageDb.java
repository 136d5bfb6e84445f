/*
 * Persists emoticon package records per user in the FacesPackage table of the SQLCipher database
 * obtained from DBHelper. saveFacesPackage and updatePackage write a FacesPackageBean keyed by the
 * pair User_Id and facepkgid: they update first and insert when no row matched. The narrower
 * update methods change a few columns of an existing row only. queryPackages reads rows back,
 * filtered by a download status code, and maps each row through buildBeanFromCursor. Some bean
 * fields live in differently named columns: the cache path in icons_small, the file size in
 * downloadTime and the remark in localZip. The reader maps each back to the same field.
 */
package com.dortarex.mixin.dbhelper;

import android.content.ContentValues;
import android.content.Context;

import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBeanList;
import com.dortarex.mixin.config.EnumType;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 表情包 数据库
 * 
 */
public class FacesPackageDb {
    /**
     * Helper obtained through DBHelper.getInstance, as GuestDb also does; the read queries below
     * go through its rawQueryArgs, while all writes go through database.
     */
    private DBHelper dbHelper;
    /**
     * Writable handle taken once in the constructor and used by every write and transaction call
     * in this class; unlike GuestDb, nothing here reopens it if it has been closed.
     */
    private SQLiteDatabase database;
    private final String tableName;

    public FacesPackageDb(Context context) {
        tableName = "FacesPackage";
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
    }

    /**
     * Lets a caller group several saves on the shared handle; endTransaction belongs in a finally
     * block, and unless setTransactionSuccessful was called before it, the grouped writes are
     * rolled back.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * 保存表情包
     * 
     * @param item
     *            表情包
     * @param userId
     *            用户id
     */
    public void saveFacesPackage(FacesPackageBean item, long userId) {
        // User ids of zero or below are rejected and nothing is written, whereas queryPackages
        // only rejects negative ids.
        if (userId <= 0) {// 无效用户id
            return;
        }

        // This full set of columns overwrites the downloadFlag, downloadTime and icons_small
        // values set earlier by updateDownloadState or updateIconsSmall; localZip, emojiType and
        // hasEmojiName are not included, so an update keeps them.
        ContentValues values = new ContentValues();
        values.put("User_Id", userId);
        values.put("facepkgid", item.getId());
        values.put("isVip", item.getVip());
        values.put("nameZhCn", item.getNameZhCn());
        values.put("detailZhCn", item.getDetailZhCn());
        values.put("nameZhHant", item.getNameZhHant());
        values.put("detailZhHant", item.getDetailZhHant());
        values.put("nameEn", item.getNameEn());
        values.put("detailEn", item.getDetailEn());
        values.put("icons", item.getIcons());
        // icons_big receives the thumbnail and icons_small the cache path; buildBeanFromCursor
        // maps both back to the same bean fields.
        values.put("icons_big", item.getThumbnail());
        values.put("icons_small", item.getCachePath());
        values.put("download", item.getDownload());
        values.put("updateTime", item.getUpdateTime());
        values.put("downloadFlag", item.getStatus());
        // The downloadTime column receives the file size; queryPackages orders its OVER and
        // DEALOVER results by this column.
        values.put("downloadTime", item.getFileSize());
        
        //更新返回的记录数
        long effectRows = database.update(tableName, values, "User_Id = ? and facepkgid = ? ", new String[]{ String.valueOf(userId), String.valueOf(item.getId())});
        
        // Update then insert acts as an upsert on the pair User_Id and facepkgid: saving package
        // 12 for user 5 first rewrites a matching row, and only when no row changed is a new one
        // inserted, so repeated saves through this method do not add extra rows.
        if (effectRows <= 0) {
            //更新0条记录，直接添加
            database.insert(tableName, null, values);
        }
    }

    /**
     * 保存表情包
     * 
     * @param item
     *            表情包
     * @param userId
     *            用户id
     */
    public void updatePackage(FacesPackageBean item, long userId) {
        if (userId <= 0) {// 无效用户id
            return;
        }
        // Unlike saveFacesPackage, the download status, file size and both icon paths are left
        // out, so refreshing the descriptive fields keeps a row's local download state; a row
        // inserted here does not get those columns from this code.
        ContentValues values = new ContentValues();
        values.put("User_Id", userId);
        values.put("facepkgid", item.getId());
        values.put("isVip", item.getVip());
        values.put("nameZhCn", item.getNameZhCn());
        values.put("detailZhCn", item.getDetailZhCn());
        values.put("nameZhHant", item.getNameZhHant());
        values.put("detailZhHant", item.getDetailZhHant());
        values.put("nameEn", item.getNameEn());
        values.put("detailEn", item.getDetailEn());
        values.put("icons", item.getIcons());
        values.put("download", item.getDownload());
        values.put("updateTime", item.getUpdateTime());
        //更新返回的记录数
        long effectRows = database.update(tableName, values, "User_Id = ? and facepkgid = ? ", new String[]{ String.valueOf(userId), String.valueOf(item.getId())});
        
        if (effectRows <= 0) {
            //更新0条记录，直接添加
            database.insert(tableName, null, values);
        }
    }

    /**
     * The zip path is written to emojiType and the local path to hasEmojiName; pkgId selects the
     * row rather than item's id, no userId check is made, and nothing is inserted if no row
     * matches.
     */
    public void updateEmojiInfo(FacesPackageBean item, long userId, long pkgId) {
        ContentValues values = new ContentValues();
        values.put("emojiType", item.getZipPath());
        values.put("hasEmojiName", item.getLocalPath());
        database.update(tableName, values, "User_Id = ? and facepkgid = ? ", new String[]{ String.valueOf(userId), String.valueOf(pkgId) });
    }

    /**
     * 缓存表情对应缩小版本
     * 
     * @param userId
     *            用户id
     * @param iconSdownload
     *            表情包id
     * @param iconSmallPath
     *            缩小图标路径
     */
    public void updateIconsSmall(long userId, long iconSdownload, String iconSmallPath) {
        // iconSdownload is matched against facepkgid; only an existing row is changed, and the
        // value is later read back as the bean's cache path.
        ContentValues values = new ContentValues();
        values.put("icons_small", iconSmallPath);
        database.update(tableName, values, "User_Id = ? and facepkgid = ? ", new String[]{ String.valueOf(userId), String.valueOf(iconSdownload) });
    }

    /**
     * 更新表情包下载标志
     * 
     * @param pkg
     *            当前更新的表示包
     * @param userId
     *            用户id
     */
    public void updateDownloadState(FacesPackageBean pkg, long userId) {
        // Changes only the status, the remark (stored as localZip) and the file size of an
        // existing row; the status written here drives the filters in queryPackages.
        ContentValues values = new ContentValues();
        values.put("downloadFlag", pkg.getStatus());
        values.put("localZip", pkg.getRemark());
        values.put("downloadTime", pkg.getFileSize());
        database.update(tableName, values, "User_Id = ? and facepkgid = ? ", new String[]{ String.valueOf(userId),String.valueOf(pkg.getId())});
    }

    /**
     * 查询指定表情包存在的数量
     * 
     * @param pkgId
     *            表情包Id
     * @param userId
     *            用户Id
     * @return 存在的数量
     */
    public int countPackages(long pkgId, long userId) {
        Cursor cursor = null;
        int count = 0;
        try {
            // count(*) yields a single row, so the loop reads it once; there is no catch, so a
            // query failure reaches the caller after the finally block closes any open cursor.
            cursor = dbHelper.rawQueryArgs("select count(*) from " + tableName + " where User_Id = ?  and facepkgid = ? ", new String[]{ String.valueOf(userId), String.valueOf(pkgId)});
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 查询表情包
     * 
     * @param userId
     *            用户id
     * @param status
     *            表情包状态
     * @param isRecommend
     *            是否是推荐表情
     * @return 表情包集合
     */
    public FacesPackageBeanList queryPackages(long userId, int status, boolean isRecommend) {
        FacesPackageBeanList facesPackageBeanList = new FacesPackageBeanList();

        // Only negative ids are rejected; a user id of zero still runs the query.
        if (userId < 0) {// 无效用户ID
            return facesPackageBeanList;
        }

        String sql = "";
        // The status picks the filter: NOT lists every row of the user by package id descending;
        // OVER lists rows whose downloadFlag is at least OVER's code but not RUNNING's, largest
        // downloadTime first; DEALOVER lists rows whose flag equals DEALOVER's code, by
        // downloadTime ascending. Any other status leaves sql empty.
        if (status == EnumType.FileControlStatus.NOT.code) {
            sql = "select * from " + tableName + " where User_Id= ?  order by facepkgid desc ";
        } else if (status == EnumType.FileControlStatus.OVER.code) {
            sql = "select * from " + tableName + " where User_Id = ?  and downloadFlag >= ? and downloadFlag <> ? order by downloadTime desc ";
        } else if (status == EnumType.FileControlStatus.DEALOVER.code) {
            sql = "select * from " + tableName + " where User_Id = ?  and downloadFlag = ? order by downloadTime asc ";
        }

        Cursor cursor = null;
        try {
            // The arguments must match the placeholders chosen above: one, three and two
            // respectively; for any other status no query runs, cursor stays null and the empty
            // list is returned.
            if (status == EnumType.FileControlStatus.NOT.code) {
                cursor = dbHelper.rawQueryArgs(sql, new String[]{ String.valueOf(userId)});
            } else if (status == EnumType.FileControlStatus.OVER.code) {
                // Passing RUNNING's code as the third argument keeps rows still marked as
                // downloading out of the OVER result.
                cursor = dbHelper.rawQueryArgs(sql, new String[]{ String.valueOf(userId), String.valueOf(status), String.valueOf(EnumType.FileControlStatus.RUNNING.code)});
            } else if (status == EnumType.FileControlStatus.DEALOVER.code) {
                cursor = dbHelper.rawQueryArgs(sql, new String[]{ String.valueOf(userId),String.valueOf(status)});
            }

            if (cursor != null) {
                FacesPackageBean bean;
                while (cursor.moveToNext()) {
                    bean = buildBeanFromCursor(cursor);

                    // 正在下载，默认为状态为没开始下载
                    if (bean.getStatus() == EnumType.FileControlStatus.RUNNING.code)
                        bean.setStatus(EnumType.FileControlStatus.NOT.code);

                    // Rows with package id 0 are added only when isRecommend is true; rows with
                    // any other id are added regardless.
                    if (bean.getId() == 0) {
                        if (isRecommend)
                            facesPackageBeanList.getItems().add(bean);// 如果是推荐,添加推荐表情包
                    } else {
                        facesPackageBeanList.getItems().add(bean);// 添加表情包
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return facesPackageBeanList;
    }

    /**
     * build 通过Cursor 构造 表情包
     * 
     * @param c
     *            Cursor
     * @return 表情包对象
     */
    private FacesPackageBean buildBeanFromCursor(Cursor c) {
        // Each column is copied only when not null, leaving the bean's default otherwise; User_Id
        // goes to the local id, localZip to the remark and downloadTime to the file size,
        // mirroring the writes above.
        FacesPackageBean bean = new FacesPackageBean();

        int index = c.getColumnIndex("User_Id");
        if (!c.isNull(index)) {
            bean.setLocalId(c.getLong(index));
        }

        index = c.getColumnIndex("facepkgid");
        if (!c.isNull(index)) {
            bean.setId(c.getLong(index));
        }

        index = c.getColumnIndex("isVip");
        if (!c.isNull(index)) {
            bean.setVip(c.getInt(index));
        }

        index = c.getColumnIndex("nameZhCn");
        if (!c.isNull(index)) {
            bean.setNameZhCn(c.getString(index));
        }

        index = c.getColumnIndex("detailZhCn");
        if (!c.isNull(index)) {
            bean.setDetailZhCn(c.getString(index));
        }
        
        index = c.getColumnIndex("nameZhHant");
        if (!c.isNull(index)) {
            bean.setNameZhHant(c.getString(index));
        }

        index = c.getColumnIndex("detailZhHant");
        if (!c.isNull(index)) {
            bean.setDetailZhHant(c.getString(index));
        }
        
        index = c.getColumnIndex("nameEn");
        if (!c.isNull(index)) {
            bean.setNameEn(c.getString(index));
        }

        index = c.getColumnIndex("detailEn");
        if (!c.isNull(index)) {
            bean.setDetailEn(c.getString(index));
        }
        
        index = c.getColumnIndex("icons");
        if (!c.isNull(index)) {
            bean.setIcons(c.getString(index));
        }

        index = c.getColumnIndex("icons_big");
        if (!c.isNull(index)) {
            bean.setThumbnail(c.getString(index));
        }

        index = c.getColumnIndex("icons_small");
        if (!c.isNull(index)) {
            bean.setCachePath(c.getString(index));
        }

        index = c.getColumnIndex("download");
        if (!c.isNull(index)) {
            bean.setDownload(c.getString(index));
        }

        index = c.getColumnIndex("localZip");
        if (!c.isNull(index)) {
            bean.setRemark(c.getString(index));
        }

        index = c.getColumnIndex("downloadFlag");
        if (!c.isNull(index)) {
            bean.setStatus(c.getInt(index));
        }

        index = c.getColumnIndex("downloadTime");
        if (!c.isNull(index)) {
            bean.setFileSize(c.getLong(index));
        }

        index = c.getColumnIndex("updateTime");
        if (!c.isNull(index)) {
            bean.setUpdateTime(c.getLong(index));
        }

        return bean;
    }
}
