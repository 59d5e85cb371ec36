/*
 * Each back key press opens a dialog; the test presses its three buttons in turn and checks what
 * each does to the dialog, the task and the activity.
 */
package net.cyvovia.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import net.cyvovia.AppLauncher;
import net.cyvovia.audio.AudioStreamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest
{
	@Test
	public void backKeyAsksToQuitHideOrCancel()
	{
		RootStub activity=AppLauncher.launch();
		ShadowApplication app=shadowOf(RuntimeEnvironment.getApplication());

		AlertDialog dialog=back(activity);
		assertEquals("Quit the App or Hide in Background?",shadowOf(dialog).getMessage());
		// The negative button only dismisses the dialog.
		press(dialog,AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());

		// The neutral button moves the task to the back and leaves the activity running.
		press(back(activity),AlertDialog.BUTTON_NEUTRAL);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());

		press(back(activity),AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Quitting unbinds this activity's service connection and stops the AudioStreamer service.
		assertTrue(app.getUnboundServiceConnections().contains(activity));
		assertEquals(AudioStreamer.class.getName(),app.getNextStoppedService().getComponent().getClassName());
	}

	private static AlertDialog back(RootStub activity)
	{
		// Both a key down and a key up are sent, then the main looper runs, so the dialog is shown
		// before it is fetched.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
		AppLauncher.idle(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog,int button)
	{
		dialog.getButton(button).performClick();
		AppLauncher.idle(0);
	}
}
