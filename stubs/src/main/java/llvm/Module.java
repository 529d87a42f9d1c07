// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

import java.util.LinkedHashMap;
import java.util.Map;

/** A module: its globals by name. */
public class Module {
	private final Map<String, GlobalVariable> globals = new LinkedHashMap<>();

	/** The named global, or null; one with internal linkage only when allowInternal is set. */
	public GlobalVariable getGlobalVariable(String name, boolean allowInternal) {
		GlobalVariable g = globals.get(name);
		return g != null && (allowInternal || !g.hasInternalLinkage()) ? g : null;
	}

	void add(GlobalVariable g) {
		globals.put(g.getName(), g);
	}

	void remove(GlobalVariable g) {
		globals.remove(g.getName(), g);
	}
}
