/*
 * Provides a floating view that can be dragged around the screen, and that opens IbohaoActivity
 * when tapped. The constructor inflates the layout and publishes its size in static fields for
 * FloatWindowManager. On ACTION_DOWN it records where the finger is inside the view and on screen.
 * On ACTION_MOVE it moves the window so the grabbed point stays under the finger, unless
 * positionLocked is set. On ACTION_UP it treats a movement under 25 pixels as a tap. The window
 * parameters are shared with the caller through setWindowParams, which must be called before any
 * touch arrives. The status bar height is read once and cached.
 */
package com.lorvavik.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import com.bohao.zhineng.R;
import com.lorvavik.ibohao.IbohaoActivity;

public final class FloatingView extends LinearLayout {
	/**
	 * 悬浮窗口的宽度
	 */
	public static int windowWidth;

	/**
	 * 悬浮窗口的高度
	 */
	public static int windowHeight;

	/**
	 * 是否处于拖动状态
	 */
	private boolean dragging;

	/**
	 * 当前手指的X轴坐标
	 */
	private float touchX;

	/**
	 * 当前手指的Y轴坐标
	 */
    private float touchY;

    /**
	 * 手指在屏幕上的当前坐标及按下时的坐标
	 */
	private float rawX, rawY, downRawX, downRawY;

	/**
	 * 是否固定悬浮框的位置
	 */
	public static boolean positionLocked = false;

	/**
	 * 状态栏高度
	 */
	private static int statusBarHeight;

	/**
	 * 悬浮窗口的参数
	 */
	private WindowManager.LayoutParams layoutParams;

	/**
	 * 上下文
	 */
	private Context context;

	/**
	 * 可滑动的图标布局
	 */
	private FrameLayout ufoLayout;

    public FloatingView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.float_window, this);
		ufoLayout = (FrameLayout) findViewById(R.id.ufo_layout);
		// The width and height declared on ufo_layout's layout params become the size
		// FloatWindowManager gives the window.
		windowWidth = ufoLayout.getLayoutParams().width;
		windowHeight = ufoLayout.getLayoutParams().height;
	}

	/**
	 * 当触屏事件发生时调用
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // The finger's offset inside the view; moves subtract it so the window does not
                // jump to put its corner under the finger.
                touchX = event.getX();
                touchY = event.getY();
                // The start point in screen coordinates, kept only for the tap test on ACTION_UP.
                downRawX = event.getRawX();
                // 状态栏高度不能忘了减
                downRawY = event.getRawY() - getStatusBarHeight();
                break;

            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                // 状态栏高度不能忘了减
                rawY = event.getRawY() - getStatusBarHeight();
                if (!positionLocked) {
                    // dragging is true here, so updateWindowLayout pushes the current params and
                    // hides ufoLayout; the new position is pushed right after.
                    updateWindowLayout();
                    // Example: grabbed at (30, 40) inside the view, raw point (500, 800) and a
                    // 50-pixel status bar give rawY 750, so the window moves to x 470, y 710.
                    layoutParams.x = (int) (rawX - touchX);
                    layoutParams.y = (int) (rawY - touchY);
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {
                        windowManager.updateViewLayout(this, layoutParams);
                    }

                }
                break;

            case MotionEvent.ACTION_UP:
                dragging = false;
                rawX = event.getRawX();
                // 状态栏高度不能忘了减
                rawY = event.getRawY() - getStatusBarHeight();
                // 如果位移很小，则触发点击事件
                double distance = Math.sqrt((rawX - downRawX)*(rawX - downRawX)+(rawY - downRawY)*(rawY - downRawY));
                // Example: down at (100, 200) and up at (110, 215) give sqrt(100 + 225), about 18,
                // so this counts as a tap; the status bar shift is the same on both points and
                // cancels out.
                if (distance < 25.0) {
                    Intent intent = new Intent(context, IbohaoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                // dragging is now false, so updateWindowLayout restores the stored width and
                // height and shows ufoLayout again.
                if (!positionLocked) {
                    updateWindowLayout();
                }
                break;

        }
		// Returning true for ACTION_DOWN is what makes the later MOVE and UP events come to this
		// view.
		return true;
	}

    /**
	 * 设置悬浮框参数
	 */
	public final void setWindowParams(WindowManager.LayoutParams params) {
		// The caller's object itself is kept, and drags change its x and y in place; onTouchEvent
		// and updateWindowLayout both dereference it.
		layoutParams = params;
	}

    /**
	 * 更新悬浮框布局
	 */
	private void updateWindowLayout() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			if (dragging) {
				windowManager.updateViewLayout(this, layoutParams);
				ufoLayout.setVisibility(View.GONE);
			}
			else {
				layoutParams.width = windowWidth;
				layoutParams.height = windowHeight;
				windowManager.updateViewLayout(this, layoutParams);
				ufoLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 用于获取状态栏的高度。
	 */
	private int getStatusBarHeight() {
		// Zero means the height has not been read yet. The resource id comes by reflection from
		// the platform's internal dimen class and is turned into pixels. On any failure the trace
		// is printed and 0 stays, so the next call tries again and coordinates are not shifted.
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return statusBarHeight;
	}
}
