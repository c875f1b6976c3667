/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.dalvalia.max;

public class ForcePdeImport{
}
