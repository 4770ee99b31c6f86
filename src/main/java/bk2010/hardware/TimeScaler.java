package bk2010.hardware;

/**
 * A clock that runs a whole number of times faster than its source.
 */
public final class TimeScaler implements TimeSource {
	private final TimeSource source;
	private final int factor;

	public TimeScaler(TimeSource source, int factor) {
		this.source = source;
		this.factor = factor;
	}

	@Override
	public long getCycles() {
		return source.getCycles() * factor;
	}
}
