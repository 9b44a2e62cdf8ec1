package io.toro.coder.database.ui.sql;

/**
 * An element to display the Global Functions.
 */
public class GlobalFunctionList
{
	// Empty
}
