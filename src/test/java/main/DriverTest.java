/*
 * Checks the command-line entry point end to end by feeding it genotype files or a directory and
 * reading what it prints. The run helper redirects standard output around an in-process call to
 * Driver.main and returns the printed lines. The tests expect two printed lines per input
 * genotype, in input order. The usage case runs in a child JVM instead, so the exit status can be
 * checked.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DriverTest {
	@TempDir
	Path dir;

	/**
	 * System.out is restored in finally, so a failing Driver.main cannot leave later tests writing
	 * into the buffer; \R splits on any line-break style.
	 */
	private List<String> run(String path) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			Driver.main(new String[] { path });
		} finally {
			System.setOut(out);
		}
		return Arrays.asList(buffer.toString().split("\\R"));
	}

	@Test
	public void phasesFileWithClark() throws Exception {
		Path input = dir.resolve("genotypes.txt");
		// The comment line and the blank line are skipped, leaving four genotypes and so eight
		// output lines.
		Files.writeString(input, "# sample\n0000\n\n1100\n2200\n0212\n");
		List<String> lines = run(input.toString());
		assertEquals(8, lines.size());
		assertEquals(Arrays.asList("0000", "0000", "1100", "1100"), lines.subList(0, 4));
		// 2200 has two heterozygous sites, so only the known 0000 and 1100 phase it
		assertEquals(new HashSet<>(Arrays.asList("0000", "1100")), new HashSet<>(lines.subList(4, 6)));
		// The last genotype, 0212, gets two "null" lines, one for each haplotype slot.
		assertEquals(Arrays.asList("null", "null"), lines.subList(6, 8));
	}

	@Test
	public void readsOnlyFastaFilesOfDirectory() throws Exception {
		Files.writeString(dir.resolve("a.fa"), "0000\n");
		Files.writeString(dir.resolve("b.fasta"), "1111\n");
		Files.writeString(dir.resolve("c.txt"), "1010\n");
		List<String> lines = run(dir.toString());
		// The sort removes any dependence on directory listing order; c.txt contributes nothing,
		// so only the .fa and .fasta files appear.
		lines.sort(null);
		assertEquals(Arrays.asList("0000", "0000", "1111", "1111"), lines);
	}

	@Test
	public void printsUsageWithoutArgument() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// A separate process on the test classpath lets the test read the nonzero exit status,
		// 255, that an in-process call could not report.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "main.Driver").start();
		String err = new String(p.getErrorStream().readAllBytes());
		assertEquals(255, p.waitFor());
		assertTrue(err.startsWith("usage: java -jar em.jar <input_filename>"), err);
	}
}
