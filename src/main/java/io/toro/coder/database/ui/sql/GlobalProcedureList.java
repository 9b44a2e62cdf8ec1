package io.toro.coder.database.ui.sql;

/**
 * An element to display the Global Procedures.
 */
public class GlobalProcedureList
{
	// Empty
}
