/*
 * Replacement for the Moonlander library, which no registry reached here serves. It plays the
 * sync tracks saved by the Rocket editor in data/syncdata.rocket in time with the soundtrack, and
 * keeps no live connection to the editor.
 */
package moonlander.library;

import java.util.HashMap;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {

	PApplet applet;
	String soundtrack;
	double rowsPerSecond;
	HashMap<String, XML[]> tracks = new HashMap<String, XML[]>();

	AudioPlayer player;
	int startMillis;
	double row;

	public static Moonlander initWithSoundtrack(PApplet applet, String soundtrack, int bpm, int rowsPerBeat) {
		Moonlander moon = new Moonlander();
		moon.applet = applet;
		moon.soundtrack = soundtrack;
		moon.rowsPerSecond = bpm / 60.0 * rowsPerBeat;
		for (XML track : applet.loadXML("syncdata.rocket").getChildren("track")) {
			moon.tracks.put(track.getString("name"), track.getChildren("key"));
		}
		return moon;
	}

	public void start() {
		// Without a sound device Minim prints an error and gives no player: time then runs from
		// millis() at start.
		player = new Minim(applet).loadFile(soundtrack);
		if (player != null) player.play();
		startMillis = applet.millis();
	}

	public void update() {
		double seconds = player != null ? player.position() / 1000.0 : (applet.millis() - startMillis) / 1000.0;
		row = seconds * rowsPerSecond;
	}

	/**
	 * Keys are in row order. Before the first key the value is the first key's, after the last
	 * the last key's; between two keys the earlier key's interpolation applies.
	 */
	public double getValue(String name) {
		XML[] keys = tracks.get(name);
		if (keys == null || keys.length == 0) return 0;
		int i = 0;
		while (i + 1 < keys.length && keys[i + 1].getInt("row") <= row) i++;
		double value = keys[i].getDouble("value");
		if (i + 1 == keys.length || row < keys[i].getInt("row")) return value;

		int from = keys[i].getInt("row");
		double t = (row - from) / (keys[i + 1].getInt("row") - from);
		switch (keys[i].getInt("interpolation")) {
			case 0: return value; // step
			case 2: t = t * t * (3 - 2 * t); break; // smooth
			case 3: t = t * t; break; // ramp
		}
		return value + (keys[i + 1].getDouble("value") - value) * t;
	}
}
