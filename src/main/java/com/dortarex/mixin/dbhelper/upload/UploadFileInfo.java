/*
 * Declares an empty public class with no fields, methods or constructors of its own.
 */
package com.dortarex.mixin.dbhelper.upload;

public class UploadFileInfo {
}
