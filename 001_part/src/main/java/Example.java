/**
 * Example: calls the library's three jobs and prints what they return.
 */
public class Example {
	public static void main(String[] args) {
		System.out.println("Foo.add(\"ab\", \"42\") = " + new Foo().add("ab", "42"));
		System.out.println("FooSub.foo() = \"" + new FooSub().foo() + "\"");
		System.out.println("Bar(\"ab\").Inner.m() = " + new Bar("ab").new Inner().m());
	}
}
