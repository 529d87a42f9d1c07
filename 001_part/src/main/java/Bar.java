/**
 * Inner.m appends 42 to the enclosing Bar's f, so f "x" yields "x42".
 */
public class Bar {
	public class Inner {
		public String m() {
			return f + 42;
		}
	}
	
	private String f = "";
	
	Bar(String f) {
		this.f = f;
	}
}
