/*
 * Getter and setter for the Transact instance an implementor holds.
 */
package nj.comm.sql;

public interface IntTransact {

	public Transact getTransact();

	public void setTransact(Transact transact);

}
