package Telvirel.jdbc.driver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * A NUMERIC value held as a sign plus a big-endian magnitude of at most 16 bytes. NULL is marked
 * by a negative size or no magnitude.
 */
public class mtdNumeric extends Number implements Comparable, ABSerialize, SQLStates {
    static final long serialVersionUID = 1L;

    /* 
      1                             5       
      -------------+--------------+        
      | size: 1byte       |           
      +--------------+        
      | precision: 1byte  |        
      +--------------+        
      | scale: 2byte      |       
      +--------------+        
      | sign: 1byte       |  0(negative) or 1(positive)     
      +--------------+        
      | mag : 16byte      |      
      -------------+---------------+    
  
     -. size:
          mag size
  
     -. precision:
          the number of digits of mag
  
     -. scale: 
          NUMERIC(precision, scale)
     
     <NULL>
     NULL의 구분은 size이다. size가 0보다 작거나 mag가 없으면 NULL이다.
    */
  
    static final byte BYTE_PRECISION = 2;
    static final byte SHORT_PRECISION= 4;
    static final byte INT_PRECISION  = 9;
    static final byte LONG_PRECISION = 18;
    static final byte REAL_PRECISION = 7;
    static final byte DOUBLE_PRECISION = 15;
  
    static final byte PRECISION_MIN = 0;
    static final byte PRECISION_MAX = 38;
    
    byte    precision;        // precision
    short   scale;            // scale
    byte    size;             // internal size for mag
    byte    sign;             // sign
    byte[]  mag;              // magnitude
  
    /**
     * mag is left null, so a new instance is NULL until read or a set fills it.
     */
    mtdNumeric(int aPrecision) throws SQLException {
        setPrecision(aPrecision); 
        this.scale      = 0;
        this.size       = -1;    // -1 is null
    }
  
    final void setPrecision(int aPrecision) throws SQLException {
        ex.test(aPrecision > PRECISION_MAX && aPrecision > PRECISION_MIN,(short)37);
        this.precision = (byte)aPrecision;
    }

    public int compareTo(Object aO) {
        return 0;
    }

    public double doubleValue() {
        BigDecimal bd = getBigDecimal();
        if (bd != null) {
          return bd.doubleValue();
        }
        return 0f;
    }

    public float floatValue() {
        BigDecimal bd = getBigDecimal();
        if (bd != null) {
          return bd.floatValue();
        }
        return 0f;
    }

    final BigDecimal getBigDecimal( ) {

        if(isNull()) return null;
        // A negative scale multiplies by a power of ten, for example unscaled 5 with scale -2
        // gives 500.
        int tscale = (int)scale; // 이렇게 해야 음수처리가 가능
        if(tscale>0) {
            return new BigDecimal(getBigInteger(), tscale);
        }
        return new BigDecimal(getBigInteger()).movePointRight(-tscale);
    }
  
    final BigInteger getBigInteger( ) {
        if(isNull()) {
            return null;
        }
        
        // A sign byte of 1 means positive, and anything else is read as negative.
        int tsign =sign==1?1:-1; //sign
        return new BigInteger(tsign, mag);
    }

    public int intValue() {
        BigDecimal bd = getBigDecimal();
        if (bd != null) {
          return bd.intValue();
        }
        return 0;
    }
    
    final boolean  isNull() {
        return (size<0 || mag == null);
    }
    
    public long longValue() {
        BigDecimal bd = getBigDecimal();
        if (bd != null) {
          return bd.longValue();
        }
        return 0l;
    }
  
    public void read(cmp chn) throws SQLException {
        cmb bb = chn.remain();
        size = bb.get();
        precision = bb.get();
        scale = bb.shortValue();
        sign = bb.get();
        // The magnitude length comes from the size byte just read; a NULL (negative size) has none.
        if (size >= 0) {
            mag = new byte[size];
            bb.getBytes(mag, 0, size);
        }
    }
  
    // swap byte order
    static final byte[] swap(byte[] b, byte z) {
        byte[] v = new byte[z];
        for(byte i=0; i<=--z; ++i) {
          v[z] = b[i];
          v[i] = b[z];
        }
        return v;
    }
    final void set(BigDecimal aBigDecimal) throws SQLException {
        set(aBigDecimal.unscaledValue(), aBigDecimal.scale());
    }
  
    /**
     * Zero takes the else branch and gets sign 0. Negating zero leaves it 0.
     */
    final void set(BigInteger aBigInteger, int aScale) throws SQLException {
        if(aBigInteger.signum()>0) {
            sign = 1;
        }
        else {
            sign = 0;
            aBigInteger = aBigInteger.negate();
        }
        // toByteArray is big-endian two's complement and may add a leading zero byte, and that
        // byte counts toward the 16-byte limit.
        mag = aBigInteger.toByteArray();
        ex.test(mag.length>16,(short)37); // 숫자가 너무 큽니다.
        this.precision = 38;
        this.size  = (byte)(mag.length&0xff);
        // Only the low 16 bits of the scale are kept, so a scale outside the range of a short
        // wraps.
        this.scale = (short)(aScale&0xffff);
    }
  
    final void set(byte v) {
        set((int)v);
    }
  
    final void set(double v) throws SQLException {
        // valueOf takes the double's shortest decimal form, so 0.1 stays 0.1.
        set(BigDecimal.valueOf(v));
    }
  
    final void set(float v) throws SQLException {
        set((double)v);
    }
  
    final void set(int v) {
        // sign 1 is positive and mag is big-endian, as getBigInteger reads them.
        sign = 1;
        if (v < 0) {
            v = -v;
            sign = 0;
        }
        mag = new byte[4];
        v >>>= 0;  mag[3] = (byte)v;
        v >>>= 8;  mag[2] = (byte)v;
        v >>>= 8;  mag[1] = (byte)v;
        v >>>= 8;  mag[0] = (byte)v;
        size = 4;
        scale = 0;
        precision = 10;
    }
  
    final void set(long v) {
        sign = 1;
        if (v < 0) {
            v = -v;
            sign = 0;
        }
        mag = new byte[8];
        v >>>= 0;  mag[7] = (byte)v;
        v >>>= 8;  mag[6] = (byte)v;
        v >>>= 8;  mag[5] = (byte)v;
        v >>>= 8;  mag[4] = (byte)v;
        v >>>= 8;  mag[3] = (byte)v;
        v >>>= 8;  mag[2] = (byte)v;
        v >>>= 8;  mag[1] = (byte)v;
        v >>>= 8;  mag[0] = (byte)v;
        size = 8;
        scale = 0;
        precision = 19;
    }  
    
    final void set(short v) {
        set((int)v);
    }
     
    final void setNull() {
        size = -1;
    }
  
    final Object getObject() {
        if(isNull())
            return null;
        return getBigDecimal();
    }
  
    public String toString() {
      // A NULL numeric gives null, as ABString.toString does.
      return isNull() ? null : getObject().toString(); 
    }
  
    /**
     * Field order must match read: size, precision, scale, sign, then size bytes of magnitude.
     */
    public void write(cmp chn) throws SQLException {
        cmb cbw = chn.next();
        cbw.putByte(size);
        cbw.putByte(precision);
        cbw.putShort(scale);
        cbw.putByte(sign);
        cbw.putBytes(mag,0,size);
    }
  
}
