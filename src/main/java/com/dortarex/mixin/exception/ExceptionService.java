/*
 * Declares an empty public class with no fields or methods.
 */
package com.dortarex.mixin.exception;

public class ExceptionService {
}
