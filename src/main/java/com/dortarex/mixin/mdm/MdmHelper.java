package com.dortarex.mixin.mdm;

/**
 * emm帮助类
 */

public class MdmHelper {
}
