/*
 * Grades a mini3.Combinations class through JUnit tests run by the speccheck harness. main either
 * prints a grade, when given any argument, or runs the tests and zips two source files. Reflection
 * tests check the class, its fields, constructors and methods against the required modifiers and
 * signature. Behaviour tests pass fixed bounds to getCombinations and compare each row, in order,
 * with a reference table built by observations. A BCEL bytecode scan checks that getCombinations
 * contains a static call to itself.
 */
package mini3;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.bcel.Const;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import speccheck.SpecCheck;
import speccheck.SpecCheckTest;

public class SpecChecker {

  public static void main(String[] args) {
    // Any argument at all, whatever its value, selects grading-only mode.
    boolean testOnly = args.length > 0;
    if (testOnly) {
      String result = SpecCheck.grade(SpecChecker.class);
      System.out.println(result);
    } else {
      // testAndZip runs later on the Swing event dispatch thread rather than on the main thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          SpecCheck.testAndZip(SpecChecker.class, 
                               "SUBMIT_THIS_mini3", 
                               "mini3",
                               "src/mini3/Combinations.java", "src/mini3/ArrayComparator.java");
        }
      });
    }
  }
  public void initializationError() {System.out.println("foo");}


  /**
   * The setup is empty because the tests share no per-test state; each one builds its own input.
   */
  @Before
  public void setUp() throws Exception {    
  }


@Test
@SpecCheckTest(msg = "Testing whether getCombinations makes a recursive call. ", order = 20, nPoints = 5)
public void testForRecursion() {
  // Passes only if getCombinations itself holds the self-call, so recursion placed only in a
  // helper method fails this test.
  areTheyUsingRecursion();
}

@Test
@SpecCheckTest(msg = "Testing choices = {1}. ", order = 21, nPoints = 2)
public void test1a() {
	int[] choices = {1};
	test(choices);
}

@Test
@SpecCheckTest(msg = "Testing choices = {5}. ", order = 22, nPoints = 2)
public void test1b() {	
	int[] choices = {5};
	test(choices);
}


@Test
@SpecCheckTest(msg = "Testing choices = {50}. ", order = 23, nPoints = 2)
public void test1c() {	
	// The varargs call is the same as passing new int[]{50}, so 50 single-element rows [0] through
	// [49] are expected.
	test(50);
}

@Test
@SpecCheckTest(msg = "Testing choices = {3, 1}. ", order = 24, nPoints = 2)
public void test2a() {	
	int[] choices = {3, 1};
	test(choices);
}

@Test
@SpecCheckTest(msg = "Testing choices = {3, 10}. ", order = 25, nPoints = 2)
public void test2b() {	
	int[] choices = {3, 10};
	test(choices);
}

@Test
@SpecCheckTest(msg = "Testing choices = {5, 4}. ", order = 26, nPoints = 2)
public void test2c() {	
	int[] choices = {5, 4};
	test(choices);
}

@Test
@SpecCheckTest(msg = "Testing choices = {3, 2, 2}. ", order = 27, nPoints = 2)
public void test3b() {	
	// The expected result has 3*2*2 = 12 rows.
	test(3, 2, 2);
}

@Test
@SpecCheckTest(msg = "Testing choices = {3, 4, 2}. ", order = 28, nPoints = 2)
public void test3a() {	
	test(3, 4, 2);
}

@Test
@SpecCheckTest(msg = "Testing choices = {4, 1, 2, 3}. ", order = 29, nPoints = 2)
public void test3c() {	
	test(4, 1, 2, 3);
}

@Test
@SpecCheckTest(msg = "Testing choices = {2, 2, 2, 2, 2, 2}. ", order = 30, nPoints = 2)
public void test6() {	
	// Six bounds of 2 give 2^6 = 64 expected rows.
	int[] choices = new int[6];
	Arrays.fill(choices, 2);
	test(choices);
}


@Test
@SpecCheckTest(msg = "Testing choices = {2, 1, 1, ..., 1, 1, 3} (length 50). ", order = 31, nPoints = 2)
public void test10a() {
	// The product of the bounds is 2*1*...*1*3 = 6, so six rows of length 50 are expected; most
	// positions are always 0.
	int[] choices = new int[50];
	Arrays.fill(choices, 1);
	choices[0] = 2;
	choices[49] = 3;
	test(choices);
}


@Test
@SpecCheckTest(msg = "Testing choices = {3, 1, 1, 1, 2, 1, 1, 1, 3, 1}. ", order = 32, nPoints = 3)
public void test10b() {
	// The expected result has 3*2*3 = 18 rows.
	int[] choices = {3, 1, 1, 1, 2, 1, 1, 1, 3, 1};
	test(choices);
}



      
  
/**
 * The input is copied before getCombinations runs, so if that method changes its argument, the
 * reference is still built from the original bounds. Rows are compared by position, so row order
 * matters as well as content.
 */
