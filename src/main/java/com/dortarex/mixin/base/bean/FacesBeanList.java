/*
 * Reply bean adding a map from Long keys to FacesBean lists, read from JSON key facesByGroup and
 * starting empty.
 */
package com.dortarex.mixin.base.bean;

import com.dortarex.mixin.app.emoticon.bean.FacesBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacesBeanList extends BaseBean {
    public Map<Long, List<FacesBean>> facesByGroup = new HashMap<Long, List<FacesBean>>();
}
