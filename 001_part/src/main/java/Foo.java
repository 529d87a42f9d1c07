/**
 * Holds a nested Bar unrelated to top-level Bar; add concatenates, "a"+"b" gives "ab".
 */
public class Foo {
	String OF = null;
	
	public class Bar {
		String IF = null;
	}

	public Object foo() { return new Object(); }
	public String add(String a1, String a2) { 
		return a1 + a2; 
	}
}
