/*
 * Shows how long each connected call line has been running, on the labels bound to that line,
 * through one shared instance. addToLine ties a label to a single line. startConnectLine records a
 * line's start time and starts a one-second timer when the first line is added. stopConnectLine
 * drops the line and, once no lines remain, clears that line's labels and cancels the timer. Each
 * tick moves to the JavaFX thread and writes mm:ss or hh:mm:ss into every timed line's labels.
 */
package net.calrora.client.views.calls.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.control.Label;

import smile.cti.client.LineInfo;

public class LineTimer {

	/**
	 * Labels that display each line's elapsed time.
	 */
	private final Map<LineInfo, List<Label>> lineList = new HashMap<LineInfo, List<Label>>();
	/**
	 * Start time in epoch milliseconds; a key being present means the line is being timed.
	 */
	private final Map<LineInfo, Long> linesStartTimes = new HashMap<LineInfo, Long>();
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Created on the first getInstance call.
	 */
	private static LineTimer lineTimer = null;

	private LineTimer() {
	}

	public static LineTimer getInstance() {
		if (lineTimer == null) {
			lineTimer = new LineTimer();
		}
		return lineTimer;
	}

	public void addToLine(LineInfo line, Label label) {
		if (label == null )
			return;
		// First removes the label from every other line, so one label never shows two lines'
		// times.
		lineList.forEach((line1, labels) -> labels.removeIf(label1 -> label.equals(label1)));
		List<Label> labelLine= lineList.computeIfAbsent(line, k -> new ArrayList<Label>());
		if(!labelLine.contains(label)){
				labelLine.add(label);
		}
	}

	public void startConnectLine(LineInfo line) {
		if (!linesStartTimes.containsKey(line)) {
			linesStartTimes.put(line, System.currentTimeMillis());
			// A size of 1 right after adding means this is the first timed line, so the timer is
			// started only once.
			if (linesStartTimes.size() == 1) {
				startTimer();
			}
		}
	}

	public void stopConnectLine(LineInfo line) {
		linesStartTimes.remove(line);
		// Labels are cleared only when the last line stops; a line stopped while others still run
		// keeps its last shown text.
		if(linesStartTimes.isEmpty()){
			final List<Label> labelList = lineList.get(line);
			if(labelList != null)
				labelList.forEach((label -> label.setText("")));
			stopTimer();
		}

	}

	private void stopTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	private void startTimer() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Hops to the JavaFX thread so the maps are read and the labels written from that
				// thread.
				Platform.runLater(() -> linesStartTimes.forEach((line, startFirstConnect) -> onTick(line, startFirstConnect)));
			}
		};
		// The first tick comes one second after start, then one every second.
		timer.scheduleAtFixedRate(timerTask, 1000L, 1000L);
	}

	private void onTick(LineInfo line, long startFirstConnect) {

		long now = System.currentTimeMillis();
		long delta = now - startFirstConnect;
		// Rounds to the nearest second. For example, 61,600 ms gives 62 s, which becomes "01:02",
		// and 3,725,000 ms gives 3725 s, which becomes "01:02:05".
		long seconds = (delta + 500) / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		seconds = seconds - minutes * 60;
		minutes = minutes - hours * 60;
		String s = Long.toString(seconds);
		if (s.length() < 2) {
			s = "0" + s;
		}
		String m = Long.toString(minutes);
		if (m.length() < 2) {
			m = "0" + m;
		}
		String time = m + ":" + s;
		if (hours > 0) {
			String h = Long.toString(hours);
			if (h.length() < 2) {
				h = "0" + h;
			}
			time = h + ":" + time;
		}
		final String timeText = time;

		// Ticks already arrive through runLater, so the direct branch is the one normally taken.
		if (Platform.isFxApplicationThread()) {
			setText(line, timeText);
		}
		else {
			Platform.runLater(() ->setText(line, timeText));
		}
	}

	private void setText(LineInfo line, final String timeText) {
		final List<Label> labelList = lineList.get(line);
		if(labelList != null)
			labelList.forEach((label -> label.setText(timeText)));
	}
}
