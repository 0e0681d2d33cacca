package Telvirel.jdbc.driver;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * An interval made of whole seconds and a microsecond part. NULL is marked by both fields being
 * Long.MIN_VALUE.
 */
public class mtdInterval implements ABSerialize, Serializable
{
    static final long serialVersionUID = 111111112L;
    
    /**
     * 86400 seconds per day, held as a double so that dividing by it gives fractional days.
     */
    static final double SECOND_OF_DAY = 24*60*60;

    long mSeconds;
    long mMicroSeconds;

    /**
     * 생성자
     */
    mtdInterval()
    {
        // 멤버변수 초기화
        setNull();
    }

    /**
     * 생성자
     * 
     * @param aInterval 밀리초 단위 인터벌
     */
    public mtdInterval(long aInterval)
    {
        // 밀리초 부분을 나눈다.
        mSeconds = aInterval / 1000;
        // For example, 1500 ms gives 1 s and 500000 µs. Java's % keeps the sign, so -1500 gives -1
        // s and -500000 µs.
        mMicroSeconds = (aInterval % 1000) * 1000;
    }

    /**
     * <b>인터벌과 Timestamp(밀리세컨드 단위)의 합을 구한다.</b>
     * <P>
     * <i>예)</i>select '2001-01-01 12:00:00' + interval '2 3:4:5' from dual;
     * '2001-01-03 15:04:05' 가 된다.
     * 
     * @param aMiliSeconds Timestamp (밀리세컨드)
     * @return milliseconds = aMiliSeconds(타임스탬프) + mSeconds (인터벌)
     */
    public long addTimestamp( long aMiliSeconds)
    {
        return (getMilliseconds() + aMiliSeconds);
    }

    /**
     * <b>현재의 인터벌 값을 날짜 단위로 반환한다.</b>
     * <P>
     * 1.5일 = 36시간 = 2160분 = 129600초
     * 
     * @return 인터벌 값 (before : pInterval = 129600 , after : 1.5)
     */
    public double getDays()
    {
        double  val = 0;
        if(!isNull()) {
            // For example, 129600 s and 0 µs gives 1.5. A NULL interval gives 0.
            val = (double)mSeconds / SECOND_OF_DAY;
            val += (double)mMicroSeconds / 1000000 / SECOND_OF_DAY;
        }

        return val;
    }
    
    /**
     * <b>인터벌의 Microsecond 값을 반환한다.</b>
     * 
     * @return Microsecond 값 (mMicroSeconds)
     */
    public long getMicroseconds()
    {
        return mMicroSeconds;
    }

    /**
     * <b>인터벌의 초단위 값을 밀리세컨드 단위로 반환한다.</b>
     * 
     * @return 밀리세컨드 단위 값 (mSeconds * 1000)
     */
    public long getMilliseconds()
    {
        long val = 0;
        if(!isNull()) {
            // For example, 1 s and 500000 µs gives 1500. A NULL interval gives 0 instead of null.
            val = mSeconds * 1000 + mMicroSeconds / 1000;
        }
        return val;
    }

    /**
     * <b>인터벌의 초단위 값을 반환한다.</b>
     * 
     * @return sec 값 (mSeconds)
     */
    public long getSeconds()
    {
        return mSeconds;
    }

    /**
     * 인터벌 값이 NULL인지 리턴
     * 
     * @return true, false
     */
    final boolean isNull()
    {
        // An interval counts as NULL only when both fields are MIN_VALUE, so setting either field
        // takes it out of NULL.
        return (mSeconds == Long.MIN_VALUE && mMicroSeconds == Long.MIN_VALUE)  ;
    }

    /**
     * <b>인터벌을 읽어들인다.</b>
     * <P>
     * 인터벌 값은 초단위 값을 읽은 다음, Microsecond 단위값을 읽어 들인다.
     * 
     * @param chn
     * @throws SQLException
     */
    public void read(cmp chn) throws SQLException
    {
        // Each long is taken with its own remain call, in the same order that write puts them.
        cmb cbr = chn.remain();
        mSeconds = cbr.longValue(); // second
        cbr = chn.remain();
        mMicroSeconds = cbr.longValue(); //microsecond
    }

    /**
     * <b>인터벌의 Microsecond 값을 설정한다.</b>
     * 
     * @param aMicroSeconds
     */
    public void setMicroseconds(long aMicroSeconds)
    {
        // Leaving NULL sets the other field to 0, so it does not keep MIN_VALUE.
        if( isNull() )
        {
            mSeconds = 0;
        }
        mMicroSeconds = aMicroSeconds;
    }

    /**
     * 모든 멤버변수 값 초기화
     */
    final void setNull()
    {
        mSeconds = Long.MIN_VALUE;
        mMicroSeconds = Long.MIN_VALUE;
    }

    /**
     * <b>인터벌의 초단위 값을 설정한다.</b>
     * 
     * @param sec 설정할 초 값
     */
    public void setSeconds(long sec)
    {
        if( isNull() )
        {
            mMicroSeconds = 0;
        }
        mSeconds = sec;
    }

    /**
     * <b>인터벌을 쓴다.</b>
     * <P>
     * 인터벌 값은 초단위 값을 쓴 다음, Microsecond 단위값을 쓴다.
     * 
     * @param chn
     * @throws SQLException
     */
    public void write(cmp chn) throws SQLException
    {
        cmb cbw = chn.next();
        cbw.putLong(mSeconds);
        cbw.putLong(mMicroSeconds);
    }
    
    public String toString()
    {
        String val = null;
        if(!isNull()) {
            val = this.mSeconds + ":" + this.mMicroSeconds;
        }
        return val;
    }
    
    public boolean equals(Object obj)
    {
        return ((obj instanceof mtdInterval) &&
                (((mtdInterval)obj).getSeconds() == this.getSeconds()) &&
                (((mtdInterval)obj).getMicroseconds() == this.getMicroseconds()));
    }
    
    public int hashCode()
    {
        long ht = getMilliseconds();
        // The hash is built from milliseconds, so equal seconds and microseconds always give equal
        // hashes, as equals requires.
        return ((int) ht ^ (int)(ht >> 32));
    }
 
}
