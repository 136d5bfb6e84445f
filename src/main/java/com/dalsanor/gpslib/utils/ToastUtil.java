/*
 * Shows long-duration toasts. show2 displays a given message, and showError turns an AMap result
 * code into a readable Chinese message. Each known code is thrown as an AMapException that carries
 * its message, caught right away by the method's own catch, and shown as a toast. Unknown codes
 * show a generic label with the number. A static toast reference, a Handler and a cancel runnable
 * are shared across the whole class.
 */
package com.dalsanor.gpslib.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.amap.api.services.core.AMapException;

public class ToastUtil {
    private static Toast toast = null;
    /**
     * new Handler() with no argument binds to the Looper of the thread that initializes this
     * class. The class must therefore first be touched on a thread that has a Looper, such as the
     * UI thread, or static initialization throws.
     */
    private static Handler handler = new Handler();
    /**
     * Cancels the stored toast, if there is one, and clears the reference so a later toast can be
     * stored again.
     */
    private static Runnable cancelRunnable = new Runnable() {
        public void run() {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
        }
    };

    /**
     * Builds and shows a new LENGTH_LONG toast on each call without touching the shared toast
     * field or the handler, so repeated calls each show their own toast.
     */
    public static void show2(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The known cases throw only to route their message text into the catch below. For example,
     * resultCode 1002 throws with the key-error text, and the catch shows that same text as a
     * toast.
     */
    public static void showError(Context context, int resultCode) {
        try {
            // Going by their messages, the codes fall into groups: 1001–1013 for key and access
            // checks, 1100–1103 for server responses, 1200–1203 for request parameters, 1800–1806
            // for network errors, 1900–1903 for client-side exceptions, 2000–2204 for table and
            // nearby services, 3000–3003 for route planning and 4000–4001 for short-link sharing.
            // 1805 has no case and falls to default.
            switch (resultCode) {
                case 1001:
                    throw new AMapException("用户签名未通过");
                case 1002:
                    throw new AMapException("用户key不正确或过期");
                case 1003:
                    throw new AMapException("请求服务不存在");
                case 1004:
                    throw new AMapException("访问已超出日访问量");
                case 1005:
                    throw new AMapException("用户访问过于频繁");
                case 1006:
                    throw new AMapException("用户IP无效");
                case 1007:
                    throw new AMapException("用户域名无效");
                case 1008:
                    throw new AMapException("用户MD5安全码未通过");
                case 1009:
                    throw new AMapException("请求key与绑定平台不符");
                case 1010:
                    throw new AMapException("IP访问超限");
                case 1011:
                    throw new AMapException("服务不支持https请求");
                case 1012:
                    throw new AMapException("权限不足，服务请求被拒绝");
                case 1013:
                    throw new AMapException("开发者删除了key，key被删除后无法正常使用");
                case 1100:
                    throw new AMapException("请求服务响应错误");
                case 1101:
                    throw new AMapException("引擎返回数据异常");
                case 1102:
                    throw new AMapException("服务端请求链接超时");
                case 1103:
                    throw new AMapException("读取服务结果超时");
                case 1200:
                    throw new AMapException("请求参数非法");
                case 1201:
                    throw new AMapException("缺少必填参数");
                case 1202:
                    throw new AMapException("请求协议非法");
                case 1203:
                    throw new AMapException("其他未知错误");
                case 1800:
                    throw new AMapException("没有对应的错误");
                case 1801:
                    throw new AMapException("协议解析错误 - ProtocolException");
                case 1802:
                    throw new AMapException("socket 连接超时 - SocketTimeoutException");
                case 1803:
                    throw new AMapException("url异常 - MalformedURLException");
                case 1804:
                    throw new AMapException("未知主机 - UnKnowHostException");
                case 1806:
                    throw new AMapException("http或socket连接失败 - ConnectionException");
                case 1900:
                    throw new AMapException("未知错误");
                case 1901:
                    throw new AMapException("无效的参数 - IllegalArgumentException");
                case 1902:
                    throw new AMapException("IO 操作异常 - IOException");
                case 1903:
                    throw new AMapException("空指针异常 - NullPointException");
                case 2000:
                    throw new AMapException("tableID格式不正确不存在");
                case 2001:
                    throw new AMapException("ID不存在");
                case 2002:
                    throw new AMapException("服务器维护中");
                case 2003:
                    throw new AMapException("key对应的tableID不存在");
                case 2100:
                    throw new AMapException("找不到对应的userid信息,请检查您提供的userid是否存在");
                case 2101:
                    throw new AMapException("App key未开通“附近”功能,请注册附近KEY");
                case 2200:
                    throw new AMapException("已开启自动上传");
                case 2201:
                    throw new AMapException("USERID非法");
                case 2202:
                    throw new AMapException("NearbyInfo对象为空");
                case 2203:
                    throw new AMapException("两次单次上传的间隔低于7秒");
                case 2204:
                    throw new AMapException("Point为空，或与前次上传的相同");
                case 3000:
                    throw new AMapException("规划点（包括起点、终点、途经点）不在中国陆地范围内");
                case 3001:
                    throw new AMapException("规划点（起点、终点、途经点）附近搜不到路");
                case 3002:
                    throw new AMapException("路线计算失败，通常是由于道路连通关系导致");
                case 3003:
                    throw new AMapException("起点终点距离过长");
                case 4000:
                    throw new AMapException("短串分享认证失败");
                case 4001:
                    throw new AMapException("短串请求失败");
                // Any code without a case, including 0, negative values and 1805, shows the
                // error-code label followed by the number. For example, 5000 displays the label
                // and then 5000.
                default:
                    Toast.makeText(context, "错误码：" + resultCode, Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Exception e) {
            // getMessage returns the text passed to the AMapException constructor in the matching
            // case. The catch accepts any Exception, so a failure raised inside the try also ends
            // up as a toast here.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
