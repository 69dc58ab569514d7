/*
 * Tests both phasers on small genotype sets. EMPhaser writes three files, each named by a suffix
 * on the input path. CombinatorialEM prints its solution to standard error, where a helper
 * captures it and checks the result.
 */
package phasing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utilities.StaticUtils;

public class PhaserTest {
	private static final List<String> GENOTYPES = Arrays.asList("0000", "1111", "2222", "0000");

	@TempDir
	Path dir;

	@Test
	public void emWritesPhasingAndSummary() throws Exception {
		String input = dir.resolve("in.txt").toString();
		// The input path only supplies the output file names; no file is created there first.
		EMPhaser phaser = new EMPhaser(GENOTYPES, 100, input);
		phaser.phase();
		phaser.output();
		assertEquals(Arrays.asList("0000", "0000", "1111", "1111", "0000", "1111", "0000", "0000"),
				Files.readAllLines(Path.of(input + "_output.haps")));
		List<String> phasing = Files.readAllLines(Path.of(input + "_phasing.txt"));
		assertEquals(4, phasing.size());
		assertTrue(phasing.get(2).startsWith("2222\t0000\t1111\t"), phasing.get(2));
		List<String> summary = Files.readAllLines(Path.of(input + "_haplotypeSummary.txt"));
		// 16 rows equals 2^4, one per haplotype over four sites.
		assertEquals(16, summary.size());
		// 0000 makes up 5 of the 8 phased haplotypes (two each from both 0000 genotypes, one from
		// 2222), so 5/8 = 0.625; it occurs in 3 genotypes.
		assertTrue(summary.get(0).matches("h0\t0000\t0\\.625\t3"), summary.get(0));
	}

	/**
	 * Takes the lines after the "haplotype solution" header as the solution, then requires every
	 * genotype to be formed by some pair of its haplotypes.
	 */
	private static void assertSolutionExplains(List<String> genotypes) {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			new CombinatorialEM(genotypes).phase();
		} finally {
			System.setErr(err);
		}
		String text = buffer.toString();
		List<String> lines = Arrays.asList(text.substring(text.indexOf("haplotype solution")).trim().split("\\R"));
		List<String> solution = lines.subList(1, lines.size());
		for (String genotype : genotypes) {
			boolean explained = false;
			for (String hap1 : solution) {
				for (String hap2 : solution) {
					// A pair counts when hap1 fits the genotype and hap2 equals compliment(hap1,
					// genotype); |= keeps any earlier match.
					explained |= StaticUtils.consistent(genotype, hap1)
							&& StaticUtils.compliment(hap1, genotype).equals(hap2);
				}
			}
			assertTrue(explained, genotype + " not explained by " + solution);
		}
	}

	@Test
	public void combinatorialSolutionExplainsEveryGenotype() {
		assertSolutionExplains(Arrays.asList("0212", "2210", "0012", "2012"));
		// shared haplotypes with no heterozygous site
		assertSolutionExplains(GENOTYPES);
	}
}
