package com.Renrivo.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Renrivo.android.slitte.SlitteMainActivity;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import venueserver.VenueServer;

/**
 * The start: the venue's server stand-in, then the app from its launcher intent to the main
 * screen, whose texts it prints and whose picture it saves to target/main-screen.png. Run it with
 * the README's start command.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start
{
	@Test
	public void start() throws Exception
	{
		VenueServer.start();
		// Robolectric's native graphics look up their JNI classes on first use: here, on the main thread
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));

		Activity main = AppHost.launch(SlitteMainActivity.class, 60000);
		AppHost.run(2000);

		View root = main.getWindow().getDecorView();
		System.out.println("Screen: " + main.getClass().getSimpleName() + " \"" + main.getTitle() + "\"");
		print(root);

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));

		try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Picture: target/main-screen.png");
	}

	private static void print(View _view)
	{
		if (_view.getVisibility() != View.VISIBLE)
		{
			return;
		}

		if (_view instanceof TextView && ((TextView) _view).getText().length() > 0 && _view.getGlobalVisibleRect(new Rect()))
		{
			System.out.println("  " + ((TextView) _view).getText());
		}

		if (_view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++)
			{
				print(((ViewGroup) _view).getChildAt(i));
			}
		}
	}
}
