package com.dalvalia.max;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Maps and invokes j.l.reflect method objects on the basis of Max atom
 * sequences. Public void methods of the target are grouped by name. A method
 * taking a single Atom[] receives any list; a method taking a single
 * int/long/short/boolean/byte array, float/double array or String/char array
 * receives lists starting with an int, a float or a symbol respectively; a
 * method without parameters receives an empty message. Otherwise the method
 * whose parameter count and types best match the incoming atoms is chosen.
 * Parameters are typed as int (boolean, byte, short, int, long), float
 * (float, double) or symbol (String, char).
 */

public class InletMethodMapper {

	public static final char TYPE_INT = 'i';

	public static final char TYPE_FLOAT = 'f';

	public static final char TYPE_STRING = 's';

	public static final char TYPE_INT_ARRAY = 'I';

	public static final char TYPE_FLOAT_ARRAY = 'F';

	public static final char TYPE_STRING_ARRAY = 'S';

	public static final char TYPE_ATOM_ARRAY = 'A';

	public static final String DEFAULT_INLET_METHOD = "inlet";

	public static final Integer ZERO = Integer.valueOf(0);

	private Object target;

	private Method anythingMethod;

	/**
	 * Handy container class for method information. This class helps us make
	 * instanced comparisons between method objects in the sorting method and to
	 * provide public access to self and parameter information.
	 */
	static class MethodMetadata {

		private Method method;

		private String message;

		private int argc = -1;

		private char firstParamType = '\u0000';

		private String maxParamTypes;

		public MethodMetadata(Method m) throws ClassNotFoundException {
			this(m, Object.class);
		}

		public MethodMetadata(Method m, Class topMostClass) {
			this.method = m;
			this.message = m.getName();
			if (m.getReturnType() == void.class
					&& Modifier.isPublic(m.getModifiers())
					&& topMostClass.isAssignableFrom(m.getDeclaringClass())) {
				maxParamTypes = getMaxParamTypes(m);
				if (maxParamTypes != null) {
					argc = maxParamTypes.length();
					if (maxParamTypes.length() > 0)
						firstParamType = maxParamTypes.charAt(0);
				}
			}
		}

		public boolean isValidMaxMethod() {
			if (maxParamTypes != null)
				return true;
			else
				return false;
		}

		public Method getMethod() {
			return method;
		}

		public String getMessage() {
			return message;
		}

		public int getArgCount() {
			return argc;
		}

		public char getFirstParamType() {
			return firstParamType;
		}

		public String getMaxParamTypes() {
			return maxParamTypes;
		}

		public boolean hasIntFirstArg() {
			if (maxParamTypes.length() > 0
					&& maxParamTypes.charAt(0) == TYPE_INT)
				return true;
			else
				return false;
		}

		public boolean hasFloatFirstArg() {
			if (maxParamTypes.length() > 0
					&& maxParamTypes.charAt(0) == TYPE_FLOAT)
				return true;
			else
				return false;
		}

		public boolean hasStringFirstArg() {
			if (maxParamTypes.length() > 0
					&& maxParamTypes.charAt(0) == TYPE_STRING)
				return true;
			else
				return false;
		}

		public boolean hasIntArrayArg() {
			if (maxParamTypes.length() > 0
					&& maxParamTypes.charAt(0) == TYPE_INT_ARRAY)
				return true;
			else
				return false;
		}

		public boolean hasFloatArrayArg() {
			if (maxParamTypes.length() > 0
					&& maxParamTypes.charAt(0) == TYPE_FLOAT_ARRAY)
				return true;
			else
				return false;
		}

		public boolean hasStringArrayArg() {
			if (maxParamTypes.length() > 0
					&& maxParamTypes.charAt(0) == TYPE_STRING_ARRAY)
				return true;
			else
				return false;
		}

		public boolean hasAtomArrayArg() {
			if (maxParamTypes.length() > 0
					&& maxParamTypes.charAt(0) == TYPE_ATOM_ARRAY)
				return true;
			else
				return false;
		}

		private String getMaxParamTypes(Method m) {
			Class[] paramTypes = m.getParameterTypes();
			StringBuffer maxTypes = new StringBuffer();
			for (int i = 0; i < paramTypes.length; i++) {
				Class paramType = paramTypes[i];
				String type = paramType.getName();
				if (type.charAt(0) == '[') {
					if (paramTypes.length > 1)
						return null;
					switch (type.charAt(1)) {
					case 'I': // int
						maxTypes.append(TYPE_INT_ARRAY);
						break;
					case 'J': // long
					case 'S': // short
					case 'Z': // boolean
					case 'B': // byte
						maxTypes.append(TYPE_INT_ARRAY);
						break;
					case 'D': // double
					case 'F': // float
						maxTypes.append(TYPE_FLOAT_ARRAY);
						break;
					case 'C': // char
						maxTypes.append(TYPE_STRING_ARRAY);
						break;
					case 'L':
						if (paramType == String[].class) {
							maxTypes.append(TYPE_STRING_ARRAY);
						} else if (paramType == Atom[].class) {
							maxTypes.append(TYPE_ATOM_ARRAY);
						}
						break;
					default:
						return null;
					}
					break;
				} else if (paramType == boolean.class
						|| paramType == byte.class || paramType == short.class
						|| paramType == int.class || paramType == long.class) {
					maxTypes.append(TYPE_INT);
				} else if (paramType == float.class
						|| paramType == double.class) {
					maxTypes.append(TYPE_FLOAT);
				} else {
					if (paramType == String.class || paramType == char.class) {
						maxTypes.append(TYPE_STRING);
					} else {
						return null;
					}
				}
			}
			return maxTypes.toString();
		}

