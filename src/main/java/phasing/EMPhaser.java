/*
 * Estimates haplotype frequencies from unphased genotype strings by expectation-maximization, then
 * writes the most probable haplotype pair for each individual. A '2' in a genotype marks a site
 * that can be 0 or 1. The constructor tallies the distinct genotypes. phase() expands each
 * genotype into candidate haplotypes, gives them all the same starting frequency, and repeats an
 * expected-count and renormalise step a fixed number of times. output() passes the frequencies to
 * ClarkGraph, which filters the pairs and writes text files; it reads every candidate from
 * hap_to_frequencies, so phase() must run first.
 */
package phasing;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import utilities.StaticUtils;

public class EMPhaser implements PhasingAlgorithm {

	/**
	 * Keeps, for each distinct genotype, only the candidate pairs whose two frequencies both
	 * exceed a threshold, names each kept haplotype, and writes the chosen phasings and a
	 * haplotype summary.
	 */
	private class ClarkGraph{
		/**
		 * Record of one kept haplotype, ordered by degree ascending so a sort puts the least used
		 * haplotypes first; equal degrees compare as 0.
		 */
		private class Output implements Comparable<Output>{

			String id;
			String hap;
			float freq;
			int degree;


			@Override
			public int compareTo(Output o) {
				if(degree < o.degree){
					return -1;
				}
				if(degree==o.degree){
					return 0;
				}
				return 1;
			}

			public Output(String hap,String id, float freq, int degree ){
				this.degree = degree;
				this.freq = freq;
				this.hap=hap;
				this.id=id;
			}

		}
		/**
		 * One flat list per distinct genotype, in genotypes_to_count order; entries j and j+1 form
		 * one kept pair.
		 */
		List<List<String>> people_haplotypes_reduced = new ArrayList<List<String>>();
		/**
		 * Symbolic names h0, h1, ... are assigned in first-seen order, and the LinkedHashMap keeps
		 * that order for the summary file.
		 */
		Map<String,String> haplotype_to_sym_name = new LinkedHashMap<String,String>();
		/**
		 * How many kept pairs contain each haplotype; a pair of two equal haplotypes adds 2.
		 */
		Map<String,Integer> haplotype_to_count = new LinkedHashMap<String,Integer>();
		int hap_counter = 0;
		
		public ClarkGraph(float threshold,Map<String,Float> hap_to_frequencies, List<List<StringBuilder>> people_haplotypes){
			for(List<StringBuilder> haplotypes:people_haplotypes){
				people_haplotypes_reduced.add(new ArrayList<String>());
				// Candidate i pairs with candidate size-1-i, its complement as laid out by
				// enumerate_haplotypes, so going to size/2 visits each pair once. With output()'s
				// threshold of -1, any pair of non-negative frequencies passes.
				for(int i=0;i<haplotypes.size()/2;i++){
					if((hap_to_frequencies.get(haplotypes.get(i).toString())>threshold)&&(hap_to_frequencies.get(haplotypes.get(haplotypes.size()-1-i).toString())>threshold)){
						// A haplotype seen for the first time gets the next name and a zero count,
						// which is incremented below.
						if(!haplotype_to_sym_name.containsKey(haplotypes.get(i).toString())){
							haplotype_to_sym_name.put(haplotypes.get(i).toString(),"h"+hap_counter++);
							haplotype_to_count.put(haplotypes.get(i).toString(), 0);
						}
						if(!haplotype_to_sym_name.containsKey(haplotypes.get(haplotypes.size()-1-i).toString())){
									haplotype_to_sym_name.put(haplotypes.get(haplotypes.size()-1-i).toString(),"h"+hap_counter++);
							haplotype_to_count.put(haplotypes.get(haplotypes.size()-1-i).toString(), 0);
						}

						haplotype_to_count.put(haplotypes.get(i).toString(),haplotype_to_count.get(haplotypes.get(i).toString())+1);
						haplotype_to_count.put(haplotypes.get(haplotypes.size()-1-i).toString(), haplotype_to_count.get(haplotypes.get(haplotypes.size()-1-i).toString())+1);
						people_haplotypes_reduced.get(people_haplotypes_reduced.size()-1).add(haplotypes.get(i).toString());
						people_haplotypes_reduced.get(people_haplotypes_reduced.size()-1).add(haplotypes.get(haplotypes.size()-1-i).toString());
					}

				}
			}	
		}



