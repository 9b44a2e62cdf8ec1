/*
 * Holds a query's connection name and text in observable values, so UI controls can bind to them,
 * with getters and setters working on the current values. Equality and hashing use those current
 * values and the runtime class, and subclasses supply copy, returning the type given as T.
 */
package io.toro.coder.database.ui.query;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.xtend.lib.annotations.EqualsHashCode;
import org.eclipse.xtext.xbase.lib.Pure;

@SuppressWarnings("all")
@EqualsHashCode
public abstract class DatabaseQuery<T extends Object> {
  /**
   * Starts with a null value until a connection is set.
   */
  private final IObservableValue<String> connection = new WritableValue<String>();
  
  /**
   * Starts as an empty string rather than null.
   */
  private final IObservableValue<String> query = new WritableValue<String>("", String.class);
  
  public String getConnection() {
    return this.connection.getValue();
  }
  
  /**
   * Exposes the holder itself for data binding, while getConnection and setConnection work on its
   * value.
   */
  public IObservableValue<String> connection() {
    return this.connection;
  }
  
  public void setConnection(final String connection) {
    this.connection.setValue(connection);
  }
  
  public IObservableValue<String> query() {
    return this.query;
  }
  
  public String getQuery() {
    return this.query.getValue();
  }
  
  public void setQuery(final String query) {
    this.query.setValue(query);
  }
  
  public abstract T copy();
  
  /**
   * Because values are compared, two queries become unequal once one of them is edited; the same
   * applies to hashCode, so mutating an instance held in a hash set or map key breaks lookups.
   */
  @Override
  @Pure
  public boolean equals(final Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Different subclasses never compare equal, even with the same connection and query.
    if (getClass() != obj.getClass())
      return false;
    DatabaseQuery<?> other = (DatabaseQuery<?>) obj;
    // Both fields are final and always initialized, so these null branches never apply. The
    // holders equal only themselves, so their values are compared.
    if (this.connection == null) {
      if (other.connection != null)
        return false;
    } else if (!java.util.Objects.equals(this.connection.getValue(), other.connection.getValue()))
      return false;
    if (this.query == null) {
      if (other.query != null)
        return false;
    } else if (!java.util.Objects.equals(this.query.getValue(), other.query.getValue()))
      return false;
    return true;
  }
  
  @Override
  @Pure
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.connection == null) ? 0 : java.util.Objects.hashCode(this.connection.getValue()));
    // Combines the values of the same two fields that equals compares, so equal objects hash alike.
    return prime * result + ((this.query == null) ? 0 : java.util.Objects.hashCode(this.query.getValue()));
  }
}
