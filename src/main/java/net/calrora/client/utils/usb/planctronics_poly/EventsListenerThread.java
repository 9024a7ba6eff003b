package net.calrora.client.utils.usb.planctronics_poly;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;

import smile.cti.client.LineInfo;

/**
 * Polls the local Plantronics REST service for device and call events until shotDown is called or
 * the session stops being valid.
 */
class EventsListenerThread extends Thread
{
	private Boolean quit = false;
	private Boolean deviceAttached;
	private String sessid = "";

	public EventsListenerThread(String sessId)
	{
		this.sessid = sessId;
		// An empty session id makes the thread end on its first loop pass without sending any
		// request.
		this.deviceAttached = !sessId.isEmpty();
	}

	@Override
	public void run()
	{
		ClientSingleton.toLog(PlantronicsREST.TAG, "Events Listener Starting quit=" + quit + " deviceAttached=" + deviceAttached);
	
		// Each pass costs two REST round trips plus the 200 ms pause, with no other delay between
		// passes.
		while (!quit)
		{
			if (deviceAttached) // then poll for events
			{
				if (PlantronicsREST.DEBUG)
					ClientSingleton.toLog(PlantronicsREST.TAG, this.hashCode() + "-- POLLING FOR EVENTS --");

				String deviceEvents = RESTConvenienceClass.sendRESTCommandWithDebugPrompt(PlantronicsREST.BASE_URL + "Spokes/DeviceServices/Events?sess=" + sessid + "&queue=0", "DEVICE EVENTS");

				// A detach is recognised only by these texts in the device events response.
				if ((deviceEvents.contains("Invalid session id") | (deviceEvents.contains("Empty session id")))) // device disconnected or session no longer valid
				{
					ClientSingleton.toLog(PlantronicsREST.TAG, "-- ** DEVICE DETACHED / SESSION INVALID ** --");
					deviceAttached = false; // prevents further polling - device missing or terminated session
					// closeDevice calls shotDown on this thread and clears the static listener
					// reference, so openDevice can start a fresh listener later.
					PlantronicsREST.closeDevice();
				}

				// just pause a bit before polling for call events
				sleepThread(200);

				// check once more the status of quit and device attached to ensure they haven't
				// changed
				if (!quit && deviceAttached)
				{
					String callEvents;
					callEvents = RESTConvenienceClass.sendRESTCommandWithDebugPrompt(PlantronicsREST.BASE_URL + "Spokes/CallServices/CallEvents?name=" + PlantronicsREST.PLUGIN_NAME, "CALL EVENTS");
					ParseCallEvents(callEvents);
				}
			}
			else  // force quit
				quit = true;
		}

		ClientSingleton.toLog(PlantronicsREST.TAG, "Events Listener Stopping");
	}

	/**
	 * Only sets the flag; a request already in flight still finishes, and the loop exits at its
	 * next check.
	 */
	public void shotDown()
	{
		quit = true;
		if (PlantronicsREST.DEBUG)
			ClientSingleton.toLog(PlantronicsREST.TAG, this.hashCode() + "shotDown quit=" + quit);
	}

	/**
	 * The text before the first comma of each action is looked up in eCallState; an item with no
	 * comma is skipped.
	 */
	private void ParseCallEvents(String callEvents)
	{
		/*
		 * Very simple parsing of the returned CallEvent array:
		 * for each event the CallState and the Call Id are extracted.
		 * CALL_STATE_ACCEPT_CALL, CALL_STATE_TERMINATE_CALL, CALL_STATE_MUTEON
		 * and CALL_STATE_MUTEOFF are acted upon, every event is logged.
		 */

		if ((callEvents.contains("[") | callEvents.contains("\"Action\":")))
		{
			// if there's an array of event messages, we'll need to break the array down
			// into string list first to parse the messages individually
			callEvents = callEvents.substring(callEvents.indexOf("["));
			// Only the first bracketed array is parsed; anything after its first ']' is ignored.
			callEvents = callEvents.substring(0, callEvents.indexOf("]"));

			// Example: an item 2,"Id":7} gives the state key "2" and the call id "7".
			String[] actions = callEvents.split("\"Action\":");

			for (String item : actions)
			{
				int pos = item.indexOf(",");

				if (pos > -1)
				{
					// "\"Id\":" is 5 characters, so +5 starts right after it; the id runs up to
					// the next comma or closing brace.
					String callId = item.substring(item.indexOf("\"Id\":") + 5);
					callId = callId.split("[,}]", 2)[0];
					
					switch(RESTConvenienceClass.eCallState.get(item.substring(0, pos)))
					{
					case "CALL_STATE_ACCEPT_CALL":
						// Accepting on the headset answers the current incoming line if there is
						// one; with none, the event is only logged.
						LineInfo lineInfo = AudioCaller.getIncomingCallLine();
						if (lineInfo != null)
							AudioCaller.answerCall(lineInfo);
						break;
					case "CALL_STATE_TERMINATE_CALL":
						// Terminating drops the active line if there is one; with none, the event
						// is only logged.
						lineInfo = AudioCaller.getActiveLine();
						if (lineInfo != null)
							AudioCaller.dropCall(lineInfo);
						break;
					case "CALL_STATE_MUTEON":
						AudioCaller.setMute(true);
						break;
					case "CALL_STATE_MUTEOFF":
						AudioCaller.setMute(false);
						break;
					}
					
					ClientSingleton.toLog(PlantronicsREST.TAG, "CallState: " + RESTConvenienceClass.eCallState.get(item.substring(0, pos)) + ", Call ID: " + callId);
				}
			}
		}
	}

	private void sleepThread(int millis)
	{
		try
		{
			// An interruption is logged and does not end the loop; only quit or a detach do.
			Thread.sleep(millis);
		} catch (InterruptedException ex)
		{
			Logger.getLogger(EventsListenerThread.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