		public String toString() {
			return message + " " + maxParamTypes + " [" + method + "]";
		}

	}

	/**
	 * Maintains a group of inlet proxy methods for a named Max object patch
	 * message.
	 */
	static class MessageMapping {

		protected Method intArrayMethod;

		protected Method floatArrayMethod;

		protected Method stringArrayMethod;

		protected Method atomArrayMethod;

		protected Method noArgMethod;

		protected List allMethodMetadata;

		private MessageMapping() {
		}

		public void add(MethodMetadata mm) {
			if (mm.hasAtomArrayArg())
				atomArrayMethod = mm.getMethod();
			else if (mm.hasIntArrayArg())
				intArrayMethod = mm.getMethod();
			else if (mm.hasFloatArrayArg())
				floatArrayMethod = mm.getMethod();
			else if (mm.hasStringArrayArg())
				stringArrayMethod = mm.getMethod();
			else if (mm.getMethod().getParameterAnnotations().length == 0) {
				noArgMethod = mm.getMethod();
			} else {
				if (allMethodMetadata == null)
					allMethodMetadata = new ArrayList();
				allMethodMetadata.add(mm);
			}
		}

		public void sortOnArgCount() {
			if (allMethodMetadata != null)
				Collections.sort(allMethodMetadata, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((MethodMetadata) o1).getArgCount()
								- ((MethodMetadata) o2).getArgCount();
					}
				});
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("\tatomArray: " + atomArrayMethod);
			buf.append("\n\tstringArray: " + stringArrayMethod);
			buf.append("\n\tfloatArray: " + floatArrayMethod);
			buf.append("\n\tintArray: " + intArrayMethod);
			buf.append("\n\tnoArg: " + noArgMethod);
			if (allMethodMetadata != null)
				buf.append("\n\tothers: "
						+ Arrays.toString(allMethodMetadata.toArray()));
			return buf.toString();
		}

	}

	private HashMap messageMappings = new HashMap();

	private HashMap mappingCache = new HashMap();

	public InletMethodMapper(Object target) {
		this.target = target;
		Class clazz = target.getClass();
		Method[] methods = clazz.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			MethodMetadata mm = new MethodMetadata(m, clazz);
			if (mm.isValidMaxMethod()) {
				String message = mm.getMessage();
				MessageMapping mapping = (MessageMapping) messageMappings
						.get(message);
				if (mapping == null) {
					mapping = new MessageMapping();
					messageMappings.put(message, mapping);
				}
				mapping.add(mm);
			}
		}
		for (Iterator mappings = messageMappings.values().iterator(); mappings
				.hasNext();) {
			MessageMapping mapping = (MessageMapping) mappings.next();
			mapping.sortOnArgCount();
		}
	}

	public Method resolveMethod(String message, Atom[] args) {
		String inputTypes = getArgTypes(args);
		String signature = message + "-" + inputTypes;
		if (mappingCache.containsKey(signature)) {
			return (Method) mappingCache.get(signature);
		} else {
			int inputLen = args.length;
			char firstInputType;
			if (inputLen == 0) {
				firstInputType = '\u0000';
			} else {
				firstInputType = inputTypes.charAt(0);
			}
			Method m = null;
			MessageMapping mapping = (MessageMapping) messageMappings
					.get(message);
			if (mapping != null) {
				if (mapping.atomArrayMethod != null) {
					m = mapping.atomArrayMethod;
				} else {
					switch (firstInputType) {
					case TYPE_INT:
						m = mapping.intArrayMethod;
						break;
					case TYPE_FLOAT:
						m = mapping.floatArrayMethod;
						break;
					case TYPE_STRING:
						m = mapping.stringArrayMethod;
						break;
					default:
						if (mapping.noArgMethod != null) {
							m = mapping.noArgMethod;
						} else if (mapping.stringArrayMethod != null) {
							m = mapping.stringArrayMethod;
						} else if (mapping.floatArrayMethod != null) {
							m = mapping.floatArrayMethod;
						} else if (mapping.intArrayMethod != null) {
							m = mapping.intArrayMethod;
						}
					}
				}
				if (m == null && mapping.allMethodMetadata != null) {
					List mms = mapping.allMethodMetadata;
					int endOfLesserArgc = -1;
					int startOfGreaterArgc = mms.size();
					for (int i = 0; i < mms.size(); i++) {
						MethodMetadata mm = (MethodMetadata) mms.get(i);
						if (mm.getArgCount() < inputLen) {
							endOfLesserArgc = i;
						}
						if (mm.getArgCount() > inputLen) {
							startOfGreaterArgc = i;
							break;
						}
					}
					m = findMethodMatchInRange(mapping, inputTypes,
							firstInputType, endOfLesserArgc + 1,
							startOfGreaterArgc, true);
					if (m == null)
						m = findMethodMatchInRange(mapping, inputTypes,
								firstInputType, startOfGreaterArgc, mms.size(),
								true);
					if (m == null)
						m = findMethodMatchInRange(mapping, inputTypes,
								firstInputType, endOfLesserArgc, -1, false);
				}
			}
			if (m == null)
				m = anythingMethod;
			mappingCache.put(signature, m);
			return m;
		}
	}

	private Method findMethodMatchInRange(MessageMapping mapping,
			String inputTypes, char firstInputType, int startIdx, int endIdx,
			boolean direction) {
		List mms = mapping.allMethodMetadata;
		Method firstTypeMatch = null;
		Method anyMatch = null;
		int increment = direction ? 1 : -1;
		if (startIdx > -1 && startIdx < mms.size() && endIdx >= -1
				&& endIdx <= mms.size()) {
			int i = startIdx;
			while (i != endIdx) {
				MethodMetadata mm = (MethodMetadata) mms.get(i);
				String paramTypes = mm.getMaxParamTypes();
				// An exact match is one where the shorter of the parameter
				// and input type strings is a prefix of the longer one
				if (paramTypes.length() > inputTypes.length()) {
					if (mm.getMaxParamTypes().startsWith(inputTypes)) {
						return mm.getMethod();
					}
				} else {
					if (inputTypes.startsWith(mm.getMaxParamTypes())) {
						return mm.getMethod();
					}
				}
				if (firstTypeMatch == null
						&& firstInputType == mm.getFirstParamType()) {
					firstTypeMatch = mm.getMethod();
				} else if (anyMatch == null) {
					anyMatch = mm.getMethod();
				}
				i += increment;
			}
		}
		if (firstTypeMatch != null)
			return firstTypeMatch;
		else
			return anyMatch;
	}

	private String getArgTypes(Atom[] args) {
		StringBuffer argTypes = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			Atom arg = args[i];
			if (arg.isInt())
				argTypes.append(TYPE_INT);
			else if (arg.isFloat())
				argTypes.append(TYPE_FLOAT);
			else if (arg.isString())
				argTypes.append(TYPE_STRING);
		}
		return argTypes.toString();
	}

	public void arr(short[] args) {

	}

	public void coerceParamsAndCall(Method m, Atom[] maxArgs)
			throws InvocationTargetException, IllegalAccessException {
		Class[] paramTypes = m.getParameterTypes();
		Object[] javaArgs = new Object[paramTypes.length];
		if (paramTypes.length == 1 && paramTypes[0].isArray()) {
			javaArgs[0] = coerceToArray(maxArgs, paramTypes[0]);
		} else {
			for (int i = 0; i < paramTypes.length; i++) {
				Class ptype = paramTypes[i];
				if (i >= maxArgs.length) {
					if (ptype.isPrimitive()) {
						if (ptype == boolean.class)
							javaArgs[i] = Boolean.FALSE;
						else
							javaArgs[i] = Array.get(Array.newInstance(ptype, 1), 0);
					} else {
						javaArgs[i] = null;
					}
				} else {
					javaArgs[i] = coerce(maxArgs[i], ptype);
				}
			}
		}
		m.invoke(target, javaArgs);
	}

	private Object coerce(Atom atom, Class javaType) {
		Object javaInst = null;
		if (javaType == Atom.class) {
			javaInst = atom;
		} else {
			if (javaType == String.class) {
				javaInst = atom.toString();
			} else if (javaType == char.class) {
				javaInst = atom.toChar();
			} else if (javaType == boolean.class) {
				if (atom.toBoolean())
					javaInst = Boolean.TRUE;
				else
					javaInst = Boolean.FALSE;
			} else {
				if (javaType == float.class || javaType == double.class)
					javaInst = atom.getFloat();
				else if (javaType == short.class)
					javaInst = (short) atom.toInt();
				else if (javaType == byte.class)
					javaInst = (byte) atom.toInt();
				else
					javaInst = new Integer(atom.toInt());
			}
		}
		return javaInst;
	}

	private Object coerceToArray(Atom[] args, Class arrayClass) {
		Object array = args;
		char arrayType = arrayClass.getName().charAt(1);
		switch (arrayType) {
		case 'Z': // boolean
			array = Atom.toBoolean(args);
			break;
		case 'I': // int
			array = Atom.toInt(args);
			break;
		case 'J': // long
			array = Atom.toLong(args);
			break;
		case 'D': // double
			array = Atom.toDouble(args);
			break;
		case 'F': // float
			array = Atom.toFloat(args);
			break;
		case 'C': // char
			array = Atom.toChar(args);
			break;
		case 'B': // byte
			array = Atom.toByte(args);
			break;
		case 'S': // short
			array = Atom.toShort(args);
			break;
		case 'L':
			if (arrayClass == String[].class) {
				array = Atom.toString(args);
			}
			break;
		}
		return array;
	}
}
