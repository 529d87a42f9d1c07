/**
 * Narrows foo's return type from Object to String, returning an empty string.
 */
public class FooSub extends Foo {
	@Override
	public String foo() {
		return "";
	}
}
