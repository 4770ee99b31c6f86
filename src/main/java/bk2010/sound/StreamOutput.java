package bk2010.sound;

/** SKELETON (issue 6) */
public class StreamOutput {
	public StreamOutput() throws NoSoundException { throw new NoSoundException(); }
	public void pushSamples(byte[] samples, int offset, int length) {}
	public void setWaveWriter(WaveWriter writer) {}
}
