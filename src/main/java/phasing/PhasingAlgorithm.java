/*
 * Contract for phasers: phase() computes results, then output() writes them.
 */
package phasing;

public interface PhasingAlgorithm {

	public void phase();
	public void output();

}
