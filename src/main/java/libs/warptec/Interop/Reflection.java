package libs.warptec.Interop;

import java.lang.reflect.Method;

/**
 * Invokes methods by name via reflection, so that methods which may not
 * exist on the running platform can be called safely.
 */

public class Reflection {
	
	/**
	 * The lookup uses the exact runtime class of _Parameter. A method declared with a supertype or
	 * a primitive is not found, and a null parameter throws. All failures are printed and never
	 * rethrown.
	 */
	public static void PerformMethod(Object _Object, String _Method, Object _Parameter) 
	{
		try{
			Class myObjectClass = _Object.getClass();
			Method method = myObjectClass.getMethod(_Method, _Parameter.getClass());
			method.invoke(_Object, _Parameter);
		} 
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	//INVOKE METHOD TAKES "BOXED" PARAMETER: Integer Where Method_GET_METHOD HAS BEEN REGISTERED FOR TYPE "int"
	public static void PerformMethod(Object _Object, String _Method, int _Parameter) 
	{
		try{
			Class myObjectClass = _Object.getClass();
			// Looks up the primitive int signature; invoke() boxes the argument.
			Method method = myObjectClass.getMethod(_Method, int.class);
			method.invoke(_Object, _Parameter);
		} 
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	public static void PerformMethod(Object _Object, String _Method, boolean _Parameter) 
	{
		try{
			Class myObjectClass = _Object.getClass();
			Method method = myObjectClass.getMethod(_Method, boolean.class);
			method.invoke(_Object, _Parameter);
		} 
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
}
