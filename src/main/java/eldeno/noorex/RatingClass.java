/*
 * Splits two semicolon-terminated strings into parallel RatingName and RatingValue arrays, both
 * sized by the number of semicolons in the name string.
 */
package eldeno.noorex;

public class RatingClass
{
  String[] RatingName;
  String[] RatingValue;	
  
  int Count = 0;

  public void ParceRatings(String inRatingName, String inRatingValue) 
  {
    Count = 0;

    String str=inRatingName;
    int pos=str.indexOf(";");
    
    // Text after the last semicolon is not counted, so "a;b;c" yields Count 2 with entries a and
    // b.
    while (pos!=-1)
    {
      str = str.substring(pos+1);
      pos=str.indexOf(";");
      Count = Count + 1;
    }
    
    RatingName = null;
    RatingName = new String[Count];
    

    str=inRatingName;
    pos=str.indexOf(";");
    int i=0;
    
    while (pos!=-1)
    {
      RatingName[i] = str.substring(0,pos);
      str = str.substring(pos+1);
      pos=str.indexOf(";");
      i = i + 1;
    }    
    
    
    
    RatingValue = null;
    RatingValue = new String[Count];
    
    str=inRatingValue;
    pos=str.indexOf(";");
    i=0;
    
    // Values are stored by position, so value i pairs with name i.
    while (pos!=-1)
    {
      RatingValue[i] = str.substring(0,pos);
      str = str.substring(pos+1);
      pos=str.indexOf(";");
      i = i + 1;
    }     
    
    
  }
}
