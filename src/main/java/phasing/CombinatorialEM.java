/*
 * Searches for a small set of haplotypes that explains every genotype by pairing people. For each
 * pair whose genotypes agree at every site where neither has a '2', it merges the two genotypes,
 * expands the result into every 0/1 haplotype and records candidate haplotype pairs for both
 * people. Each person's candidates become a sum of two-variable products. The JAS library
 * multiplies out the product over all people, and its monomials are scanned in order, collecting
 * haplotypes that explain genotypes not yet explained until all are covered. Results go to
 * standard output and standard error from inside phase.
 */
package phasing;

import edu.jas.arith.BigInteger;
import edu.jas.poly.GenPolynomial;
import edu.jas.poly.GenPolynomialRing;
import edu.jas.poly.Monomial;
import edu.jas.poly.TermOrder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import utilities.StaticUtils;

public class CombinatorialEM implements PhasingAlgorithm {

	private List<String> genotypes = new ArrayList<String>();
	/**
	 * Merged genotype for each unordered pair, stored at calculate_index(i, j) with i < j, or null
	 * when the two clash at some site; n people need n(n-1)/2 slots.
	 */
	String[] consistent_genotype = null;
	/**
	 * Candidate haplotypes per person, stored in adjacent (haplotype, complement) pairs.
	 */
	List<List<String>> people_haplotypes = null;
	/**
	 * Maps each distinct candidate to its ring variable name; insertion order fixes the variable
	 * order used by both vars and hap_names.
	 */
	LinkedHashMap<String, String> haplotypes_to_name = new LinkedHashMap<String, String>();
	/**
	 * Identical genotype strings share one flag, so explaining one explains every copy.
	 */
	LinkedHashMap<String, Boolean> genotypes_to_explained = new LinkedHashMap<String, Boolean>();

	public CombinatorialEM(List<String> genotypes) {
		this.genotypes = genotypes;
		consistent_genotype = new String[genotypes.size()
				* (genotypes.size() - 1) / 2];
		people_haplotypes = new ArrayList<List<String>>(genotypes.size());
	}

	/**
	 * Merges site by site: equal characters are kept, a '2' gives way to the other side, and any
	 * 0/1 clash returns null. Example: "201" and "021" give "001", while "01" and "10" give null;
	 * two '2's stay '2'.
	 */
	private String get_consistent_genotype(String genotype1, String genotype2) {
		StringBuilder consistent_genotype = new StringBuilder();
		for (int i = 0; i < genotype1.length(); i++) {
			if (genotype1.charAt(i) == genotype2.charAt(i)) {
				// consistent
				consistent_genotype.append(genotype1.charAt(i));
			} else if (genotype1.charAt(i) == '2') {
				consistent_genotype.append(genotype2.charAt(i));
			} else if (genotype2.charAt(i) == '2') {
				consistent_genotype.append(genotype1.charAt(i));
			} else {
				// inconsistent
				return null;
			}
		}
		return consistent_genotype.toString();
	}

	// index of the pair (i, j) in the upper-triangular pair array; input i < j!
	private int calculate_index(int i, int j) {
		int index = 0;
		int per_row = genotypes.size() - 1;
		// Row k holds n-1-k pairs, so the rows before i are skipped by summing shrinking row
		// lengths, and j-i-1 is the offset within row i. With n = 4: (0,1)->0, (0,3)->2, (1,2)->3,
		// (2,3)->5.
		for (int k = 0; k < i; k++) {
			index += per_row;
			per_row--;
		}
		index += j - i - 1;
		return index;
	}

	@Override
	public void output() {

	}

