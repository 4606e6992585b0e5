/*
 * Draws a RadialGradientView into a 300 by 900 bitmap and checks its colours at the centre and at
 * two opposite corners.
 */
package com.teltavik.gem.genericclient.gradient;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode is needed because the test reads real pixel values back from the drawn
 * bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadialGradientViewTest {

    @Test
    public void drawsGreyAtTheCentreAndBlackInTheCorners() {
        RadialGradientView view = new RadialGradientView(RuntimeEnvironment.getApplication());
        // Layout gives the view its bounds; without it the view has zero size and draws nothing
        // into the bitmap.
        view.layout(0, 0, 300, 900);
        Bitmap bitmap = Bitmap.createBitmap(300, 900, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int centre = bitmap.getPixel(150, 450);
        assertEquals(0x58, Color.red(centre), 2);
        // Red equal to blue, with red near 0x58 within 2, is what marks the centre as grey; green
        // is not checked.
        assertEquals(Color.red(centre), Color.blue(centre));
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
        assertEquals(Color.BLACK, bitmap.getPixel(299, 899));
    }
}
