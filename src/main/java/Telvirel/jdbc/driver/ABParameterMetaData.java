/*
 * Holds the bind parameters of a prepared statement as metadata columns. The values of every
 * batched row are stored in each parameter's BindMeta and addressed by the current row position
 * mCurrentPos. Slot 0 of the inherited column store holds an int array for update counts, so
 * parameters occupy slots 1 through the parameter count. Setters pass through param, which fixes
 * each parameter's type, precision and encoder before storing the value at the current row.
 * addBatch advances the row, write sends one row per call to a channel, and allocBatchResult,
 * setUpdateCount and getResultArray collect the counts that execution returns.
 */
package Telvirel.jdbc.driver;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

class ABParameterMetaData extends ABResultSetMetaData implements ParameterMetaData, ABTypes, SQLStates
{
	static final long serialVersionUID = 1L;
    /**
     * Number of update counts expected back from executing the batch; addBatch counts it up, and
     * allocBatchResult uses it and resets it.
     */
    private int               mBatchUpdateCount = 0;

    /**
     * Precision and data precision that setNull passes to param.
     */
    private static final int NULL_DATA_PRECISION = 4;

    ABParameterMetaData(ABStatement stmt, int params) throws SQLException
	{
		super(stmt);
        // Without a batch one update count is expected, so slot 0 starts as a one-element array.
        super.set(0, new int[1]);
        
		for (int i = 1; i <= params; i++)
			allocAndAddMetaColumn(new BindMeta(i));
        
		mExecuteReady = true;
	}
    
    void addBatch(int aCurrentSize) throws SQLException
    {
        // The first call makes the pending row row 1, and each later call moves to a fresh row.
        // After three calls, mCurrentPos and mCurrentSize are both 3 and three update counts are
        // expected. Growth stops with error 124 once the position reaches Short.MAX_VALUE.
        if( aCurrentSize == 0 )
        {
            mCurrentPos = 1;
            mCurrentSize = 1;
            // execute시 결과로 받을 update count 의 개수
            mBatchUpdateCount = 1;
        }
        else
        {
            ex.test(mCurrentPos == Short.MAX_VALUE, (short) 124, msg[124]);
            mCurrentSize = ++mCurrentPos;
            mBatchUpdateCount++;
        }
    }
    
    void allocBatchResult()
    {
        // Sizes the update-count array to the batch before execution. Resetting the counter makes
        // the next addBatch start a new tally.
        super.set(0, new int[mBatchUpdateCount]);
        mBatchUpdateCount = 0;
    }
    
    
    void clearArray() throws SQLException
    {
        super.clearArray();
        mBatchUpdateCount = 0;
    }
    
