// Stand-in for the WeChat SDK's base request type, the type IWXAPI.sendReq takes.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
