package com.dalvalia.max;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import com.dalvalia.processing.MaxProcessingObject;

/**
 * Stands in for Max (Max can't run here): creates a MaxProcessingObject from its arguments, the
 * sketch's class name and the object's arguments, then reads lines "inlet message atoms..." from
 * standard input and delivers each as Max does. At the end of the input it deletes the object, as
 * Max does when a patch closes, and ends the process.
 */
public class MaxHost {

	public static void main(String[] args) throws IOException {
		MaxObject object;
		try {
			object = new MaxProcessingObject(atoms(args, 0));
		} catch (RuntimeException e) {
			System.exit(1);
			return;
		}
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = input.readLine()) != null;) {
			if (!line.isBlank())
				deliver(object, line);
		}
		deliver(object, "0 notifyDeleted");
		new MaxQelem(() -> System.exit(0)).set();
	}

	/**
	 * bang goes to bang(), a lone int or float to inlet(int) or inlet(float), a list that starts
	 * with a number to list(Atom[]), a message that names a method of the object to that method,
	 * and anything else to anything(message, atoms).
	 */
	public static void deliver(MaxObject object, String line) {
		String[] words = line.trim().split("\\s+");
		try {
			object.inlet = Integer.parseInt(words[0]);
			Atom[] message = atoms(words, 1);
			Atom first = message[0];
			Atom[] atoms = Arrays.copyOfRange(message, 1, message.length);
			if (first.isInt() && atoms.length == 0) {
				call(object, "inlet", new Class[] { int.class }, first.toInt());
			} else if (first.isFloat() && atoms.length == 0) {
				call(object, "inlet", new Class[] { float.class }, first.getFloat());
			} else if (!first.isString()) {
				call(object, "list", new Class[] { Atom[].class }, (Object) message);
			} else if (!call(object, first.getString(), atoms)) {
				call(object, "anything", new Class[] { String.class, Atom[].class }, first.getString(), atoms);
			}
		} catch (RuntimeException e) {
			MaxObject.error("Cannot deliver '" + line + "': " + e);
		}
	}

	/** Numbers become int or float atoms, other words symbols. */
	public static Atom[] atoms(String[] words, int from) {
		Atom[] atoms = new Atom[Math.max(0, words.length - from)];
		for (int i = 0; i < atoms.length; i++) {
			String word = words[from + i];
			if (word.matches("-?\\d+"))
				atoms[i] = Atom.newAtom(Integer.parseInt(word));
			else if (word.matches("-?(\\d+\\.\\d*|\\.\\d+)([eE]-?\\d+)?"))
				atoms[i] = Atom.newAtom(Float.parseFloat(word));
			else
				atoms[i] = Atom.newAtom(word);
		}
		return atoms;
	}

	/** Calls the object's method of this name that takes as many parameters as there are atoms. */
	private static boolean call(MaxObject object, String name, Atom[] atoms) {
		for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
			METHODS: for (Method method : type.getDeclaredMethods()) {
				Class<?>[] parameters = method.getParameterTypes();
				if (!method.getName().equals(name) || parameters.length != atoms.length)
					continue;
				Object[] values = new Object[atoms.length];
				for (int i = 0; i < atoms.length; i++) {
					if (parameters[i] == int.class)
						values[i] = atoms[i].toInt();
					else if (parameters[i] == float.class)
						values[i] = atoms[i].getFloat();
					else if (parameters[i] == boolean.class)
						values[i] = atoms[i].toBoolean();
					else if (parameters[i] == String.class)
						values[i] = atoms[i].toString();
					else
						continue METHODS;
				}
				Object result = invoke(object, method, values);
				if (method.getReturnType() != void.class)
					MaxObject.post(name + ": " + result);
				return true;
			}
		}
		return false;
	}

	private static void call(MaxObject object, String name, Class<?>[] parameters, Object... values) {
		for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
			try {
				invoke(object, type.getDeclaredMethod(name, parameters), values);
				return;
			} catch (NoSuchMethodException e) {
			}
		}
		MaxObject.error(object.getClass().getName() + " has no method " + name);
	}

	private static Object invoke(MaxObject object, Method method, Object[] values) {
		try {
			method.setAccessible(true);
			return method.invoke(object, values);
		} catch (InvocationTargetException e) {
			MaxObject.error(method.getName() + ": " + e.getCause());
		} catch (IllegalAccessException e) {
			MaxObject.error(method.getName() + ": " + e);
		}
		return null;
	}
}
