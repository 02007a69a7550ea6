package com.valleno.core.base;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valleno.core.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * Every screen's frame: onCreate runs initWindow, sets getLayoutRes as the content, then
 * initView and initData. A screen with @Subscribe methods is registered with EventBus while it
 * lives.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected abstract void initWindow();

    protected abstract int getLayoutRes();

    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(getLayoutRes());
        if (hasSubscriber()) {
            EventBus.getDefault().register(this);
        }
        initView(savedInstanceState);
        initData();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private boolean hasSubscriber() {
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                return true;
            }
        }
        return false;
    }

    /** Full screen, without the status bar. */
    protected void window() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public Activity getActivity() {
        return this;
    }

    /** Shows a short toast; callable from any thread. */
    public void showToast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    protected void initTitle(String title) {
        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /** Lets a popup take focus and close on a tap outside it. */
    protected void initPop(PopupWindow popupWindow, boolean outsideClose) {
        popupWindow.setFocusable(outsideClose);
        popupWindow.setOutsideTouchable(outsideClose);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
    }

    /** An added fragment, found by its tag or, when it was added without one, by its class name. */
    public Fragment getFragmentByTag(String name) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
        if (fragment == null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f.getClass().getSimpleName().equals(name)) {
                    return f;
                }
            }
        }
        return fragment;
    }

    /** Shows the page that holds the videos and the files again. */
    protected void vidoAndFile() {
        View container = findViewById(R.id.fragment_container);
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }
}
