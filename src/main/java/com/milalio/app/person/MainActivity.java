/*
 * Main screen with a bottom tab bar over a content area. Tab fragments are created on first
 * selection and afterwards only hidden and shown. The WebView of tab 1 drives most behavior: a
 * layout listener hides the bar while the soft keyboard takes screen space and brings it back only
 * for URLs not on an entry-page list, and the back key walks that WebView's history before falling
 * back to double-press exit. An update check starts two seconds after creation.
 */
package com.milalio.app.person;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milalio.app.base.ui.DoubleClickExitHelper;
import com.milalio.app.person.fragment.LeftMenuFragment;
import com.milalio.app.person.fragment.Tab01Fragment;
import com.milalio.app.person.fragment.Tab02Fragment;
import com.milalio.app.person.fragment.Tab03Fragment;
import com.milalio.app.person.fragment.Tab04Fragment;
import com.milalio.app.person.util.UpdateManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 首页
 *
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    public static final int TAB_01 = 1;
    public static final int TAB_02 = 2;
    public static final int TAB_03 = 3;
    public static final int TAB_04 = 4;

    /**
     * Label text colors: gray for unselected tabs, green for the selected one.
     */
    public int COLOR_UNACTIVE = Color.rgb(102, 102, 102);
    public int COLOR_ACTIVE = Color.rgb(68, 157, 68);

    /**
     * Changes only when tab 1 or 2 is selected; onKeyDown compares it with frgTab01 to decide
     * whether back drives the WebView.
     */
    private Fragment mCurrentFragment;

    private DoubleClickExitHelper mDoubleClickExit;
    /**
     * Tab切换按钮区域
     */
    private LinearLayout llBottom;
    /**
     * Tab01 区域
     */
    private LinearLayout llTab01;
    /**
     * Tab02 区域
     */
    private LinearLayout llTab02;
    /**
     * Tab03 区域
     */
    private LinearLayout llTab03;
    /**
     * Tab04 区域
     */
    private LinearLayout llTab04;
    /**
     * Tab01 按钮
     */
    private ImageButton btnTab01;
    /**
     * Tab02 按钮
     */
    private ImageButton btnTab02;
    /**
     * Tab03 按钮
     */
    private ImageButton btnTab03;
    /**
     * Tab04 按钮
     */
    private ImageButton btnTab04;

    private TextView txtTab01;
    private TextView txtTab02;
    /**
     * Tab01 Fragment
     */
    private Fragment frgTab01;
    /**
     * Tab02 Fragment
     */
    private Fragment frgTab02;
    /**
     * Tab03 Fragment
     */
    private Fragment frgTab03;
    /**
     * Tab04 Fragment
     */
    private Fragment frgTab04;

    /**
     * 左滑框Fragment
     */
    private LeftMenuFragment frgLeftMenu;
    /**
     * Fragment管理器
     */
    private FragmentManager fm;
    /**
     * 事务
     */
    private FragmentTransaction transaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up views, and initView must run before
        // initEvent attaches listeners to them.
        setContentView(R.layout.activity_main);
        initView();
        initEvent();
    }

    /**
     * 重写onSaveInstanceState方法,不保存当前状态
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * 事件初始化
     */
    private void initEvent() {
        // The helper receives back-key presses that are not spent on web navigation.
        mDoubleClickExit = new DoubleClickExitHelper(this);

        // Only the first two tab areas get click listeners, matching the two ids onClick handles.
        llTab01.setOnClickListener(this);
        llTab02.setOnClickListener(this);
    }

    /**
     * 视图初始化
     */
    private void initView() {
        fm = getSupportFragmentManager();

        llBottom = (LinearLayout) findViewById(R.id.ll_bottom);

        llTab01 = (LinearLayout) findViewById(R.id.ll_tab_01);
        llTab02 = (LinearLayout) findViewById(R.id.ll_tab_02);

        btnTab01 = (ImageButton) findViewById(R.id.btn_tab_01);
        btnTab02 = (ImageButton) findViewById(R.id.btn_tab_02);

        txtTab01 = (TextView) findViewById(R.id.txt_tab_01);
        txtTab02 = (TextView) findViewById(R.id.txt_tab_02);

        final View root = findViewById(R.id.ll_oot);
        // Runs on every layout pass. A screen height of 1920 with the view at 1900 gives 20, not
        // above NORMAL_DIFF, so the bar may show. With a keyboard shrinking the view to 1100 the
        // difference is 820, and the bar is hidden.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int screenHeight = root.getRootView().getHeight();//获取屏幕的高度
                int myHeight = root.getHeight();//获取应用界面的高度
                int heightDiff = screenHeight - myHeight;//高度之差
                // The cast relies on frgTab01 existing; setSelect(TAB_01) below runs during
                // onCreate, before the first layout pass calls this.
                WebView webView = ((Tab01Fragment) frgTab01).webView;

                String url = webView.getUrl();

                if (heightDiff > NORMAL_DIFF) {
                    Log.i("hide-debug", "Soft keyboard showing," + url);
                    showBottom(false, url);
                } else {
                    Log.i("hide-debug", "Soft keyboard hidden," + url);
                    showBottom(true, url);
                }
            }
        });

        checkUpdate();

        // Selecting tab 1 here creates frgTab01, which both the layout listener and onKeyDown cast
        // without a null check.
        setSelect(TAB_01);
    }

    /**
     * Height difference in pixels above which the soft keyboard is taken to be open.
     */
    protected static final int NORMAL_DIFF = 100;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_tab_01:
                setSelect(TAB_01);
                break;
            case R.id.ll_tab_02:
                setSelect(TAB_02);
                break;
            default:
                break;
        }
    }


    /**
     * 设置当前Fragment 的 tab
     *
     * @param tabIndex
     */
    public void setSelect(int tabIndex) {
        // Icons and labels are updated first, then one transaction hides every created fragment
        // and adds or shows the chosen one. For example, tab 1 then tab 2 hides frgTab01 and adds
        // a new frgTab02. Going back to tab 1 hides frgTab02 and shows the same frgTab01, so its
        // WebView keeps its page.
        setTab(tabIndex);
        // 开启一个Fragment事务
        transaction = fm.beginTransaction();

        // 将所有显示的Fragment进行隐藏
        hideFragment(transaction);

        switch (tabIndex) {
            case TAB_01:
                if (frgTab01 == null) {
                    frgTab01 = new Tab01Fragment();
                    transaction.add(R.id.main_content, frgTab01, "frgTab01");
                } else {
                    transaction.show(frgTab01);
                }
                mCurrentFragment = frgTab01;
                break;

            case TAB_02:
                if (frgTab02 == null) {
                    frgTab02 = new Tab02Fragment();
                    transaction.add(R.id.main_content, frgTab02, "frgTab02");
                } else {
                    transaction.show(frgTab02);
                }
                mCurrentFragment = frgTab02;
                break;
            // Tabs 3 and 4 leave mCurrentFragment as it was.
            case TAB_03:
                if (frgTab03 == null) {
                    frgTab03 = new Tab03Fragment();
                    transaction.add(R.id.main_content, frgTab03, "frgTab03");
                } else {
                    transaction.show(frgTab03);
                }
                break;

            case TAB_04:
                if (frgTab04 == null) {
                    frgTab04 = new Tab04Fragment();
                    transaction.add(R.id.main_content, frgTab04, "frgTab04");
                } else {
                    transaction.show(frgTab04);
                }
                break;
            default:
                break;
        }
        transaction.commit();
    }

    /**
     * 隐藏Fragment
     *
     * @param transaction
     */
    private void hideFragment(FragmentTransaction transaction) {

        // Hides every existing fragment, including the one about to be selected; the later show in
        // the same transaction makes it visible again.
        if (frgTab01 != null) {
            transaction.hide(frgTab01);
        }
        if (frgTab02 != null) {
            transaction.hide(frgTab02);
        }
        if (frgTab03 != null) {
            transaction.hide(frgTab03);
        }
        if (frgTab04 != null) {
            transaction.hide(frgTab04);
        }
    }

    private void setTab(int tabIndex) {
        // Resetting first leaves exactly one tab highlighted; indexes other than 1 and 2 leave
        // both tabs inactive.
        resetImgs();
        switch (tabIndex) {
            case TAB_01:
                btnTab01.setImageResource(R.drawable.btn_tab_01_press);
                txtTab01.setTextColor(COLOR_ACTIVE);
                break;
            case TAB_02:
                btnTab02.setImageResource(R.drawable.btn_tab_02_press);
                txtTab02.setTextColor(COLOR_ACTIVE);
                break;
            default:
                break;
        }
    }

    /**
     * 将所有的图片和文字重置为未选中状态。
     */
    private void resetImgs() {
        btnTab01.setImageResource(R.drawable.btn_tab_01_normal);
        btnTab02.setImageResource(R.drawable.btn_tab_02_normal);

        txtTab01.setTextColor(COLOR_UNACTIVE);
        txtTab02.setTextColor(COLOR_UNACTIVE);
    }

    private void checkUpdate() {
        Handler handler = new Handler();
        // The Handler is bound to the main thread's looper, so the update check runs on the UI
        // thread 2000 ms later.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                UpdateManager manager = new UpdateManager(MainActivity.this, false);
                // 检查软件更新
                manager.checkUpdate();
            }
        }, 2000);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Runs for every key, not only back, so frgTab01 must already exist.
        WebView webView = ((Tab01Fragment) frgTab01).webView;

        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurrentFragment == frgTab01) {
                Log.i("debug", webView.getUrl());
                if (StringUtils.containsIgnoreCase(webView.getUrl(), "/login.html")
                        || StringUtils.containsIgnoreCase(webView.getUrl(), "/index.html")
                        || StringUtils.containsIgnoreCase(webView.getUrl(), "/register.html")) {
                    result = mDoubleClickExit.onKeyDown(keyCode, event);
                } else if (webView.canGoBack()) {
                    // Back steps through the WebView history and consumes the key.
                    webView.goBack();
                    result = true;
                } else {
                    result = mDoubleClickExit.onKeyDown(keyCode, event);
                }
            } else {
                // Back on any other tab goes straight to the exit helper.
                result = mDoubleClickExit.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 控制底部隐藏
     *
     * @param show
     * @param url
     */
    public void showBottom(boolean show, String url) {
        // Acts only when the current state differs, and isShown is also false while an ancestor is
        // hidden. Hiding is unconditional, but showing is suppressed for URLs that isHideUrl
        // accepts, so a keyboard closing on the login page leaves the bar hidden.
        if (llBottom.isShown() != show) {
            if (!show) {
                llBottom.setVisibility(View.GONE);
            } else {
                boolean isHide = isHideUrl(url);
                Log.i("hide-debug", "showBottom, url=" + url + ",-->" + isHide);
                if (!isHide) {
                    llBottom.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Case-sensitive substring tests: /app/login.html?r=1 hides the bar, but /app/Login.html does
     * not. A null or blank URL also counts as hidden.
     */
    private boolean isHideUrl(String url) {
        boolean hide = false;

        if (StringUtils.isNotBlank(url)) {
            if (url.indexOf("/login.html") >= 0 || url.indexOf("/register.html") >= 0
                    || url.indexOf("/index-00.html") >= 0
                    || url.indexOf("/statement.html") >= 0
                    || url.indexOf("/retrieve-passwod.html") >= 0) {
                hide = true;
                Log.i("hide-debug", "1url=" + url + ", isHideUrl()-->" + hide);
            } else {
                Log.i("hide-debug", "2url=" + url + ", isHideUrl()-->" + hide);
            }
        } else {
            hide = true;
            Log.i("hide-debug", "3url=" + url + ", isHideUrl()-->" + hide);
        }
        return hide;
    }
}
