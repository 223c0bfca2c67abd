/*
 * Keeps values in a MIDP record store, one value per record, addressed by a zero-based index that
 * readRecord and writeRecord shift to the one-based record ID. Each write replaces a whole record
 * with setRecord, so the record must exist first, and appendIfLast can add it. Errors are
 * swallowed: a failed open leaves store null, writes fail silently, and reads return 0 or false
 * with failed set.
 */
package fensaro.mengine;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage
{
    /**
     * Null when openRecordStore failed or after a successful close; isOpen reports exactly this.
     */
    private RecordStore store; 
    private boolean failed; 
    /**
     * Shared staging area for the typed reads and writes, so writeInts takes at most 256 values.
     */
    private byte[] buffer = new byte[1024]; 
    /**
     * appendIfLast uses zero bytes of this, so the record it adds is empty.
     */
    private byte[] marker = new byte[] {(byte) '-'}; 
    
    /**
     * Always returns an instance, even when the store could not be opened; callers check isOpen.
     */
    public static RecordStorage open(String name, boolean create)
    {
        return new RecordStorage(name, create);
    }
    
    /**
     * True only when deleteRecordStore returned without throwing.
     */
    public static boolean delete(String name)
    {
        boolean ok;
        
        ok = true;
        
        try
      {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreNotFoundException e)
      {
            ok = false;
        }
        catch (RecordStoreException e)
      {
            ok = false;
        }
        
        return ok;
    }
    
    //UTILITY functions (NOT STATIC)
    private RecordStorage(String name, boolean create)
    {
        openStore(name, create);
    }
    
    private void openStore(String name, boolean create)
    {
        // Cleared first, so any failed open, whose exception is dropped below, leaves store null.
        store = null;
        try
      {
            store = RecordStore.openRecordStore(name, create);
        }
        catch (RecordStoreFullException e)
      {
        }
        catch (RecordStoreNotFoundException e)
      {
        }
        catch (RecordStoreException e)
      {
        }
    }
    
    public final boolean close()
    {
        boolean ok;
        
        ok = true;
        try
      {
        	store.closeRecordStore();
	        // Reached only when closing succeeded, and makes isOpen return false.
	        store = null;
        }
        catch (RecordStoreNotOpenException e)
      {
            ok = false;
        }
        catch (RecordStoreException e)
      {
            ok = false;
        }
        
        return ok;
    }
    
    public final boolean isOpen()
    {
        if (store != null) return true;

        return false;
    }
    
    /**
     * recId is the zero-based index and is not shifted here: with records 1 to 3 the next ID is 4,
     * so appendIfLast(3) adds empty record 4, the record for index 3.
     */
    public final void appendIfLast(int recId) throws RecordStoreException, RecordStoreNotOpenException
    {
        try
      {
            // If this is the last record then extend the store
            if (store.getNextRecordID() - 1 == recId){
                store.addRecord(marker, 0, 0);
            }
        }
        catch (RecordStoreNotOpenException e)
      {
        }
        catch (RecordStoreException e)
      {
            // Only errors other than a closed store reach the caller; the subclass catch above
            // must stay first.
            throw e;
        }
    }
    
    public final boolean readBoolean(int recId)
    {
        int count = readRecord(recId, buffer, 0);
        if (failed || count == 0) return false;
        
        // Any byte other than 0x01 reads as false, and so does an empty record.
        return (buffer[0] == 0x01) ? true : false;
    }
    
    public final void writeBoolean(int recId, boolean val)
    {
        buffer[0] = (val) ? (byte) 0x01 : (byte) 0x00;
        writeRecord(recId, buffer, 0, 1);
    }
    
    public final int readInt(int recId)
    {
        int count;
        
        count = readRecord(recId, buffer, 0);
        
        // A record that is not exactly four bytes reads as 0, the same as a stored 0.
        if (failed || count != 4)
            return 0;
        
        // Big-endian: bytes 00 00 01 2C give 300, and & 0xFF stops bytes above 0x7F from
        // sign-extending.
        return (buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF);
    }
    
    public final void writeInt(int recId, int val)
    {
        buffer[0] = (byte) (val >> 24 & 0xFF);
        buffer[1] = (byte) (val >> 16 & 0xFF);
        buffer[2] = (byte) (val >> 8 & 0xFF);
        buffer[3] = (byte) (val & 0xFF);
        writeRecord(recId, buffer, 0, 4);
    }
    
    public final int readBytes(int recId, byte[] bytes)
    {
        int count;
        
        count = readRecord(recId, bytes, 0);
        return (count);
    }
    
    public final void writeBytes(int recId, byte[] bytes, int offset, int count)
    {
        writeRecord(recId, bytes, offset, count);
    }

    public final int readInts(int recId, int[] ints)
    {
        int b;
        int i;
        int count;
        
        count = readRecord(recId, buffer, 0);
        i = 0;
        
        // Four bytes per int, so ints needs count / 4 entries; the return value is bytes, e.g. 12
        // for three ints.
        while (i < count)
        {
            b = (buffer[i] & 0xFF) << 24 | (buffer[i + 1] & 0xFF) << 16 | (buffer[i + 2] & 0xFF) << 8 | (buffer[i + 3] & 0xFF);
            ints[i / 4] = b;
            i += 4;
        }
        return (count);
    }
    
    public final void writeInts(int recId, int[] ints, int size)
    {
        // Big-endian, the layout readInt and readInts expect.
        for (int i = 0; i < size; i++) {
            buffer[i * 4 + 0] = (byte) (ints[i] >> 24 & 0xFF);
            buffer[i * 4 + 1] = (byte) (ints[i] >> 16 & 0xFF);
            buffer[i * 4 + 2] = (byte) (ints[i] >> 8 & 0xFF);
            buffer[i * 4 + 3] = (byte) (ints[i] & 0xFF);
        }
        
        writeRecord(recId, buffer, 0, size * 4);
    }
    
    // Private methods
    private int readRecord(int recId, byte[] data, int offset)
    {
        int count;
        
        // Record store IDs start from 1, so the index is shifted by one.
        recId++;
        
        count = 0;
        failed = false;
        
        try
      {
            // getRecord copies the record into data at offset and returns its length; a record
            // longer than the space left throws ArrayIndexOutOfBoundsException, which counts as a
            // failure.
            count = store.getRecord(recId, data, offset);
        }
        catch (RecordStoreNotOpenException e)
      {
            failed = true;
        }
        catch (InvalidRecordIDException e)
      {
            failed = true;
        }
        catch (RecordStoreException e)
      {
            failed = true;
        }
        catch (ArrayIndexOutOfBoundsException e)
      {
            failed = true;
        }
        // Returns 0 on any failure, and failed tells the caller of this read alone.
        return (count);
    }
    
    private void writeRecord(int recId, byte[] data, int offset, int count)
    {
        
        // Record store IDs start from 1, so the index is shifted by one.
        recId++;
        
        try
      {
            // setRecord needs the record to exist; a write to an index with no record is dropped.
            store.setRecord(recId, data, offset, count);
        }
        catch (RecordStoreNotOpenException e)
      {
        }
        catch (InvalidRecordIDException e)
      {
        }
        catch (RecordStoreFullException e)
      {
        }
        catch (SecurityException e)
      {
        }
        catch (RecordStoreException e)
      {
        }
    }
}