		// Counts, for each explanation, how many explanations of later genotypes share a haplotype with it
		public void check0Stat(){
			Map<String,Integer> expl_to_count = new HashMap<String,Integer>();
			
			for(int i=0;i<genotypes_to_count.keySet().size();i++){
				
				for(int j=0;j<people_haplotypes.get(i).size();j+=2){
					expl_to_count.put(people_haplotypes.get(i).get(j)+":"
							+people_haplotypes.get(i).get(j+1), 0);
				}
			}

			for(int i=0;i<genotypes_to_count.keySet().size();i++){

				for(int j=0;j<people_haplotypes.get(i).size();j+=2){

					// k starts at i+1 so each pair of genotypes is compared once, and both
					// overlapping explanations are incremented.
					for(int k=i+1;k<genotypes_to_count.keySet().size();k++){

						for(int l=0;l<people_haplotypes.get(k).size();l+=2){
							if(people_haplotypes.get(i).get(j).equals(people_haplotypes.get(k).get(l))||
									people_haplotypes.get(i).get(j).equals(people_haplotypes.get(k).get(l+1))||
									people_haplotypes.get(i).get(j+1).equals(people_haplotypes.get(k).get(l))||
									people_haplotypes.get(i).get(j+1).equals(people_haplotypes.get(k).get(l+1))){
								expl_to_count.put(people_haplotypes.get(i).get(j)+":"
										+people_haplotypes.get(i).get(j+1),
										expl_to_count.get(people_haplotypes.get(i).get(j)+":"
										+people_haplotypes.get(i).get(j+1))+1);
								expl_to_count.put(people_haplotypes.get(k).get(l)+":"
										+people_haplotypes.get(k).get(l+1),
										expl_to_count.get(people_haplotypes.get(k).get(l)+":"
										+people_haplotypes.get(k).get(l+1))+1);
							}
						}
					}
				}
			}
			
			for(String s:expl_to_count.keySet()){
			}
		}

		public void outputDOTGraphHaplotypes() throws IOException, InterruptedException{
			List<String> dot_commands = new LinkedList<String>();
			// Overwrites the file with one tab-separated line per kept haplotype: symbolic name,
			// haplotype, final frequency and count, in naming order.
			PrintWriter output_writer = new PrintWriter(new BufferedWriter(new FileWriter(filename_input+"_haplotypeSummary.txt")));
			for(String hap:haplotype_to_sym_name.keySet()){
				output_writer.println(haplotype_to_sym_name.get(hap)+"\t"+hap
						+"\t"+hap_to_frequencies.get(hap)+"\t"+haplotype_to_count.get(hap));
			}
			output_writer.flush();
			output_writer.close();
		}

