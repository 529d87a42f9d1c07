/*
 * Tests LLVMTypeExtractor.extractToMap on a module whose global holds pairs of a name and a type.
 * JUnit builds a new instance for each test, so every test starts with an empty module and fresh
 * types. The cases are a well-formed table, a missing global, and an entry whose type is not a
 * pointer.
 */
package adobe.abc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import llvm.Constant;
import llvm.ConstantArray;
import llvm.ConstantExpr;
import llvm.ConstantStruct;
import llvm.GlobalVariable;
import llvm.PointerType;
import llvm.StructType;
import llvm.Type;

public class LLVMTypeExtractorTest
{
	private final llvm.Module module = new llvm.Module();
	private final Type t1 = new Type();
	private final Type t2 = new Type();
	private final PointerType p1 = new PointerType(t1);
	private final PointerType p2 = new PointerType(t2);

	/** A global "types" whose initializer is {&name1, v1, &name2, v2}. */
	private void addTypesGlobal( Type secondType )
	{
		GlobalVariable a = new GlobalVariable(module, new ConstantArray("a"), true, "name.a");
		GlobalVariable b = new GlobalVariable(module, new ConstantArray("b"), true, "name.b");
		// Each pair is a pointer to a constant array holding the name, followed by a constant
		// whose type is the value to be extracted.
		StructType st = new StructType(a.getType(), p1, b.getType(), secondType);
		ConstantStruct init = new ConstantStruct(st,
				new ConstantExpr(a.getType(), a), new Constant(p1),
				new ConstantExpr(b.getType(), b), new Constant(secondType));
		new GlobalVariable(module, init, true, "types");
	}

	@Test
	public void extractsTheNameTypeMapAndErasesTheGlobal()
	{
		addTypesGlobal(p2);
		// The map's keys are the contents of the name arrays ("a", "b"), not the names of the
		// globals ("name.a").
		Map<String, Pair<PointerType, Type>> map = LLVMTypeExtractor.extractToMap(new LLVMEmitter.Module(module), "types");
		assertEquals(2, map.size());
		assertSame(p1, map.get("a").fst);
		assertSame(t1, map.get("a").snd);
		assertSame(p2, map.get("b").fst);
		assertSame(t2, map.get("b").snd);
		// After a successful extraction the table global is gone from the module.
		assertNull(module.getGlobalVariable("types", true));
	}

	@Test
	public void aMissingGlobalGivesNull()
	{
		// When no global has the requested name, the result is null rather than an empty map.
		assertNull(LLVMTypeExtractor.extractToMap(new LLVMEmitter.Module(module), "types"));
	}

	@Test
	public void aNonPointerTypeThrowsAndKeepsTheGlobal()
	{
		addTypesGlobal(t2);
		try
		{
			LLVMTypeExtractor.extractToMap(new LLVMEmitter.Module(module), "types");
			fail();
		}
		catch( Error e )
		{
			// The Error's message is the name of the offending entry, "b", whose type t2 is not a
			// pointer; the assertion below shows the global is kept.
			assertEquals("b", e.getMessage());
		}
		assertNotNull(module.getGlobalVariable("types", true));
	}
}