private static void test(int... choices) {
  int[] choices2 = Arrays.copyOf(choices, choices.length);
  int[][] actual = Combinations.getCombinations(choices);
  int[][] expected = observations(choices2);
  // Checked first because the length comparison would otherwise throw a NullPointerException.
  // Assert.fail throws, so no later line runs.
  if (actual == null)
    Assert.fail("Result is null. ");
  // After this assertion both arrays have the same length, so expected[i] in the loop is always in
  // range.
  Assert.assertEquals("Result has incorrect number of rows", expected.length, actual.length);
  for (int i = 0; i < actual.length; i++) {
    int[] ex = expected[i];
    int[] ac = actual[i];
    if (ac == null)
      Assert.fail("Row " + i + " is null");
    // Arrays.equals also fails a row that has the right leading values but the wrong length.
    if (!Arrays.equals(ex, ac)) {
      String exString = Arrays.toString(ex);
      String acString = Arrays.toString(ac);
      Assert.fail("Result first differs from expected at row " + i + ": expected " + exString + ", found " + acString);
    }
  }
}

/**
 * Builds the reference table in rounds. It starts with one single-value row for each value below
 * upperBounds[0]. Then, for each later position i, it replaces every row with one copy for each j
 * below upperBounds[i], so the last position varies fastest. Example {3, 2}: [0],[1],[2] becomes
 * [0,0],[0,1],[1,0],[1,1],[2,0],[2,1].
 */
private static int[][] observations(int[] upperBounds) {
  int events = upperBounds.length;
  // Needs at least one bound, because an empty array throws at upperBounds[0]. A first bound of 0
  // gives zero rows, and a negative bound throws NegativeArraySizeException.
  int[][] obs = new int[upperBounds[0]][1];
  for (int i = 0; i < obs.length; i++)
    obs[i][0] = i;
  for (int i = 1; i < events; i++) {
    // The row count is multiplied by upperBounds[i]. The inner arrays created here are replaced by
    // the copies made below.
    int[][] expanded = new int[obs.length * upperBounds[i]][i + 1];
    int k = 0;
    for (int[] o: obs) {
      for (int j = 0; j < upperBounds[i]; j++) {
        // copyOf pads each row with zeros to the full length, and later rounds fill in those
        // positions. Copying keeps each new row separate from its siblings when position i is
        // written.
        expanded[k] = Arrays.copyOf(o, events);
        expanded[k][i] = j;
        k++;
      }
    }
    obs = expanded;
  }
  return obs;  
}


/**
 * Loads the class file through BCEL's Repository and finds the public static getCombinations
 * taking int[] and returning int[][]. It then looks for an invokestatic whose constant-pool target
 * names that same class, method and descriptor.
 */
