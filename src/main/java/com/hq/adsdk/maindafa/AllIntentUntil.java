/*
 * Static helpers that each build a fresh explicit Intent and start an activity from the given
 * Context. setClassName(Context, String) pairs the class name with that context's own package. Two
 * helpers pass a URL under the extra key "url".
 */
package com.hq.adsdk.maindafa;

import android.content.Context;
import android.content.Intent;

public class AllIntentUntil {
    private String hite="dafa1   yingcai2    567wei3";
    public static String GOSWITCH="4";
    public static String GOTime="1000";
    public static String APPID="YOUR_APP_ID";
    public static String Providerfile="fileInstalleProvider";
    /**
     * goMainActivity reads this public mutable field at call time, so reassigning it changes which
     * activity opens.
     */
    public static String  TOMainActivity="com.dallavan.videoeditorv2.activity.MainActivity";

    public static void  goMainActivity(Context context){
        Intent    intent=new Intent();
        intent.setClassName(context,TOMainActivity);
        // No FLAG_ACTIVITY_NEW_TASK is added, so callers should pass an Activity context.
        context.startActivity(intent);
    }
    /**
     * loadurl goes in unchanged; a null still adds the "url" extra.
     */
    public static void  goHqMWeb(Context context, String  loadurl){
        Intent    intent=new Intent();
        intent.setClassName(context,"com.hq.adsdk.maindafa.WebViewActivity");
        intent.putExtra("url",loadurl);
        context.startActivity(intent);
    }
    public static void    goRegisterActivity(Context context){
        Intent    intent=new Intent();
        intent.setClassName(context,"com.hq.adsdk.maindafa.HqRegisterWebActivity");
        context.startActivity(intent);
    }
    /**
     * Same "url" key as goHqMWeb, but a different target class.
     */
    public static void    goXiaoZhuHqMWeb(Context context, String  loadurl){
        Intent    intent=new Intent();
        intent.setClassName(context,"com.hq.adsdk.maindafa.HqMWeb");
        intent.putExtra("url",loadurl);
        context.startActivity(intent);
    }
    public static void    goLoginActivity(Context context){
        Intent    intent=new Intent();
        intent.setClassName(context,"com.hq.adsdk.maindafa.HqLoginWebActivity");
        context.startActivity(intent);
    }
}
