/*
 * Shows a popup and then dims the window behind it to 40% by adding FLAG_DIM_BEHIND to the popup's
 * root window layout parameters.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A popup window that dims the background behind it.
 */

public class MapQuizPopupWindow extends PopupWindow {

  public MapQuizPopupWindow(Context context) {
    super(context);
  }

  @Override
  public void showAtLocation(View parent, int gravity, int x, int y) {
    super.showAtLocation(parent, gravity, x, y);

    // Done after super.showAtLocation, since the root view's window layout parameters exist only
    // once the popup is attached.
    View container = getContentView().getRootView();
    Context context = parent.getContext();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (wm != null) {
      WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
      p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      p.dimAmount = 0.4f;
      wm.updateViewLayout(container, p);
    }
  }
}
