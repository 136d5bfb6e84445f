/*
 * Empty interface: it declares no methods, so implementing it requires nothing.
 */
package com.dortarex.mixin.app.cloud.view;

public interface MoveView {
}
