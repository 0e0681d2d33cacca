/*
 * Holds a SQL date-time value as a Timestamp, plus a short time-zone field, and moves it to and
 * from the protocol channel. A time of Long.MIN_VALUE marks NULL; the constructor and setNull set
 * it, and the sql* getters then return null. read and write use the same field order: year as a
 * short; month, day, hour, minute and second as bytes; microseconds as an int; then the zone
 * short. A change to either method must be matched in the other.
 */
package Telvirel.jdbc.driver;

import java.io.Serializable;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

class mtdDate extends Timestamp implements ABSerialize, Serializable {
    static final long serialVersionUID = 111111111L;
    short mTZ = (short)0x8000;
    mtdDate() throws SQLException {
        super(Long.MIN_VALUE);
    }
    final boolean isNull() { return super.getTime() == Long.MIN_VALUE; }
    public void read(cmp chn) throws SQLException {
        cmb cbr = chn.remain();
        Calendar sCal = Calendar.getInstance();
        sCal.set(Calendar.YEAR, cbr.shortValue());
        // The wire month is 1 to 12 and Calendar months start at 0, so a wire value of 3 becomes
        // Calendar.MARCH.
        sCal.set(Calendar.MONTH, cbr.get() - 1);
        sCal.set(Calendar.DATE, cbr.get());
        sCal.set(Calendar.HOUR_OF_DAY, cbr.get());
        sCal.set(Calendar.MINUTE, cbr.get());
        sCal.set(Calendar.SECOND, cbr.get());
        // all Calendar fields are set before getTime, so no field gets adjusted in between
	super.setTime(sCal.getTime().getTime());
        // setNanos replaces the whole fractional second, dropping the milliseconds that
        // Calendar.getInstance carried over from the current time. For example, 123456
        // microseconds become 123456000 nanoseconds.
        super.setNanos(cbr.intValue() * 1000); 
        mTZ = cbr.shortValue();
    }
    void setDate(Date v) { if(v==null) setNull(); else super.setTime(v.getTime()); }
    final void setNull() { super.setTime(Long.MIN_VALUE); }
    void setTime(Time v) { if(v==null) setNull(); else super.setTime(v.getTime()); }
    void setTimestamp(Timestamp v)
    {
        if(v==null)
        {
            setNull();
        }
        else
        {
            super.setTime(v.getTime());
            super.setNanos(v.getNanos());
        }
    }
    public final void setTimeZone(short tz) throws SQLException { mTZ = tz; }
    Date sqlDate() throws SQLException {
        Date ret = null;
        if(!isNull()) {
            ret = new Date(super.getTime());
        }
        return ret;
    }
    Time sqlTime() throws SQLException {
        Time ret = null;
        if(!isNull()) {
            ret = new Time(super.getTime());
        }
        return ret;
    }
    Timestamp sqlTimestamp() throws SQLException {
        Timestamp ret = null;
        if(!isNull()) {
            // Returns this object itself, not a copy, so any change the caller makes to the result
            // is seen here.
            ret = this;
        }
        return ret;
    }
    public void write(cmp chn) throws SQLException {
        cmb cbw = chn.next();
        cbw.putShort((short)(super.getYear()+1900));
        cbw.putByte((byte)(super.getMonth()+1));
        cbw.putByte((byte)super.getDate());
        cbw.putByte((byte)super.getHours());
        cbw.putByte((byte)super.getMinutes());
        cbw.putByte((byte)super.getSeconds());
        // Nanoseconds are cut down to microseconds, so 123456789 becomes 123456.
        cbw.putInt(super.getNanos()/1000);
        cbw.putShort(mTZ);
    }
}
