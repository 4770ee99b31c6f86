package bk2010.sound;

/**
 * A sound source that SoundRenderer mixes in: one sample per output sample.
 */
public interface SoundProvider {
	public int nextSample();
}
