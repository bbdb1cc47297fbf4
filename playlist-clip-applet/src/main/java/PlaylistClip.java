/**
 * One playlist row that the HTML parser fills cell by cell; until then its fields are empty
 * strings, element number -1 and no highlight.
 */
public class PlaylistClip {

    public int elementNumber;
    public String clipId;
    public String title;
    public String startTime;
    public String duration;
    public boolean highlight;
	
    public PlaylistClip()
    {
        elementNumber = -1;
        duration = "";
        startTime = "";
        title = "";
        clipId = "";
        highlight = false;
    }
}
