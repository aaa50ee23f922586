// Stand-in for the WeChat OpenSDK, a billing service that is not rebuilt here: there is no WeChat
// app to hand requests to, so the API logs each request with all its fields and answers whether it
// was registered with the request's app id.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return appId.equals(id);
            }

            @Override
            public boolean sendReq(PayReq req) {
                Log.d("WXAPI", "sendReq appId=" + req.appId + " partnerId=" + req.partnerId
                        + " prepayId=" + req.prepayId + " nonceStr=" + req.nonceStr
                        + " timeStamp=" + req.timeStamp + " packageValue=" + req.packageValue
                        + " sign=" + req.sign);
                return req.appId.equals(registeredAppId);
            }
        };
    }
}
