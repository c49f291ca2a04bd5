/*
 * Holder of four integer fields linking an audio file id to a position and a pattern type, with a
 * field-by-field copy constructor.
 */
package eldeno.noorex.models;

public class AudioFilePattern {

    public int ZakazPlace=0;
    public int AudioFile=0;
    public int Pos=0;
    public int AudioPatternType=0;

    public AudioFilePattern(){}

    public AudioFilePattern(AudioFilePattern a){

        this.ZakazPlace=a.ZakazPlace;
        this.AudioFile=a.AudioFile;
        this.Pos=a.Pos;
        this.AudioPatternType=a.AudioPatternType;
    }
}
