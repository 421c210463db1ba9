package com.milalio.app.base.ui.dialog;

/**
 * 窗口控制
 *
 */
public interface DialogControl {

	/**
	 * 显示等待
	 *
	 * @return
	 */
	WaitDialog showWaitDialog();

	/**
	 * 显示等待
	 *
	 * @param resid
	 *            资源ID
	 * @return
	 */
	WaitDialog showWaitDialog(int resid);

	/**
	 * 显示等待
	 *
	 * @param text
	 *            内容
	 * @return
	 */
	WaitDialog showWaitDialog(String text);

	/**
	 * 隐藏等待
	 */
	void hideWaitDialog();
}
