/*
 * Reads a global variable whose initializer is a constant struct of alternating operands, each a
 * name followed by a typed value, and turns every pair into a name plus a pointer type and that
 * pointer's element type. The iterator walks the pairs using a cursor stored on the extractor, so
 * all iterators from one instance share a single pass. extractToMap collects the pairs into a map
 * keyed by name and then erases the global from its module.
 */
package adobe.abc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import llvm.CompositeType;
import llvm.ConstantArray;
import llvm.ConstantExpr;
import llvm.ConstantStruct;
import llvm.DerivedType;
import llvm.GlobalValue;
import llvm.GlobalVariable;
import llvm.PointerType;
import llvm.SequentialType;
import llvm.StructType;

public final class LLVMTypeExtractor implements Iterable<Pair<String, Pair<PointerType, llvm.Type>>>
{
	LLVMTypeExtractor( GlobalVariable types )
	{
		m_typesStructValue = ConstantStruct.dyn_cast(types.getInitializer());
		m_typesStructTy = m_typesStructValue.getType();
		// operands come in pairs: a name string followed by its type
		m_nTypes = (int)(m_typesStructValue.getNumOperands() / 2L);
		m_currType = 0;
	}
	
	@Override
	public Iterator<Pair<String, Pair<PointerType, llvm.Type>>> iterator()
	{
		return new Iterator<Pair<String, Pair<PointerType, llvm.Type>>>()
		{
			@Override
			public boolean hasNext()
			{
				return m_currType < m_nTypes;
			}
			
			@Override
			public Pair<String, Pair<PointerType, llvm.Type>> next()
			{
				if( !hasNext() )
				{
					throw new NoSuchElementException();
				}
				// For the third entry (cursor 2) the name is operand 4 and the type is struct
				// element 5.
				final int currTypeIndex = m_currType * 2;
				++m_currType;
				// the name is the initializer of the global referenced by the constant expression
				final String name = String.valueOf(ConstantArray.dyn_cast(GlobalVariable.dyn_cast(GlobalValue.dyn_cast(ConstantExpr.dyn_cast(m_typesStructValue.getOperand(currTypeIndex)).getOperand(0L))).getInitializer()).getAsString());
				final PointerType pointerType = PointerType.dyn_cast( SequentialType.dyn_cast( CompositeType.dyn_cast( DerivedType.dyn_cast( m_typesStructTy.getElementType(currTypeIndex + 1) ) ) ) );
				// An element type that does not come out as a pointer type aborts with an Error
				// carrying the entry's name.
				if( pointerType == null )
				{
					throw new Error( name + s_errorSuffix );
				}
				final llvm.Type pointeeType = pointerType.getElementType();
				return new Pair<String, Pair<PointerType, llvm.Type>>( name, new Pair<PointerType, llvm.Type>( pointerType, pointeeType ) );
			}
			
			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
			private static final String s_errorSuffix = "";
		};
	}
	
	public static Map<String, Pair<PointerType, llvm.Type>> extractToMap( LLVMEmitter.Module module, String globalName )
	{
		final Map<String, Pair<PointerType, llvm.Type>> retVal = new HashMap<String, Pair<PointerType, llvm.Type>>();
		GlobalVariable types = module.getGlobal(globalName, true);
		if( types == null )
		{
			// A missing global yields null, not an empty map.
			return null;
		}
		
		for( Pair<String, Pair<PointerType, llvm.Type>> item : new LLVMTypeExtractor( types ) )
		{
			// A repeated name keeps only its last type.
			retVal.put(item.fst, item.snd);
		}
		// The global is removed only after every entry has been read.
		types.eraseFromParent();

		return retVal;
	}
	
	/**
	 * Never reset, so a second iteration of the same instance yields nothing.
	 */
	private int	m_currType;
	private final int m_nTypes;
	private final StructType m_typesStructTy;
	private final ConstantStruct m_typesStructValue;
}
