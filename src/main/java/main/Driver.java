/*
 * Reads genotypes from the single file named on the command line, splits each into a haplotype
 * pair with ClarkPhaser and prints the pairs to standard output.
 */
package main;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import phasing.ClarkPhaser;
import phasing.CombinatorialEM;
import phasing.EMPhaser;
import phasing.PhasingAlgorithm;

import utilities.StaticUtils;

public class Driver {
	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws IOException,
			InterruptedException {

		List<String> genotypes = Collections.emptyList();
		String algorithm = args.length > 0 ? args[0] : null;
		//always use clark
		algorithm = "clark";

		// Exactly one argument is accepted; any other count prints usage and exits with status -1
		// before a phaser is built.
		if (args.length == 1) {
			genotypes = StaticUtils.loadFASTA(args[0]);

		} else {
			printUsageAndExit();
		}
		PhasingAlgorithm phaser = null;
		if (algorithm.equalsIgnoreCase("clark")) {
			phaser = new ClarkPhaser(genotypes);
		} else if (algorithm.equalsIgnoreCase("em")) {
			phaser = new EMPhaser(genotypes, Integer.parseInt(args[1]), args[0]);
		} else if (algorithm.equalsIgnoreCase("comb")) {
			phaser = new CombinatorialEM(genotypes);
		} else {
			printUsageAndExit();
		}
		// phase must run first, because output prints the haplotypes that phase fills in.
		phaser.phase();
		phaser.output();

	}

	private static void printUsageAndExit() {
		System.err
				.println("usage: java -jar em.jar <input_filename>\nwhere <input_filename> denotes the name of the input file");
		System.exit(-1);
	}
}
