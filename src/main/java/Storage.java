import javax.microedition.rms.RecordStore;

// Record-store helpers: each call opens the store by name and closes it again. Failures are quiet:
// a record that can't be read comes back as null.
public final class Storage
{
	public static final boolean storeExists(String name)
	{
		String[] names = RecordStore.listRecordStores();
		// listRecordStores gives null when the MIDlet has no stores.
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals(name))
				return true;
		return false;
	}

	public static final void createStore(String name)
	{
		try
		{
			// Opening with create true makes an empty store.
			RecordStore.openRecordStore(name, true).closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	public static final void addRecord(String name, byte[] data)
	{
		try
		{
			// create true: the first record of a new store gets id 1.
			RecordStore store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	public static final byte[] readRecord(String name, int id)
	{
		try
		{
			// false: a missing store throws, and null is returned.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			return data;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static final void setRecord(String name, int id, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}
}
