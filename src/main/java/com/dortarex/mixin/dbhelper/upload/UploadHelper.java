/*
 * Holds one instance in a private nested holder class and declares an empty listener interface.
 */
package com.dortarex.mixin.dbhelper.upload;

public class UploadHelper {


    private static class Holder {
        private static UploadHelper instance = new UploadHelper();
    }

    public interface GlobalUploadListener {
    }
}
