/*
 * Holds two values, fst and snd, fixed at construction; either may be null.
 */
package adobe.abc;

public final class Pair<A, B>
{
	public final A fst;
	public final B snd;

	public Pair( A fst, B snd )
	{
		this.fst = fst;
		this.snd = snd;
	}
}
