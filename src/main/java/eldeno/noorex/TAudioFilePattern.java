/*
 * One phrase rule from PATTERNSLIST: order state, clip code, position and phrase type, with a
 * field-by-field copy constructor.
 */
package eldeno.noorex;

public class TAudioFilePattern
{
	int ZakazPlace;
	int AudioFile;
	int Pos;
	int AudioPatternType;

	public TAudioFilePattern()
	{
		ZakazPlace = 0;
		AudioFile = 0;
		Pos = 0;
		AudioPatternType = 0;
	}
	public TAudioFilePattern(TAudioFilePattern newFile)
	{
		ZakazPlace = newFile.ZakazPlace;
		AudioFile = newFile.AudioFile;
		Pos = newFile.Pos;
		AudioPatternType = newFile.AudioPatternType;
	}
	
}
