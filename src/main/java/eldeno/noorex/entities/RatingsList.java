package eldeno.noorex.entities;

/**
 * Хранит список доступных оценок.
 */
public class RatingsList {

	public String[] ratingName;
	public String[] ratingValue;
	public int count = 0;
	
	public void parceFromString(String ratingNames, String ratingValues)
	{
		// count is the number of ";" in ratingNames: "a;b;" gives 2, and any text after the last
		// ";" is dropped.
		count = 0;
		
		//Отсчитываем количество разделителей в строке имён оценок
		int pn = ratingNames.indexOf(";");
		
		// сохраняем для дальнейшего парсинга
		String _ratingNames = ratingNames;
	
		// ищем, пока не закончится
		while (pn != -1)
		{
			count++;
			ratingNames = ratingNames.substring(pn+1);
			pn = ratingNames.indexOf(";");
		}
		ratingName = null;
		ratingName = new String[count];
		
		//парсим имена оценок
		int i = 0;
		pn = _ratingNames.indexOf(";");
		while (pn != -1)
		{
			ratingName[i] = _ratingNames.substring(0, pn);
			
			_ratingNames = _ratingNames.substring(pn+1);
			pn = _ratingNames.indexOf(";");
			
		    i++;
		}
	
		
		// парсим значения оценок
		i = 0;
		pn = ratingValues.indexOf(";");
		ratingValue = null;
		// Sized by the name count, so values map to names by position and must not outnumber them.
		ratingValue = new String[count];
		while (pn != -1)
		{
			ratingValue[i] = ratingValues.substring(0, pn);
			
			ratingValues = ratingValues.substring(pn+1);
			pn = ratingValues.indexOf(";");
		    i++;
		}		
	}
}
