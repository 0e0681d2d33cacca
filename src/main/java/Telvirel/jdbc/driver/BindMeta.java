/*
 * Keeps the description and the per-row values of one numbered parameter column and converts the
 * stored values to and from Java types and the wire format. Values sit in mColumnData, indexed by
 * row. getData fills an empty slot with a default chosen by the requested class and stores it, and
 * the isnull overloads recognise these defaults as null: MIN_VALUE for integer wrappers, NaN for
 * floating ones, a zero-limit buffer, or a null-marked object. The setters for type, mode,
 * language and scale raise mIsBindInfoParam only when a value changes, and writeBindProtocol then
 * sends one CMO_PRM_SET and lowers the flag. readDataFromCM decodes a tagged value from the
 * channel into a row, and writeOutParamData encodes a row as tagged CMO_DATA_IN data using the
 * same tag numbers.
 */
package Telvirel.jdbc.driver;

import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Each instance stands for one parameter column. The metadata fields below are what
 * writeBindProtocol sends; mColumnData holds one value object per row.
 */
class BindMeta implements cm, ABTypes, SQLStates, Cloneable {

    short mColumnNo;      /* 컬럼 번호 */
    short mSize;
    /* ---------------------------------------------------------------
       전송할 메시지 필드들
       -------------------------------------------------------------*/
    int   mDataType;
    /**
     * Language code sent in CMO_PRM_SET. setLanguage raises the resend flag only when the value
     * actually changes.
     */
    int   mLanguage;
    /**
     * Used as the capacity of the empty ByteBuffer, as the precision of the mtdNumeric and BitSet
     * objects, and as the ABString size in set(row, String). getDisplaySize falls back to it.
     */
    int   mPrecision;
    /**
     * Only the ABString defaults built by getData and setNull use this. setDataType updates it
     * only when the type or mPrecision changes.
     */
    int   mDataPrecision; 
    /**
     * setDataType resets this to 0, except for types 2 and 10002, which get 20. setScale changes
     * it afterwards.
     */
    int   mScale;
    /**
     * Holds one of the ParameterMetaData parameterMode constants. It starts as unknown, and
     * modeInput, modeOut and setInOutType move it between modes.
     */
    byte  mInOutType;
    /**
     * Starts at 1. isNullable returns it, and writeBindProtocol does not send it.
     */
    byte  mNullableFlag;
    /**
     * Derived by setDataType from the type code: 1 for the bit, character and binary codes and for
     * 6, 2 for 2 and 10002, otherwise 0.
     */
    byte  mArguments;


    /* ---------------------------------------------------------------
       휘발성 데이터들
       -------------------------------------------------------------*/
    ArrayList mColumnData;    /* 행 번호별 컬럼 데이터 */

    /* false 이면 BindColumn 정보를 보내지 않는다.
     * true 이면 BindColumn 정보를 보내고 다시 false 로 복원한다. */
    boolean mIsBindInfoParam; 

    /* 문자 타입을 다루는 ABString 에서 사용하는 Encoder */
    ABEncoder mEncoder;

    /**
     * The index is narrowed to short, so any idx above Short.MAX_VALUE wraps to a negative column
     * number.
     */
    BindMeta( int idx )
    {
        mColumnNo     = (short)idx;

        /* 아래와 같은 값으로 최초의 column 이 채워져야한다 */
        mDataType     = 0;
        mLanguage     = 0;
        mPrecision    = 0;
        mScale        = 0;
        mNullableFlag = 1;
        mInOutType    = ParameterMetaData.parameterModeUnknown; /* 처음에는 in/out 타입을 모른다. */
        mArguments    = 0;

        mDataPrecision = 0;

        // Starting with an empty name means getName and getLabel return "" rather than null until
        // setColumnName is called.
        mColumnName   = "";
        mColumnData   = new ArrayList();
        mIsBindInfoParam= true;/* 처음에는 BindColumn 정보를 항상 보내야 한다. */
        mSize = 0;
        // An ABString built before setEncoder is called receives this null encoder.
        mEncoder = null;
    }

    /**
     * Uses the same two codes as isLobLocatorType. Only the type matters: the arguments play no
     * part in the answer.
     */
    boolean after( cmp chn, short row ) throws SQLException 
    {
        /* LOB 타입(31, 41)이면 true 를 반환한다. */
        switch( mDataType )
        {
            case 31 :
            case 41 :
                return true;
            default :
                return false;
        }
    }

    /**
     * Returns true only when a CMO_PRM_SET was queued on chn. The flag is cleared afterwards, so a
     * second call returns false until a setter records a change.
     */
    boolean writeBindProtocol(cmp chn, int aStmtId) throws SQLException {
        cmb cbw;
        boolean ret;

        if(mIsBindInfoParam)
        {
            cbw = chn.next(cmo.CMO_PRM_SET);

            // The put order defines the message layout: statement id, column number, type,
            // language, arguments, precision, scale, mode. The receiver reads the fields in this
            // order.
            cbw.putInt(aStmtId);
            cbw.putShort(mColumnNo);
            cbw.putInt(mDataType);
            cbw.putInt(mLanguage);
            cbw.putByte(mArguments);
            cbw.putInt(mPrecision);
            cbw.putInt(mScale);
            cbw.putByte(mInOutType);
            // Cleared only after all fields are written, so an exception during the puts leaves
            // the column marked for resending.
            mIsBindInfoParam = false;
            
            ret = true;
        }
        else
        {
            ret = false;
        }

        return ret;
    }


    /**
     * Reads the slot with mColumnData.get rather than getData, so the row must already exist;
     * otherwise ArrayList throws IndexOutOfBoundsException. Only type 31 opens the Blob. Other
     * types call ex.exception with code 19.
     */
    Blob blobValue( int row ) throws SQLException 
    {
        switch( mDataType )
        {
            case 31 :
                ((Blob)mColumnData.get(row)).open();
                break;	

            default:
                ex.exception( (short)19 );
                break;	
        }
        return (Blob)mColumnData.get(row); 
    }

    /**
     * Numeric types are true only when the value is strictly positive, so -3 gives false, and the
     * null sentinels (MIN_VALUE, NaN) also give false. Character types go through getBigDecimal
     * and are true for any non-zero number, so the string "-3" gives true. Unlisted types give
     * false.
     */
    public boolean boolValue( int row ) throws SQLException 
    {
        BigDecimal sDecimal;
        boolean ret = false;

        switch( mDataType )
        {
            case -5 :
                ret = ( ((Long)getData(row, longClass)).longValue() > 0 );
                break;	
            case 4 :
                ret = ( ((Integer)getData(row, integerClass)).intValue() > 0 );
                break;	
            case 5 :
                ret = ( ((Short)getData(row, shortClass)).shortValue() > 0 );
                break;	
            case 2 :
            case 6 :
                ret = ( ((mtdNumeric)getData( row, mtdNumericClass) ).intValue()  > 0 );
                break;	
            case 7 :
                ret = ( ((Float)getData(row, floatClass)).floatValue() > 0 );
                break;	
            case 8 :
                ret = ( ((Double)getData(row, doubleClass)).doubleValue() > 0 );
                break;	
            case 16 :
                ret = ( ((Byte)getData(row, byteClass)).byteValue() > 0 );
                break;
            case 12 :
            case 1 :
            case -8 :
            case -9 :
                // Character values are trimmed and parsed by getBigDecimal, which reports a parse
                // failure as code 42.
                sDecimal = getBigDecimal(row);
                if( (sDecimal != null) && (sDecimal.doubleValue() != 0) )
                {
                    ret = true;
                }
                else
                {
                    ret = false;
                }

                break;	
            default :
                break;
        }

        return ret;
    }
        
    /**
     * Returns null for a null string, for an empty binary buffer and for unlisted paths. Any type
     * not in the three groups calls ex.exception with code 37.
     */
    byte[] bytesValue( int row ) throws SQLException 
    {
        ByteBuffer bb;
        ABString    s;
        byte[] ret = null;

        switch( mDataType )
        {
            case 1 :
            case 12 :
            case -8 :
            case -9 :
                if((s = (ABString)getData(row, abStringClass)).isNull() == false)
                {
                    ret = s.getBytes();
                }
                break;	
            case -2 :
            case 30 :
            case 20001 :
            case 20002 :
                // A limit of 0 is the null marker set by getData and setNull, so an empty binary
                // value also comes back as null.
                if( (bb = (ByteBuffer)getData(row, byteBufferClass)).limit() > 0 )
                {
                    ret = new byte[bb.limit()];
                    // bb.get(ret) advances the buffer position by limit bytes. Resetting it to 0
                    // afterwards lets the next read or write of this buffer see the whole value
                    // again.
                    bb.get(ret);
                    bb.position(0);
                }
                break;
            case 31 :
                Blob lob = (Blob)getData(row, blobClass);
                if( lob != null )
                {
                    lob.open();
                    // The Blob length is cast to int, so a length above Integer.MAX_VALUE would be
                    // truncated before getBytes is called.
                    ret = lob.getBytes(1, (int)lob.length());
                }
                break;
            default :
                ex.exception( (short)37 );
                break;	
        }
        return ret;
    }

