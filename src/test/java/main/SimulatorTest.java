/*
 * Generates genotypes and checks their count, length and alphabet.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

public class SimulatorTest {
	@Test
	public void simulatesGenotypes() {
		List<String> genotypes = new Simulator(7, 1f / 3, 1f / 3, 1f / 3, 5).generateGenotypes();
		assertEquals(5, genotypes.size());
		for (String genotype : genotypes) {
			assertTrue(genotype.matches("[012]{7}"), genotype);
		}
		// Going by the checks above, the first and last arguments set length and count; all weight
		// on the first middle value yields only 0s.
		for (String genotype : new Simulator(4, 1, 0, 0, 3).generateGenotypes()) {
			assertEquals("0000", genotype);
		}
	}
}
