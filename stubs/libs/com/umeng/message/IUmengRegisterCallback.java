// Stand-in for the Umeng push SDK's register callback: told the device token once the push
// service has registered the device, or why it could not.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
