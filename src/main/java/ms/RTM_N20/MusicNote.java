/*
 * Holds one note's name, indices, screen position, sound track and playback rate as public fields.
 */
package ms.RTM_N20;

public class MusicNote {

    public String Name;
    public int Index;
    public int Diaton;
    public int Chrom;
    public int x;
    public int y;
    public int Track;
    public float Rate;
    public boolean finished;

    public MusicNote () {}

    public MusicNote(String name, int index, int diaton, int chrom, int track, float rate) {
        Name = name;
        Index = index;
        Diaton = diaton;
        Track = track;
        Rate = rate;
        Chrom = chrom;
    }
}
