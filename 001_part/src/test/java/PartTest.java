/*
 * Checks the three library calls by their results: string joining, FooSub narrowing foo's return
 * type (seen through reflection and a Foo reference), and Inner reading its enclosing Bar's field.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PartTest {
	@Test
	public void addJoinsTheTwoStrings() {
		assertEquals("ab42", new Foo().add("ab", "42"));
	}

	@Test
	public void fooSubNarrowsFooToString() throws Exception {
		String s = new FooSub().foo();
		assertEquals("", s);
		assertEquals(String.class, FooSub.class.getMethod("foo").getReturnType());
		Foo asFoo = new FooSub();
		assertEquals("", asFoo.foo());
	}

	@Test
	public void innerAppends42ToBarsField() {
		assertEquals("ab42", new Bar("ab").new Inner().m());
		// A null field is expected to come out as the text null ahead of 42.
		assertEquals("null42", new Bar(null).new Inner().m());
	}
}
