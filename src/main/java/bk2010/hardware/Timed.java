package bk2010.hardware;

/**
 * Something that is told how many clock cycles have passed.
 */
public interface Timed {
	public void cycles(long howMany);
}
