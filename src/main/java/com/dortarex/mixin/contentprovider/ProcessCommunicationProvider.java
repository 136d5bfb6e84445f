/*
 * Lets other processes read the configured server host through a content URI, using getType to
 * carry the host string instead of a MIME type. One URI path is recognised, and it serves two
 * calls: getType returns the host, and insert sends a change notification for that URI. Every
 * other call, or any URI that does not match, gets null or 0.
 */
package com.dortarex.mixin.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dortarex.mixin.config.ServerConfig;

/**
 *
 * 进程间通信provider(地址调用检测)
 */

public class ProcessCommunicationProvider extends ContentProvider {

    /**
     * Only the "dortarex" path under this authority matches, as code 1. Every other URI gets
     * NO_MATCH and falls to the default branch.
     */
    private static UriMatcher uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.dortarex.mixin.contentprovider.ProcessCommunicationProvider","dortarex",1);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] strings, @Nullable String s, @Nullable String[] strings1, @Nullable String s1) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Example: a URI with path "other" gets NO_MATCH and returns null. A matching URI also
        // returns null when ServerConfig.getHost() is null or "".
        switch (uriMatcher.match(uri)){
            case 1:
                String url= ServerConfig.getHost();
                if(!TextUtils.isEmpty(url)){
                    return url;
                }
                break;
            default:
                break;
        }
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        switch (uriMatcher.match(uri)){
            case 1:
                // Nothing is stored here; observers registered on this URI are told it changed,
                // and the same URI is handed back as the result.
                getContext().getContentResolver().notifyChange(uri,null);
                return uri;
            default:
                break;
        }
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        return 0;
    }
}
