package bk2010;

/**
 * Something that has to finish its work (flush, close, write a report) when the program ends.
 */
public interface Shutdownable {
	public void shutdown();
}
