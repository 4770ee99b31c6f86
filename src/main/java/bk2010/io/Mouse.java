package bk2010.io;

/** SKELETON (issue 3) */
public class Mouse {
	public int getIO() { return 0; }
	public void consumeMove() {}
}
