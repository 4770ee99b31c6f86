package bk2010.hardware;

/**
 * Anything that counts elapsed clock cycles.
 */
public interface TimeSource {
	public long getCycles();
}
