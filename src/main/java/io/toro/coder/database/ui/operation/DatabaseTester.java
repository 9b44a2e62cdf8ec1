package io.toro.coder.database.ui.operation;

import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.integrate.core.database.Database;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Answers property tests on a Database receiver: whether it counts as started, stopped or
 * reserved. Any other receiver or property yields false, and args and expectedValue are not
 * consulted.
 */
public class DatabaseTester extends PropertyTester {
	
	public static final String IS_DATABASE_STARTED  = "isDatabaseStarted";
	public static final String IS_DATABASE_STOPPED  = "isDatabaseStopped";
	public static final String IS_DATABASE_RESERVED = "isDatabaseReserved";
	
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (receiver instanceof Database) {
			Database database = (Database) receiver;
			
			switch (property) {
				case IS_DATABASE_STARTED:
					// ERROR counts as both started and stopped, so an errored database passes both
					// the started test and the stopped test.
					return database.status() == Database.Status.STARTED || database.status() == Database.Status.ERROR;
				case IS_DATABASE_STOPPED:
					return database.status() == Database.Status.STOPPED || database.status() == Database.Status.ERROR;
				case IS_DATABASE_RESERVED:
					return IntegrateDatabaseManager.isReserved(database.name());
			}
		}
		
		return false;
	}
}
