/*
 * Keeps at most one floating view on screen above other windows, with all state held in static
 * fields so any caller can show, hide or query it. show builds the FloatingView first, because its
 * constructor stores the sizes the window parameters need, then creates the LayoutParams once,
 * hands them to the view and adds the view through a cached WindowManager. hide removes the view
 * and clears the reference, and isShowing reports whether a view is present. The LayoutParams
 * object is never rebuilt, so the drag positions the view writes into it carry over to the next
 * show.
 */
package com.lorvavik.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public final class FloatWindowManager {
	/**
	 * 用于控制在屏幕上显示添加的悬浮框。
	 */
	private static WindowManager windowManager;

	/**
	 * 用于显示的自定义悬浮框。
	 */
	private static FloatingView floatView;

	/**
	 * 悬浮框的参数。
	 */
	private static LayoutParams floatParams;

	/**
	 * 显示悬浮框。
	 *
	 * @param context
	 *            上下文。
	 */
	public static void show(Context context) {
		WindowManager manager = getWindowManager(context);
		int screenWidth = manager.getDefaultDisplay().getWidth();
		int screenHeight = manager.getDefaultDisplay().getHeight();
		// A second call while a view exists does nothing, so repeated calls never add more than
		// one view.
		if (floatView == null) {
			floatView = new FloatingView(context);
			// floatParams survives hide, and FloatingView moves this same object during drags, so
			// a re-shown window reappears where it was last dragged.
			if (floatParams == null) {
                floatParams = new LayoutParams();
                floatParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
				floatParams.format = PixelFormat.RGBA_8888;
				// FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it,
				// and FLAG_NOT_FOCUSABLE keeps the window from taking key input.
				floatParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
				floatParams.gravity = Gravity.LEFT | Gravity.TOP;
				// These sizes are stored by the FloatingView constructor a few lines above, so the
				// view must exist before this block runs.
				floatParams.width = FloatingView.windowWidth;
				floatParams.height = FloatingView.windowHeight;
				// Example: on a 1080 by 1920 display the window starts at x = 1080 and y = 960,
				// counted from the top-left gravity.
				floatParams.x = screenWidth;
				floatParams.y = screenHeight / 2;
			}
            floatView.setWindowParams(floatParams);
            manager.addView(floatView, floatParams);
		}
	}

	/**
	 * 将悬浮框隐藏。
	 *
	 * @param context
	 *            上下文。
	 */
	public static void hide(Context context) {
		if (floatView != null) {
			getWindowManager(context).removeView(floatView);
			// Clearing the reference makes isShowing return false and lets the next show build a
			// new view.
			floatView = null;
		}
	}

	/**
	 * 判断是否已显示悬浮框。
	 *
	 * @return 有悬浮框返回true，否则返回false。
	 */
	public static boolean isShowing() {
		return floatView != null;
	}

	/**
	 * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
	 *
	 * @param context
	 *            上下文。
	 * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
	 */
	private static WindowManager getWindowManager(Context context) {
		if (windowManager == null) {
			// The context of the first call supplies the cached manager for all later calls.
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		return windowManager;
	}
}
