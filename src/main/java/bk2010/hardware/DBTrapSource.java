/*
 * Contract for a source of debug traps, each chosen by an integer index.
 */
package bk2010.hardware;

public interface DBTrapSource {
	public boolean trapToggle(int which);
	public int trapType(int which);
}