		public void outputDOTGraphExplanations() throws IOException, InterruptedException{
			String filename = "explanations.dot";
			int i = 0;
			// i is the genotype's index into people_haplotypes_reduced, which follows the same
			// insertion order.
			for(String genotype_it:genotypes_to_count.keySet()){
				String color = gen_hex_color();
				// Float.MIN_VALUE is the smallest positive float, so a pair whose product is 0 is
				// never chosen; a genotype with no kept pair, or only zero-product pairs, gets no
				// entry in genotypes_to_phasing.
				float max = Float.MIN_VALUE;
				Set<Integer> arg_max = new HashSet<Integer>();
				for(int j=0;j<people_haplotypes_reduced.get(i).size();j+=2){
					float expl_prob=hap_to_frequencies.get(people_haplotypes_reduced.get(i).get(j))*hap_to_frequencies.get(people_haplotypes_reduced.get(i).get(j+1));
					// A tie joins arg_max; a larger product clears it and becomes the new max.
					// Example: products 0.1, 0.3, 0.3 at j = 0, 2, 4 leave arg_max {2, 4}.
					if(expl_prob==max){
						arg_max.add(j);

					}else if(expl_prob>max){
						arg_max.clear();
						arg_max.add(j);
						max=expl_prob;
					}
				}

				for(int j=0;j<people_haplotypes_reduced.get(i).size();j+=2){
					// Tied pairs are stored in turn, so the last tied pair is the phasing kept,
					// while optimal_haplotypes collects the names of all of them.
					if(arg_max.contains(j)){
						genotypes_to_phasing.put(genotype_it, people_haplotypes_reduced.get(i).get(j)+"\t"+people_haplotypes_reduced.get(i).get(j+1));
						optimal_haplotypes.add(haplotype_to_sym_name.get(people_haplotypes_reduced.get(i).get(j)));
						optimal_haplotypes.add(haplotype_to_sym_name.get(people_haplotypes_reduced.get(i).get(j+1)));
					}
				}
				i++;
			}
			for(i=0;i<genotypes_to_count.keySet().size();i++){
				for(int j=0;j<people_haplotypes_reduced.get(i).size();j+=2){
					for(int k=i+1;k<genotypes_to_count.keySet().size();k++){
						for(int l=0;l<people_haplotypes_reduced.get(k).size();l+=2){
							if(people_haplotypes_reduced.get(i).get(j).equals(people_haplotypes_reduced.get(k).get(l))||
									people_haplotypes_reduced.get(i).get(j).equals(people_haplotypes_reduced.get(k).get(l+1))||
									people_haplotypes_reduced.get(i).get(j+1).equals(people_haplotypes_reduced.get(k).get(l))||
									people_haplotypes_reduced.get(i).get(j+1).equals(people_haplotypes_reduced.get(k).get(l+1))){
							}
						}

					}
				}

			}
			LinkedList<Output> list_output = new LinkedList<Output>();
			for(String hap:haplotype_to_sym_name.keySet()){
				list_output.add(new Output(haplotype_to_sym_name.get(hap),hap,hap_to_frequencies.get(hap),haplotype_to_count.get(hap)));
			}

			Collections.sort(list_output);
			
			// Both files are overwritten. genotypes keeps duplicates, so each individual gets two
			// lines in _output.haps and one in _phasing.txt, in input order.
			PrintWriter output_writer = new PrintWriter(new BufferedWriter(new FileWriter(filename_input+"_output.haps")));
			PrintWriter output_phasing = new PrintWriter(new BufferedWriter(new FileWriter(filename_input+"_phasing.txt")));
			for(String genotype:genotypes){
				float expl_prob=hap_to_frequencies.get(genotypes_to_phasing.get(genotype).split("\t")[0])*hap_to_frequencies.get(genotypes_to_phasing.get(genotype).split("\t")[1]);
				output_phasing.println(genotype+"\t"+genotypes_to_phasing.get(genotype)
						+"\t"+haplotype_to_sym_name.get(genotypes_to_phasing.get(genotype).split("\t")[0])
						+"\t"+haplotype_to_sym_name.get(genotypes_to_phasing.get(genotype).split("\t")[1])
						+"\t"+expl_prob);
				output_writer.println(genotypes_to_phasing.get(genotype).split("\t")[0]);
				output_writer.println(genotypes_to_phasing.get(genotype).split("\t")[1]);

			}
			output_writer.flush();
			output_writer.close();
			output_phasing.flush();
			output_phasing.close();

		}

		/**
		 * Picks a random int in [0, 16777214] and left-pads its hex form to six digits; for
		 * example, 255 gives ff, then 0000ff.
		 */
		private String gen_hex_color(){
			Random r = new Random();
			String hex_color = Integer.toHexString(r.nextInt(16777215));
			StringBuilder prefix = new StringBuilder();
			for(int j=hex_color.length();j<6;j++){
				prefix.append("0");
			}
			hex_color=prefix+hex_color;
			return hex_color;
		}

		public void outputMathGraph(){

		}

	}

	/**
	 * Each phaser keeps the iteration count given to its own constructor.
	 */
	private int MAX_NUMBER_OF_ITERATIONS = 1000;
	/**
	 * An updated frequency below this is stored as exactly 0.
	 */
	private static final float VERY_SMALL_NUMBER = (float) Math.pow(10, -40);
	private static final String DOT_EXECUTABLE="/usr/local/bin/dot";

	List<String> genotypes = null;
	/**
	 * Maps each distinct genotype to how many individuals carry it; its insertion order fixes the
	 * index used by people_haplotypes and ClarkGraph.
	 */
	Map<String,Integer> genotypes_to_count = null;
	/**
	 * Maps each distinct genotype to its chosen pair, the two haplotypes joined by a tab.
	 */
	Map<String,String> genotypes_to_phasing = new HashMap<String,String>();
	Set<String> haplotypes = null;
	/**
	 * For each distinct genotype, its candidate haplotypes; entries i and size-1-i form one
	 * explanation.
	 */
	List<List<StringBuilder>> people_haplotypes = null;
	List<List<Float>> people_explanations = null;
	Map<String,Float> hap_to_frequencies = null;
	/**
	 * Expected haplotype counts from the latest round, before dividing by 2n.
	 */
	Map<String,Float> hap_to_count = null;
	Set<String> optimal_haplotypes = new HashSet<String>();
	/**
	 * Total individuals, duplicates included.
	 */
	int n=0;
	float threshold=-1;
	String filename_input;

