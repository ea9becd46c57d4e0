/*
 * Holds two mutable public ints, both zero when built with the no-argument constructor.
 */
package keyboard.model;

public class IntPair {

	public int first;

	public int second;

	public IntPair() {
		super();
	}

	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}
}
