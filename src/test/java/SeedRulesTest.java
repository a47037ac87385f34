import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The seed lists' rules, on a sketch that is not started. */
public class SeedRulesTest {

	sketch_20180101_aon_dihalt sketch = new sketch_20180101_aon_dihalt();

	@Test
	void fileSeedsWrapBothWays() {
		int[] a = { 1, 2 }, b = { 3, 4 };
		sketch._seeds = new ArrayList<int[]>(List.of(a, b));
		sketch._seedIndex = 1;
		assertSame(a, sketch._getNextSeed());
		assertSame(b, sketch._getPreviousSeed());
		assertEquals(1, sketch._seedIndex);
	}

	@Test
	void randomSeedsGrowAtEitherEnd() {
		sketch._useRandomSeed = true;
		sketch._randomSeeds.add(new int[] { 5, 6 });
		int[] current = sketch.getSeed();

		sketch._getRandomPreviousSeed(); // before the start: a new seed at the front
		assertEquals(2, sketch._randomSeeds.size());
		assertEquals(0, sketch._randomSeedIndex);
		assertSame(current, sketch._randomSeeds.get(1));

		sketch._randomSeedIndex = 1;
		sketch._getRandomNextSeed(); // past the end: a new seed at the back
		assertEquals(3, sketch._randomSeeds.size());
		assertEquals(2, sketch._randomSeedIndex);

		sketch._randomSeedIndex = 0;
		current = sketch.getSeed();
		int[] last = sketch._getRandomLastSeed(); // no last seed: one is made, and the current stays
		assertEquals(4, sketch._randomSeeds.size());
		assertSame(last, sketch._randomSeeds.get(0));
		assertSame(current, sketch.getSeed());
	}
}