    /**
     * Narrowing conversions check the range and report overflow as code 37. Type 0 and a null
     * value (the dataXxx helpers turn the sentinel into 0) both give 0.
     */
    byte byteValue( int row ) throws SQLException 
    {
        byte ret = 0;

        switch( mDataType )
        {
            case 0 :
                break;	
            case 16 :
                ret = dataByte( row );
                break;	
            case -5 :
                {
                    long v = dataLong(row);
                    // The value is cast first and the cast result is compared with the original.
                    // For example, v=300 casts to 44, and 44 != 300 raises code 37; v=100 passes
                    // unchanged.
                    ex.test((ret = (byte)v) != v, (short)37 );
                }
                break;	
            case 4 :
                {
                    int v = dataInt(row);
                    ex.test((ret = (byte)v) != v, (short)37 );
                }
                break;	
            case 5 :
                {
                    short v = dataShort(row);
                    ex.test((ret = (byte)v) != v, (short)37 );
                }
                break;	
            case 2 :
            case 6 :
            case 10002 :
                // Reads the slot through the Number interface. If the slot is empty, getData
                // stores a Float NaN default there, and Float NaN converts to 0.
                ret = ((Number)getData( row, floatClass )).byteValue( );
                break;	
            case 8 :
                {
                    double v = dataDouble(row);
                    // Floating values are range-checked before the cast, so 127.9 passes and
                    // truncates to 127, while 128.5 raises code 37.
                    ex.test( (v > (double)(Byte.MAX_VALUE)) || 
                             (v < (double)(Byte.MIN_VALUE)), 
                             (short)37 );
                    ret = (byte)v;
                }
                break;	
            case 7 :
                {
                    float v = dataFloat(row);
                    ex.test( (v > (float)(Byte.MAX_VALUE)) || 
                             (v < (float)(Byte.MIN_VALUE)), 
                             (short)37 );
                    ret = (byte)v;
                }
                break;	
            case 12 :
            case 1 :
            case -8 :
            case -9 :
                try
                {
                    // ABString parses the text, and a NumberFormatException from it is reported as
                    // code 42.
                    ret = (( ABString )getData( row , abStringClass)).byteValue();
                }
                catch( NumberFormatException e )
                {
                    ex.exception( (short)42 );
                }
                break;	
            default :
                ex.exception( (short)19 );
                break;	
        }

        return ret;
    }

    /**
     * No type check: the row must already exist, and the slot must hold a Clob or the cast throws
     * ClassCastException.
     */
    Clob clobValue( int row ) throws SQLException 
    {
        return (Clob)mColumnData.get(row);
    } /* clobValue */

    /**
     * Each dataXxx helper maps its type's null sentinel to 0, so numeric getters return 0 for a
     * null row. As a result, a genuine stored Byte.MIN_VALUE (-128) also reads as 0.
     */
    protected final byte dataByte( int row ) throws SQLException
    {
        byte sValue = ((Byte)getData(row, byteClass)).byteValue();
        if (isnull(sValue) == true) sValue = 0;
        return sValue;
    }

    /**
     * Any NaN counts as null here, so a NaN stored through set(row, double) also reads back as 0.
     */
    final double dataDouble( int row ) throws SQLException
    {
        double sValue =  ((Double)getData(row, doubleClass)).doubleValue();
        if (isnull(sValue) == true) sValue = 0;
        return sValue;
    }

    final float dataFloat( int row ) throws SQLException
    {
        float sValue = ((Float)getData(row,floatClass)).floatValue();
        if (isnull(sValue) == true) sValue = 0;
        return sValue;
    }

    final int dataInt( int row ) throws SQLException
    {
        int sValue = ((Integer)getData(row, integerClass)).intValue();
        if (isnull(sValue) == true) sValue = 0;
        return sValue;
    }

    final long dataLong( int row ) throws SQLException
    {  
        long sValue = ((Long)getData(row,longClass)).longValue();
        if (isnull(sValue) == true) sValue = 0;
        return sValue;
    }  

    final short dataShort( int row ) throws SQLException
    {
        short sValue = ((Short)getData(row, shortClass)).shortValue();
        if (isnull(sValue) == true) sValue = 0;
        return sValue;
    }

    final byte getArguments()
    {
        return mArguments;
    }

    /**
     * The first switch only validates the type, and codes outside the list call ex.exception with
     * code 19. The value itself comes from getObject, so a null row gives a null result. Text is
     * then parsed into a BigDecimal.
     */
    BigDecimal getBigDecimal( int row ) throws SQLException 
    {
        String sStr;
        Float sFloat;
        BigDecimal ret = null;
        Object sObj = null;
        switch( mDataType )
        {
            case -999 :
            case -9 :
            case -8 :
            case -5 :
            case 0 :
            case 1 :
            case 2 :
            case 4 :
            case 5 :
            case 6 :
            case 7 :
            case 8 :
            case 12 :
            case 10002 :
                 break;

            default : 
                ex.exception( (short)19 );
                break;
         }
         sObj = getObject(row);
         if(sObj != null)
         {
             sStr = sObj.toString();
             if((mDataType == 1) || (mDataType == 12) || 
                (mDataType == -8) || (mDataType == -9) )
             {
                 // Character values are trimmed before parsing, so " 12.5 " parses as 12.5.
                 // Unparseable text raises code 42 carrying the parser's message.
                 sStr = sStr.trim();
                 try
                 {
                     ret = new BigDecimal(sStr);
                 }catch(Exception e)
                 {
                     ex.exception((short)42,e.getMessage());
                 }
             }
             else if(mDataType == 7)
             {
                 sFloat = (Float)sObj;
                 // Whole-valued floats are rebuilt from their long value to avoid exponent text.
                 // For example, 1.0E10f becomes "10000000000" rather than "1.0E10"; a value such
                 // as 2.5f keeps its toString form.
                 if(sFloat.floatValue() == sFloat.longValue())
                {
                    sStr = String.valueOf(sFloat.longValue());
                }
                ret = new BigDecimal(sStr);
            }
            else
            {
                ret = new BigDecimal(sStr);
            }
        }
        return ret;
    }

    /**
     * Grows the list with NULL_OBJ up to index before storing. For example, with size 2 and index
     * 4, slots 2, 3 and 4 are added and then slot 4 is replaced by data.
     */
    private void setData( int index, Object data)
    {
        if ( mColumnData.size() <= index) {
            for (int i = mColumnData.size(); i <= index; i++) {
                mColumnData.add(NULL_OBJ);
            }
        }

        mColumnData.set(index, data);
    }

    /**
     * Returns the stored object for the row. A missing slot, a null slot or a NULL_OBJ slot is
     * replaced by a default chosen by defaultObjType, not by mDataType, and that default is
     * stored. Callers such as readDataFromCM rely on this: their read calls fill the object that
     * stays in mColumnData.
     */
    private Object getData( int index, Class defaultObjType) throws SQLException
    {
        Object ret = null;

        // A negative row raises code 100 before the list is touched.
        ex.test(index < 0, (short)100);

        if (index < mColumnData.size()) {
            ret = mColumnData.get(index);
        }

        // Class matching is by identity against the static Class fields at the bottom of the
        // class. A class with no branch here, such as timestampClass, leaves ret null, and that
        // null is stored.
        if (ret == null || ret == NULL_OBJ) {

            if (defaultObjType == byteClass) {
                ret = new Byte( Byte.MIN_VALUE );
            }
            else if (defaultObjType == shortClass) {
                ret = new Short( Short.MIN_VALUE );
            }
            else if (defaultObjType == integerClass) {
                ret = new Integer( Integer.MIN_VALUE );
            }
            else if (defaultObjType == longClass) {
                ret = new Long( Long.MIN_VALUE );
            }
            else if (defaultObjType == floatClass) {
                ret = new Float( Float.NaN );
            }
            else if (defaultObjType == doubleClass) {
                ret = new Double( Double.NaN );
            }
            // for abString        
            else if (defaultObjType == abStringClass) {
                try
                {
                    ret = new ABString(mEncoder, mDataPrecision);
                }
                catch (SQLException e) { e.printStackTrace(); }
            }
            // for byte, varbyte buffer
            else if (defaultObjType == byteBufferClass) {
                // An empty buffer with capacity mPrecision and limit 0 is the binary null marker.
                // A negative mPrecision would make allocate throw IllegalArgumentException.
                ByteBuffer bb = ByteBuffer.allocate( mPrecision );
                bb.clear();
                bb.limit(0);
                ret = bb;
            }
            // for mtdDate
            else if (defaultObjType == mtdDateClass) {
                try
                {
                    ret = new mtdDate();
                }
                catch (SQLException e) { }
            }

            // for mtdInterval            
            else if (defaultObjType == mtdIntervalClass) {
                ret = new mtdInterval();
            }

            // for mtdNumeric        
            else if (defaultObjType == mtdNumericClass) {
                try
                {
                    ret = new mtdNumeric(mPrecision);
                }
                catch (SQLException e) { }
            }

            // for bitSet        
            else if (defaultObjType == bitSetClass) {
                ret = new BitSet(mPrecision);
            }

            // for LOB
            else if (defaultObjType == blobClass) {
                ret = new Blob();
            }
            else if (defaultObjType == clobClass) {
                ret = new Clob();
            }   
            else if (defaultObjType == mtdDateClass) {
                try
                {
                    ret = new mtdDate().sqlTimestamp();
                }catch(SQLException e){ }   
            }
            // Storing the default makes repeated calls for the same row return the same object, so
            // in-place reads and later isNull checks act on one instance.
            setData(index, ret);        
        }
        return ret;
    }

