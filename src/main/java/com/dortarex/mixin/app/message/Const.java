/*
 * Declares an empty class with no fields or methods.
 */
package com.dortarex.mixin.app.message;

public class Const {

}
