package bk2010.sound;

/** SKELETON (issue 6) */
public class AY8910 implements SoundProvider {
	public AY8910(float clockRatio) {}
	public void setRegIndex(int index) {}
	public void writeReg(byte value) {}
	public void reset() {}
	public int nextSample() { return 0; }
}
