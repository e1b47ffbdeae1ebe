package com.tormetra.ebrowser;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.view.FloatWindowSmallView;
import com.tormetra.publiccode.noveltranscode.NovelMode;
import com.tormetra.publiccode.util.ErrorReporter;

/**
 * Holds one small floating view shared by the whole process. All state is static, so only one can
 * be added at a time.
 */
public class FloatWindow {
   private static FloatWindowSmallView smallView;
   private static WindowManager.LayoutParams layoutParams;
   private static WindowManager windowManager;

   private static WindowManager getWindowManager(Context context) {
      if (windowManager == null) {
         windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
      }

      return windowManager;
   }

   public static boolean isAdded() {
      return smallView != null;
   }

   public static boolean isVisible() {
      return smallView != null && smallView.getVisibility() == View.VISIBLE;
   }

   public static void addFloatView(Context context) {
      try {
         // The context must be an Activity; any other type throws ClassCastException, which the
         // catch below reports.
         if (((Activity)context).isFinishing()) {
            return;
         }

         WindowManager manager = getWindowManager(context);
         // -1 means no saved position. The default is the right edge, 160 dp above the bottom of
         // the screen.
         int x = ConfigPrefs.getFullX(context) == -1 ? manager.getDefaultDisplay().getWidth() : ConfigPrefs.getFullX(context);
         int y = ConfigPrefs.getFullY(context) == -1 ? manager.getDefaultDisplay().getHeight() - DisplayUtils.dpToPx(160) : ConfigPrefs.getFullY(context);
         if (smallView == null) {
            FloatWindowSmallView view = new FloatWindowSmallView(context);
            // Parameters are built once. A saved x/y only applies after removeFloatView clears
            // them.
            if (layoutParams == null) {
               layoutParams = new WindowManager.LayoutParams();
               // A panel window is attached to the activity and
               // needs no overlay permission. Gravity 51 is top|left, so x and y measure from the
               // top-left corner.
               layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
               layoutParams.format = 1;
               layoutParams.flags = 1320;
               layoutParams.gravity = 51;
               layoutParams.width = FloatWindowSmallView.width;
               layoutParams.height = FloatWindowSmallView.height;
               layoutParams.x = x;
               layoutParams.y = y;
            }

            view.setParams(layoutParams);
            manager.addView(view, layoutParams);
            // Kept only once added, so a failed add leaves isAdded false and the next add retries.
            smallView = view;
         }
      } catch (Throwable e) {
         ErrorReporter.report(context, e);
      }

   }

   public static void hideFloatView(Context context) {
      if (smallView != null) {
         smallView.setVisibility(View.GONE);
      }
   }

   public static void removeFloatView(Context context) {
      try {
         if (smallView != null) {
            getWindowManager(context).removeView(smallView);
            smallView = null;
            layoutParams = null;
            // Clears the cached manager too, so the next add gets one from the new context.
            windowManager = null;
         }
      } catch (Exception e) {
         // A view the manager refuses to remove is not attached (or its window is gone): it is
         // dropped, so a later add starts afresh.
         smallView = null;
         layoutParams = null;
         windowManager = null;
      }

   }

   public static void showFloatView(Context context) {
      // The view stays hidden while NovelMode is active.
      if (smallView != null && !NovelMode.enabled) {
         smallView.setVisibility(View.VISIBLE);
      }

   }
}
