/*
 * Loads one language's text table from a bundled resource into a fixed-size string array, then
 * serves entries by index. The short constants below are the array indexes, and slotCount sizes
 * the array. The constructor fills the array once through loadEntries, and getEntry only reads it.
 * The resource can hold several languages, each between its own start and end marker lines, and
 * only the requested block is read.
 */
import java.io.IOException;
import java.io.InputStream;

final class Dictionary
{
	/**
	 * Each slot takes the next counter value in declaration order, and the static blocks run in
	 * the same textual order. The block's bare increments leave the four level lines after
	 * FIRST_LEVEL (31) unnamed, so MSG_WORLD_DONE is 36.
	 * Inserting or moving a line renumbers every slot after it.
	 */
	private static short slotCounter = 0;
	static final short APP_NAME = slotCounter++;
	static final short LANGUAGE_CODE = slotCounter++;
	static final short MAIN_MENU = slotCounter++;
	static final short SELECT = slotCounter++;
	static final short OK = slotCounter++;
	static final short RESUME = slotCounter++;
	static final short SAVE_AND_EXIT = slotCounter++;
	static final short LEVEL_SELECT = slotCounter++;
	static final short DEMO = slotCounter++;
	static final short REGISTER = slotCounter++;
	static final short CONNECTING = slotCounter++;
	static final short PLEASE_WAIT = slotCounter++;
	static final short CONNECTION_ERROR = slotCounter++;
	static final short REQUEST_FAILED = slotCounter++;
	static final short FAILED = slotCounter++;
	static final short INVALID_NAME = slotCounter++;
	static final short INVALID_CD_KEY = slotCounter++;
	static final short REGISTRATION_CLOSED = slotCounter++;
	static final short REGISTRATION_ID = slotCounter++;
	static final short REGISTRATION_KEY = slotCounter++;
	static final short ACTIVATION_INFO = slotCounter++;
	static final short CD_KEY = slotCounter++;
	static final short PLAYER_NAME = slotCounter++;
	static final short POSITION = slotCounter++;
	static final short RANKING = slotCounter++;
	static final short RECEIPT_TITLE = slotCounter++;
	static final short MSG_LOADING = slotCounter++;
	static final short MSG_PRESS_START = slotCounter++;
	static final short MSG_LEVEL_DONE = slotCounter++;
	static final short MSG_LEVEL_CLEARED = slotCounter++;
	static final short MSG_TIME_UP = slotCounter++;
	static final short FIRST_LEVEL = slotCounter++;
	// skipped slots: levels two to five
	static { slotCounter++; slotCounter++; slotCounter++; slotCounter++; }
	static final short MSG_WORLD_DONE = slotCounter++;
	static final short MSG_RETRY = slotCounter++;
	static final short MSG_NEXT_WORLD = slotCounter++;
	static final short MSG_GAME_COMPLETE = slotCounter++;
	static final short MSG_TIME_LOW = slotCounter++;
	static final short MSG_DEMO_LIMIT = slotCounter++;
	static final short LABEL_MENU = slotCounter++;
	static final short LABEL_SELECT_LEVEL = slotCounter++;
	static final short LABEL_LEVEL = slotCounter++;
	static final short LABEL_TIME = slotCounter++;
	static final short LABEL_HITS = slotCounter++;
	static final short LABEL_TOTAL = slotCounter++;
	static final short LABEL_MISSES = slotCounter++;
	static final short LABEL_CATCHES = slotCounter++;
	static final short LABEL_TOTAL_SCORE = slotCounter++;
	static final short LABEL_TOTAL_TIME = slotCounter++;
	static final short LABEL_LEFT_KEY = slotCounter++;
	static final short LABEL_RIGHT_KEY = slotCounter++;
	static final short EXIT = slotCounter++;
	static final short BACK = slotCounter++;
	static final short OPTIONS = slotCounter++;
	static final short HELP = slotCounter++;
	static final short PLAY = slotCounter++;
	static final short ONLINE = slotCounter++;
	static final short REGISTRATION = slotCounter++;
	static final short INTRO = slotCounter++;
	static final short LANGUAGE = slotCounter++;
	static final short ENGLISH = slotCounter++;
	static final short ITALIAN = slotCounter++;
	static final short DEVICE_SELECT = slotCounter++;
	static final short SEND_SCORE = slotCounter++;
	static final short VIEW_RANKING = slotCounter++;
	static final short RECEIPT = slotCounter++;
	static final short REGISTRATION_INFO = slotCounter++;
	static final short ENTER_KEY = slotCounter++;
	static final short ACTIVATION = slotCounter++;
	static final short slotName = slotCounter++;
	/**
	 * Final counter value, 73 here, so the last index slotName is 72 and every constant above is a
	 * valid index into entries.
	 */
	static final short slotCount = slotCounter;
	private String[] entries;
	/**
	 * Loads eagerly; a missing resource still yields an array of slotCount entries, all null.
	 */
	Dictionary(String name)
	{
		entries = loadEntries(name);
	}

	private String[] loadEntries(String name)
	{
		String[] items = new String[slotCount];
		InputStream dict = null;
		int item = 0;
		boolean activeZone = false;
		StringBuffer sb = new StringBuffer(150);
		try
		{
			// The file name uses the lower-cased name and the markers use the upper-cased one, so
			// name "En" reads /dizen.txt and the block between [DIZ:EN] and [ENDDIZ:EN].
			if((dict = this.getClass().getResourceAsStream("/diz"+name.toLowerCase()+".txt")) != null)
			{
				int ch = 0;
				// item is set to -1 to end the scan, either at the end marker or once every slot
				// has had a line.
				while(((ch = dict.read()) != -1) && (item >= 0))
				{
					// Inside the block each non-empty line fills the next slot in order, so the
					// Nth non-empty line goes to index N-1. Blank lines use no slot, and carriage
					// returns are dropped below, so CRLF text gives the same entries.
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
						// The header matches as soon as its closing bracket is read, before its
						// newline, so that newline reaches the active branch with an empty buffer
						// and is skipped.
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
				// Overwrites whatever line landed in the last slot with the name passed in, so
				// getEntry(slotName) returns it. This is skipped when a read throws.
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

	/**
	 * Returns null for a slot the text did not fill; indexes outside 0 to slotCount-1 throw
	 * IllegalArgumentException instead.
	 */
	final String getEntry(int index)
	{
		if((index >= 0)&&(index < entries.length))
			return entries[index];
		throw new IllegalArgumentException("id="+index+" is out of bounds. max="+entries.length);
	}
}
