/*
 * Drives the one sketch that RunningSketch starts for all tests. Each test sets the timeline with
 * row(), posts key and wheel events through post(), and reads state or pixels inside after(),
 * which runs the check on the animation thread once the given number of further frames has been
 * drawn. A failed assertion inside a check comes back out of after() as an exception. The tests
 * share that sketch, so those that change the seed file, the palette image or a toggle restore
 * them in finally blocks and post key code 101, which the test names use for the F5 reread, to
 * load them again.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** The jobs of the running sketch, each through its own handlers, on the test timeline. */
public class JobsTest extends RunningSketch {

	/**
	 * Processing's key value for keys known only by their keyCode, such as function and lock keys.
	 */
	static final char CODED = 0xFFFF;

	@BeforeAll
	static void startSketch() throws Exception {
		start();
	}

	/**
	 * The event has no native event, time 0 and no modifiers, so only key and keyCode tell the
	 * sketch which key was pressed.
	 */
	static void press(char key, int keyCode) {
		post(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, keyCode, false));
	}

	/**
	 * The sign of count sets the direction; per the tests below, a positive count steps back
	 * through the seeds.
	 */
	static void wheel(int count) {
		post(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 0, 0, 0, count));
	}

	static Path seedFile() {
		return folder.resolve("data/seed.txt");
	}

	/**
	 * Turns a seed line such as "12:34" into {12, 34}; a line with no colon fails at s[1].
	 */
	static int[] parse(String line) {
		String[] s = line.split(":");
		return new int[] { Integer.parseInt(s[0]), Integer.parseInt(s[1]) };
	}

	/**
	 * Noise seed first, then random seed, the same order as a seed file line.
	 */
	static int[] seed() {
		return new int[] { sketch.NOISE_SEED, sketch.RANDOM_SEED };
	}

	@Test
	void startLoadsSeedsPaletteSpongeAndImages() throws Exception {
		// Read on the test thread before the sketch is checked; getRGB gives opaque pixels alpha
		// ff, as the sketch's colours have.
		List<String> lines = Files.readAllLines(seedFile());
		BufferedImage paletteImage = ImageIO.read(folder.resolve("data/palette.png").toFile());
		HashSet<Integer> colours = new HashSet<Integer>();
		for (int x = 0; x < paletteImage.getWidth(); x++) {
			for (int y = 0; y < paletteImage.getHeight(); y++) colours.add(paletteImage.getRGB(x, y));
		}

		// One frame is enough for setup to have loaded everything; the Callable must return a
		// value, hence null.
		after(1, () -> {
			assertArrayEquals(parse(lines.get(0)), seed());
			assertEquals(lines.size(), sketch._seeds.size());
			assertEquals(20, sketch.palette.length);
			for (int c : sketch.palette) assertTrue(colours.contains(c), PApplet.hex(c) + " is not in palette.png");
			assertEquals(343, sketch.sponge.size());
			assertTrue(sketch.images[0].width > 0 && sketch.images[1].width > 0 && sketch.black.width > 0);
			return null;
		});
	}

	@Test
	void sceneTrackPicksTheSceneAndOtherValuesLeaveTheLayerCleared() throws Exception {
		// Scene 9 lies outside 0..4, so it must leave l1 fully transparent.
		int[] scenes = { 0, 1, 2, 3, 4, 9 };
		for (int i = 0; i < scenes.length; i++) {
			// Sets the middle of each 100-row block, e.g. i = 2 gives row 250, so millis() answers
			// ceil(250 * 60000 / 976) = 15369.
			row(i * 100 + 50);
			int scene = scenes[i];
			// Two frames make sure at least one whole frame was drawn at the new time.
			after(2, () -> {
				assertEquals(scene, sketch._sceneID);
				sketch.l1.loadPixels();
				boolean drawn = false;
				// Any pixel whose alpha byte is not zero counts as drawn.
				for (int c : sketch.l1.pixels) drawn |= (c >>> 24) != 0;
				assertEquals(scene <= 4, drawn, "scene " + scene);
				return null;
			});
		}
	}

	@Test
	void toriOfTheScenesCloseAroundTheirRing() throws Exception {
		// Seen from above, a torus of radius 150 and tube 40 covers the whole circle of radius 150.
		after(1, () -> {
			for (int shape = 0; shape < 2; shape++) {
				PGraphics g = sketch.createGraphics(400, 400, PApplet.P3D);
				g.beginDraw();
				g.background(0);
				g.noStroke();
				// With ortho and the origin moved to the centre, the ring of radius 150 maps
				// straight onto pixels around (200, 200).
				g.ortho();
				g.translate(200, 200);
				if (shape == 0) sketch.torus(g, 150, 40, 12, 12); // torusTunnel
				else sketch.torus(150, 40, g, null); // scene_3D_gundamface, scene_torus_tunnel_side
				g.endDraw();
				g.loadPixels();
				// One sample per degree on the ring's centre line; a = 90 gives x = 200 and y =
				// 350.
				for (int a = 0; a < 360; a++) {
					int x = 200 + Math.round(150 * PApplet.cos(PApplet.radians(a)));
					int y = 200 + Math.round(150 * PApplet.sin(PApplet.radians(a)));
					// Only RGB is tested, since background(0) leaves the alpha opaque everywhere.
					assertTrue((g.pixels[y * 400 + x] & 0xffffff) != 0, "torus " + shape + " has a gap at " + a + "°");
				}
			}
			return null;
		});
	}

	static int[] centre() throws Exception {
		return after(2, () -> rgb(sketch.get(sketch.width / 2, sketch.height / 2)));
	}

	static int[] rgb(int c) {
		// For example 0xffc87850 gives {200, 120, 80}.
		return new int[] { c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff };
	}

	@Test
	void imageOverlayFollowsIndexAlphaAndBlendModeAndFadeGoesToBlack() throws Exception {
		// data/1.png is rgb(200, 120, 80) and data/0.png black; the scene below is cleared to black.
		row(650); // imgIdx 3, alpha 1, blend 0 (BLEND)
		assertTrue(centre()[0] > 180);
		row(750); // alpha 0.5
		int red = centre()[0];
		// Half of 200 over black is about 100, hence the window from 80 to 130.
		assertTrue(red > 80 && red < 130, "red " + red);
		row(800); // blend 11: wraps to SUBTRACT
		// Subtracting the image from black clamps every channel to 0.
		assertArrayEquals(new int[] { 0, 0, 0 }, centre());
		row(850); // blend 16: wraps to SCREEN, which must not outlast the overlay
		// The value is not used; this frame is drawn so that the next row can show whether SCREEN
		// stayed active.
		centre();
		row(900); // scene 2 with no overlay, blackFade 1
		assertArrayEquals(new int[] { 0, 0, 0 }, centre());
	}

	@Test
	void vignetteDarkensCornersAndSaturationRaisesColour() throws Exception {
		row(650); // a flat frame of rgb(200, 120, 80)
		int[][] centreAndCorner = after(2, () -> new int[][] {
			rgb(sketch.get(sketch.width / 2, sketch.height / 2)), rgb(sketch.get(4, 4)) });
		int[] centre = centreAndCorner[0];
		int[] corner = centreAndCorner[1];
		// The source gap is 200 - 80 = 120; the saturation pass must widen it by more than 8.
		assertTrue(centre[0] - centre[2] > 120 + 8, "more saturated than 200 - 80: " + centre[0] + " - " + centre[2]);
		// The corner at (4, 4) is far enough from the centre to be in the vignette's falloff.
		assertTrue(corner[0] < centre[0] * 0.8, "corner " + corner[0] + ", centre " + centre[0]);
	}

	@Test
	void wheelStepsThroughTheFileSeedsAndRedrawsThePalette() throws Exception {
		row(50);
		List<String> lines = Files.readAllLines(seedFile());
		int[] first = parse(lines.get(0));
		int[] last = parse(lines.get(lines.size() - 1));
		int[] palette = after(1, () -> sketch.palette);

		wheel(1); // a positive count steps back: from the first seed it wraps to the last
		int[] lastPalette = after(2, () -> {
			assertArrayEquals(last, seed());
			assertFalse(Arrays.equals(palette, sketch.palette));
			return sketch.palette;
		});
		wheel(-1);
		after(2, () -> {
			assertArrayEquals(first, seed());
			return null;
		});
		wheel(1); // the same seed again gives the same palette: noise and random are reseeded
		after(2, () -> {
			assertArrayEquals(last, seed());
			assertArrayEquals(lastPalette, sketch.palette);
			return null;
		});
		wheel(-1);
		// Steps back to the first seed so that later tests start from it.
		after(2, () -> null);
	}

	@Test
	void plusKeepsTheSeedAndMinusDropsIt() throws Exception {
		List<String> lines = Files.readAllLines(seedFile());
		// Kept in the "noise:random" form of a seed file line, so it can be compared with the
		// file.
		String kept = after(1, () -> sketch.NOISE_SEED + ":" + sketch.RANDOM_SEED);
		try {
			press('+', '+');
			after(2, () -> null);
			List<String> plus = Files.readAllLines(seedFile());
			// '+' appends the current seed as one new line.
			assertEquals(lines.size() + 1, plus.size());
			assertEquals(kept, plus.get(plus.size() - 1));

			press('-', '-');
			after(2, () -> {
				assertFalse(Files.readAllLines(seedFile()).contains(kept));
				for (int[] s : sketch._seeds) assertFalse(kept.equals(s[0] + ":" + s[1]));
				// The kept seed was the first file line, so removing it leaves one line fewer.
				assertEquals(lines.size() - 1, sketch._seeds.size());
				return null;
			});

			// With the file gone, '+' must create it holding only the current seed.
			Files.delete(seedFile());
			press('+', '+');
			after(2, () -> null);
			assertEquals(List.of(kept), Files.readAllLines(seedFile()));
		} finally {
			// Restores the file and rereads it, so the other tests see the original seeds.
			Files.write(seedFile(), lines);
			press(CODED, 101);
			after(2, () -> null);
		}
	}

	@Test
	void scrollLockTogglesRandomSeedsAndF5RereadsSeedsAndPalette() throws Exception {
		List<String> lines = Files.readAllLines(seedFile());
		File paletteFile = folder.resolve("data/palette.png").toFile();
		BufferedImage palette = ImageIO.read(paletteFile);
		try {
			// Key code 23, which the test name calls scroll lock, turns random seeds on; the
			// second press turns them off.
			press(CODED, 23);
			int randomSeeds = after(2, () -> {
				assertTrue(sketch._useRandomSeed);
				return sketch._randomSeeds.size();
			});
			wheel(-1); // in random mode the wheel steps through the random list, which grows past its end
			after(2, () -> {
				assertEquals(randomSeeds + 1, sketch._randomSeeds.size());
				return null;
			});
			press(CODED, 23);
			after(2, () -> {
				assertFalse(sketch._useRandomSeed);
				assertArrayEquals(parse(lines.get(0)), seed());
				return null;
			});

			// New files for the F5 reread: two seeds and a palette that is all opaque red.
			Files.write(seedFile(), List.of("7:8", "9:10"));
			BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) red.setRGB(x, y, 0xff0000);
			ImageIO.write(red, "png", paletteFile);
			press(CODED, 101);
			after(2, () -> {
				assertEquals(2, sketch._seeds.size());
				assertArrayEquals(new int[] { 7, 8 }, seed());
				// Opaque red reads back with alpha ff as 0xffff0000.
				assertEquals(0xffff0000, sketch._paletteImage.get(0, 0));
				return null;
			});
		} finally {
			Files.write(seedFile(), lines);
			ImageIO.write(palette, "png", paletteFile);
			press(CODED, 101);
			after(2, () -> null);
		}
	}

	@Test
	void aSeedLineWithoutColonThrows() throws Exception {
		// The temp file sits in the sketch folder; its second line "3" has no colon.
		Path malformed = Files.createTempFile(folder, "seed", ".txt");
		Files.write(malformed, List.of("1:2", "3"));
		after(1, () -> {
			// Runs on the animation thread, so changing the name and reloading cannot overlap with
			// draw.
			sketch._seedFileName = malformed.toString();
			try {
				return assertThrows(ArrayIndexOutOfBoundsException.class, sketch::_loadSeedsFromFile);
			} finally {
				// Runs even when the assertion fails, so the sketch goes back to the real seed
				// file.
				sketch._seedFileName = "seed.txt";
				sketch._loadSeedsFromFile();
			}
		});
	}

	@Test
	void fKeyDrawsTheFrameRateTopLeft() throws Exception {
		// 'f' toggles SHOW_FPS; the press in finally turns it off again.
		press('f', 'F');
		try {
			after(2, () -> {
				assertTrue(sketch.SHOW_FPS);
				PGraphics layer = sketch._finalScreen;
				layer.loadPixels();
				boolean text = false;
				// Any non-transparent pixel inside this top-left box of _finalScreen counts as
				// drawn text.
				for (int x = 10; x < 80; x++) {
					for (int y = 10; y < 70; y++) text |= (layer.pixels[y * layer.width + x] >>> 24) != 0;
				}
				assertTrue(text);
				return null;
			});
		} finally {
			press('f', 'F');
			after(2, () -> null);
		}
		assertFalse(sketch.SHOW_FPS);
	}

	@Test
	void clickPrintsTheFrameCount() throws Exception {
		// System.out is swapped to capture the sketch's printing and put back before the
		// assertion, so its message prints normally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			post(new MouseEvent(null, 0, MouseEvent.PRESS, 0, 10, 10, PApplet.LEFT, 1));
			after(2, () -> null);
		} finally {
			System.setOut(out);
		}
		// (?s) lets . match line breaks, so other printed lines around the frame count do not
		// matter.
		assertTrue(printed.toString().matches("(?s).*frameCount: \\d+.*"), printed.toString());
	}
}
