/*
 * Lists the shown screen as text, visible views only and in tree order, then renders the window's
 * decor view into an ARGB_8888 bitmap and saves it as a full-quality PNG.
 */
package com.calnelio.gtoaccess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelio.gtoaccess.activity.MainActivity;
import com.calnelio.gtoaccess.view.CellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: the app under Robolectric with the stubs/ site, signed in as its
 * owner. Prints what the device list shows and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        signIn(OWNER_ID);
        MainActivity activity = startApp();
        System.out.println("Site: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(activity.findViewById(R.id.content_frame));
        // Uses the decor view's laid-out size. createBitmap rejects a width or height of zero, so
        // the activity must have been laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // The checks are independent, so one view can print both its text and its cell line before
        // its children are visited.
        if (view instanceof CellView) {
            CellView cell = (CellView) view;
            System.out.println("  (" + cell.getCellData().mText + ": " + cell.getCellData().getCellViewState() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
