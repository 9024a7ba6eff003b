/*
 * Drives a headset through a local REST service by sending HTTP commands and scanning the replies
 * as text. openDevice attaches to get a session id, registers the plugin, then starts one
 * EventsListenerThread that polls with that id. closeDevice stops the listener, then unregisters
 * and releases. All state is static and shared, including with the listener thread, which calls
 * closeDevice on detach. Call commands send nothing and only log an error unless sessionId is set
 * and pluginRegistered is true.
 */
package net.calrora.client.utils.usb.planctronics_poly;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.LineInfo;

public class PlantronicsREST
{
	/**
	 * Empty means no attached session; doAttachDevice sets it and doReleaseDevice and closeDevice
	 * clear it.
	 */
	static String sessionId = "";
	static boolean pluginRegistered = false;
	/**
	 * onPresentCall increments this before sending, so the first call gets id 1. Terminate,
	 * connect and hold reuse the current value, so they always address the most recent presented
	 * call.
	 */
	static int callid = 0;
	/**
	 * Holds at most one listener, because doStartEventsListener creates one only while this is
	 * null.
	 */
	private static EventsListenerThread eventslistener = null;

	// plugin name and address of the local Plantronics REST service
	static final String PLUGIN_NAME = "Ringotel_Shell_Plantronics_Plugin";
	static final String BASE_URL = "http://127.0.0.1:32017/";
	public static final String TAG = "PlantronicsREST";
	public static boolean DEBUG = false;
	/**
	 * doShowDeviceInfo sets this from the Info reply.
	 */
	public static boolean hasActiveDevice = false;

	// ************ PERFORM INITIALIZATION AND LOGIN ************//
	public static boolean openDevice()
	{
		// sessionId stays empty here if the reply held no Result value, and that empty id is the
		// failure signal.
		doAttachDevice();
		if (!sessionId.isEmpty())
			doStartEventsListener(sessionId);
		else
		{
			ClientSingleton.toLog(TAG,"open Plantronics device error");
			doReleaseDevice();
		}

		return !sessionId.isEmpty();
	}


	// ************  CLOSE DEVICE  ************//
	public static void closeDevice()
	{
		ClientSingleton.toLog(TAG, "closeDevice");
		// Stops the listener and releases the device before the session is cleared; this method is
		// also reached from the listener thread on detach.
		doStopEventsListener();
		doReleaseDevice();
		sessionId = "";
	}