private static void areTheyUsingRecursion() {
        try {
            
        
            boolean found = false;
            JavaClass clazz = Repository.lookupClass("mini3.Combinations");
            Method methods[] = clazz.getMethods();
            ConstantPool pool = clazz.getConstantPool();
            for(int i=1; i < pool.getLength(); i++) {
                pool.getConstant(i);
            }
            int index = -1;
            for(int i=0; i < methods.length; i++) {
                if(methods[i].getName().equals("getCombinations") 
                		&& methods[i].getSignature().equals("([I)[[I") 
                        && Modifier.isStatic(methods[i].getModifiers())
                        && Modifier.isPublic(methods[i].getModifiers())) {
                    
                            index = i;
                            break;
                    }
                }
            // If no match is found, index stays -1 and found stays false. The test then fails with
            // the recursion message rather than a missing-method one.
            if (index >= 0) {
                Code code = methods[index].getCode();
                byte[] bytecode = code.getCode();
                for (int j = 0; j < bytecode.length; j++) {
                    // Scans every byte, not instruction by instruction. An invokestatic opcode
                    // is followed by a two-byte big-endian constant pool index.
                    int b = bytecode[j] & 0xff;
                    if (b == Const.INVOKESTATIC) {
                        int bh = bytecode[j+1] & 0xff;
                        int bl = bytecode[j+2] & 0xff;
                        // The two operand bytes are joined high byte first. For example, 0x00
                        // followed by 0x1A gives pool index 26.
                        int cIndex = (bh << 8) | bl;
                        Constant c = pool.getConstant(cIndex);
                       // Skips indexes that hold no constant. The name check below needs both the
                       // qualified method name and the descriptor, so a call to an overload does
                       // not count.
                       if (c != null) {
                            String cString = pool.constantToString(c);
                            if (cString.contains("mini3.Combinations.getCombinations") && cString.contains("([I)[[I"))
                                 found = true;
                        }                         
                    }
                }
            }
            if (!found) 
                Assert.fail("Your method getCombinations does not appear to ever call itself.  Are you sure you are using recursion? ");
        } catch (Exception e) {         
                // Every exception raised during the scan is reported with this message, not only a
                // missing class.
                Assert.fail("Unable to find class mini3.Combinations: " + e);
            }
    }

     
    /**
     * Checks if expected and actual match up. If they don't return a string
     * describing why.
     */
    public static String getModifierDiff(int expected, int actual) {
        String msg = "";

        // Each flag is compared on its own. When the flags differ, "not" is inserted if the actual
        // value has the flag. Example: expected PUBLIC|STATIC against actual PUBLIC gives "It
        // should be static. ".
        if (Modifier.isStatic(expected) != Modifier.isStatic(actual)) {
            msg += "It should " + (Modifier.isStatic(actual) ? "not " : "")
                    + "be static. ";
        }
        if (Modifier.isPublic(expected) != Modifier.isPublic(actual)) {
            msg += "It should " + (Modifier.isPublic(actual) ? "not " : "")
                    + "be public. ";
        }
        if (Modifier.isProtected(expected) != Modifier.isProtected(actual)) {
            msg += "It should " + (Modifier.isProtected(actual) ? "not " : "")
                    + "be protected. ";
        }
        if (Modifier.isPrivate(expected) != Modifier.isPrivate(actual)) {
            msg += "It should " + (Modifier.isPrivate(actual) ? "not " : "")
                    + "be private. ";
        }
        if (Modifier.isFinal(expected) != Modifier.isFinal(actual)) {
            msg += "It should " + (Modifier.isFinal(actual) ? "not " : "")
                    + "be final. ";
        }
        // Abstract is compared only when the interface flags agree, because interfaces also carry
        // the abstract modifier.
        if (Modifier.isInterface(expected) != Modifier.isInterface(actual)) {
            msg += "It should " + (Modifier.isInterface(actual) ? "not " : "")
                    + "be interface. ";
        } else if (Modifier.isAbstract(expected) != Modifier.isAbstract(actual)) {
            msg += "It should " + (Modifier.isAbstract(actual) ? "not " : "")
                    + "be abstract. ";
        }

        return msg;
    }

    /**
     * Joins each type's canonical name, with ".class" appended, using ", " between entries. An
     * empty array gives an empty string.
     */
    private static String getTypesList(Class<?>[] types) {
        String list = "";
        if (types.length > 0) {
            list += types[0].getCanonicalName() + ".class";
            for (int i = 1; i < types.length; i++) {
                list += ", " + types[i].getCanonicalName() + ".class";
            }
            return list;
        }
        return list;
    }

   
    /*
     * Require that the needed classes exist in the correct with correct names
     */
    @SpecCheckTest(msg = "MISSING CLASS. ", order=0)
    @Test
    public void testForClasses() throws Exception {

            try {
                    // Class.forName also initializes the class, so any static initializer in
                    // Combinations runs here.
                    Class.forName("mini3.Combinations");
            } catch (ClassNotFoundException e) {
                    Assert.fail("A class by the name of mini3.Combinations could not be found. "
                                    + "Check case, spelling, and that you created your class in the right package.");
            }
    }



	@SpecCheckTest(msg = "CLASS DOES NOT CONFORM TO SPECIFICATION.", order=10)
	@Test
    public void testMini3Combinations() throws Exception {
        Class<?> cls; 
        java.lang.reflect.Method method = null;
        List<Class<?>> exceptions, outlawedExceptions;
        // Test that the class has the correct modifiers

            try {
                    cls = Class.forName("mini3.Combinations");

                    // Requires exact equality with PUBLIC, so an extra modifier such as final or
                    // abstract fails as well.
                    Assert.assertTrue(
                        "The modifiers for class mini3.Combinations are not correct. "
                                                + getModifierDiff(Modifier.PUBLIC,
                                                                            cls.getModifiers()), Modifier.PUBLIC == cls
                                        .getModifiers());


            } catch (ClassNotFoundException ch1) {
                    Assert.fail("A class by the name of mini3.Combinations could not be found. "
                                    + "Check case, spelling, and that you created your class in the right package.");
            }
            

             cls = Class.forName("mini3.Combinations");
             Arrays.asList(cls.getInterfaces());

             // Test for variables that don't belong
             LinkedList<Field> fields = new LinkedList<Field>();
             for (Field actual2 : Class.forName("mini3.Combinations")
                            .getDeclaredFields()) {
                     fields.add(actual2);
             }
             for (Field actual2 : fields) {
        
                     // Every field, static or not, must be private or protected. Any other field
                     // fails, with a message that depends on whether it is static.
                     if (Modifier.isStatic(actual2.getModifiers())) {
                            
                         Assert.assertTrue(String.format(
                                 "Field mini3.Combinations.%1$s is not in the specification. "
                                                 + "Any static fields you add should be private.",
                                 actual2.getName()), Modifier.isPrivate(actual2
                                 .getModifiers()) || Modifier.isProtected(actual2
                                 .getModifiers()));
                            
                     } else {
                            
                    Assert.assertTrue("Instance variables must be private (or possibly protected). mini3.Combinations."
                             + actual2.getName()
                                                    + " is not. The only public variables "
                                                    + "should be specified constants, which must be static "
                                                    + "and final.", Modifier
                     .isPrivate(actual2.getModifiers()) || Modifier
                                            .isProtected(actual2.getModifiers()));
                     }
                           
     
             }

             // Constructor
             exceptions = null;
             outlawedExceptions = null;
             LinkedList<Constructor<?>> ctors2 = new LinkedList<Constructor<?>>();
             for (Constructor<?> actual2 : Class.forName("mini3.Combinations")
                            .getDeclaredConstructors()) {
                     ctors2.add(actual2);
             }
             for (Constructor<?> actual2 : ctors2) {
            	     // Only public constructors that take parameters fail. A public no-argument
            	     // constructor, including the implicit default one, passes, as does any
            	     // non-public constructor.
            	     if (Modifier.isPublic(actual2.getModifiers())) {
                     if (actual2.getParameterTypes().length != 0)
                     Assert.fail(String.format("Constructor %1$s(%2$s) is not in the specification. "
                         + "Any constructors you add should be private (or possibly protected).", actual2.getName(),
                         getTypesList(actual2.getParameterTypes()).replaceAll(
                                         ".class", "")));
            	     }
             }

     
           
         try {
                        // getDeclaredMethod finds only methods declared in Combinations itself,
                        // not inherited ones.
                        method = Class.forName("mini3.Combinations")
                                        .getDeclaredMethod("getCombinations", int[].class);
                    }
                catch (NoSuchMethodException nsm) {
                  	    // Assert.fail throws, so method is never null in the checks below. Those
                  	    // checks require the int[][] return type and exactly public static
                  	    // modifiers.
                  	    Assert.fail("You need a getCombinations method in class mini3.Combinations taking 1 argument, having type int[].");	
                }
                // Check return type
                    Assert.assertEquals("Your method getCombinations(int[]) in class mini3.Combinations has the wrong return type.", int[][].class,
                                    method.getReturnType());

                    // Check modifiers
                    Assert.assertTrue(
                                    "The modifiers for method getCombinations(int[]) in class mini3.Combinations are not correct. " +
                                    getModifierDiff(Modifier.PUBLIC + Modifier.STATIC, 
                                    method.getModifiers()), Modifier.PUBLIC
                                                    + Modifier.STATIC == method.getModifiers());

        
                    // Each declared throws type is checked against the outlawed list.
                    exceptions = Arrays.asList(method
                                    .getExceptionTypes());

                    outlawedExceptions = Arrays.asList();

                    // Check exceptions
                    for (Class<?> exception2 : exceptions) {
                            Assert.assertFalse(
                                            "The specification requires method getCombinations(int[]) in class mini3.Combinations to handle and not throw "
                                                            + exception2.getName() + ".",
                                            outlawedExceptions.contains(exception2));

                    }


             // Methods test
             
             LinkedList<java.lang.reflect.Method> methods = new LinkedList<>();
             for (java.lang.reflect.Method actual2 : Class.forName("mini3.Combinations")
                            .getDeclaredMethods()) {
                     methods.add(actual2);
             }
   
                    
                    try {
                        // The specified method is looked up again and removed so that it is not
                        // judged as an extra method. The removal relies on Method.equals matching
                        // the class, name, parameter types and return type.
                        method = Class.forName("mini3.Combinations")
                                        .getDeclaredMethod("getCombinations", int[].class);
                        methods.remove(method);
                    }
                catch (NoSuchMethodException nsm) {
                }
                    
             for (java.lang.reflect.Method actual2 : methods) {
                     // Methods flagged synthetic or bridge are skipped, so only methods declared
                     // in the source are judged.
                     if (!actual2.isSynthetic() && !actual2.isBridge()) {
                             if (!Modifier.isPrivate(actual2.getModifiers())
                                             && !Modifier.isProtected(actual2.getModifiers())) {
                         // Any non-private, non-protected method named main passes, whatever its
                         // parameters. Any other such method fails, with its parameter types
                         // listed.
                         if(!actual2.getName().equals("main"))
                                 Assert.fail(String.format(
                                                 "Method mini3.Combinations.%1$s(%2$s) is not in the specification."
                                                + " Any methods you add should be private "
                                                                 + "(or possibly protected).", 
                                                 actual2.getName(), getTypesList(
                                                                 actual2.getParameterTypes()).replaceAll(".class", "")));
                     
             }

     }}}
    
  }