    /**
     * Maps the type code to a class name string. Binary codes give "byte", type 0 gives "null",
     * and any unlisted code gives "Object".
     */
    final String getClassName() throws SQLException
    {
        String ret = "Object";
        switch( mDataType )
        {	
            case -100  : /* fall thru */
            case -7    : ret = "java.util.BitSet";     break;
            case -9    : /* fall thru */
            case -8    : /* fall thru */
            case 1     : /* fall thru */
            case 12    : /* fall thru */
            case 40    : ret = "java.lang.String";	    break;
            case -5    : ret = "java.lang.Long";       break;
            case -2    : /* fall thru */
            case 20001 : ret = "byte";                 break;
            case 0     : ret = "null";		            break;
            case 2     : /* fall thru */
            case 6     : /* fall thru */
            case 10002 : ret = "java.math.BigDecimal";	break;
            case 4     : ret = "java.lang.Integer";	break;
            case 5     : ret = "java.lang.Short";	    break;
            case 7     : ret = "java.lang.Float";	    break;
            case 8     : ret = "java.lang.Double";	    break;
            case 9     : ret = "java.sql.Timestamp";   break;
            case 10    : ret = "java.lang.Double";     break;
            case 16    : ret = "java.lang.Boolean";    break;
            case 30    : /* fall thru */
            case 20002 : ret = "byte";                 break;
            case 31    : ret = "java.sql.Blob";        break;
            case 41    : ret = "java.sql.Clob";        break;
            case 10001 : ret = "Telvirel.jdbc.driver.GeometryList"; break;
            case 10003 : ret = "Telvirel.jdbc.driver.Geometry"; break;
            case 30001 : ret = "File";                 break;

            default:
                break;
        }
        return ret;
    }


    final int getDataType()
    {
        return mDataType;
    } /* getDataType */

    /**
     * Only the character codes and type 9 yield a value. Type 0 returns null, and other codes call
     * ex.exception with code 19.
     */
    Date getDate ( int row ) throws SQLException 
    {
        long time;
        Date ret = null;

        switch( mDataType )
        {
            case 1 :
            case 12 :
            case -8 :
            case -9 :
                ret = ((ABString) getData(row , abStringClass)).dateValue();
                if( ret != null )
                {
                    // Cloning means the caller receives its own Date instance, separate from the
                    // one ABString returned.
                    ret = (Date)ret.clone();
                }
                break;	

            case 9 :
                time = ((Timestamp)getData( row , mtdDateClass)).getTime();
                // A time of Long.MIN_VALUE is treated as null and leaves the result null.
                if ( time != Long.MIN_VALUE )  
                {
                    ret = new Date(time);
                }	
                break;

            case 0 :
                break;	

            default :
                ex.exception( (short)19 );
                break;	
        }
        return ret;
    } /* getDate */



    /**
     * Fixed widths apply to the listed numeric and date codes. For example, a SMALLINT column
     * reports 5 whatever its precision is.
     */
    final int getDisplaySize()
    {
        switch( mDataType )
        {
            case -5 : return 20; 
            case 4  : return 10; 
            case 5  : return 5; 
            case 7  : return 10; 
            case 8  : return 20; 
            case 9  : return 24; 
            default : break;
        }
        // 그외의 경우에는 precision 과 같다.
        return mPrecision;
    } /* getDisplaySize */

    /**
     * Integer and floating values widen to double, with null giving 0. Type 10 yields the
     * interval's day count, and string parse failures raise code 42.
     */
    double getDouble( int row ) throws SQLException 
    {
        double ret = 0;
        switch( mDataType )
        {
            case 0 :
                break;	
            case 12 :
            case 1 :
            case -8 :
            case -9 :
                try
                {
                    ret = (( ABString )getData( row , abStringClass)).doubleValue();
                }catch(NumberFormatException e)
                {
                    ex.exception( (short)42 );
                }
                break;	
            case 5 :
                ret = dataShort(row);
                break;	
            case 16 :
                ret = dataByte(row);
                break;	
            case 4 :
                ret = dataInt(row);
                break;	
            case -5 :
                ret = dataLong(row);
                break;	
            case 2 :
            case 6 :
            case 10002 :
                // Numeric codes read the slot as a Number. For an empty slot, the stored default
                // is a Float NaN, whose doubleValue is NaN.
                ret =  ((Number)getData( row , floatClass )).doubleValue( );
                break;	
            case 8 :
                ret = dataDouble(row);
                break;	
            case 7 :
                ret = dataFloat(row);
                break;	
            case 10 :
                ret =  ((mtdInterval)getData(row, mtdIntervalClass)).getDays();
                break;
            default :
                ex.exception( (short)19 );
                break;	
        }

        return ret;
    }

    /**
     * Widening from short, byte and int is exact. From long, float rounds to the nearest float,
     * for example 123456789 reads as 123456792.
     */
    float getFloat( int row ) throws SQLException 
    {
        float ret = 0;
        switch( mDataType )
        {
            case 0 :
                break;	
            case 12 :
            case 1 :
            case -8 :
            case -9 :
                try
                {
                    ret = (( ABString )getData( row , abStringClass)).floatValue();
                }catch(NumberFormatException e)
                {
                    ex.exception( (short)42 );
                }
                break;	
            case 5 :
                ret = dataShort(row);
                break;	
            case 16 :
                ret = dataByte(row);
                break;	
            case 2 :
            case 6 :
            case 10002 :
                ret =  ((Number)getData( row , floatClass )).floatValue( );
                break;	
            case 4 :
                ret = dataInt(row);
                break;	
            case 7 :
                ret = dataFloat(row);
                break;	
            case -5 :
                ret = dataLong(row);
                break;	
            case 8 :
                {
                    double v = dataDouble(row);
                    // A double beyond Float.MAX_VALUE either way is reported as error 37.
                    ex.test(Math.abs(v) > (double)Float.MAX_VALUE, (short)37);
                    ret = (float) v;
                }
                break;	
            default :
                ex.exception( (short)19 );
                break;	
        }
        return ret;
    } /* getFloat */

    final short getId()
    {
        return mColumnNo;
    } /* getId */

    final byte getInOutType()
    {
        return mInOutType;
    } /* getInOutType */

    /**
     * Strings are parsed by ABString, with failure as code 42. Long values that do not fit in int
     * raise code 35, but float and double are cast with no check, so Java's cast caps 3e9 at
     * Integer.MAX_VALUE and truncates 2.9 to 2.
     */
    int getInt( int row ) throws SQLException 
    {
        int ret = 0;
        long v;
        switch( mDataType )
        {
            case 0 :
                break;	

            case 12 :
            case 1 :
            case -8 :
            case -9 :
                try
                {
                    ret = ((ABString)getData(row,abStringClass)).intValue();
                }catch(NumberFormatException e)
                {
                    ex.exception( (short)42 );
                }
                break;	

            case 16 :
                ret = dataByte(row);
                break;	

            case 5 : 
                ret = dataShort(row);
                break;	

            case 7 :
                ret = (int) dataFloat(row);
                break;	
            case 8 :
                ret = (int) dataDouble(row);
                break;	
            case -5 :
                v = dataLong(row);
                ret = (int) v;
                // Narrowing from long is detected by comparing the cast back with the original.
                // For example, 4294967297L casts to 1, and 1 != v raises code 35.
                ex.test(ret != v, (short)35);
                break;	
            case 2 :
            case 6 :
            case 10002 :
                ret =  ((Number)getData( row , floatClass )).intValue( );
                break;	
            case 4 :
                ret = dataInt(row);
                break;	
            default :
                ex.exception( (short)19 );
                break;	
        }

        return ret;
    } /* getInt */

    String getLabel()
    {
        return mColumnName;
    }

    final int getLanguage()
    {
        return mLanguage;
    } /* getLanguage */

    /**
     * Every integer width widens exactly. float and double are truncated by the cast, so 7.9 reads
     * as 7, and type 10 returns the interval's days cast to long.
     */
    long getLong( int row ) throws SQLException 
    {
        long ret = 0;
        switch( mDataType )
        {
            case 0 :
                break;	
            case 12 :
            case 1 :
            case -8 :
            case -9 :
                try
                {
                    ret = (( ABString )getData( row, abStringClass)).longValue();
                }catch(NumberFormatException e)
                {
                    ex.exception( (short)42 );
                }
                break;	
            case 5 :
                ret = dataShort(row);
                break;	
            case 16 :
                ret = dataByte(row);
                break;	
            case 4 :
                ret = dataInt(row);
                break;	
            case 2 :
            case 6 :
            case 10002 :
                ret =  ((Number)getData( row , floatClass )).longValue( );
                break;	
            case -5 :
                ret =  dataLong(row );
                break;	
            case 7 :
                ret = (long) dataFloat(row);
                break;	
            case 8 :
                ret = (long) dataDouble(row);
                break;	
            case 10 :
                ret =  (long)((mtdInterval)getData(row, mtdIntervalClass)).getDays();
                break;	
            default :
                ex.exception( (short)19 );
            break;	
        }
        return ret;
    } /* getLong */

