package io.toro.coder.database.ui.sql;

/**
 * An element to display the Built-In Functions.
 */
public class BuiltInFunctionList
{
	// Empty
}