	// ************  INITIATE DEVICE CONNECTION  ************//
	public static void doShowDeviceInfo()
	{
		// A reply without the exact text "isError":false, including one from a failed request,
		// gives false.
		hasActiveDevice = RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/DeviceServices/Info").contains("\"isError\":false");
	}


	public static void doAttachDevice()
	{
		String tmpResult = RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/DeviceServices/Attach?uid=0123456789");

		// The search text "Result":" is 10 characters long, so +10 starts at the value. For a
		// reply of {"Result":"abc","x":1}, the value is cut at the next quote, giving abc.
		int pos = tmpResult.indexOf("\"Result\":\"");
		if (pos > -1)
		{
			tmpResult = tmpResult.substring(pos + 10);
			pos = tmpResult.indexOf("\"");
			if (pos > -1)
			{
				tmpResult = tmpResult.substring(0, pos);
				ClientSingleton.toLog(TAG, "Session id is: " + tmpResult);
				sessionId = tmpResult;
			}

			// This 250 ms pause runs whenever a Result field was found, even if no closing quote
			// followed it.
			try
			{
				Thread.sleep(250);
			} catch (InterruptedException ex)
			{
				Logger.getLogger(PlantronicsREST.class.getName()).log(Level.SEVERE, null, ex);
			}

			//register the Plugin to allow sending commands to device
			if (sessionId.length() > 0)
			{
				// The reply is not checked, so pluginRegistered becomes true whenever a session id
				// exists.
				RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/SessionManager/Register?name=" + PLUGIN_NAME);
				pluginRegistered = true;
				ClientSingleton.toLog(TAG, "Plugin Plantronics registered");
			}

		}
		else
		{
			ClientSingleton.toLog(TAG, "Error: Connecting to Device failed, no Result/session detected in response");
		}
	}

	public static void doReleaseDevice()
	{
		//unregister the plugin, and then release the device

		// ************  TEARDOWN AND LOGOUT **************************** //
		RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/SessionManager/UnRegister?name=" + PLUGIN_NAME);
		// UnRegister is sent and the flag cleared even when nothing was registered.
		pluginRegistered = false;

		try
		{
			Thread.sleep(250);
		} catch (InterruptedException ex)
		{
			Logger.getLogger(PlantronicsREST.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Release needs a session id. Because the id is cleared afterwards, a repeat call sends
		// only UnRegister.
		if (sessionId.length() > 0)
		{
			RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/DeviceServices/Release?sess=" + sessionId);
			sessionId = "";
		}
	}


	// ************  COMMANDS TO DEVICE  ************//
	public static void onPresentCall(boolean isInboundCall, String caller_name)
	{
		//register a new call with the device
		callid++;
		
		// callID and contact are percent-encoded JSON. With callid 5, callID decodes to
		// {"Id":"5"}. A null caller_name is sent as the text null through String.valueOf. Inbound
		// selects IncomingCall, otherwise OutgoingCall.
		if ((sessionId.length() > 0) && pluginRegistered)
			RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/CallServices/" + 
							((isInboundCall) ? 
									"IncomingCall" 
									: "OutgoingCall"
									) + "?name=" + PLUGIN_NAME + "&callID=%7B%22Id%22%3A%22" + callid + "%22%7D&contact=%7B%22Name%22%3A%22" + URLEncoder.encode(String.valueOf(caller_name), StandardCharsets.UTF_8) + "%22%7D&route=ToHeadset&tones=Unknown");
		else
			ClientSingleton.toLog(TAG,"Error: You need to Attach device first");
	}


	/**
	 * Does not reset callid, so the next present starts from the following number.
	 */
	public static void onTerminateCall()
	{
		if ((sessionId.length() > 0) && pluginRegistered)
			RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/CallServices/TerminateCall?name=" + PLUGIN_NAME + "&callID=%7B%22Id%22%3A%22" + callid + "%22%7D");
		else
			ClientSingleton.toLog(TAG,"Error: You need to Attach device first");
	}


	/**
	 * lineInfo is read only when attached, so it must be non-null then. An inbound line sends
	 * AnswerCall and an outbound line sends ResumeCall.
	 */
	public static void onConnectCall(LineInfo lineInfo)
	{
		/// this will send a command to the device to signal an accepted call / resume a logical call
		if ((sessionId.length() > 0) && pluginRegistered)
			RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/CallServices/" + (lineInfo.isInbound() ? "AnswerCall" : "ResumeCall") + "?name=" + PLUGIN_NAME + "&callID=%7B%22Id%22%3A%22" + callid + "%22%7D");
		else
			ClientSingleton.toLog(TAG, "Error: You need to Attach device");
	}

	public static void doHoldCall()
	{
		if ((sessionId.length() > 0) && pluginRegistered)
			RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/CallServices/HoldCall?name=" + PLUGIN_NAME + "&callID=%7B%22Id%22%3A%22" + callid + "%22%7D");
		else
			ClientSingleton.toLog(TAG, "Error: You need to Attach device");
	}

	/**
	 * Sends muted as true or false with no call id, so it applies to the session rather than a
	 * call.
	 */
	public static void onMute(boolean muted)
	{
		if ((sessionId.length() > 0) && pluginRegistered)
			RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/CallServices/MuteCall?name=" + PLUGIN_NAME + "&muted=" + muted);
		else
			ClientSingleton.toLog(TAG, "Error: You need to Attach device first");
	}


	// ************  EVENTS Listener  ************//
	private static void doStartEventsListener(String sessid)
	{
		// START POLLING FOR CALL AND DEVICE EVENTS
		if (eventslistener == null)
		{
			// The thread keeps this id for its whole life, so later changes to sessionId do not
			// reach it.
			eventslistener = new EventsListenerThread(sessid);
			eventslistener.start();
		}
	}

	private static void doStopEventsListener()
	{
		if (eventslistener != null)
		{
			// This only sets the quit flag and does not wait. The thread ends after its current
			// loop pass, which includes a 200 ms pause. Clearing the field lets a later openDevice
			// start a new listener.
			eventslistener.shotDown();
			eventslistener = null;
		}
	}

	private static void doGetCallManagerState()
	{
		// The reply is discarded.
		if ((sessionId.length() > 0) && pluginRegistered)
			RESTConvenienceClass.sendRESTCommand(BASE_URL + "Spokes/CallServices/CallManagerState");
		else
			ClientSingleton.toLog(TAG, "Error: You need to Attach device first");
	}
}