    String getName()
    {
        return mColumnName;
    }

    final byte getNullableFlag()
    {
        return mNullableFlag;
    }

    /**
     * Returns null for a null row in most types, but type 16 returns Boolean.FALSE instead. Types
     * not listed return null.
     */
    final Object getObject( int row ) throws SQLException 
    {
        Object ret = null;
        mtdInterval sInterval;
        byte byteValue;
        ByteBuffer bb;
        switch( mDataType )
        {
            case 16 :
                byteValue = ((Byte)getData(row, byteClass)).byteValue();
                ret = isnull(byteValue)? Boolean.FALSE : new Boolean(byteValue != 0);
                break;
            
            case -5 :
                Long longValue = (Long)getData(row, longClass);
                // The wrapper stored in the slot is returned itself when it is not the MIN_VALUE
                // sentinel.
                if(isnull(longValue.longValue()) == false) ret = longValue;
                break;

            case 5 :
                Short shortValue = ((Short)getData(row, shortClass));
                if(isnull(shortValue.shortValue()) == false) ret = shortValue;
                break;

            case 4 :
                Integer intValue = (Integer)getData(row, integerClass);
                if(isnull(intValue.intValue()) == false) ret = intValue;
                break;

            case -2 :
            case 30 :
            case 20001 :
            case 20002 :
                bb = (ByteBuffer)getData(row, byteBufferClass);
                if(isnull(bb) == false)
                {
                    ret = new byte[bb.limit()];
                    // Copies limit bytes starting at array index 0. This matches the buffers made
                    // by ByteBuffer.allocate, whose content begins at the start of the backing
                    // array.
                    System.arraycopy(bb.array(), 0, ret, 0, bb.limit());
                }
                break;

            case 7 :
                Float floatValue = (Float)getData(row, floatClass);
                if(isnull(floatValue.floatValue()) == false) ret = floatValue;
                break;

            case 8 :
                Double doubleValue = (Double)getData(row, doubleClass);
                if(isnull(doubleValue.doubleValue()) == false) ret = doubleValue;
                break;

            case 1 :
            case 12 :
            case -8 :
            case -9 :
            case 40 :
                // Character codes and 40 return ABString.toString with no null check here.
                // Whatever ABString returns for a null value is passed through.
                ret = (( ABString )getData(row, abStringClass)).toString();
                break;

            case 9 :
                mtdDate md = (mtdDate)getData( row , mtdDateClass);
                if(md.isNull() == false)
                {
                    // A clone is returned, so the caller can change it without touching the stored
                    // mtdDate.
                    ret = md.clone();
                }
                break;

            case 10 :
                sInterval = ((mtdInterval)getData( row , mtdIntervalClass));
                if ( !sInterval.isNull() )
                {
                    // Interval values are returned as a BigDecimal built from the day count.
                    ret = new BigDecimal(sInterval.getDays()); 
                }
                break;

            case 10002 :
            case 2 :
            case 6 :
                ret = (( mtdNumeric )getData(row, mtdNumericClass)).getObject();                
                break;

            case -100 :
            case -7 :
                // The stored BitSet itself is returned, not a copy, so changes made by the caller
                // affect this row.
                ret = ( BitSet )getData(row, bitSetClass);
                break;

            case 31 :
                ret = blobValue( row );
                break;

            case 41 :
                ret = clobValue( row );
                break;

            default :
                break;
        }
        return ret;
    }

    final int getPrecision()
    {
        return mPrecision;
    } /* getPrecision */

    final int getScale()
    {
        return mScale;
    } /* getScale */


    /**
     * Narrowing from int, long, float and double is range-checked and raises code 37. For example,
     * 40000 fails, while 32767.5 as a double passes and truncates to 32767.
     */
    short getShort( int row ) throws SQLException 
    {
        short ret = 0;
        long v;
        switch( mDataType )
        {
            case 0 :
                break;	
            case 12 :
            case 1 :
            case -8 :
            case -9 :
                try
                {
                    ret = ((ABString)getData(row, abStringClass)).shortValue();
                }catch(NumberFormatException e)
                {
                    ex.exception( (short)42 );
                }
                break;	
            case 16 :
                ret = (short) dataByte(row);
                break;	
            case 5 :
                ret = dataShort(row);
                break;	
            case 2 :
            case 6 :
            case 10002 :
                ret = ((Number)getData(row, floatClass )).shortValue( );
                break;	
            case 4 :
                int i = dataInt(row);
                ex.test((ret =(short) i) != i, (short)37);

                break;	
            case 7 :
                float f = dataFloat(row);
                ex.test(( f > (float)Short.MAX_VALUE)  || 
                        ( f < (float)Short.MIN_VALUE), 
                        (short)37);
                ret = (short) f;
                break;	
            case -5 :
                v = dataLong(row);
                ex.test((ret =(short) v) != v, (short)37);
                break;	
            case 8 :
                double d = dataDouble(row);
                ex.test((d > (double)Short.MAX_VALUE)  || 
                        (d < (double)Short.MIN_VALUE), 
                        (short)37);
                ret = (short) d;
                break;	
            default :
                ex.exception( (short)19 );
                break;	
        }
        return ret;
    } 

    /**
     * Builds on getObject. Binary values become hex text, other values use toString, and null
     * stays null.
     */
    final String getString( int rsx ) throws SQLException
    {
        Object obj = getObject( rsx );
        String sRet = null;

        // A BLOB's bytes are rendered as other binary values are.
        if (obj instanceof Blob) obj = ((Blob) obj).getBytes(1, Integer.MAX_VALUE);
        if(obj == null) return null;

        if (obj instanceof byte[])
        {
            byte[] sByte = (byte[]) obj;
            // byteToHex writes two characters per byte and a space after every fourth byte.
            sRet = byteToHex(sByte);
        }
        else
        {
            sRet = obj.toString();
        }
        return sRet;
    }

    /**
     * Returns an empty string whatever the column is.
     */
    String getTableName()
    {
        return "";
    }

    Time getTime ( int row ) throws SQLException 
    {
        Time ret = null;

        switch( mDataType )
        {
            case 1 :  
            case 12 :
            case -8 :
            case -9 :
                ret = ((ABString)getData(row, abStringClass)).timeValue();
                if( ret != null )
                {
                    ret = (Time)ret.clone();
                }
                break;	
            case 9 :
                // Unlike getTimestamp, the sqlTime result is returned without cloning.
                ret = ((mtdDate)getData( row , mtdDateClass)).sqlTime();
                break;	

            case 0 :
                break;	

            default :
                ex.exception( (short)19 );
                break;	
        }
        return ret;
    }

    Timestamp getTimestamp ( int row ) throws SQLException 
    {
        Timestamp ret = null;

        switch( mDataType )
        {
            case 1 :
            case 12 :
            case -8 :
            case -9 :
                // Character values are parsed by ABString and the result is cloned.
                ret = ((ABString)getData(row, abStringClass)).timestampValue();
                if( ret != null )
                {
                    ret = (Timestamp)ret.clone();
                }
                break;	
                
            case 9 :
                ret = ((mtdDate)getData( row, mtdDateClass)).sqlTimestamp();
                if( ret != null )
                {
                    ret = (Timestamp)ret.clone();
                } 
                break;	

            case 0 :
                break;	

            default :
                ex.exception( (short)19 );
                break;	
        }
        return ret;
    }

    /**
     * Performs no type check: the slot is always read as an mtdDate, so any other stored object
     * makes the cast throw ClassCastException.
     */
    Timestamp getTimeStamp(short row) throws SQLException {
        Timestamp ret = null;

        ret = ((mtdDate) getData(row, mtdDateClass)).sqlTimestamp();
        if (ret != null) {
            ret = (Timestamp) ret.clone();
        }
        return ret;

    }

    /**
     * Only the listed codes are translated into java.sql.Types constants; every other code is
     * returned unchanged. For example, 12 stays 12, which equals Types.VARCHAR, while 9 becomes
     * Types.TIMESTAMP and 10 becomes Types.DOUBLE.
     */
    final int getType() throws SQLException 
    {
        int type = mDataType;
        switch( mDataType )
        {
            case -2	   : /* fall thru*/
            case 20001 : /* fall thru*/
            case 20002 : 
                type = java.sql.Types.BINARY;
                break;
            case 9     :
                type = java.sql.Types.TIMESTAMP;
                break;
            case 10    :
                type = java.sql.Types.DOUBLE;
                break;
            case 30    :
                type = java.sql.Types.VARBINARY;
                break;
            case 31    :
                type = java.sql.Types.BLOB;
                break;
            case 40    :
                type = java.sql.Types.VARCHAR;
                break;
            case 41    :
                type = java.sql.Types.CLOB;
                break;
            case 10001 :
                type = java.sql.Types.OTHER;
                break;
            case 10002 :
                type = java.sql.Types.NUMERIC;
                break;

            default:
                break;

        }
        return type;
    } /* getType */

