/*
 * Orders records by their text from a fixed character offset to the end; a negative constructor
 * argument reverses the order at the same absolute offset.
 */
import javax.microedition.rms.RecordComparator;

final class SubstringComparator implements RecordComparator
{
	private int offset = 0;
	private boolean reverse = false;

	public SubstringComparator (int position)
	{ 
		offset = position;
		reverse = offset < 0;
		if (reverse)
			offset *= -1;
	}

	public final int compare(byte[] one, byte[] two)
	{
		String r1 = new String(one);
		String r2 = new String(two);

		// Both records must be at least offset characters long.
		int result = (r1.substring(offset,r1.length())).compareTo(r2.substring(offset,r2.length()));

		if(result == 0)
			return RecordComparator.EQUIVALENT;
		else if(result < 0)
			if(reverse)
				return RecordComparator.FOLLOWS;
			else 
				return RecordComparator.PRECEDES;
		else
			if(reverse)
				return RecordComparator.PRECEDES;
			else 
				return RecordComparator.FOLLOWS;
	}
}
