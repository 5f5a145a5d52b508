package com.ixladex.scrollingnotification;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the app from its launcher intent in Robolectric and writes a PNG
 * of the main screen under target/. Left out of the test run (pom.xml); run it with -Dtest=LaunchMainScreen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMainScreen extends AppTest {

	@Test
	public void launch() throws Exception {
		View screen = startMain().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Main screen: " + png.getAbsolutePath());
	}
}