	@Override
	public void phase() {
		// Every distinct genotype starts unexplained; the input is also echoed to standard error.
		for (int i = 0; i < genotypes.size(); i++) {
			System.err.println(genotypes.get(i));
			genotypes_to_explained.put(genotypes.get(i), false);
		}

		for (int i = 0; i < genotypes.size(); i++) {
			for (int j = i + 1; j < genotypes.size(); j++) {
				int consistent_index = calculate_index(i, j);
				consistent_genotype[consistent_index] = get_consistent_genotype(
						genotypes.get(i), genotypes.get(j));
			}
		}

		// Every person needs a list before enumeration, because each pair adds to the lists of
		// both its members.
		for (int i = 0; i < genotypes.size(); i++) {
			people_haplotypes.add(new ArrayList<String>());
		}

		for (int i = 0; i < genotypes.size(); i++) {
			for (int j = i + 1; j < genotypes.size(); j++) {
				int consistent_index = calculate_index(i, j);
				enumerate_haplotypes(consistent_genotype[consistent_index], i, j);
			}
		}

		// give each haplotype a unique name
		int haplotype_counter = 0;
		// A haplotype seen for several people is put again; it keeps its first position in the map
		// but takes the later name, so names stay distinct but can skip numbers (h0 vanishes if
		// that haplotype is met again as h3).
		for (int i = 0; i < people_haplotypes.size(); i++) {
			for (int j = 0; j < people_haplotypes.get(i).size(); j++) {
				haplotypes_to_name.put(people_haplotypes.get(i).get(j),
						"h" + haplotype_counter++);
			}
		}

		/* do polynomial multiplication using JAS */
		BigInteger z = new BigInteger();
		// Integer coefficients suffice, because later code only checks which variables appear in
		// each monomial.
		TermOrder to = new TermOrder(TermOrder.REVITDG);

		String[] vars = new String[haplotypes_to_name.values().size()];
		int counter = 0;
		for (String hap_id : haplotypes_to_name.values()) {
			vars[counter++] = hap_id;
		}

		GenPolynomialRing<BigInteger> ring = new GenPolynomialRing<BigInteger>(
				z, haplotypes_to_name.values().size(), to, vars);
		// The string is one parenthesised sum per person, e.g. "( h0 h1 + h2 h3 ) ( h0 h4 )", so
		// each monomial of the expansion picks one candidate pair for each person who has
		// candidates.
		String poly = build_polynomial();
		GenPolynomial<BigInteger> pol = ring.parse(poly);
		System.out.println(poly);
		System.out.println("pol = " + pol);
		LinkedHashSet<String> haplotype_solution = new LinkedHashSet<String>();
		LinkedHashSet<String> haplotype_solution_iter = new LinkedHashSet<String>();
		LinkedHashSet<String> haplotype_solution_to_add = new LinkedHashSet<String>();

		// Explained flags and haplotype_solution_to_add are never reset between monomials, so
		// coverage builds up in the polynomial's iteration order and stops at the first monomial
		// after which every genotype is explained.
		for (Monomial<BigInteger> monomial : pol) {
			haplotype_solution_iter.clear();
			String[] hap_names = new String[haplotypes_to_name.keySet().size()];
			hap_names = haplotypes_to_name.keySet().toArray(hap_names);
			// determine which haplotypes are in the monomial
			for (int i = 0; i < monomial.e.length(); i++) {
				// hap_names uses the same key order that named the ring variables, and the
				// exponent vector is indexed from its end to line up with it; a positive exponent
				// means that haplotype occurs.
				if (monomial.e.getVal(monomial.e.length() - 1 - i) > 0) {
					haplotype_solution_iter.add(hap_names[i]);
				}
			}
			String[] hap_array = new String[haplotype_solution_iter.size()];
			hap_array = haplotype_solution_iter.toArray(hap_array);
			for (int i = 0; i < hap_array.length; i++) {
				// check if the haplotype explains any genotypes of it's own
				for (int j = 0; j < genotypes.size(); j++) {
					// A genotype with no '2' equals its own haplotype string, so a single
					// haplotype explains it.
					if (genotypes_to_explained.get(genotypes.get(j)) == false
							&& genotypes.get(j).equals(hap_array[i])) {
						// explains this genotype, mark the haplotype for
						// addition and
						// set the genotype to explained
						genotypes_to_explained.put(genotypes.get(j), true);
						haplotype_solution_to_add.add(hap_array[i]);
					}
				}
				// see if together, haplotypes explain any genotypes
				for (int j = i + 1; j < hap_array.length; j++) {
					for (int k = 0; k < genotypes.size(); k++) {
						if (genotypes_to_explained.get(genotypes.get(k)) == false
								&& explain(genotypes.get(k), hap_array[i],
										hap_array[j])) {
							genotypes_to_explained.put(genotypes.get(k), true);
							haplotype_solution_to_add.add(hap_array[i]);
							haplotype_solution_to_add.add(hap_array[j]);
						}
					}
				}
			}

			// add to haplotype solution
			haplotype_solution.addAll(haplotype_solution_to_add);

			// check if all genotypes are explained
			boolean done = true;
			for (Boolean explained : genotypes_to_explained.values()) {
				if (explained == false) {
					done = false;
					break;
				}
			}

			if (done) {
				break;
			}

			// The exponent vector of each monomial that did not complete coverage goes to standard
			// output.
			System.out.println(monomial.e);
		}

		System.err.println();
		System.err.println("all haplotypes");
		for (String haplotype : haplotypes_to_name.keySet()) {
			System.err.println(haplotype + "\t"
					+ haplotypes_to_name.get(haplotype));
		}

		System.err.println();
		System.err.println("haplotype solution");
		for (String haplotype : haplotype_solution) {
			System.err.println(haplotype);
		}
	}