    /**
     * Several codes share a name: 2 and 10002 give NUMERIC, 30 and 31 give BLOB, 40 and 41 give
     * CLOB, and 8 and 10 give DOUBLE. Unlisted codes give "UNKNOWN".
     */
    String getTypeName()
    {
        String ret = "UNKNOWN";
        switch( mDataType )
        {
            case -100  : ret ="VARBIT";		         break;
            case -9    : ret ="NVARCHAR";		     break;
            case -8    : ret ="NCHAR";			     break;
            case -7    : ret ="BIT";		         break;
            case -5    : ret ="BIGINT";              break;
            case -2    : ret ="BINARY";     	     break;
            case 1     : ret ="CHAR";			     break;
            case 2     : /* fall thru*/
            case 10002 : ret ="NUMERIC";		     break;
            case 4     : ret ="INTEGER";	         break;
            case 5     : ret ="SMALLINT";		     break;
            case 6     : ret ="FLOAT";		         break;
            case 7     : ret ="REAL";		         break;
            case 8     : ret ="DOUBLE";	             break;
            case 9     : ret ="DATE";		         break;
            case 10    : ret ="DOUBLE";	             break;
            case 12    : ret ="VARCHAR";		     break;
            case 30    : /* fall thru*/
            case 31    : ret ="BLOB";			     break;
            case 40    : /* fall thru*/
            case 41    : ret ="CLOB";			     break;
            case 10003 : ret ="GEOMETRY";            break;
            case 20001 : ret ="BYTE";                break;
            case 20002 : ret ="NIBBLE";              break;
            case 30001 : ret ="FILE";		         break;

            default    : break;

        }
        return ret;
    } /* getTypeName */


    /* null 여부를 검사한다.
     * Byte, Short, Integer, Long 의 경우는 null 값을 MIN_VALUE 로,
     * Float, Double 의 경우는 NaN 으로 사용한다.
    */
    protected final boolean isnull( Buffer v ) 
    {
        // A limit of 0 is the null marker, so a present but zero-length binary value cannot be
        // told apart from null.
        return v.limit() == 0;
    }

    protected final boolean isnull( byte v )
    {
        // The value -128 is the sentinel, so a real byte of -128 is indistinguishable from null.
        return v == Byte.MIN_VALUE;
    }

    protected final boolean isnull(double v ) 
    {
        // Every NaN counts as null, including a NaN the application stored deliberately.
        return Double.isNaN(v);
    }

    protected final boolean isnull(float v ) 
    {
        return Float.isNaN(v);
    }

    protected final boolean isnull(int v)
    {
        // Integer.MIN_VALUE is reserved as the null marker, so that exact value cannot be held as
        // data.
        return v == Integer.MIN_VALUE;
    }

    protected final boolean isnull(long v) 
    {
        return v == Long.MIN_VALUE;
    }
    protected final boolean isnull(short v) 
    {
        return v == Short.MIN_VALUE;
    }

    /**
     * Codes not listed, including 0, report true. Each check goes through getData, so asking about
     * an empty row stores a null default object in that slot.
     */
    final boolean isNull( int row ) throws SQLException 
    {
        boolean ret = true;
        switch( mDataType )
        {
            case 12 :
            case 1 : 
            case -8 :
            case -9 :
            case 40 :
                ret = (( ABString )getData(row, abStringClass)).isNull();
                break;	
            case -2 :
            case 30 :
            case 20001 :
            case 20002 :
                ret = isnull((ByteBuffer)getData( row, byteBufferClass ));
                break;	
            case -5 :
                ret = isnull(((Long)getData(row, longClass)).longValue());
                break;	
            case 5 :
                ret = isnull(((Short)getData(row, shortClass)).shortValue());
                break;	
            case 2 :
            case 6 :
            case 10002 :
                ret = ((mtdNumeric)getData( row , mtdNumericClass)).isNull();
                break;	
            case 4 :
                ret = isnull(((Integer)getData(row, integerClass)).intValue());
                break;	
            case 31 :
                ret = ((Blob)getData(row, blobClass)).isNull();
                break;	
            case 41 :
                ret = ((Clob)getData(row, clobClass)).isNull();
                break;	
            case 8 :
                ret = isnull(((Double)getData(row, doubleClass)).doubleValue());
                break;	
            case 7 :
                ret = isnull(((Float)getData(row, floatClass)).floatValue());
                break;	
            case 9 :
                ret = ((mtdDate)getData(row, mtdDateClass)).isNull();
                break;	
            case 16 :
                ret = isnull(((Byte)getData(row, byteClass)).byteValue());
                break;
            case 10 :
                ret = ((mtdInterval)getData(row, mtdIntervalClass)).isNull();
                break;	
            case -7 :
            case -100 :
                ret = ((BitSet)getData(row, bitSetClass)).isNull();
                break;	
            default :
                break;	
        }
        return ret;
    }

    /**
     * Returns the stored flag as is, widened to int.
     */
    int isNullable() throws SQLException 
    {
        return mNullableFlag;
    } /* isNullable */

    boolean isWritable() throws SQLException 
    {
        // Only the input and input-output modes count as writable.
        boolean ret = false;

        switch( mInOutType )
        {
            case ParameterMetaData.parameterModeIn :
            case ParameterMetaData.parameterModeInOut :
                ret = true;
                break;
        }

        return ret;
    } /* isWritable */



    /**
     * Moves an unknown mode to In, or to Out for LOB codes 31 and 41. An Out mode becomes InOut
     * except for LOB codes, which stay Out. Modes already In or InOut are left alone. The returned
     * flag can be true from an earlier, unsent change.
     */
    final boolean modeInput()
    {
        switch( mInOutType )
        {
            case ParameterMetaData.parameterModeUnknown :
                switch( mDataType )
                {
                    case 41    :
                    case 31    :
                        mInOutType = ParameterMetaData.parameterModeOut;
                        mIsBindInfoParam= true;
                        break;

                    default            :
                        mInOutType = ParameterMetaData.parameterModeIn;
                        mIsBindInfoParam= true;
                        break;
                }
                break;
            case ParameterMetaData.parameterModeOut :
                switch( mDataType )
                {
                    case 41    :
                    case 31    :
                        break;

                    default            :
                        mInOutType = ParameterMetaData.parameterModeInOut;
                        mIsBindInfoParam= true;
                        break;
                }
                break;
        }
        return mIsBindInfoParam;
    }

    /**
     * Moves unknown to Out and In to InOut, with no LOB special case here. Out and InOut are left
     * unchanged. Each change raises the resend flag.
     */
    final boolean modeOut()
    {
        switch( mInOutType )
        {
            case ParameterMetaData.parameterModeUnknown : 
            {
                mInOutType = ParameterMetaData.parameterModeOut;
                mIsBindInfoParam = true;
                break;
            }
            case ParameterMetaData.parameterModeIn :
            {
                mInOutType = ParameterMetaData.parameterModeInOut;
                mIsBindInfoParam = true;
                break;
            }
        }
        return mIsBindInfoParam;
    }

