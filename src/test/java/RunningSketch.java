import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import processing.core.PApplet;
import processing.event.Event;

/**
 * The sketch started once for the test JVM, in a sketch folder of its own. The tests choose the
 * timeline position (what millis() answers) and run their checks on the animation thread, right
 * after a frame is drawn.
 */
public class RunningSketch {

	static Path folder;
	static sketch_20180101_aon_dihalt sketch;
	static volatile int time;
	static volatile int drawn;
	static final ConcurrentLinkedQueue<FutureTask<?>> checks = new ConcurrentLinkedQueue<FutureTask<?>>();

	static synchronized sketch_20180101_aon_dihalt start() throws Exception {
		if (sketch == null) {
			folder = sketchFolder();
			sketch = new sketch_20180101_aon_dihalt() {
				public int millis() {
					return time;
				}

				public void draw() {
					super.draw();
					drawn++;
					for (FutureTask<?> check; (check = checks.poll()) != null;) check.run();
				}
			};
			PApplet.runSketch(new String[] { "--sketch-path=" + folder, "sketch" }, sketch);
		}
		return sketch;
	}

	/**
	 * A copy of data/ with the test's own timeline and overlay images over it. The soundtrack is
	 * left out, so that time follows millis() on a machine with a sound device too.
	 */
	static Path sketchFolder() throws IOException {
		Path folder = Files.createTempDirectory("sketch");
		Files.createDirectory(folder.resolve("data"));
		for (Path source : new Path[] { Paths.get("data"), Paths.get("src/test/resources/data") }) {
			try (Stream<Path> files = Files.list(source)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, folder.resolve("data").resolve(file.getFileName()), REPLACE_EXISTING);
				}
			}
		}
		Files.delete(folder.resolve("data/alpha-c_-_aon.mp3"));
		return folder;
	}

	/** Moves the timeline to a row: 122 beats a minute, 8 rows a beat. */
	static void row(double row) {
		time = (int) Math.ceil(row * 60000 / (122 * 8));
	}

	static void post(Event event) {
		sketch.postEvent(event);
	}

	/** Runs check on the animation thread after the given number of frames has been drawn. */
	static <T> T after(int frames, Callable<T> check) throws Exception {
		int until = drawn + frames;
		while (drawn < until) Thread.sleep(10);
		FutureTask<T> task = new FutureTask<T>(check);
		checks.add(task);
		return task.get();
	}
}