	/**
	 * Counts each genotype's multiplicity in first-seen order and sets n to the list length; the
	 * haplotype structures start empty for phase() to fill. Example: [22, 01, 22] gives {22=2,
	 * 01=1} and n=3.
	 */
	public EMPhaser(List<String> genotypes, int number_of_its, String filename){
		this.filename_input = filename;
		this.genotypes=genotypes;
		MAX_NUMBER_OF_ITERATIONS = number_of_its;
		genotypes_to_count = new LinkedHashMap<String,Integer>();
		for(int i=0;i<genotypes.size();i++){
			if(!genotypes_to_count.containsKey(genotypes.get(i))){
				genotypes_to_count.put(genotypes.get(i), 1);
			} else{
				genotypes_to_count.put(genotypes.get(i), genotypes_to_count.get(genotypes.get(i))+1);
			}
			n++;
		}
		people_haplotypes = new ArrayList<List<StringBuilder>>(genotypes.size());
		people_explanations = new ArrayList<List<Float>>(genotypes.size());
		hap_to_frequencies = new HashMap<String,Float>();
		hap_to_count = new HashMap<String,Float>();
		haplotypes = new HashSet<String>();
	}

	@Override
	public void phase() {
		float delta;
		float conditional_prob;
		StringBuilder sb_geno = new StringBuilder();
		sb_geno.append("Genotype = {");
		StringBuilder sb_haps = new StringBuilder();
		sb_haps.append("HaplotypeList = {");
		for(String geno:genotypes_to_count.keySet()){
			int count=genotypes_to_count.get(geno);
			// enumerate_haplotypes appends this genotype's candidates and returns the whole list,
			// so its last entry belongs to this genotype.
			List<List<StringBuilder>> all_haps = enumerate_haplotypes(geno);
			List<StringBuilder> haps_to_add = all_haps.get(all_haps.size()-1);
			sb_geno.append("\""+geno+"\",");
			
			for(int i=0;i<haps_to_add.size()/2;i++){
				sb_haps.append("\""+haps_to_add.get(i)+"\",");
				sb_haps.append("\""+haps_to_add.get(haps_to_add.size()-1-i)+"\",");
			}
		}
		// Drops the trailing comma before each list is closed; with no genotypes it would remove
		// the opening brace instead.
		sb_geno.deleteCharAt(sb_geno.length()-1);
		sb_haps.deleteCharAt(sb_haps.length()-1);
		sb_geno.append("};");
		sb_haps.append("};");
		// Uniform start: each candidate gets 1/|H|, for example 0.25 when there are four distinct
		// haplotypes.
		for(String hap:haplotypes){
			hap_to_frequencies.put(hap, 1/(float) haplotypes.size());
			hap_to_count.put(hap,(float) 0.0);
		}
		float hapCount;
		float MLE = 0;
		float prev_MLE = 0;
		// Runs exactly MAX_NUMBER_OF_ITERATIONS rounds; nothing ends the loop early.
		for(int it_count=0;it_count<MAX_NUMBER_OF_ITERATIONS;it_count++){
			for(String haplotype:haplotypes){
				 hapCount = 0;
				 Iterator<String> genotype_it = genotypes_to_count.keySet().iterator();
				 // i counts the genotypes in key order, so it matches the genotype's index in
				 // people_haplotypes for conditional_prob.
				 for(int i=0;i<genotypes_to_count.keySet().size();i++){
					String genotype = genotype_it.next();
						if(StaticUtils.consistent(genotype, haplotype)){
							delta = delta(haplotype,genotype);
							conditional_prob = conditional_prob(haplotype, genotype,delta,i);
							// Expected copies of this haplotype: copies per individual (delta)
							// times the individuals with this genotype times the chance that a
							// pair containing the haplotype explains the genotype.
							hapCount += delta*genotypes_to_count.get(genotype)*conditional_prob;
						}
				}
				hap_to_count.put(haplotype,hapCount);
			}
			for(String haplotype:haplotypes){
				// Each individual carries two haplotypes, so dividing by 2n turns counts into
				// frequencies. Example: genotype 22 once, n=1, four haplotypes at 0.25, and
				// compliment pairing 00 with 11. Each pair scores 0.125, so 00 gets 0.125/0.25 =
				// 0.5, a count of 0.5, and a frequency of 0.25 again.
				float freq = hap_to_count.get(haplotype)/((float)2*n);
				if(freq<VERY_SMALL_NUMBER){
					hap_to_frequencies.put(haplotype, (float) 0);
					continue;
				}
				hap_to_frequencies.put(haplotype, freq);
			}
			prev_MLE = MLE;
			MLE = calculate_MLE();
		}
	}

	private float calculate_MLE(){
		return 0;
	}