    /**
     * Reads one tag byte from chn and then obtains the buffer for the remaining fields. The tag
     * decides how many fields follow, so each case must consume exactly its fields to keep the
     * stream aligned for the next column.
     */
    final void readDataFromCM( cmp chn, int aRowNo ) throws SQLException
    {
        cmb     cbr;
        byte    any;

        any = chn.getAny();
        cbr = chn.remain();
        // Tags 2 to 11 store whatever cbr returns through the set overload matching its Java type,
        // as the wire type and not converted to mDataType. Tags 12 to 14 and 19 read into the
        // object getData keeps in the slot. Unknown tags raise code 33.
        switch( any )
        {
            case 0 :
            case 1 :
                setNull( aRowNo );
                break;
            case 2 :
            case 3 :
                set(aRowNo, cbr.get());
                break;
            case 4 :
            case 5 :
                set(aRowNo, cbr.shortValue());
                break;

            case 6 :
            case 7 :
                set(aRowNo, cbr.intValue());
                break;

            case 8 :
            case 9 :
                set(aRowNo, cbr.longValue());
                break;

            case 10 :
                set(aRowNo, cbr.floatValue());
                break;

            case 11 :
                set(aRowNo, cbr.doubleValue());
                break;

            case 12 :
            {
                // getData stores the mtdDate default first, so md.read fills the instance that
                // stays in mColumnData.
                mtdDate md = (mtdDate)getData(aRowNo, mtdDateClass);
                md.read( chn );
            }
            break;

            case 13 :
                {
                    mtdInterval sInterval = (mtdInterval)getData(aRowNo, mtdIntervalClass);
                    sInterval.read( chn );
                }
                break;

            case 14 :
            {
                    mtdNumeric ins = (mtdNumeric)getData( aRowNo, mtdNumericClass);
                    ins.read( chn );
                }
                break;

            case 15 :
            case 17 :
            {
                // Tags 15 and 17 read a string for the character codes and a buffer for the binary
                // codes. Any other column type raises code 33.
                switch( mDataType )
                {
                    case  1	: /* fall thru*/    
                    case  12	: /* fall thru*/    
                    case  -8	: /* fall thru*/    
                    case  -9 : /* fall thru*/
                    case  40 : 
                        ((ABString)getData( aRowNo, abStringClass)).read( chn );
                        break;
                        
                    case  -2	: /* fall thru*/  
                    case  30	: /* fall thru*/  
                    case  20001	: /* fall thru*/    
                    case  20002	: 
                        chn.get((ByteBuffer)getData(aRowNo, byteBufferClass));
                        break;
                        
                    default:ex.exception( (short)33 );
                    break;
                }

            }
            break;

            case 16 :
            case 18 :
            {
                switch( mDataType )
                {
                    case  1	: /* fall thru*/    
                    case  12	: /* fall thru*/    
                    case  -8	: /* fall thru*/    
                    case  -9 : /* fall thru*/
                    case  40 : 
                        ((ABString)getData( aRowNo, abStringClass)).in_read( chn );
                        break;

                    case  -2	: /* fall thru*/  
                    case  30	: /* fall thru*/  
                    case  20001	: /* fall thru*/      
                    case  20002	: 
                        chn.in_get((ByteBuffer)getData(aRowNo, byteBufferClass));
                        break;

                    default			: ex.exception( (short)33 );
                        break;
                }
                // The in_ variants are followed by one more byte, which is consumed here so that
                // the next field starts where expected.
                cbr.getByte();
            }
            break;

            case 19 :
            {
                BitSet ins = (BitSet)getData(aRowNo, bitSetClass); 
                ins.read( chn );
            }
            break;  

            case 20 :
            {
                ((BitSet)getData(aRowNo, bitSetClass)).in_read( chn ); 
                cbr.getByte();      
            }
            break;


            case 21 :     
            {
                // The leading int is read and dropped before the buffer. writeOutParamData writes
                // the same layout for type 20002 under tag 21.
                cbr.intValue();
                chn.get((ByteBuffer)getData(aRowNo, byteBufferClass));
            }
            break;

            case 22 :     
            {
                cbr.intValue();
                chn.in_get((ByteBuffer)getData(aRowNo,byteBufferClass));
                cbr.getByte();
            }
            break;

            case 23 :
            {
                // Only codes 31 and 41 are handled. The locator long is consumed, and the int
                // after it is skipped.
                switch( mDataType )
                {	
                    case  31 : 
                        ((Blob)getData(aRowNo, blobClass)).init( cbr.longValue(), chn );                                                       
                        cbr.intValue(); // skip
                        break;

                    case  41 : 
                        long sLocator = cbr.longValue();
                        ((Clob)getData(aRowNo, clobClass)).setLocator( sLocator, chn );
                        cbr.intValue(); // skip
                        break;
                }
            }
            break;

            default			: ex.exception( (short)33 );
                break;
        }
    }

    /* 기존 ColumnData 를 반환하고 새로 할당한다. */
    final Object reAlloc()
    {
        // The caller receives the old row list; this column restarts empty, so every getData
        // afterwards builds fresh defaults.
        Object old = mColumnData;
        mColumnData = new ArrayList();
        return old;
    }

    final Object replaceData( ArrayList aObj )
    {
        // The given list is installed by reference, not copied, so this column and the caller
        // share it from now on.
        ArrayList old = mColumnData;
        mColumnData = aObj;
        return old;
    }

    final void set( int row, ABString v) throws SQLException
    {
        setData(row, v);
    }
	
    /**
     * Stores a new mtdNumeric sized by mPrecision; a null argument gives a null-marked numeric
     * rather than a null slot.
     */
    final void set( int row, BigDecimal v ) throws SQLException 
    {
        mtdNumeric numericValue = new mtdNumeric(mPrecision);

        if (v == null) {
            numericValue.setNull();                
        }
        else {
            numericValue.set(v);
        }

        setData(row, numericValue);
    }

    final void set( int row, Blob v) throws SQLException {
        setData(row, v);
    }

    final void set( int row, Clob v) throws SQLException 
    {
        setData(row, v);
    }

    /**
     * Booleans are stored as Byte 1 or 0. This is the form that type 16 reads through byteClass
     * and that writeOutParamData sends under tag 3.
     */
    final void set( int row, boolean v ) {
        if (v == true) {
            setData(row, new Byte((byte)1));
        }
        else {
            setData(row, new Byte((byte)0));
        }
    }
    
    final void set( int row, byte v ) {
        // Storing Byte.MIN_VALUE here is read back as null by isnull(byte).
        setData(row, new Byte(v));                
    }
    
    final void set( int row, ByteBuffer v ) {
        // The buffer is kept by reference. Its limit is the value's length, and a limit of 0 means
        // null.
        setData(row, v);
    }
    
    final void set( int row, double v ) {
        setData(row, new Double(v));
    } 
    
    final void set( int row, float v ) {
        setData(row, new Float(v));
    }   
   
    final void set( int row, int v ) {
        setData(row, new Integer(v));
    }   
   
    final void set( int row, Date v ) throws SQLException {
        // Date, Time and Timestamp are all stored as mtdDate, which matches type 9 for each of
        // them in setSQLType.
        mtdDate             d = new mtdDate();
        d.setDate( v );
        setData(row, d);
    }   
   
    final void set( int row, Time v) throws SQLException {
        mtdDate             d = new mtdDate();
        d.setTime( v );
        setData(row, d);
    }   
   
    final void set( int row, Timestamp v) throws SQLException {
        mtdDate             d = new mtdDate();
        d.setTimestamp( v );
        setData(row, d);
    }   
   
    final void set( int row, long v) {
        setData(row, new Long(v));
    }   
   
    final void set( int row, short v ) {
        setData(row, new Short(v));
    }   

    final void set( int row, String v ) throws SQLException {
        // The ABString is sized by mPrecision and uses the current mEncoder, so setEncoder should
        // come before string values are set.
        ABString             str = new ABString(mEncoder, mPrecision);
        str.set( v );
        setData(row, str);
    }  
        
    final void set( int row, java.util.BitSet v, int scale ) throws SQLException {
        // The scale argument is passed to BitSet.set together with the value; the new BitSet is
        // sized by mPrecision.
        BitSet bs = new BitSet(mPrecision);
        bs.set( v, scale );
        setData(row, bs);
    } 

    final void setBitSet( int row, byte[] v ) throws SQLException {
        BitSet bs = new BitSet(mPrecision);
        bs.set( v );
        setData(row, bs);
    }   
    
    final void setBitSet( int row, String v) throws SQLException {
        BitSet bs = new BitSet(mPrecision);
        bs.set( v );
        setData(row, bs);
    }   

    final void setArguments( byte arguments)
    {
        mArguments = arguments;
    }

    void setColumnName( String name )
    {
        // Trims the name. A null name throws NullPointerException from trim.
        mColumnName = name.trim();
    }

    private boolean isLobLocatorType( int aType )
    {
        // Codes 31 and 41 are the only LOB locator types, the same pair tested by after, modeInput
        // and modeOut.
        if ( ( aType == 31 ) || 
             ( aType == 41 ) )
        {
            return true;
        }
        
        return false;
    }
    /* dataType 또는 precision 이 바뀌면 재 초기화 되어야 한다. */
    final boolean setDataType( int aDataType, int aPrecision, int aDataPrecision ) throws SQLException
    {
        // Change is detected only on the type and precision, so a call that differs only in
        // aDataPrecision does nothing. A call with nothing changed returns the flag, which is
        // false if writeBindProtocol has run since the last change.
        if( (mDataType != aDataType) || (mPrecision != aPrecision) )
        {
            mArguments = 0;
            mPrecision = aPrecision;
            mDataPrecision = aDataPrecision;
            mScale = 0;
            
            // LOB_LOCATOR(BLOB, CLOB) 타입과 다른 타입 사이에서 바뀔 때는 in/out 타입을 unknown 으로 바꾼다.
            if ( ( ( isLobLocatorType(mDataType) == true ) && ( isLobLocatorType(aDataType) == false ) ) ||
                 ( isLobLocatorType(mDataType) == false ) && ( isLobLocatorType(aDataType) == true ) )
            {
                mInOutType = ParameterMetaData.parameterModeUnknown;
            }

            switch( aDataType )
            {
                case -100 : /* fall thru*/
                case -7   :
                    mArguments = 1;
                    break;

                case -9     : /* fall thru*/
                case -8     : /* fall thru*/
                case -2     : /* fall thru*/
                case 1      : /* fall thru*/
                case 12     : /* fall thru*/
                case 30     : /* fall thru*/
                case 40     : /* fall thru*/
                case 20001  : /* fall thru*/
                case 20002  : 
                    mArguments = 1;
                    break;

                case 2	    : 
                case 10002	: 
                    // Numeric codes overwrite the precision just stored. For example,
                    // setDataType(2, 10, 10) ends with precision 38, scale 20 and arguments 2.
                    mPrecision = 38;
                    mScale = 20;
                    mArguments = 2;
                    break;

                case 6 	    :
                    mPrecision = 38;
                    mArguments = 1;
                    break;

                default :
                    break;
            }
            mIsBindInfoParam= true;
            // Assigned last so the LOB check above compares the old and new codes.
            mDataType = aDataType;
        }  
        return mIsBindInfoParam;
    }

