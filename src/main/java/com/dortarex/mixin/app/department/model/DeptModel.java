/*
 * Empty interface, declaring no methods; DeptModelImpl implements it.
 */
package com.dortarex.mixin.app.department.model;

public interface DeptModel {
}
