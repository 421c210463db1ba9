package com.milalio.app.base.itf;

/**
 * 返回结果接口
 */
public interface ICallbackResult {
    /**
     * 回调函数
     *
     * @param result
     */
    void OnBackResult(Object result);
}
