/*
 * Connects the activity to NBSDK. initSDK registers one result callback that turns SDK codes into
 * activity calls: init success goes to initSdk, login success to loginBack, and exit (500) to
 * sureExit followed by process exit. Every other code is only printed. submitRole and pay turn
 * JSON strings sent from the game into SDK calls. On a JSONException the call is skipped and the
 * stack trace printed.
 */
package com.ralvotix.kaililong.mm;

import com.nbsdk.helper.NBPayInfo;
import com.nbsdk.helper.NBResult;
import com.nbsdk.main.NBSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Platform {
    /**
     * Set in initSDK before the callback is registered. The callback relies on it for every
     * activity call.
     */
    public MainActivity main;
    public void initSDK(MainActivity sContext){
        main = sContext;
        // The same callback later receives login, bind, share, logout and exit results, not only
        // the init result.
        NBSDK.getInstance().init(sContext, new NBResult(){

            @Override
            public void onResult(int nbResultCode, Map<String, String> resultInfo) {
                switch (nbResultCode) {
                    case 100: // 初始化成功
                        main.pushLog("sdk初始化成功");
                        main.onPoint(102);
                        showLog("初始化成功：pfid=" + resultInfo.get("pfid"));

                        // Starts the permission check, which leads on to the version check and the
                        // config request.
                        main.initSdk();
                        break;
                    case 101: // 初始化失败
                        showLog("初始化失败");
                        break;
                    case 200: // 登录成功
                        String pfUid = resultInfo.get("pfUid");
                        String pfToken = resultInfo.get("pfToken");
                        showLog("登录成功:" + pfUid);
                        // Map.get gives null for a missing key, so a missing pfUid would make the
                        // account "null_" + spid.
                        main.loginBack(pfUid, pfToken);
                        break;
                    case 201: // 登录失败
                        showLog("登录失败");
                        // A failed login is only printed. The loading text stays at the login
                        // message and nothing retries.
                        break;
                    case 307: {       // 手机绑定成功，SDK提供界面
                        showLog("手机绑定成功");
                        break;
                    }
                    case 400: {       // 注销成功
                        showLog("注销成功");
                        break;
                    }
                    case 401: {       // 注销失败
                        showLog("注销失败");
                        break;
                    }
                    case 402: {       // 手机绑定成功，SDK不提供界面
                        showLog("手机绑定成功(SDK无界面版)" +
                                "code/msg:" +
                                resultInfo.get("code") +
                                "/" +
                                resultInfo.get("msg")
                        );
                        break;
                    }
                    case 403: {       // 手机绑定失败，SDK不提供界面
                        showLog("手机绑定失败(SDK无界面版):" +
                                "code/msg:" +
                                resultInfo.get("code") +
                                "/" +
                                resultInfo.get("msg")
                        );
                        break;
                    }
                    case 404: {       // 手机获取验证码失败，SDK不提供界面
                        showLog("手机获取验证码失败(SDK无界面版):" +
                                "code/msg:" +
                                resultInfo.get("code") +
                                "/" +
                                resultInfo.get("msg")
                        );
                        break;
                    }
                    case 405: {       // 手机获取验证码成功，SDK不提供界面
                        showLog("手机获取验证码成功(SDK无界面版)" +
                                "code/msg:" +
                                resultInfo.get("code") +
                                "/" +
                                resultInfo.get("msg")
                        );
                        break;
                    }
                    case 406: {        // 账号是否绑定检查成功
                        showLog("账号是否绑定检查成功" +
                                "code/msg/data/is_bind_mobile:" +
                                resultInfo.get("code") +
                                "/" +
                                resultInfo.get("msg") +
                                "/" +
                                resultInfo.get("data") +
                                "/" +
                                resultInfo.get("is_bind_mobile")
                        );
                        break;
                    }
                    case 407: {      //账号是否绑定检查失败
                        showLog("账号是否绑定检查失败" +
                                "code/msg/data/is_bind_mobile:" +
                                resultInfo.get("code") +
                                "/" +
                                resultInfo.get("msg") +
                                "/" +
                                resultInfo.get("data") +
                                "/" +
                                resultInfo.get("is_bind_mobile")
                        );
                        break;
                    }
                    case 420: {       // 分享成功
                        showLog("分享成功:plat=" + resultInfo.get("plat"));
                        break;
                    }
                    case 421: {       // 取消分享
                        showLog("分享取消");
                        break;
                    }
                    case 500: {       // 退出接口
                        showLog("退出游戏");
                        main.sureExit();
                        // Runs after sureExit has stopped the game and finished the activity, and
                        // ends the whole process.
                        System.exit(0);
                    }
                }
            }
        });
    }

    private void showLog(String msg){
        System.out.println(msg);
    }

    /**
     * Renames two keys on the way into the SDK map: "createTime" becomes "roleCreateTime" and
     * "user" becomes "cpUid". getString also turns numeric values into text, so roleLevel 12
     * becomes "12". If any of the seven keys is missing, the whole submit is skipped.
     */
    public void submitRole(String msg){
        try {
            JSONObject objects = new JSONObject(msg);
            Map<String, String> roleInfo = new HashMap<String, String>();
            roleInfo.put("serverId", objects.getString("serverId"));             // 服务器ID
            roleInfo.put("serverName", objects.getString("serverName"));           // 服务器名称
            roleInfo.put("roleId", objects.getString("roleId"));               // 角色ID
            roleInfo.put("roleName", objects.getString("roleName"));             // 角色名称
            roleInfo.put("roleLevel", objects.getString("roleLevel"));            // 角色等级
            roleInfo.put("roleCreateTime", objects.getString("createTime"));       // 角色创建时间
            roleInfo.put("cpUid", objects.getString("user"));       // 用户ID
            NBSDK.getInstance().submitServerAndRole(roleInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * price is read with getInt, so both 600 and "600" give 600. The nested transStr object's "id"
     * becomes the CP extra field. If any field is missing or the wrong type, no payment is
     * started.
     */
    public void pay(String msg) {
        try {
            JSONObject objects = new JSONObject(msg);
            NBPayInfo payInfo = new NBPayInfo();
            payInfo.setCpOrderId(objects.getString("orderId"));
            payInfo.setGoodsId(objects.getString("productId"));
            payInfo.setGoodsName(objects.getString("productName"));
            payInfo.setGoodsDesc(objects.getString("productDes"));
            payInfo.setOrderAmount(objects.getInt("price"));
            JSONObject transStr = objects.getJSONObject("transStr");
            payInfo.setCpExtra(transStr.getString("id"));
            NBSDK.getInstance().pay(payInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