	/**
	 * At a '2' the two haplotypes must differ, at '0' or '1' both must carry that digit, and any
	 * other character fails. Example: genotype "21" is explained by "01" and "11", but not by "11"
	 * and "11".
	 */
	private boolean explain(String genotype, String hap1, String hap2) {
		for (int i = 0; i < genotype.length(); i++) {
			if (genotype.charAt(i) == '2') {
				// they should both be opposite
				if (hap1.charAt(i) == hap2.charAt(i)) {
					return false;
				}
			} else if (genotype.charAt(i) == '1') {
				// they should both be 1
				if (hap1.charAt(i) != '1' || hap2.charAt(i) != '1') {
					return false;
				}
			} else if (genotype.charAt(i) == '0') {
				// both should be 0
				if (hap1.charAt(i) != '0' || hap2.charAt(i) != '0') {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads candidates two at a time, which relies on each list having even length. People without
	 * candidates add no factor, so if every list is empty the string is empty.
	 */
	private String build_polynomial() {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < people_haplotypes.size(); i++) {
			if (people_haplotypes.get(i).size() > 0) {
				sb.append("( ");
				sb.append(haplotypes_to_name
						.get(people_haplotypes.get(i).get(0)) + " ");
				sb.append(haplotypes_to_name
						.get(people_haplotypes.get(i).get(1)) + " ");
				for (int j = 2; j < people_haplotypes.get(i).size(); j += 2) {
					sb.append("+ ");
					sb.append(haplotypes_to_name
							.get(people_haplotypes.get(i).get(j)) + " ");
					sb.append(haplotypes_to_name
							.get(people_haplotypes.get(i).get(j + 1)) + " ");
				}
				sb.append(" ) ");
			}
		}
		return sb.toString();
	}

	private void enumerate_haplotypes(String genotype, int person1_index,
			int person2_index) {
		if (genotype == null) {
			return;
		}

		List<String> common_haplotypes = new ArrayList<String>();
		int number_of_twos = 0;
		for (int i = 0; i < genotype.length(); i++) {
			if (genotype.charAt(i) == '2') {
				number_of_twos++;
			}
		}

		// Used only to tell whether the genotype has no '2', in which case the single haplotype is
		// the genotype itself.
		int number_of_haps = (int) Math.pow(2, number_of_twos);
		if (number_of_haps == 1) {
			common_haplotypes.add(new String());
			common_haplotypes.set(0, genotype);
		} else {
			common_haplotypes.add(new String());
			// At each '2' the current entries are copied to the back; originals get '0' and copies
			// get '1'. For "22" this gives "00", "10", "01", "11", so entries i and size-1-i
			// differ at every '2' site.
			for (int i = 0; i < genotype.length(); i++) {
				if (genotype.charAt(i) == '2') {
					int haps_to_process = common_haplotypes.size();
					for (int j = 0; j < haps_to_process; j++) {
						common_haplotypes.add(new String(common_haplotypes
								.get(j)));
						common_haplotypes.set(j, common_haplotypes.get(j) + '0');
						common_haplotypes.set(j + haps_to_process,
								common_haplotypes.get(j + haps_to_process) + '1');
					}
				} else {
					int haps_to_process = common_haplotypes.size();
					for (int j = 0; j < haps_to_process; j++) {
						common_haplotypes.set(j, common_haplotypes.get(j)
								+ genotype.charAt(i));
					}

				}
			}
		}
		// Only the first half is walked, since the mirror entries are the complements; a lone
		// haplotype is its own mirror. If the person already has a haplotype, its mirror is tried
		// instead. Each addition appends the haplotype and its complement against that person's
		// own genotype.
		for (int i = 0; i < (common_haplotypes.size() + 1) / 2; i++) {
			// person 1
			if (people_haplotypes.get(person1_index).contains(
					common_haplotypes.get(i)) == false) {
				// add both haplotype and compliment
				people_haplotypes.get(person1_index).add(
						common_haplotypes.get(i));
				// Candidates are always added two at a time, which keeps each list even in length
				// for build_polynomial.
				people_haplotypes.get(person1_index).add(
						StaticUtils.compliment(common_haplotypes.get(i),
								genotypes.get(person1_index)));
			} else {
				if (people_haplotypes
						.get(person1_index)
						.contains(
								common_haplotypes.get(common_haplotypes.size()
										- 1 - i)) == false) {
					// add both haplotype and compliment
					people_haplotypes.get(person1_index).add(
							common_haplotypes.get(common_haplotypes.size() - 1
									- i));
					people_haplotypes.get(person1_index).add(
							StaticUtils
									.compliment(common_haplotypes
											.get(common_haplotypes.size() - 1
													- i),
											genotypes.get(person1_index)));
				}

			}

			// person 2
			if (people_haplotypes.get(person2_index).contains(
					common_haplotypes.get(i)) == false) {
				// add both haplotype and compliment
				people_haplotypes.get(person2_index).add(
						common_haplotypes.get(i));
				people_haplotypes.get(person2_index).add(
						StaticUtils.compliment(common_haplotypes.get(i),
								genotypes.get(person2_index)));
			} else {
				if (people_haplotypes
						.get(person2_index)
						.contains(
								common_haplotypes.get(common_haplotypes.size()
										- 1 - i)) == false) {
					// add both haplotype and compliment
					people_haplotypes.get(person2_index).add(
							common_haplotypes.get(common_haplotypes.size() - 1
									- i));
					people_haplotypes.get(person2_index).add(
							StaticUtils
									.compliment(common_haplotypes
											.get(common_haplotypes.size() - 1
													- i),
											genotypes.get(person2_index)));
				}

			}
		}
	}
}