    // ParameterMetaData	
	final Blob getBlob(int aParamNo) throws SQLException
	{
        BindMeta bm = getMetaColumn(aParamNo);
        
        // Only a parameter last bound through set(Blob), which uses type 31, can be read as a
        // Blob; any other type raises error 103.
        ex.test(bm.getDataType() != 31, (short) 103);
        
        return bm.blobValue(mCurrentPos);
	}
	final byte getByte(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).byteValue(mCurrentPos);
	}
	final byte[] getBytes(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).bytesValue(mCurrentPos);
	}
	final Clob getClob(int aParamNo) throws SQLException
	{
        BindMeta bm = getMetaColumn(aParamNo);
        
        // Same check as getBlob, against the type 41 that set(Clob) assigns.
        ex.test(bm.getDataType() != 41, (short) 103);
        
        return bm.clobValue(mCurrentPos);
	}
	final Date getDate(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).getDate(mCurrentPos);
	}
	final double getDouble(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).getDouble(mCurrentPos);
	}
	final float getFloat(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).getFloat(mCurrentPos);
	}
	final int getInt(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).getInt(mCurrentPos);
	}
	final long getLong(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).getLong(mCurrentPos);
	}
	final Object getObject(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).getObject(mCurrentPos);
	}
	public String getParameterClassName(int aParamNo) throws SQLException
	{
		return ((BindMeta)super.get(aParamNo)).getClassName();
	}
	public int getParameterCount() throws SQLException
	{
		return super.getColumnCount();
	}
	public int getParameterMode(int aParamNo) throws SQLException
	{
		return ((BindMeta)super.get(aParamNo)).getInOutType();
	}
	public int getParameterType(int aParamNo) throws SQLException
	{
        return ((BindMeta)super.get(aParamNo)).getType();
	}
	public String getParameterTypeName(int aParamNo) throws SQLException
	{
		return ((BindMeta)super.get(aParamNo)).getTypeName();
	}
    final int[] getResultArray(int size) throws SQLException
    {
        // Rows past the counts actually received are reported as EXECUTE_FAILED. For example, size
        // 2 with mCurrentSize 5 yields the two received counts followed by three EXECUTE_FAILED
        // entries.
        int[] res = new int[mCurrentSize];
        System.arraycopy((int[])get(0), 0, res, 0, size);
        for (; size < mCurrentSize; size++)
            res[size] = Statement.EXECUTE_FAILED;
        return res;
    }
	final short getShort(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).getShort(mCurrentPos);
	}
	final String getString(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).getString(mCurrentPos);
	}
	final Time getTime(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).getTime(mCurrentPos);
	}
	final Timestamp getTimestamp(int aParamNo) throws SQLException
	{
		return getMetaColumn(aParamNo).getTimestamp(mCurrentPos);
	}

	//	StatementImpl
	private final BindMeta param(int aParamNo, int aType) throws SQLException
    {
        return param(aParamNo, aType, 0, 0, 0);
    }
	/**
	 * Every setter goes through here. A changed type reallocates the parameter's storage down to
	 * one value. That change is refused with error 89 when the parameter already had a type and
	 * more than one batch row exists, so one batch keeps one type per parameter. With the same
	 * type, only a larger precision updates the metadata. The results of setDataType and modeInput
	 * are ORed into mExecuteReady, so here they can only set it.
	 */
	private final BindMeta param(int aColNo, int aType, int aPrecision, int aDataPrecision, int aScale) throws SQLException
	{
        BindMeta sBindMeta = getMetaColumn(aColNo);
        
        if (sBindMeta.getDataType() != aType)
        {
        	if (sBindMeta.getDataType() != 0)
        		ex.test(mCurrentSize > 1, (short) 89, mFixmsg[15]);
            mExecuteReady |= sBindMeta.setDataType(aType, aPrecision, aDataPrecision);
            sBindMeta.reAlloc();
            sBindMeta.mSize = 1;
        }
        else
        	if (sBindMeta.getPrecision() < aPrecision)
                mExecuteReady |= sBindMeta.setDataType(aType, aPrecision, aDataPrecision);
        
        // national character types use the NCHAR encoder
        if (aType == -8 || aType == -9)
            sBindMeta.setEncoder(mStatement.getEncoderNChar());
        else
            sBindMeta.setEncoder(mStatement.getEncoder());

		
		// 각 param의 isBindInfo 여부를 모아 둠
        mChangedBindInfo |= sBindMeta.mIsBindInfoParam;
        // ready execute setting
        mExecuteReady |= sBindMeta.modeInput();
        
        return sBindMeta;
	}

	final void set(int aParamNo, BigDecimal aValue, int dataType) throws SQLException
	{
		// Decimal values always bind with precision 38 and scale 0, whatever the value.
		param(aParamNo, dataType, 38, 38, 0).set(mCurrentPos, aValue);
	}

    /**
     * mCurrentPos,paramNo 로 하나의 key를 만들고
     * 해당 param에 set한 lob를 보관한다.
     * 
     * @param paramIndex 1,2,3,..
     * @return mCurrentPos:paramIndex for BATCH INSERT
     */
    private String makeLobKey(int paramIndex)
    {
        // Keys combine row and parameter: row 3, parameter 2 gives "3:2". The same LOB parameter
        // in different batch rows is therefore kept apart.
        StringBuffer key = new StringBuffer();
        key.append(mCurrentPos).append(":").append(paramIndex);
        return key.toString();
    }
    
    final void set(int aParamNo, Blob aBlob) throws SQLException
    {
        BindMeta bm = param(aParamNo, 31, 19, 19, 0);
        bm.set(mCurrentPos, aBlob);

        // A Blob is registered for the LOB updater only when link() returns non-null, while a Clob
        // is always registered.
        if( aBlob.link() != null )
        {
            mLobUpdater.put(makeLobKey(aParamNo), aBlob);
        }
    }
	final void set(int aParamNo, Clob aClob) throws SQLException
	{
		BindMeta bm = param(aParamNo, 41, 19, 19, 0);
        bm.set(mCurrentPos, aClob);

        mLobUpdater.put(makeLobKey(aParamNo), aClob);
    }
        
	final void set(int aParamNo, boolean aValue) throws SQLException
	{
		param(aParamNo, 16, 1, 1, 0).set(mCurrentPos, aValue);
	}
	final void set(int aParamNo, ByteBuffer aValue) throws SQLException
	{
		param(aParamNo, -2, aValue.limit(), aValue.limit(), 0).set(mCurrentPos, aValue);
	}
	final void set(int aParamNo, Date aValue) throws SQLException
	{
		param(aParamNo, 9, 30, 30, 0).set(mCurrentPos, aValue);
	}
	final void set(int aParamNo, double aValue) throws SQLException
	{
		param(aParamNo, 8, 15, 15, 0).set(mCurrentPos, aValue);
	}
	final void set(int aParamNo, float aValue) throws SQLException
	{
		param(aParamNo, 7, 7, 7, 0).set(mCurrentPos, aValue);
	}
	final void set(int aParamNo, int aValue) throws SQLException
	{
		param(aParamNo, 4, 10, 10, 0).set(mCurrentPos, aValue);
	}
	final void set(int aParamNo, long aValue) throws SQLException
	{
		param(aParamNo, -5, 19, 19, 0).set(mCurrentPos, aValue);
	}
	final void set(int aParamNo, short aValue) throws SQLException
	{
		param(aParamNo, 5, 5, 5, 0).set(mCurrentPos, aValue);
	}
    
	final void set(int aParamNo, String aStr, ParameterMetaData aMeta) throws SQLException
	{
        int sBytesOfString, sDataType, sPrecision;
        
        // A null string is sized as zero characters, so the column size or the 512 minimum decides
        // its precision.
        if (aStr == null)
            sBytesOfString = 0;
        else
            sBytesOfString = aStr.length();
        
        BindMeta sBindMetaServer = ((ABResultSetMetaData)aMeta).getMetaColumn(aParamNo);
        sDataType = sBindMetaServer.getDataType();
        int sColumnSize = sBindMetaServer.getPrecision();

        // Precision depends on the server-side type that aMeta reports for this parameter. For
        // codes 1 and 12 it is the larger of the encoded byte length and the column size, and the
        // bound type becomes 12. For codes -8 and -9 it uses the character count without the
        // encoder factor, and the type becomes -9. Any other type binds as 12, sized by byte
        // length alone.
        switch (sDataType)
        {
            case 1:
            case 12:
                // Client 캐릭터셋으로 변환할 경우 메모리가 더 필요함.
                sBytesOfString *= mStatement.getEncoder().maxBytesPerChar();

                sPrecision=(sBytesOfString>=sColumnSize)?sBytesOfString:sColumnSize;
                sDataType=12;
                break;

            case -8:
            case -9:
                sPrecision = (sBytesOfString >= sColumnSize) ? sBytesOfString : sColumnSize;
                sDataType = -9;
                break;
                
            default:
                sBytesOfString *= mStatement.getEncoder().maxBytesPerChar();

                sPrecision=sBytesOfString;
                sDataType=12;
                break;
        }
        // 64K 제한
        sPrecision = ((sPrecision > 65534) ? 65534 : sPrecision);
        // 최소 크기
        sPrecision = ((sPrecision < 512) ? 512 : sPrecision);
        
		// Precision is clamped to between 512 and 65534. For example, 10 characters at 3 bytes
		// each against a column of 20 give 30, raised to 512, while 30000 characters at 3 bytes
		// give 90000, cut to 65534. The unclamped length is passed as data precision.
		param(aParamNo, sDataType, sPrecision, sBytesOfString, 0).set(
                                    mCurrentPos, aStr);
	}
    final void setBitSet(int aParamNo, String aValue) throws SQLException
    {
        param(aParamNo, -100, aValue.length(), aValue.length(), 0).setBitSet(mCurrentPos, aValue);
    }
    final void setBitSet(int aParamNo, byte[] aValue) throws SQLException
    {
        // Precision counts bits, eight per byte of input.
        param(aParamNo, -100, aValue.length * 8, aValue.length * 8, 0).setBitSet(mCurrentPos, aValue);
    }
    final void set(int aParamNo, java.util.BitSet aValue, int scale) throws SQLException
    {
        param(aParamNo, -100, aValue.size(), aValue.size(), 0).set(mCurrentPos, aValue, scale);
    }
	final void set(int aParamNo, Time aValue) throws SQLException
	{
		param(aParamNo, 9, 30, 30, 0).set(mCurrentPos, aValue);
	}
	final void set(int aParamNo, Timestamp aValue) throws SQLException
	{
		param(aParamNo, 9, 30, 30, 0).set(mCurrentPos, aValue);
	}
	final void setTelvirelBytes(int aParamNo, ByteBuffer aValue) throws SQLException
	{
		param(aParamNo, 20001, aValue.limit(), aValue.limit(), 0).set(mCurrentPos, aValue);
	}
	final void setNibble(int aParamNo, ByteBuffer aValue) throws SQLException
	{
		// Precision is twice the byte count.
		param(aParamNo, 20002, aValue.limit()<<1, aValue.limit()<<1, 0).set(mCurrentPos, aValue);
	}
	final void setNull(int aParamNo, int aType) throws SQLException
	{
        // The parameter keeps its existing type, so a null never changes a parameter's type. For
        // types 31 and 41, the row's LOB entry is dropped so that no LOB update remains for it.
        int sDataType = getMetaColumn(aParamNo).getDataType();
        param(aParamNo, sDataType, NULL_DATA_PRECISION, NULL_DATA_PRECISION, 0).setNull(mCurrentPos);
        if(sDataType == 31 || sDataType == 41)
        {
            mLobUpdater.remove(makeLobKey(aParamNo));    
        }
    }
    
    final void setUpdateCount(long count, int pos) throws SQLException
    {
        // Positions beyond the array sized by allocBatchResult are ignored, and the long count is
        // narrowed to int.
        if (pos < ((int[])get(0)).length)
            ((int[])get(0))[pos]=(int)count;
    }
    
    final boolean write(cmp aChannel) throws SQLException
	{
		// Sends the current row of every parameter and advances mCurrentPos. It returns whether a
		// row was sent, so the caller can repeat until false; a position of 0 always sends one
		// row. The loop starts at 1 because slot 0 holds the update counts.
		boolean next = (mCurrentPos < mCurrentSize) || mCurrentPos == 0;
		if(next)
		{
			for(int i = 1; i < size(); i++)
				getMetaColumn(i).writeOutParamData(aChannel, getStmtID(), mCurrentPos);
			mCurrentPos += 1;
        }
		return next;
	}
}
