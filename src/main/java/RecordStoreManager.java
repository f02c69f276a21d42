/*
 * Wraps MIDP record store access around one open store and one enumeration held in fields, so an
 * instance has only one store open at a time. A background thread started by the constructor
 * serves a queue of requests kept in three aligned vectors. The only request code handled is 1,
 * which rewrites every store whose name starts with a given prefix so that its records come back
 * in reverse order.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager implements Runnable 
{
	private volatile boolean stopped = false;
	private Vector storeNames = new Vector();
	private Vector callbacks = new Vector();
	private Vector requestIds = new Vector();
	private RecordStore recordStore = null;
	RecordEnumeration enumeration = null;

	public RecordStoreManager() 
	{
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run() 
	{
		int requestId;
		String storeName;
		sgMIDlet callback;
		// The label lets the stop check inside the wait loop leave both loops, after which the
		// queues are released.
		serving:
		while(!stopped)
		{
			storeName = null;
			callback = null;
			requestId = 0;
			synchronized(this)
			{
				while (requestIds.size() == 0) 
				{
					try 
					{
						wait();
					}
					catch (InterruptedException e) 
					{
					}
					if (stopped) 
						break serving;
				}
				storeName = (String) storeNames.elementAt(0);
				callback = (sgMIDlet) callbacks.elementAt(0);
				requestId = Integer.parseInt((String)requestIds.elementAt(0));
				storeNames.removeElementAt(0);
				callbacks.removeElementAt(0);
				requestIds.removeElementAt(0);
			}
			dispatch(callback, storeName, requestId);
		}
		storeNames = null;
		callbacks = null;
		requestIds = null;
	}

	private void dispatch(sgMIDlet callback, String storeName, int requestId)
	{
		// Request codes other than 1 are dequeued and dropped without a callback.
		switch(requestId)
		{
			case 1:
				reverseStores(callback, storeName, requestId);
				break;
		}
	}

	public final boolean openStore(String name, boolean create)
	{
		try
		{
			recordStore = RecordStore.openRecordStore(name, create);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Also destroys the current enumeration; any exception is ignored.
	 */
	public final void closeStore()
	{
		try
		{
			recordStore.closeRecordStore();
			if(enumeration != null)
			{
				enumeration.destroy();
			}
			enumeration= null;
		}
		catch(Exception e)
		{
		}
	}

	public final void deleteStore(String name)
	{
		// listRecordStores returns null when the suite has no stores, so there is nothing to
		// delete.
		String[] dbs = RecordStore.listRecordStores();
		if(dbs == null)
			return;
		try
		{
			if(openStore(name,false))
			{
				// Records are deleted one by one through an unfiltered, unsorted enumeration
				// before the store itself is closed and removed.
				if(enumerate(null,0,0))
				{
					while(!isEnumerationDone())
						recordStore.deleteRecord(enumeration.nextRecordId());
				}
			}
			closeStore();
			RecordStore.deleteRecordStore(name);
		}
		catch(Exception e)
		{
		}
	}

	public final void addRecords(String[] records)
	{
		byte[] record = null;
		try
		{
			for(int index=0;index<records.length;index++)
			{
				record = records[index].getBytes();
				recordStore.addRecord(record,0,record.length);
			}
		}
		catch(Exception e)
		{
		}
	}

	public final String getRecord (int index)
	{
		try
		{
			// Record ids start at 1, so 0 and negative ids return "0", as do read errors.
			if(index <= 0)
				return "0";
			byte[]  data;
			int     recordSize;
			
			recordSize = recordStore.getRecordSize(index);
			
			data = recordStore.getRecord(index);
			return new String(data, 0, recordSize);
		}
		catch(Exception e)
		{
			return "0";
		}
	}

	private int getRecordCount()
	{
		try
		{
			return recordStore.getNumRecords();
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	private static String[] listStores()
	{
		try
		{
			return RecordStore.listRecordStores();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	private boolean enumerate(String filter,int offset,int sort)
	{
		boolean result = false;
		try
		{
			PrefixFilter f = null;
			SubstringComparator comp = null;
			// sort 3 gives a comparator from offset 2 in ascending order, -3 gives offset 2 in
			// descending order, and 0 means no comparator.
			int substring = sort < 0 ? sort+1 : sort-1;
			if(filter != null)
				f = new PrefixFilter(filter,offset);
			if(sort != 0)
				comp = new SubstringComparator(substring);
			enumeration = recordStore.enumerateRecords(f,comp,false);
			// Returns true only when the enumeration holds at least one record.
			if(enumeration.hasNextElement())
				result = true;
		}
		catch (Exception e)
		{
			System.err.println(e);
			result = false;
		}
		return result;
	}
	
	private String readRecordPart(int offset,int length)
	{
		int from = offset;
		int to = length;
		try
		{
			String tmp = new String(enumeration.nextRecord());
			// Length 0 means the rest of the record, which is returned only when offset is 0; a
			// record shorter than offset+length gives "". The enumeration advances either way.
			if(to == 0)
			{
				to = tmp.length();
			}
			if(tmp.length() < (from+to))
				return "";
			tmp = tmp.substring(from,(from+to));
			return tmp;
		}
		catch(Exception e)
		{
			return "";
		}
	}

	private boolean isEnumerationDone()
	{
		try
		{
			if(!enumeration.hasNextElement())
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			return true;
		}
	}

	private String reverseStores(sgMIDlet callback,String name,int requestId)
	{
		String dbs[] = null;
		String stores[] = null;
		int db = 0;
		int index = 0;
		int cnt = 0;
		if((dbs = listStores()) == null)
			return null;
		for(db=0;db<dbs.length;db++)
		{
			boolean eligible = false;
			// A null prefix selects every store.
			if(name != null)
				if(dbs[db].length() < name.length())
					eligible = false;
				else
					eligible = dbs[db].startsWith(name);
			else
				eligible = true;
			if(eligible)
			{
				stores = null;
				cnt = 0;
				if(openStore(dbs[db],false))
				{
					if(enumerate(null,0,0))
					{
						// The array is sized by the record count taken before reading, one slot
						// per record.
						stores = new String[getRecordCount()];
						while(!isEnumerationDone())
						{
							stores[cnt] = new String(readRecordPart(0,0));
							cnt++;
						}
					}
				}
				closeStore();
				// The store is deleted and, if it held records, recreated and refilled from the
				// last record read to the first, so records read as A, B, C are added as C, B, A.
				deleteStore(dbs[db]);
				if(cnt > 0)
				{
					openStore(dbs[db],true);
					byte[] record = null;
					cnt--;
					try
					{
						for(index=cnt;index>=0;index--)
						{
							record = stores[index].getBytes();
							recordStore.addRecord(record,0,record.length);
						}
					}
					catch(Exception e)
					{
					}
					closeStore();
				}
			}
		}
		return null;
	}
}
