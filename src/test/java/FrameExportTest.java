import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/** Frame export ends the program, so it runs in a child JVM. */
public class FrameExportTest {

	/** The sketch with frame export on, as a user sets SAVE_VIDEO, over frames 2..3. */
	public static void main(String[] args) {
		sketch_20180101_aon_dihalt sketch = new sketch_20180101_aon_dihalt();
		sketch.SAVE_VIDEO = true;
		sketch.frameOffset = 1;
		sketch.LAST_FRAME = 3;
		PApplet.runSketch(new String[] { "--sketch-path=" + args[0], "sketch" }, sketch);
	}

	@Test
	void savesFramesAfterTheOffsetUpToTheLastAndExits() throws Exception {
		Path folder = RunningSketch.sketchFolder();
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "FrameExportTest", folder.toString())
			.inheritIO().start();
		assertEquals(0, child.waitFor());
		String[] frames = folder.resolve("frame").toFile().list();
		Arrays.sort(frames);
		assertEquals(Arrays.asList("0.png", "1.png"), Arrays.asList(frames));
		assertTrue(new File(folder.toFile(), "frame/1.png").length() > 0);
	}
}
