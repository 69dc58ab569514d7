/*
 * Splits genotypes of 0, 1 and 2, where 2 marks a site whose two haplotypes differ, into haplotype
 * pairs. Genotypes with at most one '2' are split directly, and each resulting haplotype joins a
 * shared pool. Later passes resolve each remaining genotype by taking a pooled haplotype that
 * matches it and deriving its complement, repeating until a pass resolves nothing. Genotype j's
 * pair sits at indices 2j and 2j+1; slots left unresolved stay null and print as null.
 */
package phasing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClarkPhaser implements PhasingAlgorithm {
	List<String> genotypes = null;
	List<String> haplotypes = null;
	Set<String> resolvedHaplotypes = null;

	public ClarkPhaser(List<String> genotypes) {
		this.genotypes = genotypes;
		haplotypes = new ArrayList<String>(genotypes.size() * 2);
		this.resolvedHaplotypes = new HashSet<String>();
	}

	@Override
	public void phase() {
		// Pads the list with two nulls per genotype so slots can be set by index; a null even slot
		// marks a genotype that is still unresolved.
		for (int i = 0; i < genotypes.size() * 2; i++) {
			haplotypes.add(null);
		}

		for (int j = 0; j < genotypes.size(); j++) {
			String genotype = genotypes.get(j);
			int ambigCount = 0;
			StringBuilder hap1 = new StringBuilder();
			StringBuilder hap2 = new StringBuilder();

			// Example: "0210" yields "0010" and "0110". Scanning stops at a second '2', and those
			// partial strings are then dropped.
			for (int i = 0; i < genotype.length(); i++) {
				if (genotype.charAt(i) == '2') {
					ambigCount++;
					hap1.append("0");
					hap2.append("1");
				} else {
					hap1.append(genotype.charAt(i));
					hap2.append(genotype.charAt(i));
				}
				if (ambigCount == 2)
					break;
			}

			if (ambigCount < 2) { // haplotypes can be resolved
				haplotypes.set(j * 2, hap1.toString());
				haplotypes.set(j * 2 + 1, hap2.toString());
				resolvedHaplotypes.add(hap1.toString());
				resolvedHaplotypes.add(hap2.toString());
			}
		}

		boolean phased = false;
		// Each productive pass fills at least one null slot, so the loop ends after at most as
		// many passes as there are genotypes.
		do {
			phased = false;
			for (int i = 0; i < genotypes.size(); i++) {
				if (haplotypes.get(i * 2) == null) {// if unphased
					// The pick depends on HashSet iteration order, so which matching haplotype is
					// used is not fixed.
					String haplotype = consistent(genotypes.get(i));

					if (haplotype == null) {
						continue;
					}

					phased = true;
					String comp = compliment(haplotype, genotypes.get(i));
					haplotypes.set(i * 2, haplotype);
					haplotypes.set(i * 2 + 1, comp);
					resolvedHaplotypes.add(haplotype);
					resolvedHaplotypes.add(comp);
				}
			}
		} while (phased);
	}

	/*
	 * return the first consistent haplotype from the set of known consistent
	 * haplotypes
	 */
	private String consistent(String genotype) {
		for (String haplotype : resolvedHaplotypes) {
			boolean consistent = true;
			// A pooled haplotype matches when it equals the genotype at every site that is not
			// '2'.
			for (int i = 0; i < haplotype.length(); i++) {
				if (genotype.charAt(i) != '2'
						&& haplotype.charAt(i) != genotype.charAt(i)) {
					consistent = false;
					break;
				}
			}

			if (consistent) {
				return haplotype;
			}
		}

		return null;
	}

	/**
	 * Example: genotype "212" with haplotype "011" gives "110", and together the two reproduce the
	 * genotype.
	 */
	private String compliment(String haplotype, String genotype) {
		StringBuilder compHap = new StringBuilder();
		for (int i = 0; i < genotype.length(); i++) {
			if (genotype.charAt(i) == haplotype.charAt(i)) {
				// same value as the genotype, copy it
				compHap.append(genotype.charAt(i));
			}
			// otherwise take the opposite of the haplotype's value
			else if (haplotype.charAt(i) == '1') {
				compHap.append('0');
			}

			else {
				compHap.append('1');
			}
		}

		return compHap.toString();
	}

	@Override
	public void output() {
		for (String hap : haplotypes) {
			System.out.println(hap);
		}
	}
}
