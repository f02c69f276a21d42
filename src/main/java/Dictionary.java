import java.io.IOException;
import java.io.InputStream;

final class Dictionary
{
	/**
	 * Each slot takes the next counter value in declaration order, and the static blocks run in
	 * the same textual order. Their bare increments leave gaps, so slot3 is 3 and slot5 is 5.
	 * Inserting or moving a line renumbers every slot after it.
	 */
	private static short slotCounter = 0;
	static final short slot0 = slotCounter++;
	static final short slot1 = slotCounter++;
	static final short slot2 = slotCounter++;
	static final short slot3 = slotCounter++;
	// skipped slot
	static { slotCounter++; }
	static final short slot5 = slotCounter++;
	static final short slot6 = slotCounter++;
	static final short slot7 = slotCounter++;
	static final short slot8 = slotCounter++;
	static final short slot9 = slotCounter++;
	static final short slot10 = slotCounter++;
	static final short slot11 = slotCounter++;
	static final short slot12 = slotCounter++;
	static final short slot13 = slotCounter++;
	static final short slot14 = slotCounter++;
	// skipped slots
	static { slotCounter++; slotCounter++; }
	static final short slot17 = slotCounter++;
	static final short slot18 = slotCounter++;
	// skipped slot
	static { slotCounter++; }
	static final short slot20 = slotCounter++;
	static final short slot21 = slotCounter++;
	static final short slot22 = slotCounter++;
	static final short slot23 = slotCounter++;
	static final short slot24 = slotCounter++;
	static final short slot25 = slotCounter++;
	static final short slot26 = slotCounter++;
	static final short slot27 = slotCounter++;
	static final short slot28 = slotCounter++;
	static final short slot29 = slotCounter++;
	static final short slot30 = slotCounter++;
	static final short slot31 = slotCounter++;
	// skipped slots
	static { slotCounter++; slotCounter++; slotCounter++; slotCounter++; }
	static final short slot36 = slotCounter++;
	static final short slot37 = slotCounter++;
	static final short slot38 = slotCounter++;
	// skipped slot
	static { slotCounter++; }
	static final short slot40 = slotCounter++;
	static final short slot41 = slotCounter++;
	static final short slot42 = slotCounter++;
	// skipped slot
	static { slotCounter++; }
	static final short slot44 = slotCounter++;
	static final short slot45 = slotCounter++;
	static final short slot46 = slotCounter++;
	static final short slot47 = slotCounter++;
	static final short slot48 = slotCounter++;
	static final short slot49 = slotCounter++;
	static final short slot50 = slotCounter++;
	static final short slot51 = slotCounter++;
	static final short slot52 = slotCounter++;
	static final short slot53 = slotCounter++;
	static final short slot54 = slotCounter++;
	static final short slot55 = slotCounter++;
	static final short slot56 = slotCounter++;
	static final short slot57 = slotCounter++;
	static final short slot58 = slotCounter++;
	// skipped slot
	static { slotCounter++; }
	static final short slot60 = slotCounter++;
	static final short slot61 = slotCounter++;
	static final short slot62 = slotCounter++;
	static final short slot63 = slotCounter++;
	static final short slot64 = slotCounter++;
	static final short slot65 = slotCounter++;
	static final short slot66 = slotCounter++;
	static final short slot67 = slotCounter++;
	static final short slot68 = slotCounter++;
	static final short slot69 = slotCounter++;
	static final short slot70 = slotCounter++;
	static final short slot71 = slotCounter++;
	/**
	 * The count ends at 72 here, so slotName is 72 and slotCount is 73, the size of the entry
	 * array.
	 */
	static final short slotName = slotCounter++;
	static final short slotCount = slotCounter;
	private String[] entries;
	Dictionary(String name)
	{
		entries = loadEntries(name);
	}

	/**
	 * Only the lines between "[DIZ:NAME]" and "[ENDDIZ:NAME]" fill slots, in file order, where
	 * NAME is the upper-cased name. The gap indices also consume a line each. A missing resource
	 * leaves every entry null, including slotName.
	 */
	private String[] loadEntries(String name)
	{
		String[] items = new String[slotCount];
		InputStream dict = null;
		int item = 0;
		boolean activeZone = false;
		StringBuffer sb = new StringBuffer(150);
		try
		{
			if((dict = this.getClass().getResourceAsStream("/diz"+name.toLowerCase()+".txt")) != null)
			{
				int ch = 0;
				while(((ch = dict.read()) != -1) && (item >= 0))
				{
					// Blank lines inside the section take no slot. A '\r' is never buffered, so
					// CRLF and LF files read the same.
					if(activeZone && ch == '\n')
					{
						if(sb.length() > 0)
						{
							items[item] = new String(sb.toString());
							sb.delete(0, sb.length());
							item++;
						}
						continue;
					}
					else if(ch != '\r')
						sb.append((char)ch);
					if(!activeZone)
					{
						// The buffer is cleared at every newline outside the section, so the
						// header must stand alone at the start of its line.
						if(sb.toString().equals("[DIZ:"+name.toUpperCase()+"]"))
						{
							activeZone = true;
							sb.delete(0, sb.length());
						}
						else
						if(ch == '\n')
							sb.delete(0, sb.length());
					}
					else if(sb.toString().equals("[ENDDIZ:"+name.toUpperCase()+"]") ||
							(item >= slotCount))
						item = -1;
				}
				dict.close();
				// The name overwrites whatever text line landed in the last slot.
				items[slotName] = name;
			}
			else
				System.out.println("Dictionary : Errore nella lettura");
		}
		catch(IOException e)
		{
		}
		System.gc();
		return items;
	}

	final String getEntry(int index)
	{
		if((index >= 0)&&(index < entries.length))
			return entries[index];
		throw new IllegalArgumentException("id="+index+" is out of bounds. max="+entries.length);
	}
}
