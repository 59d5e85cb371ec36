/*
 * Checks that the event store file in the cache directory is read back when the app starts and
 * written again on pause. A list with one stop event is serialized first. After one play and a
 * pause, the file holds that stop event followed by the new play event.
 */
package net.cyvovia.tracking;

import static org.junit.Assert.assertEquals;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.cyvovia.AppLauncher;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.NotificationFunction.LCNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest
{
	@Test
	public void storeIsRestoredAtStartAndSavedOnPause() throws Exception
	{
		// The file name has to match the one the app reads and writes, or the seeded stop event
		// would not be restored.
		File store=new File(RuntimeEnvironment.getApplication().getCacheDir(),"NotificationCenter.ser");
		LCNotification earlier=new LCNotification();
		earlier.eventName="fireStopEvent";
		ArrayList<LCNotification> saved=new ArrayList<LCNotification>();
		saved.add(earlier);
		try(ObjectOutputStream output=new ObjectOutputStream(new FileOutputStream(store)))
		{
			output.writeObject(saved);
		}

		List<LCNotification> restored=playAndPause(store);
		assertEquals("fireStopEvent",restored.get(0).eventName);
		assertEquals("firePlayEvent",restored.get(1).eventName);
	}

	/** Starts the app, plays, pauses it, and reads back the store that the pause saved */
	static List<LCNotification> playAndPause(File store) throws Exception
	{
		RootStub activity=AppLauncher.launch();
		AppLauncher.jsi(activity).playerStart();
		AppLauncher.awaitPage("\"playing\"");
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		try(ObjectInputStream input=new ObjectInputStream(new FileInputStream(store)))
		{
			// The cast is unchecked, so a stored element of another type would fail only when it
			// is used as an LCNotification.
			return (List<LCNotification>)input.readObject();
		}
	}
}
