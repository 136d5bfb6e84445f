package com.dortarex.mixin.app.department.bean;

import com.dortarex.mixin.base.bean.BaseBean;

/**
 * Declares no members of its own; only BaseBean's are present.
 */
public class Role extends BaseBean {
}
