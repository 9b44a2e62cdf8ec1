/*
 * Checks a proposed database name for an instance and returns the message for the first failed
 * check, or null when the name is valid. The checks run in order: blank, longer than 30
 * characters, already used, then the allowed character pattern.
 */
package io.toro.coder.database.ui.wizard;

import com.google.common.base.Objects;

import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.database.ui.DatabaseMessages;
import io.toro.coder.messages.Messages;
import io.toro.martini.database.Database;

import java.util.function.BiFunction;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = DatabaseNameValidator.class)
public class DatabaseNameValidator implements BiFunction<String, String, String> {
	
	@Reference
	private IntegrateDatabaseManager databaseMngr;
	
	private final Pattern namePattern = Pattern.compile("^[a-zA-Z0-9\\_-]+$");
	
	@Override
	public String apply(final String integrateInstanceName, final String value) {
		if (StringUtils.isBlank(value)) 
			return Messages.cannotBeBlank(Messages.name());
		
		// For example, a 31-character name is rejected here and a 30-character one passes on.
		if (value.length() > 30) 
			return Messages.maximumLengthIs(30);
		
		final Functions.Function1<Database<?>, Boolean> hasName = (Database<?> database) -> {
			return Boolean.valueOf(Objects.equal(database.name(), value));
		};
		// Names are compared exactly, so case matters, against every database of the instance
		// regardless of type or status.
		if (IterableExtensions.exists(this.databaseMngr.getDatabases(integrateInstanceName), hasName)) 
			return DatabaseMessages.dbNameExists();
		
		// Only ASCII letters, digits, underscore and hyphen pass, so "my db" fails here, but only
		// after passing the length and duplicate checks.
		if (!this.namePattern.matcher(value).matches()) 
			return Messages.onlyAlphanumHyphen(Messages.name());
		
		return null;
	}
}