    final boolean setInOutType( byte inOutType )
    {
        // Only an actual change raises the flag. Setting the same mode again returns the current
        // flag unchanged.
        if( mInOutType != inOutType )
        {
            mInOutType = inOutType;
            mIsBindInfoParam= true;
        }
        return mIsBindInfoParam;
    }

    final boolean setLanguage( int language )
    {
        if( mLanguage != language )
        {
            mLanguage = language;
            mIsBindInfoParam= true;
        }
        return mIsBindInfoParam;
    }

    final void setEncoder( ABEncoder aEncoder )
    {
        mEncoder = aEncoder;
    }

    /**
     * Stores the null form that isNull and isnull recognise for the current type. LOB codes mark
     * the existing or default object as null in place, and unlisted codes, including 0, leave the
     * slot untouched.
     */
    final void setNull( int aRowNo ) throws SQLException
    {
        switch( mDataType )
        {
            case 1 :
            case 12 :
            case -8 :
            case -9 :
            case 40 :
                ABString  as = new ABString(mEncoder, mDataPrecision);             
                as.setNull();
                setData(aRowNo, as);
                break;

            // for byte, varbyte buffer
            case -2 :
            case 30 :
            case 20001 :
            case 20002 : 
                // This is the same zero-limit marker that getData creates for binary codes.
                ByteBuffer bb = ByteBuffer.allocate( mPrecision );
                bb.clear();
                bb.limit(0);
                setData(aRowNo, bb);
                break;

            case -7 :
            case -100 :
                BitSet bs = new BitSet(mPrecision);
                bs.setNull();
                setData(aRowNo, bs);
                break;

            case 5 :
                setData(aRowNo, new Short(Short.MIN_VALUE));
                break;

            case 4 :
                setData(aRowNo, new Integer(Integer.MIN_VALUE));
                break;

            case 10002 :
            case 2 :
            case 6 :
                mtdNumeric numeric = new mtdNumeric(mPrecision);
                numeric.setNull();
                setData(aRowNo, numeric);
                break;

            case 31 :
                Blob blob = (Blob)getData(aRowNo, blobClass);
                blob.setNull();
                break;

            case 41 :
                Clob clob = (Clob)getData(aRowNo, clobClass);
                clob.setNull();
                break;

            case 9 :
                mtdDate date = new mtdDate();
                date.setNull();
                setData(aRowNo, date);
                break;

            case 10 :
                mtdInterval interval = new mtdInterval();
                interval.setNull();
                setData(aRowNo, interval);
                break;

            case 8 :
                setData(aRowNo, new Double(Double.NaN));
                break;

            case 7 :
                setData(aRowNo, new Float(Float.NaN));
                break;

            case -5 :
                setData(aRowNo, new Long(Long.MIN_VALUE));
                break;

            case 16 :
                setData(aRowNo, new Byte(Byte.MIN_VALUE));
                break;

            default :
                break;	
        }
    }

    /**
     * Does not raise the resend flag; the nullable flag is not part of the CMO_PRM_SET message.
     */
    final void setNullableFlag( byte nullableFlag )
    {
        mNullableFlag = nullableFlag;
    }

    final boolean setScale( int scale )
    {
        if( mScale != scale )
        {
            mScale = scale;
            mIsBindInfoParam = true;
        }
        return mIsBindInfoParam;
    }

    /**
     * Translates a java.sql.Types value into an internal code without changing any state. TINYINT
     * maps to 5, LONGVARBINARY to 30, LONGVARCHAR to 12, and DATE, TIME and TIMESTAMP all map to
     * 9. Codes -9, -8, 20001 and 20002 pass through, and anything else raises code 103.
     */
    final int getMTType( int aDataType ) throws SQLException
    {
        int sDataType = 0;

        switch( aDataType )
        {
            case -9:
                sDataType = -9;
                break;

            case -8:
                sDataType = -8;
                break;

            case java.sql.Types.BIT:
                sDataType = -100;
                break;
                
            case java.sql.Types.TINYINT:
            case java.sql.Types.SMALLINT:
                sDataType = 5;
                break;
                
            case java.sql.Types.BIGINT:
                sDataType = -5;
                break;
                
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.VARBINARY:
                sDataType = 30;
                break;
                
            case java.sql.Types.BINARY:
                sDataType = -2;
                break;
                
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.VARCHAR:
                sDataType = 12;
                break;
                
            case java.sql.Types.NULL:
                sDataType = 0;
                break;

            case java.sql.Types.CHAR:
                sDataType = 1;
                break;

            case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL:
                sDataType = 2;
                break;

            case java.sql.Types.INTEGER:
                sDataType = 4;
                break;

            case java.sql.Types.FLOAT:
                sDataType = 6;
                break;
                
            case java.sql.Types.REAL:
                sDataType = 7;
                break;
                
            case java.sql.Types.DOUBLE:
                sDataType = 8;
                break;
                
            case java.sql.Types.BOOLEAN:
                sDataType = 16;
                break;

            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
                sDataType = 9;
                break;

            case java.sql.Types.BLOB:
                sDataType = 31;
                break;
                
            case java.sql.Types.CLOB:
                sDataType = 41;
                break;
             
            case 20001:
                sDataType = 20001; 
                break;
                
            case 20002:
                sDataType = 20002;
                break;
                
            default :
                ex.exception((short)103, SQLStates.mFixmsg[30]);
                break;
        }
        return sDataType;
    }

    /**
     * Applies a java.sql.Types value through setDataType with fixed precisions and returns whether
     * bind info must be resent. It differs from getMTType: CHAR binds as 12 here, OTHER maps to
     * 10003, and TINYINT is rejected with code 103.
     */
    final boolean setSQLType( int aType ) throws SQLException 
    {
        boolean ret = false;

        switch( aType )
        {
            case -9 :
                ret = setDataType( -9, 32000, 32000 );
                break;
            case -8 :
                ret = setDataType( -8, 32000, 32000 );
                break;
            case java.sql.Types.BIT :
                ret = setDataType( -100, 65536, 65536 );
                break;
            case java.sql.Types.BIGINT :
                ret = setDataType( -5, 19, 19 );
                break;
            case java.sql.Types.VARBINARY :
                ret = setDataType( 30, 32000, 32000 );
                break;
            case java.sql.Types.BINARY :
                ret = setDataType( -2, 32000, 32000 ); 
                break;
            case java.sql.Types.LONGVARCHAR :
            case java.sql.Types.CHAR :
            case java.sql.Types.VARCHAR :
                // All three character types bind as code 12 with precision 64000, so a CHAR
                // parameter is sent as variable-length.
                ret = setDataType( 12, 64000, 64000 );
                break;
            case java.sql.Types.NULL :
                ret = setDataType( 0, 4, 4 );
                break;
            case java.sql.Types.NUMERIC :
            case java.sql.Types.DECIMAL :
                ret = setDataType( 2, 38, 38 ); 
                break;
            case java.sql.Types.INTEGER :
                ret = setDataType( 4, 10, 10 );
                break;
            case java.sql.Types.SMALLINT :
                ret = setDataType( 5, 5, 5 );
                break;
            case java.sql.Types.FLOAT :
                ret = setDataType( 6, 38, 38 );
                break;
            case java.sql.Types.REAL :
                ret = setDataType( 7, 7, 7 );
                break;
            case java.sql.Types.DOUBLE :
                ret = setDataType( 8, 15, 15 );
                break;
            case java.sql.Types.BOOLEAN :
                ret = setDataType( 16, 1, 1 );
                break;
            case java.sql.Types.DATE :
            case java.sql.Types.TIME :
            case java.sql.Types.TIMESTAMP :
                // DATE, TIME and TIMESTAMP share code 9 with precision 30; the set overloads store
                // each of them as an mtdDate.
                ret = setDataType( 9, 30, 30 );
                break;
            case java.sql.Types.OTHER :
                ret = setDataType( 10003, 32000, 32000 );
                break;
            case java.sql.Types.BLOB :
                ret = setDataType( 31, 19, 19 );
                break;
            case java.sql.Types.CLOB :
                ret = setDataType( 41, 19, 19 );
                break;

            default :
                ex.exception((short)103, SQLStates.mFixmsg[30]);
                break;
        } 
        return ret;

    } 

