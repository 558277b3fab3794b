/*
 * The Phone rule supplies the launched activity, its until call holds the test back until the list
 * has rows, and every later step reads views straight from that activity's recycler and window.
 */
package com.mivorio.dev230101.app279713;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app on its Robolectric phone, prints the action bar's
 * title and the rows of its list, and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundboardStart {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        Audio32851 screen = phone.launch();
        // The loop below prints whatever children exist at this moment, so it must not run before
        // the first row is attached.
        phone.until("the playlist", () -> screen.recyclerView.getChildCount() > 0);
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            // getChildCount and getChildAt cover only the rows currently attached to the
            // RecyclerView, so rows outside the screen are not printed.
            System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i)
                    .findViewById(android.R.id.text1)).getText());
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; drawing it gives real pixels because
        // the class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
