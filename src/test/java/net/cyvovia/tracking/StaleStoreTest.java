/*
 * Checks that a store file naming a class that can no longer be loaded is dropped rather than
 * restored. After a play and a pause, the first stored event is the new play event.
 */
package net.cyvovia.tracking;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import net.cyvovia.tracking.NotificationFunction.LCNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StaleStoreTest
{
	/**
	 * Dropped is serializable only so that the seeded list can be written before its class name is
	 * changed.
	 */
	static class Dropped implements Serializable
	{
	}

	@Test
	public void storeOfAClassNoLongerThereStartsEmpty() throws Exception
	{
		LCNotification earlier=new LCNotification();
		earlier.eventContents=new Dropped();
		ArrayList<LCNotification> saved=new ArrayList<LCNotification>();
		saved.add(earlier);
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		try(ObjectOutputStream output=new ObjectOutputStream(bytes))
		{
			output.writeObject(saved);
		}
		// the store of an earlier version, whose class Dropped is gone
		File store=new File(RuntimeEnvironment.getApplication().getCacheDir(),"NotificationCenter.ser");
		try(FileOutputStream output=new FileOutputStream(store))
		{
			// ISO-8859-1 maps each byte to one char and back, so only the name changes. Both names
			// are eight characters long, so the lengths recorded in the stream still hold.
			output.write(new String(bytes.toByteArray(),"ISO-8859-1").replace("$Dropped","$Removed").getBytes("ISO-8859-1"));
		}

		assertEquals("firePlayEvent",EventStoreTest.playAndPause(store).get(0).eventName);
	}
}
