/*
 * Produces random genotype strings made of '0', '1' and '2', one per person and each of the
 * configured length, drawing every site independently.
 */
package main;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Simulator {
	/**
	 * Unseeded, so each run produces different genotypes.
	 */
	Random r = new Random();
	private float prob0 = 1.0f / 3;
	private float prob1 = 1.0f / 3;
	private float prob2 = 1.0f / 3;
	private int length = 0;
	private int number_of_people = 0;

	public Simulator(int length, float prob0, float prob1, float prob2,
			int number_of_people) {
		this.length = length;
		this.prob0 = prob0;
		this.prob1 = prob1;
		this.prob2 = prob2;
		this.number_of_people = number_of_people;
	}

	public List<String> generateGenotypes() {
		List<String> genotypes = new ArrayList<String>();
		for (int i = 0; i < number_of_people; i++) {
			StringBuilder genotype = new StringBuilder();
			for (int j = 0; j < length; j++) {
				float random_number = r.nextFloat();
				// Thresholds are cumulative: with prob0 = 0.2 and prob1 = 0.5, a draw below 0.2
				// gives '0', a draw below 0.7 gives '1', and anything higher gives '2'.
				if (random_number < prob0) {
					genotype.append("0");
				} else if (random_number < prob1 + prob0) {
					genotype.append("1");
				} else {
					genotype.append("2");
				}
			}
			genotypes.add(genotype.toString());
		}
		return genotypes;
	}
}
