/*
 * Contract that splits a screen's setup into separate view, event and data initialization steps.
 */
package com.milalio.app.base.itf;

/**
 * 视图基础接口
 */
public interface ItfView {

    void initView();

    void initEvent();

    void initData();

}