    public String toString()
    {
        // Lists only the metadata fields, abbreviated, followed by a newline; no row data is
        // included.
        return new StringBuffer()
            .append( mColumnName )
            .append( " [" )
            .append( "  col:" ).append( mColumnNo )
            .append( ", arg:" ).append( mArguments )
            .append( ", typ:" ).append( mDataType )
            .append( ", ino:" ).append( mInOutType )
            .append( ", lan:" ).append( mLanguage )
            .append( ", nul:" ).append( mNullableFlag )
            .append( ", prc:" ).append( mPrecision )
            .append( ", scl:" ).append( mScale )
            .append( "]\n" )
            .toString();
    } /* toString */

    final void writeOutParamData( cmp chn, int aStmtId, short aRowNo) throws SQLException 
    {
        cmb cbw;

        // Output-only columns send no data here; all others send CMO_DATA_IN with statement id and
        // column number.
        if( mInOutType != ParameterMetaData.parameterModeOut )
        {	
            cbw = chn.next(cmo.CMO_DATA_IN);
            cbw.putInt(aStmtId);
            cbw.putShort(mColumnNo);

            // Null complex values send the single byte 1. Primitive codes write their tag and
            // value directly on cbw, so a null INTEGER goes out as tag 6 with Integer.MIN_VALUE.
            // Other values switch the writer with chn.setAny. The tags match those decoded by
            // readDataFromCM, and unlisted codes send byte 1.
            switch( mDataType )
            {
                case -100 :
                case -7   :
                {    
                    BitSet sBitSet = (BitSet)getData(aRowNo, bitSetClass);
                    if(sBitSet.isNull() == true)
                    {
                        cbw.putByte((byte)1);
                    }
                    else
                    {
                        // The BitSet's precision is written before its bits.
                        cbw = chn.setAny((byte)19);
                        cbw.putInt(sBitSet.getPrecision());
                        sBitSet.write(chn);
                    }
                }
                break;

                case -9 :
                case -8 :
                case 1  :
                case 12 :
                case 40 :
                {
                    ABString str = (ABString)getData(aRowNo, abStringClass);
                    if(str.isNull() == true)
                    {
                        cbw.putByte((byte)1);
                    }
                    else
                    {
                        cbw = chn.setAny((byte)15);
                        str.write( chn );
                    }
                }
                break;

                case -5 :
                    cbw.putByte((byte)8);
                    cbw.putLong(((Long)getData(aRowNo, longClass)).longValue());
                    break;

                case -2    :
                case 30    :
                case 20001 :
                {
                    ByteBuffer bb = (ByteBuffer)getData( aRowNo, byteBufferClass);
                    if(isnull(bb) == true)
                    {
                        cbw.putByte((byte)1);
                    }
                    else
                    {
                        cbw = chn.setAny((byte)17);
                        chn.putBuffer(bb);
                    }
                }
                break;
                
                case 2     :
                case 6     :
                case 10002 :
                {
                    mtdNumeric sNumeric = (mtdNumeric)getData(aRowNo, mtdNumericClass);                    
                    if(sNumeric.isNull() == true)
                    {
                        cbw.putByte((byte)1);
                    }
                    else
                    {
                        cbw = chn.setAny((byte)14);            
                        sNumeric.write( chn );
                    }
                    break;
                }

                case 4 :
                    cbw.putByte((byte)6);
                    cbw.putInt(((Integer)getData(aRowNo, integerClass)).intValue());
                    break;
                
                case 5 :
                    cbw.putByte((byte)4);
                    cbw.putShort(((Short)getData( aRowNo, shortClass)).shortValue());
                    break;

                case 7 :
                    cbw.putByte((byte)10);
                    cbw.putFloat(((Float)getData(aRowNo, floatClass)).floatValue());
                    break;

                case 8 :
                    cbw.putByte((byte)11);
                    cbw.putDouble(((Double)getData( aRowNo, doubleClass)).doubleValue());
                    break;

                case 9 :
                {
                    mtdDate sDate = (mtdDate)getData(aRowNo, mtdDateClass);
                    if(sDate.isNull() == true)
                    {
                        cbw.putByte((byte)1);
                    }
                    else
                    {
                        cbw = chn.setAny((byte)12);
                        sDate.write(chn);
                    }
                }
                break;
                
                case 10 :
                    mtdInterval sInterval = (mtdInterval)getData( aRowNo, mtdIntervalClass);
                    if(sInterval.isNull() == true)
                    {
                        cbw.putByte((byte)1);
                    }
                    else
                    {
                        cbw = chn.setAny((byte)13);
                        sInterval.write(chn);
                    }
                    break;

                case 16 :
                    cbw.putByte((byte)3);
                    cbw.putByte(((Byte)getData(aRowNo, byteClass)).byteValue());
                    break;

                case 31 :
                    cbw.putByte((byte)9);
                    // LOB codes send the locator long under tag 9, the same tag readDataFromCM
                    // reads as a long.
                    cbw.putLong((((Blob)getData(aRowNo, blobClass)).locator()));
                    break;

                case 41 :
                    cbw.putByte((byte)9);
                    cbw.putLong((((Clob)getData(aRowNo, clobClass)).locator()));
                    break;

                case 20002 :
                {
                    ByteBuffer bb = (ByteBuffer)getData(aRowNo, byteBufferClass);
                    if(isnull(bb) == true)
                    {
                        cbw.putByte((byte)1);
                    }
                    else
                    {
                        cbw = chn.setAny((byte)21);
                        // The int sent is twice the byte count, so a 3-byte buffer sends 6,
                        // followed by the buffer itself.
                        cbw.putInt(bb.limit() * 2);
                        chn.putBuffer(bb);
                    }
                }
                break;
                
                default    :
                    cbw.putByte((byte)1);
                    break;
            }
        }
    } /* writeOutParamData */
    

    /**
     * Copies only the metadata fields sent to the peer plus the nullable flag. The column number,
     * row data, encoder, data precision and name stay as they were, and the resend flag is not
     * raised.
     */
    public void set( BindMeta aBindMeta )
    {
        mDataType          = aBindMeta.mDataType;
        mLanguage          = aBindMeta.mLanguage;
        mArguments         = aBindMeta.mArguments;
        mPrecision         = aBindMeta.mPrecision;
        mScale             = aBindMeta.mScale;
        mInOutType         = aBindMeta.mInOutType;
        mNullableFlag      = aBindMeta.mNullableFlag;
    }

    
    public static String byteToHex( byte[] v )
    {
        // Converts the whole array.
        return byteToHex( v, 0, v.length );
    }
    
    public static String byteToHex( byte[] v,
                                    int offset,
                                    int length )
    {
        StringBuffer sb = new StringBuffer();
        sb = byteToHex( sb, v, offset, length );
        return sb.toString();
    }
    
    /**
     * The length parameter is treated as an end index, so bytes offset through length-1 are
     * converted. The space test uses the absolute index i: with offset 2 and length 8, a space
     * follows bytes 3 and 7. The reserved capacity is four chars per byte plus a quarter, for
     * example 34 for 8 bytes.
     */
    public static StringBuffer byteToHex( StringBuffer sb,
                                          byte[] v,
                                          int offset,
                                          int length )
    {
        sb.ensureCapacity( sb.length() + ((length - offset) << 2) + ((length - offset) >> 2) );
        for (int i = offset; i < length; ) {
            sb.append( cm.hex[(v[i] >>> 4) & 0xF] );
            sb.append( cm.hex[v[i] & 0xF] );
            i++;
            if ((i & 0x03) == 0)
            {
                sb.append(' ');
            }
        }
        return sb;
    }


    /**
     * These Class values are compared by identity in getData to choose the default object for an
     * empty slot.
     */
    static Class mtdNumericClass = mtdNumeric.class;
    static Class doubleClass     = Double.class;
    static Class floatClass      = Float.class;
    static Class integerClass    = Integer.class;
    static Class longClass       = Long.class;
    static Class shortClass      = Short.class;
    static Class byteClass       = Byte.class;
    static Class byteBufferClass = ByteBuffer.class;
    static Class abStringClass   = ABString.class;
    static Class blobClass       = Blob.class;
    static Class mtdDateClass    = mtdDate.class;
    static Class mtdIntervalClass= mtdInterval.class;
    static Class bitSetClass     = BitSet.class;
    static Class clobClass       = Clob.class;
    static Class timestampClass  = Timestamp.class;

    /**
     * Cleared slots keep the list size and become null, so the next getData for them stores a
     * fresh default. ABString slots are kept together with their contents.
     */
    public void clearColumnData()
    {
        Object x;
        for( int i = 0; i < mColumnData.size(); i++ )
        {
            x = mColumnData.get(i);
            // ABString 객체는 지우지 않는다.
            if(!(x instanceof ABString))
            {
                mColumnData.set(i, null);
            }            
        }
    }

    final static byte     NULABLE = 0x0001;
    final static byte     P_KEY   = (byte)0x0040;
    /**
     * Padding marker that setData adds and getData treats like null. It is only ever compared by
     * identity.
     */
    final static Object   NULL_OBJ = new Object();

    /**
     * Set trimmed by setColumnName and returned by both getName and getLabel.
     */
    String mColumnName;

}
