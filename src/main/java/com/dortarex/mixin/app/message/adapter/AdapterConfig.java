/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.dortarex.mixin.app.message.adapter;

public class AdapterConfig {
}