	/**
	 * Chance that the genotype at index_of_genotype is explained by haplotype and its complement.
	 * It is that pair's weight over the summed weight of all candidate pairs, where a pair of two
	 * different haplotypes weighs 2pq and a pair of equal ones p squared. If every pair weighs 0,
	 * the float division gives NaN.
	 */
	private float conditional_prob(String haplotype, String genotype,float delta, int index_of_genotype){
		String comp_hap = StaticUtils.compliment(haplotype, genotype);
		float numerator = 0;
		float denominator = 0;
		if(comp_hap.equals(haplotype)){
			numerator += hap_to_frequencies.get(comp_hap)*hap_to_frequencies.get(haplotype);
		}else{
			numerator += 2*hap_to_frequencies.get(comp_hap)*hap_to_frequencies.get(haplotype);
		}
		for(int i=0;i<people_haplotypes.get(index_of_genotype).size()/2;i++){
			String hap = people_haplotypes.get(index_of_genotype).get(i).toString();
			comp_hap= people_haplotypes.get(index_of_genotype).get(people_haplotypes.get(index_of_genotype).size()-1-i).toString();
			if(comp_hap.equals(hap)){
				denominator+=hap_to_frequencies.get(comp_hap)*hap_to_frequencies.get(hap);
			}else{
				denominator+=2*hap_to_frequencies.get(comp_hap)*hap_to_frequencies.get(hap);
			}
		}
		return numerator/denominator;

	}

	/**
	 * Copies of haplotype carried by an individual with this genotype: 2 when the strings are
	 * equal, as for a genotype with no '2', otherwise 1.
	 */
	private float delta(String haplotype, String genotype){
		if(haplotype.equals(genotype)){
			return 2;
		} else{
			return 1;
		}

	}


	/**
	 * Appends all 2^k candidates for a genotype with k '2' sites and adds them to haplotypes. Each
	 * '2' doubles the list: originals get '0' and their copies get '1', while other characters go
	 * on every entry. For 22 this gives [00, 10, 01, 11], so entries i and size-1-i differ at
	 * every '2'.
	 */
	private List<List<StringBuilder>> enumerate_haplotypes(String genotype){
		int index = people_haplotypes.size();
		int number_of_twos=0;
		for(int i=0;i<genotype.length();i++){
			if(genotype.charAt(i)=='2'){
				number_of_twos++;
			}
		}
		int number_of_haps = (int) Math.pow(2, number_of_twos);
		// With no '2', the only explanation is the genotype twice, so two equal entries are
		// stored.
		if(number_of_haps!=1){
			people_haplotypes.add(new ArrayList<StringBuilder>(number_of_haps));
			people_haplotypes.get(index).add(new StringBuilder());
			people_explanations.add(new ArrayList<Float>(number_of_haps/2));

			for(int i=0;i<genotype.length();i++){
				if(genotype.charAt(i)=='2'){
					int haps_to_process = people_haplotypes.get(index).size();
					for(int j=0;j<haps_to_process;j++){
						people_haplotypes.get(index).add(new StringBuilder(people_haplotypes.get(index).get(j)));
						people_haplotypes.get(index).get(j).append('0');
						people_haplotypes.get(index).get(j+haps_to_process).append('1');
					}
				}else{
					int haps_to_process = people_haplotypes.get(index).size();
					for(int j=0;j<haps_to_process;j++){
						people_haplotypes.get(index).get(j).append(genotype.charAt(i));
					}
				}
			}
			for(int i=0;i<(people_haplotypes.get(index).size())/2;i++){
				people_explanations.get(index).add(new Float(0.0));
			}
		}else{
			people_haplotypes.add(new ArrayList<StringBuilder>(2));
			people_haplotypes.get(index).add(new StringBuilder());
			people_haplotypes.get(index).add(new StringBuilder());
			people_haplotypes.get(index).get(0).append(genotype);
			people_haplotypes.get(index).get(1).append(genotype);
			people_explanations.add(new ArrayList<Float>(1));
			people_explanations.get(index).add(new Float(0.0));
		}
		for(StringBuilder hap:people_haplotypes.get(index)){
			haplotypes.add(hap.toString());
		}
		return people_haplotypes;
	}

	@Override
	public void output() {
		ClarkGraph cg = new ClarkGraph(threshold,hap_to_frequencies,people_haplotypes);
		cg.check0Stat();
		// I/O errors are rethrown unchecked, so the caller learns of a failed write; any earlier
		// files stay in place.
		try {
			// Writes _output.haps and _phasing.txt before the haplotype summary.
			cg.outputDOTGraphExplanations();
			cg.outputDOTGraphHaplotypes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}


}
