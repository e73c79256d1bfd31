package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat open SDK's request base class.
 */
public abstract class BaseReq {
}
