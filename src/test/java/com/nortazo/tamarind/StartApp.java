/*
 * Runs as a manual launcher rather than an assertion test. It seeds from the tamarind.seed
 * property, falling back to the bundled seed file, starts MainActivity and gives start-up time to
 * settle. It then prints every visible non-empty text on the screen and writes a PNG of the
 * window. Native graphics mode and the fixed width and height qualifiers make the image real
 * pixels at a phone-sized screen.
 */
package com.nortazo.tamarind;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's start command (not part of the normal test run):
 * mvn test -Dtest=StartApp -Dtamarind.seed=stubs/seed.json
 * launches the launcher activity with the seed, lets the start-up run, prints the texts on the
 * screen and saves target/tamarind-start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String seed = System.getProperty("tamarind.seed", "stubs/seed.json");
        TestApp.seed(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        MainActivity activity = TestApp.start();
        // Twenty rounds of a 250 ms real sleep, each followed by idling the looper 15 s, let
        // background start-up deliver and its delayed main-thread work run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(250);
            TestApp.idle();
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen texts:\n" + texts);

        // The bitmap is sized to the laid-out decor view, so the picture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/tamarind-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not shown, itself or through a hidden ancestor, is skipped with its whole
        // subtree, so hidden tabs add no text.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; each remaining text is indented by two spaces and ends its own
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        // Descends depth-first in child order, so texts print in layout order from top of the tree
        // down.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
