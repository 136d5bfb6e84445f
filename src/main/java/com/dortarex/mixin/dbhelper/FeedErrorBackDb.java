/*
 * Declares an empty class with no fields or methods.
 */
package com.dortarex.mixin.dbhelper;

public class FeedErrorBackDb {
}
