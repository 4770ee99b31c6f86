/*
 * Holds an image's geometry as fixed values: tracks, heads, sectors per track and total sectors.
 * HDD.getPassport builds it and the controller's mount reads it.
 */
package bk2010.hardware.smk;

public class HDDPassport {
    final public int tracks;
    final public int heads;
    final public int sectors;
    final public long totalSectors;

    public HDDPassport(int tracks, int heads, int sectors, long totalSectors) {
        super();
        this.tracks = tracks;
        this.heads = heads;
        this.sectors = sectors;
        this.totalSectors = totalSectors;
    }
}
