package net.cyvovia.tracking;

import java.io.Serializable;
import java.util.List;

/**
 * A function that LCNotificationCenter runs for the events it is registered for.
 */
public interface NotificationFunction
{
	public void handleNotification(LCNotification notification);

	public String getDestinationId();

	public String getDestinationClass();

	/**
	 * One posted event, kept in the notification store when its name is logged
	 */
	public static class LCNotification implements Serializable
	{
		private static final long serialVersionUID=1L;

		public long eventTime;
		public String eventName;
		public Object eventContents;
		public Class sourceClass;
		public List<String> destIds;
		public List<String> destClasses;
	}
}
