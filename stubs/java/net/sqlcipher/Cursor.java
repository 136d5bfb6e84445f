/*
 * Stand-in for net.sqlcipher.Cursor from SQLCipher for Android. The real library needs its native
 * code, which never loads on a JVM, so this stand-in hands every call on to android.database
 * (real SQLite under Robolectric). Only what the app calls is here.
 */
package net.sqlcipher;

/**
 * The cursor type that net.sqlcipher.database.SQLiteDatabase returns; it adds nothing to
 * android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
